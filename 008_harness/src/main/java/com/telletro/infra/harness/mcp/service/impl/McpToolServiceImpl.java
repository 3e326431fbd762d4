/*
 * Manages MCP tool records, with every method scoped to an organization through
 * OrgIsolationSupport. Writes and single-record reads go through requireOwned, which loads the row
 * by numeric id and rejects it unless canAccess allows the caller's orgId. List queries first pass
 * orgRequiredForQuery and then get an org_id filter from scope. Tool codes are checked for
 * duplicates before create and before any update that changes the code. Status moves between
 * "draft", "published" and "archived" only through the explicit create, publish and archive calls.
 */
package com.telletro.infra.harness.mcp.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.mcp.dto.McpToolDto;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.mapper.McpToolMapper;
import com.telletro.infra.harness.mcp.service.IMcpToolService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * MCP工具服务实现类
 */
@Slf4j
@Service
public class McpToolServiceImpl extends IBaseServiceImpl<McpToolEntity, McpToolMapper> implements IMcpToolService {

    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Override
    public McpToolEntity createTool(McpToolDto dto, Long orgId, Long operatorId) {
        // Both checks throw IllegalArgumentException before any database access, so a blank name
        // or code never reaches the duplicate lookup.
        Assert.hasText(dto.getToolName(), "工具名称不能为空");
        Assert.hasText(dto.getToolCode(), "工具编码不能为空");

        // 检查工具编码是否重复
        if (countByToolCode(dto.getToolCode()) > 0) {
            throw new IllegalArgumentException("工具编码已存在: " + dto.getToolCode());
        }

        McpToolEntity entity = new McpToolEntity();
        // The id is excluded so a client-supplied id cannot override the one assigned on save.
        BeanUtil.copyProperties(dto, entity, "id");

        // 设置组织、操作人及默认值
        if (OrgIsolationSupport.hasOrg(orgId)) {
            entity.setOrgId(orgId);
        }
        // A zero operatorId is treated the same as null and leaves the field as copied from the
        // DTO.
        if (operatorId != null && operatorId != 0L) {
            entity.setOperatorId(operatorId);
        }
        
        // Defaults apply only when the DTO left these blank, so a new tool without a status starts
        // as "draft" at version "1.0.0".
        if (StrUtil.isBlank(entity.getStatus())) {
            entity.setStatus("draft");
        }
        if (StrUtil.isBlank(entity.getVersion())) {
            entity.setVersion("1.0.0");
        }

        // The log line reads the id after save because the insert fills it in.
        save(entity);
        log.info("创建MCP工具成功: toolCode={}, id={}, orgId={}", entity.getToolCode(), entity.getId(), entity.getOrgId());
        return entity;
    }

    @Override
    public McpToolEntity updateTool(McpToolDto dto, Long orgId) {
        Assert.hasText(dto.getId(), "工具 ID 不能为空");

        // A non-numeric id makes parseLong throw NumberFormatException before any lookup happens.
        McpToolEntity entity = requireOwned(Long.parseLong(dto.getId()), orgId);

        // 如果修改了工具编码，检查是否重复
        if (StrUtil.isNotBlank(dto.getToolCode()) && !dto.getToolCode().equals(entity.getToolCode())) {
            if (countByToolCode(dto.getToolCode()) > 0) {
                throw new IllegalArgumentException("工具编码已存在: " + dto.getToolCode());
            }
        }

        entity.getBuiltinParams();

        BeanUtil.copyProperties(dto, entity, "id");

        // Persists the merged entity, which keeps the stored id because the copy above skipped it.
        updateById(entity);
        log.info("更新MCP工具成功: id={}", entity.getId());
        return entity;
    }

    @Override
    public void deleteTool(String toolId, Long orgId) {
        Assert.hasText(toolId, "工具 ID 不能为空");
        
        // The ownership check runs before removal, so an id from another organization fails with
        // "工具不存在" and nothing is deleted.
        requireOwned(Long.parseLong(toolId), orgId);

        removeById(Long.parseLong(toolId));
        log.info("删除MCP工具成功: id={}", toolId);
    }

