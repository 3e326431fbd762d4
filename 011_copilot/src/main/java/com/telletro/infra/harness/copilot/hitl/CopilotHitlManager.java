/*
 * Pauses a tool's thread until a user answers an interactive question, keyed by task ID.
 * waitForAnswer registers a PendingInteraction that holds a fresh CompletableFuture, then blocks
 * on it. From another thread, submitAnswer, cancel or steer removes that entry and completes the
 * future, which wakes the waiter. hasPending and getPending let callers inspect the waiting entry
 * without removing it. Only one entry per task ID is held at a time.
 */
package com.telletro.infra.harness.copilot.hitl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Copilot HITL（Human In The Loop）管理器。
 * <p>
 * 用于在工具执行期间暂停，等待用户回答交互问题。
 * <p>
 * 工作原理：
 * <ol>
 *   <li>工具调用 {@link #waitForAnswer} → 挂起当前线程（CompletableFuture.get()）</li>
 *   <li>用户回答 → {@link #submitAnswer} → 恢复被挂起的线程 → 工具继续执行</li>
 * </ol>
 * <p>
 * 线程安全：ConcurrentHashMap 存储并发交互
 */
@Slf4j
@Component
public class CopilotHitlManager {

  /**
   * 等待用户回答的项：taskId → PendingInteraction
   */
  private final Map<String, PendingInteraction> pendingInteractions = new ConcurrentHashMap<>();

  /**
   * 转向(steer)答案的前缀标记。
   */
  private static final String STEER_PREFIX = "【用户实时转向】";

  /**
   * 挂起当前线程，等待用户回答。
   *
   * @param taskId          任务 ID
   * @param toolCallId      工具调用 ID
   * @param interactionType 交互类型
   * @param interactionData 交互数据（供前端渲染）
   * @return 用户回答的文本（同步阻塞，超时抛异常）
   * @throws InterruptedException 超时
   * @throws ExecutionException  执行异常
   */
  public String waitForAnswer(String taskId, String toolCallId, String interactionType, Object interactionData)
      throws InterruptedException, ExecutionException {

    // The entry is stored before the thread blocks, so a resuming call from another thread can
    // find it. A second wait under the same task ID replaces the stored entry.
    CompletableFuture<String> future = new CompletableFuture<>();
    PendingInteraction pending = new PendingInteraction(toolCallId, interactionType, interactionData, future);
    pendingInteractions.put(taskId, pending);

    log.info("[HITL] 工具挂起等待用户回答: taskId={}, type={}, toolCallId={}",
        taskId, interactionType, toolCallId);

    // 阻塞等待（最多 30 分钟）
    try {
      // Returns whatever string submitAnswer, steer or cancel completes the future with. This
      // class only completes futures normally, so ExecutionException can arise only if the future
      // is completed exceptionally from elsewhere.
      return future.get(30, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      // A real interrupt (e.g. shutdown) keeps its flag, since callers turn the exception into a
      // plain failure result.
      Thread.currentThread().interrupt();
      throw e;
    } catch (TimeoutException e) {
      // On timeout the entry is dropped so hasPending reports false, and the timeout reaches the
      // caller as an InterruptedException rather than a TimeoutException.
      pendingInteractions.remove(taskId, pending);
      log.warn("[HITL] 等待用户回答超时（30分钟）: taskId={}", taskId);
      throw new InterruptedException("HITL 超时: 用户 30 分钟未回答");
    } finally {
      pendingInteractions.remove(taskId, pending);
    }
  }

  /**
   * 用户回答交互问题后，恢复被挂起的线程。
   *
   * @param taskId 任务 ID
   * @param answer 用户回答文本
   * @return true=恢复成功，false=无待处理交互
   */
  public boolean submitAnswer(String taskId, String answer) {
    // Each resuming method removes the entry before completing it. The first of submitAnswer,
    // cancel or steer wins, and any later call finds null.
    PendingInteraction pending = pendingInteractions.remove(taskId);
    if (pending == null) {
      log.warn("[HITL] 无待交互任务，无法恢复: taskId={}", taskId);
      return false;
    }

    pending.getFuture().complete(answer);
    log.info("[HITL] 用户答案已提交，恢复执行: taskId={}, toolCallId={}", taskId, pending.getToolCallId());
    return true;
  }

  /**
   * 查询是否有待处理交互。
   */
  public boolean hasPending(String taskId) {
    return pendingInteractions.containsKey(taskId);
  }

  /**
   * 获取待处理交互详情（供前端展示）。
   */
  public PendingInteraction getPending(String taskId) {
    return pendingInteractions.get(taskId);
  }

  /**
   * 取消等待（如任务被取消）。
   */
  public void cancel(String taskId) {
    PendingInteraction pending = pendingInteractions.remove(taskId);
    if (pending != null) {
      // The future is completed normally with a fixed message, so the waiting tool receives that
      // text as its answer instead of an exception.
      pending.getFuture().complete("用户已取消操作");
      log.info("[HITL] 取消等待: taskId={}", taskId);
    }
  }

  /**
   * 转向唤醒：用带前缀的 steerText 完成答案，让挂起的工具立即返回。
   *
   * @param taskId    任务 ID
   * @param steerText 用户输入的最新指令
   * @return 被唤醒的 interactionType，无挂起则返回 null
   */
  public String steer(String taskId, String steerText) {
    PendingInteraction p = pendingInteractions.remove(taskId);
    if (p == null) {
      return null;
    }
    // For example, steer("t1", "go left") wakes the waiter with the prefix followed by "go left".
    p.getFuture().complete(STEER_PREFIX + steerText);
    log.info("[HITL] 转向唤醒挂起线程: taskId={}, type={}", taskId, p.getInteractionType());
    return p.getInteractionType();
  }

  /**
   * 判断工具返回是否为转向答案。
   */
  public static boolean isSteerAnswer(String answer) {
    return answer != null && answer.startsWith(STEER_PREFIX);
  }

  /**
   * 提取转向答案中的用户原始转向文本。
   */
  public static String extractSteerText(String answer) {
    // Non-steer answers and null are returned unchanged. For the steer example above, the result
    // is "go left".
    return (answer != null && answer.startsWith(STEER_PREFIX))
        ? answer.substring(STEER_PREFIX.length())
        : answer;
  }

  /**
   * Because every field is final, Lombok generates getters but no setters, along with equals,
   * hashCode and toString.
   */
  @Data
  @AllArgsConstructor
  public static class PendingInteraction {
    private final String toolCallId;
    private final String interactionType;
    private final Object interactionData;
    private final CompletableFuture<String> future;
  }
}
