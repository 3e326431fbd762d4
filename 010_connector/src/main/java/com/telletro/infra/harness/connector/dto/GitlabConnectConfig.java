/*
 * Holds the GitLab instance address and the access token sent in the PRIVATE-TOKEN header.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * GitLab 连接配置。
 */
@Data
public class GitlabConnectConfig {

    /** 实例地址，如 https://gitlab.example.com（不含 /api/v4） */
    private String baseUrl;

    /** Personal / Group Access Token */
    private String token;

}
