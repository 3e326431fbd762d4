/*
 * Stores connector call audit rows through the MyBatis-Plus base service and queries them back for
 * one user. record maps the connector, outcome and context onto a new entity and trims every text
 * field to a size limit. It also builds an argument summary from a whitelist that drops sensitive
 * keys, and it logs and swallows any exception. Reads are always scoped by userId: without a
 * positive userId, pageExecutions returns an empty page and listRecent an empty list, and results
 * are newest first by add_time.
 */
package com.telletro.infra.harness.connector.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.connector.crypto.ConnectorConfigMask;
import com.telletro.infra.harness.connector.dto.ConnectorExecutionQueryDto;
import com.telletro.infra.harness.connector.entity.ConnectorEntity;
import com.telletro.infra.harness.connector.entity.ConnectorExecutionEntity;
import com.telletro.infra.harness.connector.mapper.ConnectorExecutionMapper;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 连接器执行流水服务实现。
 *
 * <p>{@link #record} 内部所有异常都吞掉——审计是不可阻断的旁路，
 * 记录失败不能影响主流程。
 */
@Slf4j
@Service
public class ConnectorExecutionServiceImpl
        extends IBaseServiceImpl<ConnectorExecutionEntity, ConnectorExecutionMapper>
        implements IConnectorExecutionService {

    /** 字段摘要最大总长（字符）；超出截断。 */
    private static final int ARGS_MAX = 2000;
    /** 单个参数值最大长度；超出截断。 */
    private static final int ARGS_VALUE_MAX = 500;
    /**
     * These limits apply before the truncation marker is added, so stored text can be longer than
     * the limit by the marker's length.
     */
    private static final int SUMMARY_MAX = 1000;
    private static final int ERROR_MAX = 1000;
    private static final int TOOL_NAME_MAX = 64;
    private static final int CODE_MAX = 64;

    @Override
    public void record(ConnectorEntity connector, String toolName, Map<String, Object> args,
                       String[] argWhitelist, Outcome outcome, AuditContext context) {
        // The try covers both building the entity and saving it, so even a NullPointerException
        // from bad input is only logged.
        try {
            // connector == null 时，连接器编码兜底用入参 connector_id，长度上限 64
            ConnectorExecutionEntity entity = new ConnectorExecutionEntity();
            // With a connector, code, type and org come from the entity; without one, only the
            // code is filled from args, and connectorType and orgId stay null.
            if (connector != null) {
                entity.setConnectorCode(connector.getConnectorCode());
                entity.setConnectorType(connector.getConnectorType());
                entity.setOrgId(connector.getOrgId());
            } else {
                entity.setConnectorCode(argCode(args));
            }

            entity.setToolName(truncate(toolName, TOOL_NAME_MAX));
            entity.setExecArgs(summarizeArgs(args, argWhitelist));

            // A null outcome or null status leaves status unset; a null outcome also leaves every
            // result field null.
            if (outcome != null && outcome.status() != null) {
                entity.setStatus(outcome.status().getCode());
            }
            if (outcome != null) {
                entity.setResultSummary(truncate(outcome.summary(), SUMMARY_MAX));
                entity.setResultRows(outcome.rows());
                entity.setResultBytes(outcome.bytes());
                entity.setCostMs(outcome.costMs());
                entity.setErrorMsg(truncate(outcome.errorMsg(), ERROR_MAX));
            }

            if (context != null) {
                entity.setUserId(context.userId());
                entity.setTaskId(context.taskId());
                entity.setSource(context.source());
            }

            // save inserts the row through the inherited MyBatis-Plus service.
            save(entity);
        } catch (Exception e) {
            // The log shows the connector's own code only, not the connector_id fallback; passing
            // the exception last makes SLF4J print its stack trace.
            log.warn("连接器执行流水写入失败, tool={}, code={}",
                    toolName, connector == null ? null : connector.getConnectorCode(), e);
        }
    }

    @Override
    public IPage<ConnectorExecutionEntity> pageExecutions(ConnectorExecutionQueryDto query) {
        // A missing or non-positive page number falls back to 1.
        int pageNum = (query == null || query.getPageNum() == null || query.getPageNum() < 1)
                ? 1 : query.getPageNum();
        // Page size defaults to 20 and is capped at 200; for example 500 becomes 200, and 0
        // becomes 20.
        int pageSize = (query == null || query.getPageSize() == null || query.getPageSize() < 1)
                ? 20 : Math.min(query.getPageSize(), 200);

        Page<ConnectorExecutionEntity> page = new Page<>(pageNum, pageSize);
        // With no positive userId, the empty page is returned without running a query, so rows are
        // never listed without a user filter.
        if (query == null || query.getUserId() == null || query.getUserId() <= 0) {
            return page;
        }

        LambdaQueryWrapper<ConnectorExecutionEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ConnectorExecutionEntity::getUserId, query.getUserId());
        // Each optional filter is an exact match on the trimmed value; blank filters are skipped.
        if (notBlank(query.getConnectorCode())) {
            wrapper.eq(ConnectorExecutionEntity::getConnectorCode, query.getConnectorCode().trim());
        }
        if (notBlank(query.getConnectorType())) {
            wrapper.eq(ConnectorExecutionEntity::getConnectorType, query.getConnectorType().trim());
        }
        if (notBlank(query.getToolName())) {
            wrapper.eq(ConnectorExecutionEntity::getToolName, query.getToolName().trim());
        }
        if (notBlank(query.getStatus())) {
            wrapper.eq(ConnectorExecutionEntity::getStatus, query.getStatus().trim());
        }
        if (notBlank(query.getTaskId())) {
            wrapper.eq(ConnectorExecutionEntity::getTaskId, query.getTaskId().trim());
        }
        wrapper.orderByDesc(ConnectorExecutionEntity::getAddTime);
        return page(page, wrapper);
    }

    @Override
    public List<ConnectorExecutionEntity> listRecent(String connectorCode, int limit, Long userId) {
        // Returns a new, modifiable empty list rather than querying without a user or code.
        if (userId == null || userId <= 0 || !notBlank(connectorCode)) {
            return new ArrayList<>();
        }
        LambdaQueryWrapper<ConnectorExecutionEntity> wrapper = new LambdaQueryWrapper<>();
        // The limit is clamped to 1..50 before it is appended as a raw SQL tail; for example 0
        // becomes 1 and 100 becomes 50.
        wrapper.eq(ConnectorExecutionEntity::getUserId, userId)
                .eq(ConnectorExecutionEntity::getConnectorCode, connectorCode.trim())
                .orderByDesc(ConnectorExecutionEntity::getAddTime)
                .last("limit " + Math.max(1, Math.min(limit, 50)));
        return list(wrapper);
    }

    /** 把入参按白名单拍成摘要：跳过敏感键、跳过空值、截断。 */
    private String summarizeArgs(Map<String, Object> args, String[] argWhitelist) {
        // Returns null, not an empty string, when there are no args or no whitelist.
        if (args == null || args.isEmpty() || argWhitelist == null || argWhitelist.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Output follows the whitelist order, not the map order, and keys outside the whitelist
        // never appear.
        for (String key : argWhitelist) {
            // The sensitive-key check runs before any lookup, so a whitelisted sensitive key is
            // dropped even when it is present.
            if (ConnectorConfigMask.isSensitiveKey(key)) {
                continue;
            }
            if (!args.containsKey(key)) {
                continue;
            }
            Object value = args.get(key);
            if (value == null) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            // Example: whitelist {table, limit} with args {table:"t", limit:10} gives "table=t,
            // limit=10"; each value is cut to 500 characters.
            sb.append(key).append('=').append(truncate(String.valueOf(value), ARGS_VALUE_MAX));
        }
        // The joined string is capped again at 2000 characters, so many long values still fit one
        // column.
        return sb.isEmpty() ? null : truncate(sb.toString(), ARGS_MAX);
    }

    /** connector_id 兜底：缺失/空白落 {@code (unresolved)}。 */
    private String argCode(Map<String, Object> args) {
        // Any non-null connector_id value is turned into text with String.valueOf, so numbers work
        // too.
        Object v = args == null ? null : args.get("connector_id");
        String code = v == null ? null : String.valueOf(v).trim();
        // A missing or blank id is stored as "(unresolved)"; a real id is cut to 64 characters.
        return truncate(notBlank(code) ? code : "(unresolved)", CODE_MAX);
    }

    private String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        // Trims before measuring, so even short input comes back trimmed; for max 64, a
        // 70-character string becomes its first 64 characters plus the marker.
        String t = s.trim();
        return t.length() <= max ? t : t.substring(0, max) + "...(已截断)";
    }

    private boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
