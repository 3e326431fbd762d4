/*
 * Holds the S3-compatible endpoint, the key pair used for SigV4 signing, the signing region and an
 * optional default bucket. A blank region signs as us-east-1.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * 对象存储（S3 兼容）连接配置。
 */
@Data
public class S3ConnectConfig {

    /** 服务端点，如 https://s3.amazonaws.com、https://minio.internal:9000 */
    private String endpoint;

    /** Access Key ID */
    private String accessKey;

    /** Secret Access Key */
    private String secretKey;

    /** 签名区域，为空按 us-east-1 */
    private String region;

    /** 默认桶（工具未给 bucket 时使用） */
    private String defaultBucket;

    /** 有效签名区域。 */
    public String effectiveRegion() {
        return region == null || region.isBlank() ? "us-east-1" : region.trim();
    }

}
