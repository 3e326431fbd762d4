/*
 * Declares how copilot questions are stored from drafts of one run and scene, read back newest
 * first up to a limit, and marked as clicked by the owning account. The per-round cap comes from
 * roundQuestionLimit, which takes no goal context, unlike the plan service's item limit.
 */
package com.telletro.infra.harness.copilot.assistant.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantQuestionDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantQuestionEntity;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantQuestionDraft;

import java.util.List;

/**
 * AI 副驾提问门面。
 *
 * <p>把副驾产出的提问落库、查询最新提问并登记点击。
 */
public interface IAssistantQuestionService extends IBaseService<AssistantQuestionEntity> {

    /**
     * 把侦察出的提问落库。{@code runId} 是本轮运行的逻辑 id，{@code scene} 是触发场景。
     */
    LandResult landQuestions(AssistantGoalContext context, String runId, String scene,
                             List<AssistantQuestionDraft> drafts);

    /** 单轮提问上限 */
    int roundQuestionLimit();

    /** 最新提问，上限 limit */
    List<AssistantQuestionDto> latest(Long orgId, String accountId, int limit);

    /**
     * 登记提问被点击，返回 DTO。
     */
    AssistantQuestionDto markClicked(String questionId, Long orgId, String accountId);

    /**
     * Richer than the plan LandResult: besides landed, dedup and updated, it reports proposed,
     * truncated and remaining counts and a list of notes, so callers can see how many drafts were
     * cut by the round limit.
     */
    record LandResult(int proposed, int landed, int dedup, int updated, int truncated, int remaining,
                      List<String> notes) {}
}
