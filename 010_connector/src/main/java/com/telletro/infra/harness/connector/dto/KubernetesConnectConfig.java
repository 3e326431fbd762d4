/*
 * Holds the Kubernetes API server address and the ServiceAccount bearer token.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * Kubernetes 连接配置。
 */
@Data
public class KubernetesConnectConfig {

    /** API Server 地址，如 https://192.168.2.106:6443 */
    private String apiServer;

    /** ServiceAccount Token */
    private String token;

}
