/*
 * Lands the recommended questions from one assistant run, lists a user's recent new ones, and
 * records a click on one of them. For each draft, landQuestions builds a fingerprint from the
 * account, plan date and question text. It looks that fingerprint up, then either refreshes the
 * stored row or inserts a new one while the run still has room. If another batch inserts the same
 * fingerprint first, the duplicate-key failure turns the insert into a refresh of that row. The
 * per-run cap comes from configuration, minus the rows already stored under the same runId. Reads
 * add an org_id filter only when isolation is on and the caller has an org.
 */
package com.telletro.infra.harness.copilot.assistant.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantQuestionDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantQuestionEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantQuestionStatus;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantQuestionMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantQuestionService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantFingerprint;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantQuestionDraft;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 推荐问题服务实现（AI 副驾）。
 *
 * <p>{@link #landQuestions} 把副驾一轮产出的推荐问题落库：同一用户、同一日期、同一句话按指纹判重，
 * 重复的只更新推荐理由，不会重复上屏；每一轮有名额上限，超出的明确挡掉并写进说明；
 * {@link #latest} 只取最近七天状态为新的推荐问题；{@link #markClicked} 在用户点开时记一笔。
 *
 * <p>开启组织隔离且调用方带有组织时，读取按 {@code org_id} 过滤。
 */
@Slf4j
@Service
public class AssistantQuestionServiceImpl extends IBaseServiceImpl<AssistantQuestionEntity, AssistantQuestionMapper>
        implements IAssistantQuestionService {

    /** 推荐问题编号前缀。 */
    private static final String QUESTION_ID_PREFIX = "aq_";

    /** 拉“最近一周”——超出不拉。 */
    private static final int RECENT_WINDOW_DAYS = 7;

    /** 单次拉取兜底上限，不管传多大的数都按十条封。 */
    private static final int QUESTIONS_MAX_LIMIT = 10;

    /** 说明最多保留几行，超出的浓缩成一句。 */
    private static final int NOTE_MAX = 5;

    /**
     * Source of the per-run cap; it is read only through roundQuestionLimit.
     */
    @Autowired
    private AssistantProperties assistantProperties;

    /**
     * Decides whether reads filter by org; inserts always store the org taken from the context.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * 把“一轮”副驾的推荐问题落库。
     *
     * <p>每句依次处理：不合格的丢弃并记一条说明；落库前按指纹查重——
     * 已在册的只刷新推荐理由；余下的在本轮名额内新增，名额用完的计入截断；
     * 新增时若被并发抢先落库，则转为刷新那一行。
     */
    @Override
    public IAssistantQuestionService.LandResult landQuestions(AssistantGoalContext context, String runId, String planDate,
                                                              List<AssistantQuestionDraft> drafts) {
        // These asserts throw IllegalArgumentException before any database work is done.
        Assert.notNull(context, "缺少（档案, 目标）上下文，无法落推荐问题");
        Assert.hasText(context.accountId(), "缺少归属用户，无法落推荐问题：判重键掺的就是它");
        Assert.hasText(planDate, "缺少产出日期，无法落推荐问题");
        // With no drafts, the result reports the configured limit minus rows already stored for
        // this runId as remaining.
        if (drafts == null || drafts.isEmpty()) {
            return new IAssistantQuestionService.LandResult(0, 0, 0, 0, 0,
                    Math.max(0, roundQuestionLimit() - countLandedByRun(runId)), List.of());
        }

        int limit = roundQuestionLimit();
        int landedBefore = countLandedByRun(runId);
        // Example: with a limit of 3 and 2 rows already stored for the run, room is 1; with 5
        // already stored, room is clamped to 0 rather than going negative.
        int room = Math.max(0, limit - landedBefore);

        int landed = 0;
        int dedup = 0;   // 通过校验、参与查重的条数
        int updated = 0;
        int rejected = 0;
        int truncated = 0;
        List<String> notes = new ArrayList<>();

        for (int i = 0; i < drafts.size(); i++) {
            AssistantQuestionDraft draft = drafts.get(i);
            // Position is 1-based, so the notes match how the caller numbered its drafts.
            String position = "第 " + (i + 1) + " 条";
            String fingerprint;
            try {
                // questionKey throwing IllegalArgumentException is the only rejection path;
                // rejected drafts never use up room.
                fingerprint = AssistantFingerprint.questionKey(context.accountId(), planDate, draft.question());
            } catch (IllegalArgumentException e) {
                rejected++;
                notes.add(position + "已丢弃：" + e.getMessage());
                log.warn("推荐问题不合格已丢弃: assistantId={}, accountId={}, reason={}",
                        context.assistantId(), context.accountId(), e.getMessage());
                continue;
            }
            // Every draft that reaches the duplicate check is counted here, including those later
            // truncated or lost to a race.
            dedup++;

            // The duplicate check runs before the room check, so a repeated sentence is refreshed
            // even when room is 0 and is never counted as truncated.
            AssistantQuestionEntity existing = findByFingerprint(fingerprint);
            if (existing != null) {
                refresh(existing, draft);
                updated++;
                notes.add(position + "与今天已有的那句重复（「" + clip(draft.question()) + "」），"
                        + "只更新了推荐理由，不会重复上屏");
                continue;
            }

            // Truncated drafts get no note of their own; a single summary is added after the loop.
            if (room <= 0) {
                truncated++;
                continue;
            }
            // Room shrinks only when a row is actually inserted.
            if (insert(context, runId, planDate, draft, fingerprint)) {
                landed++;
                room--;
            } else {
                // The insert lost a race, so the row that won is refreshed instead; if even that
                // lookup finds nothing, the draft is counted only in dedup.
                AssistantQuestionEntity raced = findByFingerprint(fingerprint);
                if (raced != null) {
                    refresh(raced, draft);
                    updated++;
                }
            }
        }

        if (truncated > 0) {
            notes.add("本轮推荐问题名额已满（上限 " + limit + " 条），"
                    + truncated + " 条没有收下；请只保留最值得问的那几句，其余用正文说明");
        }

        // Example: limit 3, 1 stored earlier and 2 landed now gives 0 remaining.
        int remaining = Math.max(0, limit - (landedBefore + landed));
        // Proposed counts every draft, including rejected ones; the rejected count itself shows up
        // only in the log and the notes.
        int proposed = drafts.size();
        log.info("副驾一轮推荐问题落库: assistantId={}, goalId={}, runId={}, 交来={}, 新增={}, 重复={}, 截断={}, 丢弃={}",
                context.assistantId(), context.goalId(), runId, proposed, landed, updated, truncated, rejected);
        return new IAssistantQuestionService.LandResult(proposed, landed, dedup, updated, truncated, remaining, clipNotes(notes));
    }

    /**
     * 每一轮推荐问题上限，取自配置；配 0 也抬到 1。
     */
    @Override
    public int roundQuestionLimit() {
        // A configured value of 0 or below becomes 1, so every run can land at least one question.
        return Math.max(assistantProperties.getMaxQuestionsPerRun(), 1);
    }

    /**
     * 最近七天状态为新的推荐问题。
     */
    @Override
    public List<AssistantQuestionDto> latest(Long orgId, String accountId, int limit) {
        // A blank account returns an empty list without querying.
        if (StrUtil.isBlank(accountId)) {
            return List.of();
        }
        // The requested size is clamped to 1..10, for example 0 becomes 1 and 50 becomes 10.
        int size = Math.min(Math.max(limit, 1), QUESTIONS_MAX_LIMIT);
        // Subtracting 6 days makes the window today plus the six days before it. The bound is the
        // ISO text of that date, compared with the stored planDate.
        String from = LocalDate.now().minusDays(RECENT_WINDOW_DAYS - 1).toString();

        // Newest plan date comes first, then the newest insert within that day. The limit text is
        // built from an int, so it holds only digits.
        LambdaQueryWrapper<AssistantQuestionEntity> query = new LambdaQueryWrapper<AssistantQuestionEntity>()
                .eq(AssistantQuestionEntity::getAccountId, accountId)
                .eq(AssistantQuestionEntity::getStatus, "new")
                .ge(AssistantQuestionEntity::getPlanDate, from)
                .orderByDesc(AssistantQuestionEntity::getPlanDate)
                .orderByDesc(BaseEntity::getAddTime)
                .last("limit " + size);
        // Without isolation or an org, the result covers the account's rows in every org.
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(InfraBaseEntity::getOrgId, orgId);
        }

        List<AssistantQuestionDto> rows = new ArrayList<>();
        for (AssistantQuestionEntity entity : getBaseMapper().selectList(query)) {
            rows.add(AssistantQuestionDto.from(entity));
        }
        return rows;
    }

    /**
     * 点一下推荐问题：记一个“点开过”。
     */
    @Override
    public AssistantQuestionDto markClicked(String questionId, Long orgId, String accountId) {
        AssistantQuestionEntity question = requireMineQuestion(questionId, orgId, accountId);
        // A question that was already clicked is returned unchanged, so clickedTime keeps the time
        // of the first click.
        if (AssistantQuestionStatus.isClicked(question.getStatus())) {
            return AssistantQuestionDto.from(question);
        }
        Date now = new Date();
        // The update is by primary key, and the loaded entity is patched after it so the returned
        // DTO shows the new state without a second read.
        getBaseMapper().update(null, new LambdaUpdateWrapper<AssistantQuestionEntity>()
                .set(AssistantQuestionEntity::getStatus, "clicked")
                .set(AssistantQuestionEntity::getClickedTime, now)
                .set(BaseEntity::getUpdateTime, now)
                .eq(BaseEntity::getId, question.getId()));
        question.setStatus("clicked");
        question.setClickedTime(now);
        log.info("推荐问题已点开: questionId={}, accountId={}, planDate={}",
                question.getQuestionId(), accountId, question.getPlanDate());
        return AssistantQuestionDto.from(question);
    }

    /**
     * 新增一行推荐问题；同指纹并发抢先时返回 false，本次转成更新。
     */
    private boolean insert(AssistantGoalContext context, String runId, String planDate,
                           AssistantQuestionDraft draft, String fingerprint) {
        AssistantQuestionEntity entity = new AssistantQuestionEntity();
        // The public id is the prefix followed by a snowflake id string, kept separate from the
        // primary key.
        entity.setQuestionId(QUESTION_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        entity.setRunId(runId);
        entity.setAssistantId(context.assistantId());
        entity.setGoalId(context.goalId());
        entity.setAccountId(context.accountId());
        entity.setOrgId(context.orgId());
        entity.setOperatorId(context.operatorId());
        entity.setPlanDate(planDate);
        entity.setQuestion(draft.question());
        entity.setReason(draft.reason());
        entity.setStatus("new");
        entity.setFingerprint(fingerprint);
        try {
            save(entity);
            return true;
        } catch (DuplicateKeyException dup) {
            log.info("同一句推荐问题已由另一批抢先落库，本次转成更新: accountId={}, planDate={}",
                    context.accountId(), planDate);
            return false;
        }
    }

    /**
     * 只刷新推荐理由（非空时）与更新时间，其余沿用原行。
     */
    private void refresh(AssistantQuestionEntity existing, AssistantQuestionDraft draft) {
        // A blank reason leaves the stored one in place, but the update time always changes.
        // Question text, status and runId are untouched, so a repeat never resets a clicked
        // question to new.
        getBaseMapper().update(null, new LambdaUpdateWrapper<AssistantQuestionEntity>()
                .set(StrUtil.isNotBlank(draft.reason()), AssistantQuestionEntity::getReason, draft.reason())
                .set(BaseEntity::getUpdateTime, new Date())
                .eq(BaseEntity::getId, existing.getId()));
    }

    /**
     * 按指纹找已经在册的推荐问题——没有就是 null。
     */
    private AssistantQuestionEntity findByFingerprint(String fingerprint) {
        // The lookup has no account or org filter and relies on the fingerprint already including
        // the account and date; only the first match is used.
        List<AssistantQuestionEntity> rows = getBaseMapper().selectList(new LambdaQueryWrapper<AssistantQuestionEntity>()
                .eq(AssistantQuestionEntity::getFingerprint, fingerprint)
                .last("limit 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 同一轮（runId）已经落库的推荐问题数，要从本轮名额里扣除。
     */
    private int countLandedByRun(String runId) {
        // A blank runId counts as nothing stored, so the run gets the full limit.
        if (StrUtil.isBlank(runId)) {
            return 0;
        }
        long landed = getBaseMapper().selectCount(new LambdaQueryWrapper<AssistantQuestionEntity>()
                .eq(AssistantQuestionEntity::getRunId, runId));
        return (int) Math.max(landed, 0L);
    }

    /**
     * 定位归当前账号的那条推荐问题，定位不到或不归自己一律拒绝。
     */
    private AssistantQuestionEntity requireMineQuestion(String questionId, Long orgId, String accountId) {
        // Both asserts throw IllegalArgumentException. Only the question id is trimmed; the
        // account id is matched as given.
        Assert.hasText(questionId, "缺少推荐问题标识");
        Assert.hasText(accountId, "未获取到当前账号身份，无法定位推荐问题");
        LambdaQueryWrapper<AssistantQuestionEntity> query = new LambdaQueryWrapper<AssistantQuestionEntity>()
                .eq(AssistantQuestionEntity::getQuestionId, questionId.trim())
                .eq(AssistantQuestionEntity::getAccountId, accountId)
                .last("limit 1");
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(InfraBaseEntity::getOrgId, orgId);
        }
        List<AssistantQuestionEntity> rows = getBaseMapper().selectList(query);
        // A missing question and another account's question get the same message, so the caller
        // cannot tell them apart.
        Assert.isTrue(!rows.isEmpty(), "这条推荐问题不存在，或不属于当前账号（请刷新页面后重试）");
        return rows.get(0);
    }

    /**
     * 说明里引用的问题最多保留 40 个字符，超出加省略号。
     */
    private static String clip(String question) {
        // A null question becomes empty text, and anything longer than 40 characters is cut to 40
        // plus an ellipsis.
        String text = StrUtil.trimToEmpty(question);
        return text.length() <= 40 ? text : text.substring(0, 40) + "…";
    }

    /**
     * 说明封顶：超出的浓缩成一句。
     */
    private static List<String> clipNotes(List<String> notes) {
        // Example: 8 notes give the first 5 plus one summary line for the other 3, six entries in
        // all; both branches return unmodifiable copies.
        if (notes.size() <= NOTE_MAX) {
            return List.copyOf(notes);
        }
        List<String> kept = new ArrayList<>(notes.subList(0, NOTE_MAX));
        kept.add("另有 " + (notes.size() - NOTE_MAX) + " 条同类说明");
        return List.copyOf(kept);
    }
}
