/*
 * Stores reference material attached to a skill, in two kinds: text entries, whose content is
 * required, and file entries, which are saved as copied from their DTO. New entries come from
 * DTO-to-entity property copies plus an explicit contentType. Edits are column-level updates by
 * id, and usage counts are bumped from the value held by the passed entity.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.dto.SkillReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceFileDto;
import com.telletro.infra.harness.llm.entity.SkillReferenceEntity;
import com.telletro.infra.harness.llm.mapper.SkillReferenceMapper;
import com.telletro.infra.harness.llm.service.ISkillReferenceService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 技能参考资料服务实现类
 */
@Slf4j
@Service
public class SkillReferenceServiceImpl extends IBaseServiceImpl<SkillReferenceEntity, SkillReferenceMapper> implements ISkillReferenceService {

    @Override
    public SkillReferenceEntity addReference(SkillReferenceDto dto) {

        SkillReferenceEntity entity = new SkillReferenceEntity();
        // The entity is built before the check, but nothing is saved if the check throws.
        BeanUtils.copyProperties(dto, entity);

        // 文本类型校验
        if (!StringUtils.hasText(dto.getReferenceContent())) {
            throw new RuntimeException("文本类型必须填写文档内容");
        }
        // File size and extension are overwritten, so a text reference never keeps file metadata
        // copied from the DTO.
        entity.setReferenceContent(dto.getReferenceContent());
        entity.setFileSize(0L);
        entity.setFileExt("");

        // 保存数据
        this.save(entity);

        return entity;
    }

    @Override
    public List<SkillReferenceEntity> getBySkillId(Long skillId) {
        // Lists every reference of one skill, giving an empty list when it has none.
        LambdaQueryWrapper<SkillReferenceEntity> queryWrapper = new LambdaQueryWrapper<SkillReferenceEntity>()
                .eq(SkillReferenceEntity::getSkillId, skillId);
        return this.list(queryWrapper);
    }

    @Override
    public boolean addReferenceText(SkillSaveReferenceDto dto) {

        // Dto转换为Entity
        SkillReferenceEntity entity = new SkillReferenceEntity();
        BeanUtils.copyProperties(dto, entity);
        // The DTO names this field type, so copyProperties does not map it onto contentType and it
        // is set by hand.
        entity.setContentType(dto.getType());

        // 保存数据
        return this.save(entity);
    }

    @Override
    public boolean updateReferenceText(SkillSaveReferenceDto dto) {
        // Updates by id the content, content type and name, and leaves every other column
        // unchanged.
        LambdaUpdateWrapper<SkillReferenceEntity> updateWrapper = new LambdaUpdateWrapper<SkillReferenceEntity>()
                .eq(SkillReferenceEntity::getId, dto.getId())
                .set(SkillReferenceEntity::getReferenceContent, dto.getReferenceContent())
                .set(SkillReferenceEntity::getContentType, dto.getType())
                .set(SkillReferenceEntity::getReferenceContent, dto.getReferenceContent())
                .set(SkillReferenceEntity::getReferenceName, dto.getReferenceName());
        return this.update(updateWrapper);
    }

    @Override
    public boolean updateReferenceFile(SkillSaveReferenceFileDto dto) {
        // Updates by id the file's name, type, storage id and file metadata, and leaves every other
        // column unchanged.
        LambdaUpdateWrapper<SkillReferenceEntity> updateWrapper = new LambdaUpdateWrapper<SkillReferenceEntity>()
                .eq(SkillReferenceEntity::getId, dto.getId())
                .set(SkillReferenceEntity::getReferenceName, dto.getReferenceName())
                .set(SkillReferenceEntity::getContentType, dto.getType())
                .set(SkillReferenceEntity::getReferenceContent, dto.getReferenceContent())
                .set(SkillReferenceEntity::getFileId, dto.getFileId())
                .set(SkillReferenceEntity::getFileSize, dto.getFileSize())
                .set(SkillReferenceEntity::getFileExt, dto.getFileExt());
        return this.update(updateWrapper);
    }

    @Override
    public boolean addReferenceFile(SkillSaveReferenceFileDto dto) {
        // Dto转换为Entity
        log.debug("addReferenceFile:{}" , dto);
        SkillReferenceEntity entity = new SkillReferenceEntity();
        // Uses the same mapping as addReferenceText but applies no content check before saving.
        BeanUtils.copyProperties(dto, entity);
        entity.setContentType(dto.getType());
        return this.save(entity);
    }

    @Override
    public void updateUsageCount(SkillReferenceEntity referenceEntity) {
        // The count comes from the passed entity: null becomes 1, and n becomes n + 1.
        LambdaUpdateWrapper<SkillReferenceEntity> updateWrapper = new LambdaUpdateWrapper<SkillReferenceEntity>()
                .eq(SkillReferenceEntity::getId , referenceEntity.getId())
                .set(SkillReferenceEntity::getUsageCount , referenceEntity.getUsageCount() == null ? 1 : referenceEntity.getUsageCount() + 1);
        this.update(updateWrapper);
    }

}
