package com.telletro.infra.harness.connector.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 外部系统连接器实体(ssh/mysql/postgresql/email/gitlab/k8s/oss)。
 * - {@link #getConnectorCode()} 用于大模型引用。
 * - 连接配置以 AES-GCM 密文存入 {@link #configJson}。
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableName("harness_connector")
@TableComment("外部系统连接器表")
public class ConnectorEntity extends InfraBaseEntity {

    /** 连接器编码(大模型/工具引用用) */
    @Column(comment = "连接器编码(大模型引用的connector_id)", length = 64, isNull = false)
    @TableField(value = "connector_code")
    @Index
    private String connectorCode ;

    /** 连接器名称 */
    @Column(comment = "连接器名称", length = 128)
    @TableField(value = "connector_name")
    private String connectorName ;

    /** 连接器类型: ssh / mysql / postgresql / email / gitlab / k8s / oss */
    @Column(comment = "连接器类型:ssh/mysql/postgresql/email/gitlab/k8s/oss", length = 32, isNull = false)
    @TableField(value = "connector_type")
    @Index
    private String connectorType ;

    /** 用途说明 */
    @Column(comment = "用途说明", length = 512)
    @TableField(value = "description")
    private String description ;

    /** 连接配置密文(AES-GCM) */
    @ColumnComment("连接配置密文(AES-GCM)")
    @TableField(value = "config_json")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    private String configJson ;

    /** 目标地址摘要(不含凭据) */
    @Column(comment = "目标地址摘要(不含凭据)", length = 255)
    @TableField(value = "host_summary")
    private String hostSummary ;

    /** 连通状态: unknown / online / offline */
    @Column(comment = "连通状态:unknown/online/offline", length = 16)
    @TableField(value = "status")
    private String status ;

    /** 最近一次测试时间 */
    @ColumnComment("最近一次测试时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    @TableField(value = "last_test_time")
    private Date lastTestTime ;

    /** 最近一次失败原因 */
    @Column(comment = "最近一次失败原因", length = 512)
    @TableField(value = "last_error")
    private String lastError ;

    /** 归属用户ID */
    @ColumnType(value = MySqlTypeConstant.BIGINT,length = 20)
    @ColumnComment("归属用户ID")
    @TableField(value = "owner_id")
    @JsonSerialize(using = ToStringSerializer.class)
    @Index
    private Long ownerId ;

    /** 可见范围: PUBLIC / ORGANIZATION / PRIVATE */
    @Column(comment = "可见范围:PUBLIC/ORGANIZATION/PRIVATE", length = 16)
    @TableField(value = "visibility")
    private String visibility ;

    /** 是否启用 */
    @Column(comment = "是否启用(1是/0否)")
    @TableField(value = "enabled")
    private Integer enabled ;
}
