/*
 * Keeps skill records: it creates and updates them with a uniqueness check on the skill code,
 * finds one by code, and writes single columns in place for the markdown body and the usage
 * counter. Both addSkill and updateSkill copy the DTO's matching properties onto a new entity
 * before writing it. The code check runs as a separate count query before the write, and
 * existsByCode serves only the add path.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.dto.SaveSkillMdDto;
import com.telletro.infra.harness.llm.dto.SkillInfoDto;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;
import com.telletro.infra.harness.llm.mapper.SkillInfoMapper;
import com.telletro.infra.harness.llm.service.ISkillInfoService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 技能信息表服务实现类
 */
@Service
public class SkillInfoServiceImpl extends IBaseServiceImpl<SkillInfoEntity, SkillInfoMapper> implements ISkillInfoService {

    /**
     * Rejects a duplicate code before anything is written, fills a default status, saves, and
     * returns the same instance passed to save, so any key the save assigns is visible to the
     * caller.
     */
    @Override
    public SkillInfoEntity addSkill(SkillInfoDto dto) {

        // 1. 业务校验：检查编码是否重复
        if (existsByCode(dto.getSkillCode())) {
            throw new RuntimeException("Skill编码已存在");
        }

        // 2. Dto转换为Entity
        SkillInfoEntity entity = new SkillInfoEntity();
        // Properties are copied by matching name and type, so a status the DTO leaves null stays
        // null here until the next step.
        BeanUtils.copyProperties(dto, entity);

        // 3. 设置默认值
        if (dto.getStatus() == null) {
            // Applies only when the DTO gives no status, so an explicit value such as 0 is kept.
            entity.setStatus(1);
        }

        // 4. 保存数据
        this.save(entity);

        return entity;
    }

    @Override
    public boolean updateSkill(SkillInfoDto dto) {

        // A missing id throws before any query runs.
        if (dto.getId() == null || !StringUtils.hasLength(dto.getId().toString())) {
            throw new RuntimeException("SkillID不能为空");
        }

        // 业务校验：检查编码是否已被其他Skill使用
        LambdaQueryWrapper<SkillInfoEntity> wrapper = new LambdaQueryWrapper<SkillInfoEntity>()
                .eq(SkillInfoEntity::getSkillCode, dto.getSkillCode())
                .ne(SkillInfoEntity::getId, dto.getId());
        // The query excludes the skill's own id, so keeping its current code passes: skill 5 with
        // code "a" saved again as "a" counts 0 rows.
        if (this.count(wrapper) > 0) {
            throw new RuntimeException("Skill编码已存在");
        }

        SkillInfoEntity entity = new SkillInfoEntity();
        // The entity is built only from the DTO, without reading the stored row, and updateById
        // matches that row by the DTO's id.
        BeanUtils.copyProperties(dto, entity);
        return this.updateById(entity);
    }

    @Override
    public SkillInfoEntity getByCode(String skillCode) {
        LambdaQueryWrapper<SkillInfoEntity> wrapper = new LambdaQueryWrapper<SkillInfoEntity>()
                .eq(SkillInfoEntity::getSkillCode, skillCode);
        // Returns null when no skill has this code.
        return this.getOne(wrapper);
    }

    @Override
    public boolean saveSkillMd(SaveSkillMdDto dto) {
        // Changes only skillMdContent on the row whose id is dto.getSkillId(), and leaves every
        // other column as it is.
        LambdaUpdateWrapper<SkillInfoEntity> updateWrapper = new LambdaUpdateWrapper<SkillInfoEntity>()
                .eq(SkillInfoEntity::getId, dto.getSkillId())
                .set(SkillInfoEntity::getSkillMdContent, dto.getContent());
        return this.update(updateWrapper);
    }

    @Override
    public void updateSkillUsageCount(SkillInfoEntity skillInfoEntity) {
        // The new count comes from the passed entity, not a fresh read: null becomes 1 and 7
        // becomes 8. The update result is not checked.
        LambdaUpdateWrapper<SkillInfoEntity> updateWrapper = new LambdaUpdateWrapper<SkillInfoEntity>()
                .eq(SkillInfoEntity::getId , skillInfoEntity.getId())
                .set(SkillInfoEntity::getUsageCount , skillInfoEntity.getUsageCount() == null ? 1L : skillInfoEntity.getUsageCount() + 1L);
        this.update(updateWrapper);
    }

    /**
     * 辅助方法：校验Code是否存在
     */
    private boolean existsByCode(String skillCode) {
        // Any row with this code, counted as more than zero, means the code is taken.
        LambdaQueryWrapper<SkillInfoEntity> wrapper = new LambdaQueryWrapper<SkillInfoEntity>()
                .eq(SkillInfoEntity::getSkillCode, skillCode);
        return this.count(wrapper) > 0;
    }

}
