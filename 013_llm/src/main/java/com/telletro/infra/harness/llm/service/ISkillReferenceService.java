/*
 * Declares operations on references attached to a skill: adding one from a DTO, listing them by
 * skill ID, saving or updating text and file content, and bumping usage counts.
 */
package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.dto.SkillReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceFileDto;
import com.telletro.infra.harness.llm.entity.SkillReferenceEntity;

import java.util.List;

/**
 * 技能引用服务接口
 */
public interface ISkillReferenceService extends IBaseService<SkillReferenceEntity> {

    /**
     * 添加技能引用
     * @param dto 技能引用数据传输对象
     * @return 保存后的实体
     */
    SkillReferenceEntity addReference(SkillReferenceDto dto);

    /**
     * 根据技能ID查询相关引用列表
     * @param skillId 技能ID
     * @return 引用列表
     */
    List<SkillReferenceEntity> getBySkillId(Long skillId);

    /**
     * 保存技能文本引用内容
     * @param dto 保存技能引用 DTO
     * @return true 如果保存成功
     */
    boolean addReferenceText(SkillSaveReferenceDto dto);

    /**
     * Update counterpart of addReferenceText, taking the same DTO and reporting success as a
     * boolean.
     */
    boolean updateReferenceText(SkillSaveReferenceDto dto);

    /**
     * Update counterpart of addReferenceFile, with the same DTO type and boolean result.
     */
    boolean updateReferenceFile(SkillSaveReferenceFileDto dto);

    /**
     * 上传技能文件内容
     * @param dto 保存技能引用文件 DTO
     * @return true 如果保存成功
     */
    boolean addReferenceFile(SkillSaveReferenceFileDto dto);

    /**
     * 更新引用使用次数
     * @param referenceEntity 引用实体
     */
    void updateUsageCount(SkillReferenceEntity referenceEntity);
}
