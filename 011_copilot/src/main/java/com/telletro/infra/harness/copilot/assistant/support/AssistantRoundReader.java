/*
 * Picks the text to present from a task round. The last non-empty markdown block in the round's
 * blocks JSON wins, and only when there is none does it fall back to the trimmed final answer.
 * Malformed JSON, non-object elements and blocks of other types are skipped rather than raised, so
 * a bad blocks string just leads to the fallback.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.entity.CopilotTaskRoundEntity;
import com.telletro.infra.harness.copilot.enums.CopilotBlockType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从任务轮次（{@link CopilotTaskRoundEntity}）读出副驾应该呈现的「最终答复」。
 *
 * <p>读取顺序（短路）：</p>
 * <ol>
 *   <li>{@code blocks_json} 里<b>最后一块 type=markdown</b> 的正文。</li>
 *   <li>兜底 {@code final_answer}。</li>
 * </ol>
 * 全空 → {@code null}。
 */
public final class AssistantRoundReader {

    private static final Logger log = LoggerFactory.getLogger(AssistantRoundReader.class);

    private AssistantRoundReader() {
    }

    /** 读最终答复；不存在/空白时返回 null。 */
    public static String readAnswer(CopilotTaskRoundEntity round) {
        if (round == null) {
            return null;
        }
        String fromBlocks = lastMarkdownText(round.getBlocksJson());
        if (fromBlocks != null) {
            return fromBlocks;
        }
        return StrUtil.trimToNull(round.getFinalAnswer());
    }

    /** {@code blocks_json} 最后一块 type=markdown 的正文；无数组/无此块/读不出 → null。 */
    static String lastMarkdownText(String blocksJson) {
        if (StrUtil.isBlank(blocksJson)) {
            return null;
        }
        JSONArray blocks;
        try {
            blocks = JSONUtil.parseArray(blocksJson);
        } catch (Exception e) {
            log.debug("[Assistant] blocks_json 读不出数组，跳过兜底: {}", e.getMessage());
            return null;
        }
        String latest = null;
        // Scans every block instead of walking backwards, so a later markdown block whose content
        // and text are both blank does not erase an earlier non-blank one. For example, blocks
        // [markdown 'A', tool, markdown ''] yield 'A'.
        for (Object element : blocks) {
            if (!(element instanceof JSONObject block)) {
                continue;
            }
            if (!CopilotBlockType.MARKDOWN.getCode().equals(block.getStr("type"))) {
                continue;
            }
            // 正文优先取 content 字段，其次取 text 字段。
            String text = StrUtil.trimToNull(block.getStr("content"));
            if (text == null) {
                text = StrUtil.trimToNull(block.getStr("text"));
            }
            if (text != null) {
                latest = text;
            }
        }
        return latest;
    }
}
