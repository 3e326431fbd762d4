/*
 * Keeps expert suites per organisation: a named, coded bundle of agent skill ids (stored as a JSON
 * array in skill_ids). Every call needs the caller's organisation and touches only its own rows.
 * Status runs draft -> published -> archived.
 */
package com.telletro.infra.harness.skill.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.skill.dto.ExpertSuiteDto;
import com.telletro.infra.harness.skill.entity.ExpertSuiteEntity;
import com.telletro.infra.harness.skill.mapper.ExpertSuiteMapper;
import com.telletro.infra.harness.skill.service.IExpertSuiteService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 专家套件服务实现
 */
@Slf4j
@Service
public class ExpertSuiteServiceImpl extends IBaseServiceImpl<ExpertSuiteEntity, ExpertSuiteMapper> implements IExpertSuiteService {

    private static final String STATUS_DRAFT = "draft";
    private static final String STATUS_PUBLISHED = "published";
    private static final String STATUS_ARCHIVED = "archived";

    @Override
    public ExpertSuiteEntity createSuite(ExpertSuiteDto dto, Long orgId) {
        Assert.notNull(dto, "套件信息不能为空");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定套件归属组织");
        Assert.hasText(dto.getSuiteName(), "套件名称不能为空");
        Assert.hasText(dto.getSuiteCode(), "套件编码不能为空");
        String code = dto.getSuiteCode().trim();
        requireUniqueCode(orgId, code, null);

        ExpertSuiteEntity entity = new ExpertSuiteEntity();
        BeanUtil.copyProperties(dto, entity, "id", "skillIds");
        entity.setSuiteName(dto.getSuiteName().trim());
        entity.setSuiteCode(code);
        entity.setSkillIds(JSONUtil.toJsonStr(dto.getSkillIds() == null ? Collections.emptyList() : dto.getSkillIds()));
        entity.setStatus(STATUS_DRAFT);
        entity.setDownloadCount(0);
        entity.setOrgId(orgId);
        save(entity);
        log.info("创建专家套件成功: id={}, suiteCode={}, orgId={}", entity.getId(), code, orgId);
        return entity;
    }

    /** 补丁语义：DTO 中为 null 的栏保持原值 */
    @Override
    public ExpertSuiteEntity updateSuite(ExpertSuiteDto dto, Long orgId) {
        Assert.notNull(dto, "套件信息不能为空");
        ExpertSuiteEntity entity = requireOwned(dto.getId(), orgId);
        if (dto.getSuiteName() != null) {
            Assert.hasText(dto.getSuiteName(), "套件名称不能为空");
            entity.setSuiteName(dto.getSuiteName().trim());
        }
        if (dto.getSuiteCode() != null) {
            Assert.hasText(dto.getSuiteCode(), "套件编码不能为空");
            String code = dto.getSuiteCode().trim();
            requireUniqueCode(orgId, code, entity.getId());
            entity.setSuiteCode(code);
        }
        BeanUtil.copyProperties(dto, entity, CopyOptions.create().ignoreNullValue()
                .setIgnoreProperties("id", "suiteName", "suiteCode", "skillIds"));
        if (dto.getSkillIds() != null) {
            entity.setSkillIds(JSONUtil.toJsonStr(dto.getSkillIds()));
        }
        updateById(entity);
        log.info("更新专家套件成功: id={}, suiteCode={}, orgId={}", entity.getId(), entity.getSuiteCode(), orgId);
        return entity;
    }

    @Override
    public void deleteSuite(String suiteId, Long orgId) {
        ExpertSuiteEntity entity = requireOwned(suiteId, orgId);
        removeById(entity.getId());
        log.info("删除专家套件成功: id={}, suiteCode={}, orgId={}", entity.getId(), entity.getSuiteCode(), orgId);
    }

    @Override
    public ExpertSuiteEntity getSuiteDetail(String suiteId, Long orgId) {
        return requireOwned(suiteId, orgId);
    }

    @Override
    public ExpertSuiteEntity getBySuiteCode(String suiteCode, Long orgId) {
        if (StrUtil.isBlank(suiteCode) || orgId == null) {
            return null;
        }
        return getOne(new LambdaQueryWrapper<ExpertSuiteEntity>()
                .eq(ExpertSuiteEntity::getOrgId, orgId)
                .eq(ExpertSuiteEntity::getSuiteCode, suiteCode.trim()), false);
    }

    @Override
    public String publishSuite(String suiteId, Long orgId) {
        ExpertSuiteEntity entity = requireOwned(suiteId, orgId);
        Assert.isTrue(!STATUS_PUBLISHED.equals(entity.getStatus()), "套件已是发布状态");
        entity.setStatus(STATUS_PUBLISHED);
        updateById(entity);
        log.info("发布专家套件成功: suiteCode={}, orgId={}", entity.getSuiteCode(), orgId);
        return "套件「" + entity.getSuiteName() + "」已发布";
    }

    @Override
    public String archiveSuite(String suiteId, Long orgId) {
        ExpertSuiteEntity entity = requireOwned(suiteId, orgId);
        Assert.isTrue(!STATUS_ARCHIVED.equals(entity.getStatus()), "套件已是归档状态");
        entity.setStatus(STATUS_ARCHIVED);
        updateById(entity);
        log.info("归档专家套件成功: suiteCode={}, orgId={}", entity.getSuiteCode(), orgId);
        return "套件「" + entity.getSuiteName() + "」已归档";
    }

    @Override
    public List<ExpertSuiteEntity> listPublishedSuites(Long orgId) {
        if (orgId == null) {
            return Collections.emptyList();
        }
        return list(new LambdaQueryWrapper<ExpertSuiteEntity>()
                .eq(ExpertSuiteEntity::getOrgId, orgId)
                .eq(ExpertSuiteEntity::getStatus, STATUS_PUBLISHED)
                .orderByAsc(ExpertSuiteEntity::getId));
    }

    private ExpertSuiteEntity requireOwned(String suiteId, Long orgId) {
        Assert.hasText(suiteId, "套件 ID 不能为空");
        ExpertSuiteEntity entity;
        try {
            entity = getById(Long.parseLong(suiteId.trim()));
        } catch (NumberFormatException e) {
            entity = null;
        }
        if (entity == null || orgId == null || !orgId.equals(entity.getOrgId())) {
            throw new IllegalArgumentException("套件不存在");
        }
        return entity;
    }

    private void requireUniqueCode(Long orgId, String code, Long excludeId) {
        LambdaQueryWrapper<ExpertSuiteEntity> wrapper = new LambdaQueryWrapper<ExpertSuiteEntity>()
                .eq(ExpertSuiteEntity::getOrgId, orgId)
                .eq(ExpertSuiteEntity::getSuiteCode, code);
        if (excludeId != null) {
            wrapper.ne(ExpertSuiteEntity::getId, excludeId);
        }
        Assert.isTrue(count(wrapper) == 0, "套件编码已存在: " + code);
    }
}
