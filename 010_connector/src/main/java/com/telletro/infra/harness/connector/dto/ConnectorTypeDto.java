/*
 * A view of one ConnectorType constant for the front end's form and icons.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 连接器类型元数据。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectorTypeDto {

    private String code;

    private String label;

    private String icon;

    private int defaultPort;

    private String description;

    private String toolHint;

}
