/*
 * Runs a one-time catch-up planning round after startup for every goal with fire-on-start enabled.
 * onReady guards with the module switch and an atomic flag, then hands the work to a daemon
 * thread. That thread waits, loads the candidate goals with retries, resolves each goal's profile
 * and calls AssistantPlanRunner.fire with trigger fire_on_start, no job ID and no fire time. This
 * class only counts how many of those calls returned a task ID.
 */
package com.telletro.infra.harness.copilot.assistant.executor;

import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 启动即跑 - 应用就绪后，对开启了 fire-on-start 的目标各补跑一轮。
 *
 * <p>补跑在独立的守护线程里进行，先等待一段时间；读取候选目标失败时按间隔重试，
 * 是否真的执行由 {@link AssistantPlanRunner#fire} 的认领与免打扰判断决定。</p>
 */
@Slf4j
@Component
public class AssistantStartupFireRunner {

    /** 应用就绪后等待多久再开始补跑。 */
    private static final long START_DELAY_MILLIS = 10000L;

    // 读取候选目标的重试次数与间隔
    private static final int LIST_ATTEMPTS = 3;
    private static final long LIST_RETRY_MILLIS = 10000L;

    /**
     * Set by the first ready event that passes the module switch and never reset, so later ready
     * events do nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    @Autowired
    private AssistantProperties assistantProperties;

    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IAssistantGoalService goalService;

    @Autowired
    private AssistantPlanRunner runner;

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // 模块总开关优先级最高
        if (!assistantProperties.isEnabled()) {
            log.info("[Assistant] 模块总开关已关闭，跳过启动补跑");
            return;
        }
        // 补跑只发生一次，防止事件被重复处理
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // 放到独立守护线程，补跑的等待与重试不阻塞事件分发线程
        Thread worker = new Thread(this::fireAll, "assistant-startup-fire");
        // As a daemon, this thread does not keep the JVM alive if shutdown begins during the delay
        // or the retries.
        worker.setDaemon(true);
        worker.start();
    }

    private void fireAll() {
        sleepQuietly(START_DELAY_MILLIS);

        // null means all three reads failed; an empty list means no goal asked for a catch-up.
        // Both cases end quietly here.
        List<AssistantGoalEntity> goals = listWithRetry();
        if (goals == null || goals.isEmpty()) {
            return;
        }
        log.info("[Assistant] 启动补跑开始: 候选目标 {} 个（是否真跑由抢锁与免打扰决定）", goals.size());

        int fired = 0;
        for (AssistantGoalEntity goal : goals) {
            try {
                // Goals are resolved one at a time, so a profile deleted meanwhile only skips its
                // own goal.
                AssistantProfileEntity profile = profileService.findByAssistantId(goal.getAssistantId());
                if (profile == null) {
                    log.warn("[Assistant] 启动补跑跳过一个孤儿目标: goalId={}, assistantId={}", goal.getGoalId(), goal.getAssistantId());
                    continue;
                }
                // fire returns the created task ID, not a run ID, and returns null whenever the
                // round was blocked or not claimed. fire_on_start is not manual, so quiet hours
                // still apply.
                String runId = runner.fire(AssistantGoalContext.of(profile, goal),
                        "fire_on_start", null, null);
                if (runId != null) {
                    fired++;
                }
            }
            // 单个失败不影响其他目标补跑
            catch (Exception e) {
                log.warn("[Assistant] 启动补跑单个副驾目标未成功: goalId={}, assistantId={}, error={}",
                        goal.getGoalId(), goal.getAssistantId(), e.getMessage());
            }
        }
        log.info("[Assistant] 启动补跑结束: 候选 {} 个，交出任务 {} 个", goals.size(), fired);
    }

    private List<AssistantGoalEntity> listWithRetry() {
        // Each failed attempt, the last one included, sleeps 10 s, so three failures take about 30
        // s before null is returned.
        for (int attempt = 1; attempt <= LIST_ATTEMPTS; attempt++) {
            try {
                return goalService.listFireOnStartEnabled();
            }
            catch (Exception e) {
                log.warn("[Assistant] 读取启动补跑候选失败（第 {}/{} 次）: {}", attempt, LIST_ATTEMPTS, e.getMessage());
                sleepQuietly(LIST_RETRY_MILLIS);
            }
        }
        return null;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag makes any later Thread.sleep in this worker throw at once, so the
            // remaining delays are cut short after an interrupt.
            Thread.currentThread().interrupt();
        }
    }

}
