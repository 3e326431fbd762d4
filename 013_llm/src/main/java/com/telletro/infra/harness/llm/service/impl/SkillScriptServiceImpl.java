/*
 * Keeps the link rows between a skill and its MCP tool ids. batchSave replaces a skill's whole
 * link set by deleting it and then inserting the new list, and deleteBySkillId does the delete
 * step alone. findMcpToolIdsBySkillIds reads the tool ids back for several skills at once.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.dto.SkillScriptSaveDto;
import com.telletro.infra.harness.llm.entity.SkillScriptEntity;
import com.telletro.infra.harness.llm.mapper.SkillScriptMapper;
import com.telletro.infra.harness.llm.service.ISkillScriptService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 技能脚本表服务实现类
 */
@Slf4j
@Service
public class SkillScriptServiceImpl extends IBaseServiceImpl<SkillScriptEntity, SkillScriptMapper> implements ISkillScriptService {

    @Override
    public void batchSave(SkillScriptSaveDto saveDto) {
        Long skillId = saveDto.getSkillId();

        // 1. 先删除该技能所有关联（保证幂等性）
        this.deleteBySkillId(skillId);

        List<Long> mcpToolIds = saveDto.getMcpToolIds();

        // 2. 如果列表不为空，构建实体列表并保存
        if (mcpToolIds != null && !mcpToolIds.isEmpty()) {
            List<SkillScriptEntity> entities = mcpToolIds.stream()
                    .map(mcpToolId -> {
                        SkillScriptEntity entity = new SkillScriptEntity();
                        entity.setSkillId(skillId);
                        entity.setMcpToolId(mcpToolId);
                        return entity;
                    })
                    .collect(Collectors.toList());
            // One row is inserted for each id in the list, duplicates included: [3, 3, 5] gives
            // three rows.
            this.saveBatch(entities);
            log.info("技能ID:{} 成功关联MCP工具数量:{}", skillId, mcpToolIds.size());
        }
    }

    @Override
    public void deleteBySkillId(Long skillId) {
        LambdaQueryWrapper<SkillScriptEntity> wrapper = new LambdaQueryWrapper<SkillScriptEntity>()
                .eq(SkillScriptEntity::getSkillId, skillId);
        // Removes every link row of the skill, whatever the number of rows.
        this.remove(wrapper);
        log.info("技能ID:{} 已删除所有关联的MCP工具", skillId);
    }

    @Override
    public List<Long> findMcpToolIdsBySkillIds(List<Long> skillIds) {
        // Rows of all the given skills are flattened into one list, so a tool linked to two of
        // them appears twice.
        LambdaQueryWrapper<SkillScriptEntity> wrapper = new LambdaQueryWrapper<SkillScriptEntity>()
                .in(SkillScriptEntity::getSkillId, skillIds);
        return this.list(wrapper).stream()
                .map(SkillScriptEntity::getMcpToolId)
                .collect(Collectors.toList());
    }

}