    @Override
    public McpToolEntity getToolDetail(String toolId, Long orgId) {
        Assert.hasText(toolId, "工具 ID 不能为空");
        return requireOwned(Long.parseLong(toolId), orgId);
    }

    @Override
    public McpToolEntity getByToolCode(String toolCode, Long orgId) {
        // When the org check fails, the method returns null without running any query.
        if (!orgIsolation.orgRequiredForQuery(orgId)) return null;
        return getOne(scope(new LambdaQueryWrapper<McpToolEntity>()
                .eq(McpToolEntity::getToolCode, toolCode), orgId)
                .last("LIMIT 1"));
    }

    @Override
    public String publishTool(String toolId, Long orgId) {
        Assert.hasText(toolId, "工具 ID 不能为空");
        
        McpToolEntity entity = requireOwned(Long.parseLong(toolId), orgId);

        // The status is set to "published" whatever it was before, including "archived".
        entity.setStatus("published");
        updateById(entity);
        log.info("发布MCP工具成功: id={}, toolCode={}", toolId, entity.getToolCode());
        return "发布成功";
    }

    @Override
    public String archiveTool(String toolId, Long orgId) {
        Assert.hasText(toolId, "工具 ID 不能为空");

        McpToolEntity entity = requireOwned(Long.parseLong(toolId), orgId);

        entity.setStatus("archived");
        updateById(entity);
        log.info("归档MCP工具成功: id={}", toolId);
        return "归档成功";
    }

    @Override
    public List<McpToolEntity> listPublishedTools(Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<McpToolEntity>()
                .eq(McpToolEntity::getStatus, "published"), orgId));
    }

    @Override
    public List<McpToolEntity> listAllTools(Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<>(), orgId));
    }

    @Override
    public List<McpToolEntity> listPublishedToolsByCategoryIds(List<String> categoryIds, Long orgId) {
        // A null or empty category list falls back to all published tools instead of building an
        // empty IN condition.
        if (categoryIds == null || categoryIds.isEmpty()) {
            return listPublishedTools(orgId);
        }
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<McpToolEntity>()
                .eq(McpToolEntity::getStatus, "published")
                .in(McpToolEntity::getCategoryId, categoryIds), orgId));
    }

    @Override
    public void setConsumePoints(String toolId, BigDecimal points, Long orgId) {
        Assert.hasText(toolId, "工具 ID 不能为空");

        McpToolEntity entity = requireOwned(Long.parseLong(toolId), orgId);

        entity.setConsumePoints(points);
        updateById(entity);
        log.info("设置工具消耗积分: id={}, toolCode={}, points={}", toolId, entity.getToolCode(), points);
    }

    @Override
    public boolean isOwnedBy(Long toolId, Long orgId) {
        McpToolEntity e = getById(toolId);
        // Returns false instead of throwing, for callers that only need a yes-or-no ownership
        // answer.
        return e != null && orgIsolation.canAccess(e.getOrgId(), orgId);
    }

    private long countByToolCode(String toolCode) {
        return count(new LambdaQueryWrapper<McpToolEntity>()
                .eq(McpToolEntity::getToolCode, toolCode));
    }

    /** 校验工具存在且当前组织可访问，否则抛错 */
    private McpToolEntity requireOwned(Long toolId, Long orgId) {
        McpToolEntity e = getById(toolId);
        // A missing row and a row owned by another organization raise the same message, so callers
        // cannot tell the two cases apart.
        if (e == null || !orgIsolation.canAccess(e.getOrgId(), orgId)) {
            throw new IllegalArgumentException("工具不存在");
        }
        return e;
    }

    /** 组织隔离：为查询加上 org_id 条件（隔离未开启时不加） */
    private LambdaQueryWrapper<McpToolEntity> scope(LambdaQueryWrapper<McpToolEntity> w, Long orgId) {
        // With isolation disabled, no org_id condition is added and queries cover all
        // organizations.
        if (orgIsolation.enabled()) {
            w.eq(McpToolEntity::getOrgId, orgId);
        }
        return w;
    }
}
