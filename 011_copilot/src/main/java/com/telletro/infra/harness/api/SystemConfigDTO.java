/*
 * One system parameter as the settings page reads and saves it: key, value, and for reading the
 * title, value type, default and whether a stored row overrides the default.
 */
package com.telletro.infra.harness.api;

import lombok.Data;

@Data
public class SystemConfigDTO {

    private String configKey;

    private String configValue;

    private String title;

    private String valueType;

    private String defaultValue;

    /** True when the value comes from a stored row rather than the default. */
    private boolean customized;
}
