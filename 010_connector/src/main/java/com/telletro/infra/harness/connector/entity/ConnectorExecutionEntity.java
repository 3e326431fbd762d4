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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 连接器执行流水(仅存参数与结果摘要)。
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableName("harness_connector_execution")
@TableComment("连接器执行流水表")
public class ConnectorExecutionEntity extends InfraBaseEntity {

    /** 连接器编码 */
    @Column(comment = "连接器编码", length = 64, isNull = false)
    @TableField(value = "connector_code")
    @Index
    private String connectorCode ;

    /** 连接器类型 */
    @Column(comment = "连接器类型", length = 32)
    @TableField(value = "connector_type")
    private String connectorType ;

    /** 工具名 */
    @Column(comment = "工具名", length = 64, isNull = false)
    @TableField(value = "tool_name")
    @Index
    private String toolName ;

    /** 参数摘要(白名单化+截断) */
    @ColumnComment("参数摘要(白名单化+截断)")
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @TableField(value = "exec_args")
    private String execArgs ;

    /** 执行状态: success / failed / rejected */
    @Column(comment = "执行状态:success/failed/rejected", length = 16)
    @TableField(value = "status")
    @Index
    private String status ;

    /** 结果摘要(已截断) */
    @ColumnComment("结果摘要(已截断)")
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @TableField(value = "result_summary")
    private String resultSummary ;

    /** 影响/返回行数 */
    @Column(comment = "影响/返回行数")
    @TableField(value = "result_rows")
    private Integer resultRows ;

    /** 结果字节数 */
    @Column(comment = "结果字节数")
    @TableField(value = "result_bytes")
    private Long resultBytes ;

    /** 耗时(毫秒) */
    @Column(comment = "耗时(毫秒)")
    @TableField(value = "cost_ms")
    private Long costMs ;

    /** 任务ID */
    @Column(comment = "任务ID", length = 64)
    @TableField(value = "task_id")
    @Index
    private String taskId ;

    /** 调用来源: chat / scheduled / api */
    @Column(comment = "调用来源:chat/scheduled/api", length = 32)
    @TableField(value = "source")
    private String source ;

    /** 执行人用户ID */
    @ColumnType(value = MySqlTypeConstant.BIGINT,length = 20)
    @ColumnComment("执行人用户ID")
    @TableField(value = "user_id")
    @JsonSerialize(using = ToStringSerializer.class)
    @Index
    private Long userId ;

    /** 失败/拒绝原因 */
    @ColumnComment("失败/拒绝原因")
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @TableField(value = "error_msg")
    private String errorMsg ;
}
