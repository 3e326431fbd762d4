/*
 * Defines the audit trail for connector tool calls: record writes one row per call, and
 * pageExecutions and listRecent read rows back for a single user. Outcome and AuditContext are
 * value records handed to record. The Outcome factories fix the status and leave the fields that
 * status does not use as null, so callers never assemble the six-field constructor by hand.
 */
package com.telletro.infra.harness.connector.service;

import com.telletro.infra.harness.connector.dto.ConnectorExecutionQueryDto;
import com.telletro.infra.harness.connector.entity.ConnectorEntity;
import com.telletro.infra.harness.connector.entity.ConnectorExecutionEntity;
import com.telletro.infra.harness.connector.enums.ExecutionStatus;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;
import java.util.Map;

/**
 * 连接器执行流水服务。
 *
 * <p>记录连接器工具调用流水，并提供分页查询与最近流水查询。
 */
public interface IConnectorExecutionService {

    /**
     * 记录一次连接器调用流水。
     *
     * @param connector    所操作的连接器（可为 null，此时连接器编码由 {@code args.connector_id} 兜底）
     * @param toolName     工具名
     * @param args         调用入参（原始 Map，本方法内部完成敏感字段过滤）
     * @param argWhitelist 参与摘要的字段白名单
     * @param outcome      执行结果（状态 + 摘要 + 耗时 + 错误）
     * @param context      审计上下文
     */
    void record(ConnectorEntity connector,
                String toolName,
                Map<String, Object> args,
                String[] argWhitelist,
                Outcome outcome,
                AuditContext context);

    /** 分页查询连接器执行流水。 */
    IPage<ConnectorExecutionEntity> pageExecutions(ConnectorExecutionQueryDto query);

    /**
     * 拿指定连接器最近 N 条当前用户的流水（按 add_time 降序）。
     */
    List<ConnectorExecutionEntity> listRecent(String connectorCode, int limit, Long userId);

    /**
     * 一次调用的执行结果。
     *
     * @param status   终态（SUCCESS / FAILED / REJECTED）
     * @param summary  结果摘要
     * @param rows     结果行数（无则 null）
     * @param bytes    结果字节数（无则 null）
     * @param costMs   耗时毫秒
     * @param errorMsg 失败/拒绝原因（无则 null）
     */
    record Outcome(ExecutionStatus status, String summary, Integer rows, Long bytes,
                   Long costMs, String errorMsg) {
        /**
         * Builds a SUCCESS outcome with errorMsg always null; the primitive costMs is boxed into
         * the Long component.
         */
        public static Outcome ok(String summary, Integer rows, Long bytes, long costMs) {
            return new Outcome(ExecutionStatus.SUCCESS, summary, rows, bytes, costMs, null);
        }

        /** 失败结果。 */
        public static Outcome failed(String errorMsg, long costMs) {
            // A failure carries only its message and timing; summary, rows and bytes stay null.
            return new Outcome(ExecutionStatus.FAILED, null, null, null, costMs, errorMsg);
        }
        /**
         * The rejection reason goes into the same errorMsg slot as a failure message, so only the
         * status tells a rejection from a failure.
         */
        public static Outcome rejected(String reason, long costMs) {
            return new Outcome(ExecutionStatus.REJECTED, null, null, null, costMs, reason);
        }
    }

    /**
     * 审计上下文。
     *
     * @param userId 操作用户 id
     * @param taskId 关联任务 id
     * @param source 流水来源
     */
    record AuditContext(Long userId, String taskId, String source) {}
}
