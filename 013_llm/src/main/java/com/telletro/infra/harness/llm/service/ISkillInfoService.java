/*
 * Declares skill record operations: add and update from a DTO, lookup by skill code, saving a
 * skill's MD content and bumping its usage count.
 */
package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.dto.SaveSkillMdDto;
import com.telletro.infra.harness.llm.dto.SkillInfoDto;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;

/**
 * 技能信息服务接口
 */
public interface ISkillInfoService extends IBaseService<SkillInfoEntity>  {

    /**
     * 新增技能信息
     * @param dto 技能信息数据传输对象
     * @return 保存后的实体
     */
    SkillInfoEntity addSkill(SkillInfoDto dto);

    /**
     * 更新技能信息
     * @param dto 技能信息数据传输对象
     * @return true 如果更新成功
     */
    boolean updateSkill(SkillInfoDto dto);

    /**
     * Finds a skill by its code string; the interface does not state what comes back when no skill
     * matches.
     */
    SkillInfoEntity getByCode(String skillCode);

    /**
     * 保存技能MD文件内容
     * @param dto 保存技能MD DTO
     * @return true 如果保存成功
     */
    boolean saveSkillMd(SaveSkillMdDto dto);

    /**
     * 更新技能使用次数
     * @param skillEntity 技能实体
     */
    void updateSkillUsageCount(SkillInfoEntity skillEntity);
}
