/*
 * Exposes HTTP endpoints over the rows that link a skill to MCP tools, stored as
 * SkillScriptEntity. A batch save hands the whole request DTO to the service. A delete removes
 * every row for one MCP tool id. A list returns a skill's rows copied into query DTOs. Delete and
 * list build MyBatis-Plus lambda conditions and pass them to the service's generic remove and list
 * calls. getFeign hands the same injected service to the BaseController superclass.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.llm.dto.SkillScriptQueryDto;
import com.telletro.infra.harness.llm.dto.SkillScriptSaveDto;
import com.telletro.infra.harness.llm.entity.SkillScriptEntity;
import com.telletro.infra.harness.llm.service.ISkillScriptService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 技能-MCP工具关联 控制器
 * <p>
 * 负责技能与MCP工具关联关系的保存、删除与查询。
 * </p>
 */
@Slf4j
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RestController
@RequestMapping("/api/infra/smart/mcp/skill/script")
public class SkillScriptController extends BaseController<SkillScriptEntity, ISkillScriptService> {

    /**
     * The single service instance behind every endpoint here, and the one returned from getFeign.
     */
    @Autowired
    private ISkillScriptService skillScriptService;

    /**
     * 技能关联MCP工具批量保存接口
     *
     * @param saveDto 技能ID + MCP工具ID数组
     * @return 保存结果
     */
    @PostMapping("/scriptSave")
    @DataPermissionSave
    public AjaxResult batchSaveSkillScript(@Validated @RequestBody SkillScriptSaveDto saveDto) {
        // The request body reaches this call only after @Validated accepts it. There is no
        // try/catch, so any exception from batchSave leaves the method instead of becoming an
        // error result.
        skillScriptService.batchSave(saveDto);
        return AjaxResult.success("技能-MCP工具关联保存成功");
    }

    /**
     * 根据MCP工具ID删除关联关系
     *
     * @param mcpToolId MCP工具ID（路径参数）
     * @return 删除结果
     */
    @DeleteMapping("/scriptDelete/{mcpToolId}")
    public AjaxResult deleteBySkillId(@PathVariable Long mcpToolId) {
        // 构建删除条件：按MCP工具ID删除
        LambdaQueryWrapper<SkillScriptEntity> wrapper = Wrappers.lambdaQuery();
        // The filter is on the MCP tool id column, not on the skill id. Every link row that points
        // at this tool is removed, across all skills.
        wrapper.eq(SkillScriptEntity::getMcpToolId, mcpToolId);
        // The boolean from remove is not checked. The same success message is returned whether
        // zero or many rows matched.
        skillScriptService.remove(wrapper);
        return AjaxResult.success("已删除技能下MCP工具");
    }

    /**
     * 根据技能ID查询关联的MCP工具列表
     */
    @GetMapping("/scriptList")
    public AjaxResult getSkillScriptList(@RequestParam("skillId") Long skillId) {

        // 校验skillId
        if (skillId == null) {
            // A null id returns an error result rather than an empty list, so no query runs
            // without a skill filter.
            return AjaxResult.error("技能ID不能为空");
        }

        LambdaQueryWrapper<SkillScriptEntity> wrapper = Wrappers.lambdaQuery();
        wrapper.eq(SkillScriptEntity::getSkillId, skillId);

        // The list may be empty. An empty list still flows through mapping and is returned as
        // success with zero items.
        List<SkillScriptEntity> entityList = skillScriptService.list(wrapper);
        List<SkillScriptQueryDto> dtoList = entityList.stream()
                .map(entity -> {
                    SkillScriptQueryDto dto = new SkillScriptQueryDto();
                    // Properties are copied by matching name and compatible type. Entity fields
                    // with no counterpart in the DTO are dropped. Three rows yield three DTOs in
                    // the order the query returned them.
                    BeanUtils.copyProperties(entity, dto);
                    return dto;
                })
                .collect(Collectors.toList());

        // The count logged is the DTO list size, which equals the row count, including 0.
        log.info("技能ID:{} 关联的MCP工具数量:{}", skillId, dtoList.size());
        return AjaxResult.success("查询成功", dtoList);
    }

    /**
     * Returns the autowired service, so inherited endpoints act on the same data as the methods
     * above.
     */
    @Override
    public ISkillScriptService getFeign() {
        return this.skillScriptService;
    }
}
