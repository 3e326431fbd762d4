/*
 * Carries a connector's identity, type, config map, visibility, owner and last test outcome out to
 * callers, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.telletro.infra.harness.connector.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 连接器输出对象。
 */
@Data
public class ConnectorDto {

    private String id;

    private String connectorCode;

    private String connectorName;

    private String connectorType;

    /** 连接器类型显示名 */
    private String connectorTypeLabel;

    private String description;

    /** 连接配置 */
    private Map<String, Object> config;

    private Boolean enabled;

    private String visibility;

    private Long ownerId;

    private String status;

    /** 主机摘要 */
    private String hostSummary;

    /**
     * Jackson writes and parses these timestamps as year-month-day hour:minute:second text rather
     * than as epoch numbers.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastTestTime;

    private String lastError;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date addTime;

}
