/*
 * Manages each account's single copilot profile. mine finds the profile by account, narrowed to
 * the org when isolation is on. open checks for an existing profile before saving and turns a
 * unique-key race into the same friendly error. Updates and switches always go through
 * requireMine, so a caller can only touch their own row. copyEditableFields is the one place where
 * page fields are validated and copied, and both open and updateProfile use it. deleteMine removes
 * things in order: first each goal's scheduler job, then the goal rows, then the profile.
 */
package com.telletro.infra.harness.copilot.assistant.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantProfileDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantGoalMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantProfileMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantCapability;
import com.telletro.infra.harness.copilot.assistant.support.AssistantQuietHours;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * AI 副驾档案服务实现。
 *
 * <p>一人至多一份副驾（按 orgId+accountId 查重）。注销时连带移除名下目标及其定时任务。
 */
@Slf4j
@Service
public class AssistantProfileServiceImpl
        extends IBaseServiceImpl<AssistantProfileEntity, AssistantProfileMapper>
        implements IAssistantProfileService {

    /**
     * Put in front of a snowflake id string, so every new assistantId starts with "asst_".
     */
    private static final String ASSISTANT_ID_PREFIX = "asst_";
    private static final String DEFAULT_ASSISTANT_NAME = "我的副驾";
    /**
     * Maximum length of the trimmed name checked in requireName. A blank name falls back to
     * DEFAULT_ASSISTANT_NAME instead of failing.
     */
    private static final int NAME_MAX = 64;
    /**
     * Avatar key for an uploaded image. Any other non-blank key is treated as a preset.
     */
    private static final String PRESET_CUSTOM = "custom";

    @Override
    public AssistantProfileEntity mine(Long orgId, String accountId) {
        // A blank account matches nothing, so no query is run. requireMine turns this null into
        // the "not opened yet" assertion.
        if (StrUtil.isBlank(accountId)) {
            return null;
        }
        LambdaQueryWrapper<AssistantProfileEntity> query = new LambdaQueryWrapper<AssistantProfileEntity>()
                .eq(AssistantProfileEntity::getAccountId, accountId);
        // When isolation is off or orgId is missing, the lookup uses the account only.
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            // 开启组织隔离时按本组织收口
            query.eq(InfraBaseEntity::getOrgId, orgId);
        }
        // "limit 1" together with throwEx=false makes getOne return the first row instead of
        // failing if several rows ever match.
        return getOne(query.last("limit 1"), false);
    }

    @Override
    public AssistantProfileEntity open(AssistantProfileDto dto, Long orgId, String accountId) {
        Assert.notNull(dto, "副驾档案信息不能为空");
        // Unlike mine, both org and account are required here because they are written onto the
        // new row as its ownership.
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，无法确定副驾归属组织");
        Assert.hasText(accountId, "未获取到当前账号身份，无法开通副驾（副驾按用户归属，一人一份）");
        // 业务侧先查一遍给出友好提示；并发重复提交由库层唯一键兜底
        AssistantProfileEntity existing = mine(orgId, accountId);
        if (existing != null) {
            throw new IllegalArgumentException("你已经有一个副驾了（" + existing.getAssistantName()
                    + "，" + existing.getAssistantId() + "）。"
                    + "副驾是一人一份、不共享的：要调整请直接改这份档案，不要新开一个"
                    + "（开出多个副驾后，首页与右下角浮标不知道该盯哪一个）");
        }
        AssistantProfileEntity entity = new AssistantProfileEntity();
        copyEditableFields(dto, entity);
        entity.setAssistantId(ASSISTANT_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        entity.setAccountId(accountId);
        entity.setOrgId(orgId);
        // 账号 id 为数字时同时记为操作者 id，否则留空
        entity.setOperatorId(parseOperatorId(accountId));
        // New profiles start switched on. setEnabled later stores 1 or 0 in this same field.
        entity.setEnabled(1);
        try {
            save(entity);
        } catch (RuntimeException e) {
            // Only a duplicate-key failure whose re-read finds a profile is rewritten. Any other
            // error, or a duplicate where nothing is found, is rethrown unchanged.
            if (e instanceof DuplicateKeyException) {
                // 并发兜底：唯一键命中时翻译成友好的重复错误
                AssistantProfileEntity raced = mine(orgId, accountId);
                if (raced != null) {
                    throw new IllegalArgumentException("你已经有一个副驾了（" + raced.getAssistantName()
                            + "），同一用户只能有一份副驾（并发下重复提交已被库层唯一键挡住）");
                }
            }
            throw e;
        }
        log.info("开通副驾成功: assistantId={}, accountId={}, orgId={}",
                entity.getAssistantId(), accountId, orgId);
        return entity;
    }

    @Override
    public AssistantProfileEntity updateProfile(AssistantProfileDto dto, Long orgId, String accountId) {
        Assert.notNull(dto, "副驾档案信息不能为空");
        AssistantProfileEntity entity = requireMine(orgId, accountId);
        // Stops an edit whose page id is a different profile, for example page id "12" against own
        // id 15. Without an id the check is skipped.
        assertLocatorMatches(dto.getId(), entity);
        copyEditableFields(dto, entity);
        updateById(entity);
        log.info("更新副驾成功: assistantId={}, orgId={}", entity.getAssistantId(), orgId);
        return entity;
    }

    @Override
    public AssistantProfileEntity setEnabled(boolean enabled, Long orgId, String accountId) {
        AssistantProfileEntity entity = requireMine(orgId, accountId);
        entity.setEnabled(enabled ? 1 : 0);
        updateById(entity);
        // 档案开关只切总闸；名下各目标保持不变
        log.info("副驾{}成功: assistantId={}（名下目标保持不变，由触发链路这一道总闸控制）",
                enabled ? "启用" : "停用", entity.getAssistantId());
        return entity;
    }

    @Override
    public void deleteMine(Long orgId, String accountId) {
        AssistantProfileEntity entity = requireMine(orgId, accountId);
        // Goals are loaded before anything is deleted because their scheduledJobId values are
        // needed to remove the jobs.
        List<AssistantGoalEntity> goals = listGoalsOf(entity.getAssistantId());
        // 先移除名下每个目标的定时任务，再删目标，最后删档案；已落地的计划/运行记录留作历史。
        for (AssistantGoalEntity goal : goals) {
            // A failed removal is only logged, so a scheduler problem never blocks deletion. The
            // job may then remain and needs manual cleanup.
            removeJobQuietly(goal.getScheduledJobId(), "注销副驾「" + entity.getAssistantName() + "」");
        }
        // With no goals the delete query is skipped.
        if (!goals.isEmpty()) {
            assistantGoalMapper.delete(new LambdaQueryWrapper<AssistantGoalEntity>()
                    .eq(AssistantGoalEntity::getAssistantId, entity.getAssistantId()));
        }
        removeById(entity.getId());
        log.info("注销副驾成功: assistantId={}, accountId={}, 连带删除目标 {} 个, 历史条目保留",
                entity.getAssistantId(), accountId, goals.size());
    }

    @Override
    public AssistantProfileEntity findByAssistantId(String assistantId) {
        if (StrUtil.isBlank(assistantId)) {
            return null;
        }
        // The id is trimmed, so a value with spaces around it still matches.
        return getOne(new LambdaQueryWrapper<AssistantProfileEntity>()
                .eq(AssistantProfileEntity::getAssistantId, assistantId.trim())
                .last("limit 1"), false);
    }

    @Override
    public AssistantProfileEntity requireMine(Long orgId, String accountId) {
        AssistantProfileEntity entity = mine(orgId, accountId);
        Assert.notNull(entity, "你还没有开通副驾，请先在「AI 副驾」页面开通");
        return entity;
    }

    /**
     * 页面带来的档案 id 须与当前账号本人档案的 id 一致；DTO 未携带 id 时放行。
     */
    private void assertLocatorMatches(String dtoId, AssistantProfileEntity entity) {
        if (StrUtil.isBlank(dtoId)) {
            return;
        }
        // The id is compared as text: " 15 " trims to "15", which equals String.valueOf(15).
        Assert.isTrue(dtoId.trim().equals(String.valueOf(entity.getId())),
                "页面里的副驾与当前账号的档案不是同一份（页面 id=" + dtoId.trim()
                        + "）。请刷新页面后再改，不要直接提交："
                        + "这通常意味着登录状态换过或档案被重建过");
    }

    // ---------- 内部辅助 ----------

    /** 把 DTO 中可被页面编辑的字段拷到实体（标识/归属/启用开关由调用方另行设定）。 */
    private void copyEditableFields(AssistantProfileDto dto, AssistantProfileEntity entity) {
        entity.setAssistantName(requireName(dto.getAssistantName()));
        entity.setQuietHours(AssistantQuietHours.normalize(dto.getQuietHours()));
        entity.setPersonaPrompt(StrUtil.trim(dto.getPersonaPrompt()));
        // 能力配置入库前先校验可解析
        AssistantCapability.assertParsable(dto.getConfigJson());
        // An unparsable config throws here, before save or updateById, so nothing is stored. On
        // update, though, the in-memory entity already holds the new name, quiet hours and
        // persona.
        entity.setConfigJson(StrUtil.trim(dto.getConfigJson()));
        applyAvatar(dto, entity);
    }

    private String requireName(String name) {
        String trimmed = StrUtil.trim(name);
        // The name is never stored empty: blank input becomes the default name.
        if (StrUtil.isBlank(trimmed)) {
            return DEFAULT_ASSISTANT_NAME;
        }
        Assert.isTrue(trimmed.length() <= NAME_MAX,
                "副驾名字不能超过 " + NAME_MAX + " 字，当前 " + trimmed.length() + " 字");
        return trimmed;
    }

    /**
     * 头像处理：预设（非 custom）只落 key、清空 url；自定义须带头像 url。都不带则清空。
     */
    private void applyAvatar(AssistantProfileDto dto, AssistantProfileEntity entity) {
        String key = StrUtil.trim(dto.getAvatarKey());
        String url = StrUtil.trim(dto.getAvatarUrl());
        // A preset key wins, and any url sent with it is dropped.
        if (StrUtil.isNotBlank(key) && !PRESET_CUSTOM.equals(key)) {
            entity.setAvatarKey(key);
            entity.setAvatarUrl(null);
            return;
        }
        // Custom is also assumed when there is no key but a url is given. Key "custom" with a
        // blank url fails the assertion.
        if (PRESET_CUSTOM.equals(key) || StrUtil.isNotBlank(url)) {
            Assert.hasText(url, "选了自定义头像但没有头像地址：请先上传头像");
            entity.setAvatarKey(PRESET_CUSTOM);
            entity.setAvatarUrl(url);
            return;
        }
        // No key and no url clears both fields, which removes an earlier avatar on update.
        entity.setAvatarKey(null);
        entity.setAvatarUrl(null);
    }

    /** 列出同一档案下的全部目标（按 id 升序）。 */
    private List<AssistantGoalEntity> listGoalsOf(String assistantId) {
        // Ascending id gives a stable order for job removal and its log lines.
        return assistantGoalMapper.selectList(new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getAssistantId, assistantId)
                .orderByAsc(AssistantGoalEntity::getId));
    }

    /**
     * 尽力删除影子定时任务；失败只记日志，便于人工清理。
     */
    private void removeJobQuietly(String jobId, String contextLabel) {
        if (StrUtil.isBlank(jobId)) {
            return;
        }
        // Any Exception from the scheduler is caught so that the loop in deleteMine goes on with
        // the next goal.
        try {
            scheduledJobService.removeJob(jobId);
            log.info("影子定时任务已随{}移除: jobId={}", contextLabel, jobId);
        } catch (Exception e) {
            log.error("移除影子定时任务失败（{}），需要人工清理这条任务: jobId={}, err={}", contextLabel, jobId, e.getMessage());
        }
    }

    /** 把 accountId 解析为数字操作者 id；空或非数字时返回 null。 */
    private static Long parseOperatorId(String accountId) {
        if (StrUtil.isBlank(accountId)) {
            return null;
        }
        try {
            // A numeric account like "12345" becomes 12345. A non-numeric one returns null, so
            // operatorId stays empty.
            return Long.parseLong(accountId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Decides whether mine narrows lookups by orgId.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Used directly to list and delete goals, without going through the goal service.
     */
    @Autowired
    private AssistantGoalMapper assistantGoalMapper;

    @Autowired
    private IScheduledJobService scheduledJobService;
}
