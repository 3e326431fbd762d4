package com.telletro.infra.harness.copilot.assistant.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantProfileDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;

/**
 * AI 副驾档案服务（副驾本体）。
 *
 * <p>标准 {@link IBaseService} CRUD 之外，提供当前用户副驾（一人至多一份）、编辑、启停、注销，
 * 以及按 assistantId 取档案。
 */
public interface IAssistantProfileService extends IBaseService<AssistantProfileEntity> {

    /** 当前用户的副驾（可能为空，即尚未开通） */
    AssistantProfileEntity mine(Long orgId, String accountId);

    /** 当前用户的副驾；未开通抛断言异常 */
    AssistantProfileEntity requireMine(Long orgId, String accountId);

    /**
     * 按 assistantId 取副驾档案（不存在返回 null）。
     */
    AssistantProfileEntity findByAssistantId(String assistantId);

    /**
     * 开通副驾：创建实体并落库。每人最多一份。
     *
     * @param dto       前端提交的档案信息
     * @param orgId     当前账号所属组织 id
     * @param accountId 当前账号 id
     */
    AssistantProfileEntity open(AssistantProfileDto dto, Long orgId, String accountId);

    /** 更新本人副驾档案（不动启用开关）；不存在抛断言异常 */
    AssistantProfileEntity updateProfile(AssistantProfileDto dto, Long orgId, String accountId);

    /**
     * 启停本人副驾总开关；名下目标保持不变。
     */
    AssistantProfileEntity setEnabled(boolean enabled, Long orgId, String accountId);

    /**
     * 注销副驾（本人）：移除名下每个目标的定时任务，再删除目标与档案行；
     * 已落地计划记录留作历史。
     */
    void deleteMine(Long orgId, String accountId);
}
