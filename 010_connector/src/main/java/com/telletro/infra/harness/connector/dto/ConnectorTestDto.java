/*
 * Carries a connector code, type and free-form config map for testing connection settings.
 */
package com.telletro.infra.harness.connector.dto;

import java.util.Map;

import lombok.Data;

/**
 * 连接配置测试入参。
 */
@Data
public class ConnectorTestDto {

    private String connectorCode;

    private String connectorType;

    private Map<String, Object> config;

}
