/*
 * System parameters (harness_system_config): typed reads that fall back to the key's registered
 * default, the effective list of every key, and a batch save that rejects unknown keys and values
 * of the wrong type with IllegalArgumentException.
 */
package com.telletro.infra.harness.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.api.SystemConfigDTO;
import com.telletro.infra.harness.entity.SystemConfigEntity;
import com.telletro.infra.harness.enums.SystemConfigKey;

import java.util.List;
import java.util.Map;

public interface ISystemConfigService extends IBaseService<SystemConfigEntity> {

    /** The stored value, or the key's default when no row (or a blank value) is stored. */
    String getValue(SystemConfigKey key);

    boolean getBoolean(SystemConfigKey key);

    int getInt(SystemConfigKey key);

    /** Every registered key with the value in force. */
    List<SystemConfigDTO> listEffectiveConfigs();

    /** Stores each key's value (a blank value returns the key to its default). */
    void saveConfigs(Map<String, String> values);
}
