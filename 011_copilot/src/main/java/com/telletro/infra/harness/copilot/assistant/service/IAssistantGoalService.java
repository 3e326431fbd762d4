package com.telletro.infra.harness.copilot.assistant.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalViewDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;

import java.util.List;

/**
 * AI 副驾目标服务。
 *
 * <p>负责目标的增删改启停，以及把历史档案迁移成目标。
 */
public interface IAssistantGoalService extends IBaseService<AssistantGoalEntity> {

    /** 拉取当前账号名下的全部目标（实体）。 */
    List<AssistantGoalEntity> listMine(Long orgId, String accountId);

    /** 拉取当前账号名下的全部目标（供前端列表展示）。 */
    List<AssistantGoalViewDto> listViews(Long orgId, String accountId);

    /** 开通目标。 */
    AssistantGoalEntity open(AssistantGoalDto dto, Long orgId, String accountId);

    /** 更新本人目标。 */
    AssistantGoalEntity updateGoal(AssistantGoalDto dto, Long orgId, String accountId);

    /** 启停本人目标。 */
    AssistantGoalEntity setEnabled(String goalId, boolean enabled, Long orgId, String accountId);

    /**
     * 删除本人目标。
     *
     * @param goalId    目标逻辑 id
     * @param orgId     调用方组织 id
     * @param accountId 调用方账号 id
     */
    void deleteGoal(String goalId, Long orgId, String accountId);

    /** 把历史档案的设置迁移成目标。 */
    AssistantGoalEntity migrateFromProfile(AssistantProfileEntity profile, AssistantGoalDto dto, String accountId);

    /** 按目标逻辑 id 查询。 */
    AssistantGoalEntity findByGoalId(String goalId);

    /** 按目标 id 取当前账号名下目标。 */
    AssistantGoalEntity requireMine(String goalId, Long orgId, String accountId);

    /**
     * 组装目标上下文：把目标与其所属档案的配置合并。
     *
     * @param scheduleKey 调度注册键
     */
    AssistantGoalContext resolveContext(AssistantProfileEntity profile, String goalId, String scheduleKey);

    /** 列出启用且开机即触发的目标。 */
    List<AssistantGoalEntity> listFireOnStartEnabled();
}
