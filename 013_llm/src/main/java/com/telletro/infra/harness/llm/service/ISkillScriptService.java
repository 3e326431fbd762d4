package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.dto.SkillScriptSaveDto;
import com.telletro.infra.harness.llm.entity.SkillScriptEntity;

import java.util.List;

/**
 * 技能脚本服务接口
 */
public interface ISkillScriptService extends IBaseService<SkillScriptEntity>  {

    /**
     * 批量保存技能脚本配置
     * @param dto 保存技能脚本 DTO
     */
    void batchSave(SkillScriptSaveDto dto);

    /**
     * 删除指定技能ID下的所有脚本配置
     * @param skillId 技能ID
     */
    void deleteBySkillId(Long skillId);

    /**
     * 批量获取技能脚本关联的 MCP 工具 ID 列表
     * @param skillIds 技能ID列表
     * @return MCP 工具 ID 列表
     */
    List<Long> findMcpToolIdsBySkillIds(List<Long> skillIds);
}
