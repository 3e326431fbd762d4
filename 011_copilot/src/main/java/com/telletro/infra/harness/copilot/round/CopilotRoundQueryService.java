/*
 * Serves a task's stored conversation rounds, either as a page read newest-first and returned in
 * ascending order, or as one full round. Each persisted row becomes a DTO column by column. Bad
 * JSON in blocks, plan items or context usage is logged and replaced by an empty list or null, so
 * the request does not fail. On list queries a byte estimate, summed from newest to oldest,
 * decides which older rounds get their long text clipped and are marked "summary". Loading a
 * single round never applies this budget. Page size cap, byte budget and clip length come from the
 * injected properties.
 */
package com.telletro.infra.harness.copilot.round;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotRoundDto;
import com.telletro.infra.harness.copilot.dto.CopilotRoundPageDto;
import com.telletro.infra.harness.copilot.entity.CopilotTaskRoundEntity;
import com.telletro.infra.harness.copilot.persist.CopilotRoundPersistService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 轮次查询服务。列表返回 block 快照；超页体积预算的旧轮自动连带摘要。
 */
@Slf4j
@Service
public class CopilotRoundQueryService {

    /**
     * Jackson type tokens so readValue returns generically typed collections; BLOCK_LIST is reused
     * for plan items as well as blocks.
     */
    private static final TypeReference<List<Map<String, Object>>> BLOCK_LIST =
            new TypeReference<List<Map<String, Object>>>() {};
    private static final TypeReference<Map<String, Object>> MAP =
            new TypeReference<Map<String, Object>>() {};

    /** 单轮非正文字段的粗略字节开销估算（id、过程元数据等）。 */
    private static final int ROUND_OVERHEAD_BYTES = 512;

    /**
     * roundPersist supplies counts and rows; props supplies the page size cap, the page byte
     * budget and the clip length used by summarize.
     */
    @Autowired private CopilotRoundPersistService roundPersist;
    @Autowired private CopilotRoundProperties props;
    @Autowired private ObjectMapper objectMapper;

    /** 分页查询轮次（从最新往旧翻页），返回 block 快照；超预算旧轮自动摘要。 */
    public CopilotRoundPageDto listRounds(String taskId, int page, int size) {
        CopilotRoundPageDto result = new CopilotRoundPageDto();
        result.setTaskId(taskId);
        // A page below 1 is clamped to 1, so page 0 or a negative page reads the newest rounds.
        result.setPage(Math.max(1, page));
        // Zero or negative size falls back to the configured page size, and larger requests are
        // capped at it. For example, configured 20 with size 50 gives 20.
        int pageSize = size <= 0 ? props.getRoundsPageSize() : Math.min(size, props.getRoundsPageSize());
        result.setSize(pageSize);
        // A blank task id returns only the echoed page, size and task id, with no total or rounds.
        if (taskId == null || taskId.isBlank()) return result;

        long total = roundPersist.countRounds(taskId);
        result.setTotal(total);
        // Example: page 2, size 20, total 45 gives 40 < 45, so hasMore is true; page 3 gives 60,
        // so it is false.
        result.setHasMore((long) result.getPage() * pageSize < total);
        // The offset counts from the newest round because listRoundsDesc returns rows in
        // descending order.
        int offset = (result.getPage() - 1) * pageSize;

        List<CopilotTaskRoundEntity> rows = roundPersist.listRoundsDesc(taskId, offset, pageSize);
        // An offset past the end still returns the total and hasMore, with no rounds.
        if (rows.isEmpty()) return result;

        // 逐行映射（容错）；非首轮累计超体积预算时该轮给连带摘要
        List<CopilotRoundDto> mapped = new ArrayList<>(rows.size());
        for (CopilotTaskRoundEntity row : rows) {
            // toDto yields null only for a null row; skipping it keeps the list free of nulls for
            // the budget pass.
            CopilotRoundDto dto = toDto(row);
            if (dto != null) mapped.add(dto);
        }
        // Must run before the reverse, because applyPageBudget treats index 0 as the newest round
        // and never summarizes it.
        applyPageBudget(mapped);
        // 升序输出
        Collections.reverse(mapped);
        result.setRounds(mapped);
        // toDto never sets contentState, so this counts exactly the rounds summarize marked during
        // this call.
        result.setSummarized((int) mapped.stream().filter(r -> "summary".equals(r.getContentState())).count());
        return result;
    }

    /** 单轮完整快照（不摘要，解析失败容错）。 */
    public CopilotRoundDto loadRound(String taskId, int roundNo) {
        // Returns the unclipped snapshot, or null when no row is found.
        return toDto(roundPersist.loadRound(taskId, roundNo));
    }

    // ================================================================
    //  行 → DTO（逐列逐段容错）
    // ================================================================

    private CopilotRoundDto toDto(CopilotTaskRoundEntity row) {
        if (row == null) return null;
        CopilotRoundDto dto = new CopilotRoundDto();
        dto.setTaskId(row.getTaskId());
        // Null numeric columns default to 0, and payloadVersion defaults to 1.
        dto.setRoundNo(row.getRoundNo() == null ? 0 : row.getRoundNo());
        dto.setRoundId(row.getRoundId());
        dto.setInput(row.getInput());
        dto.setFinalAnswer(row.getFinalAnswer());
        dto.setStatus(row.getStatus());
        dto.setTraceState(row.getTraceState());
        dto.setTraceNote(row.getTraceNote());
        dto.setSeqFrom(row.getSeqFrom() == null ? 0 : row.getSeqFrom());
        dto.setSeqTo(row.getSeqTo() == null ? 0 : row.getSeqTo());
        dto.setPayloadVersion(row.getPayloadVersion() == null ? 1 : row.getPayloadVersion());
        dto.setCreatedAt(toMillis(row.getStartedAt()));
        dto.setEndedAt(toMillis(row.getEndedAt()));
        // Integer division truncates, so 2999 ms becomes 2 seconds; a null duration stays null.
        dto.setElapsedSeconds(row.getElapsedMs() == null ? null : row.getElapsedMs() / 1000);

        // The blocks are read after traceState and traceNote are copied, so a parse failure in
        // readBlocks can overwrite them. Swapping the order would lose that marking.
        dto.setBlocks(readBlocks(row, dto));
        dto.setPlanItems(readList(row.getPlanItemsJson(), row, "planItems"));
        dto.setContextUsage(readMap(row.getContextUsageJson(), row, "contextUsage"));
        return dto;
    }

    /** blocks_json 解析失败不会抛：本轮按「轨迹不完整」下发。 */
    private List<Map<String, Object>> readBlocks(CopilotTaskRoundEntity row, CopilotRoundDto dto) {
        String json = row.getBlocksJson();
        // An empty list rather than null lets approxBytes and summarize iterate without checks.
        if (json == null || json.isBlank()) return new ArrayList<>();
        try {
            List<Map<String, Object>> blocks = objectMapper.readValue(json, BLOCK_LIST);
            // readValue can return null when the stored text is the JSON literal null.
            return blocks == null ? new ArrayList<>() : blocks;
        } catch (Exception e) {
            // Logs the UTF-8 byte length of the broken JSON, not its content.
            log.warn("[CopilotRound] blocks_json 解析失败，本轮按轨迹不完整下发: taskId={}, roundNo={}, bytes={}, error={}",
                    row.getTaskId(), row.getRoundNo(), bytesOf(json), e.getMessage());
            // Replaces the stored trace state so the client sees the round as partial.
            dto.setTraceState("partial");
            dto.setTraceNote("快照内容解析失败，已保留可读取的部分");
            return new ArrayList<>();
        }
    }

    /**
     * Same tolerance as readBlocks, but a failure here only logs and does not change the trace
     * state.
     */
    private List<Map<String, Object>> readList(String json, CopilotTaskRoundEntity row, String what) {
        if (json == null || json.isBlank()) return new ArrayList<>();
        try {
            List<Map<String, Object>> v = objectMapper.readValue(json, BLOCK_LIST);
            return v == null ? new ArrayList<>() : v;
        } catch (Exception e) {
            log.warn("[CopilotRound] {} 解析失败: taskId={}, roundNo={}, error={}",
                    what, row.getTaskId(), row.getRoundNo(), e.getMessage());
            return new ArrayList<>();
        }
    }

    private Map<String, Object> readMap(String json, CopilotTaskRoundEntity row, String what) {
        // Unlike the list readers, a missing or unparsable context usage stays null, which
        // approxBytes checks for.
        if (json == null || json.isBlank()) return null;
        try {
            return objectMapper.readValue(json, MAP);
        } catch (Exception e) {
            log.warn("[CopilotRound] {} 解析失败: taskId={}, roundNo={}, error={}",
                    what, row.getTaskId(), row.getRoundNo(), e.getMessage());
            return null;
        }
    }

    // ================================================================
    //  页体积预算 → 旧轮连带摘要
    // ================================================================

    /**
     * 按 {@code desc} 顺序（最新→最旧）累计估算字节；首轮不摘要，
     * 此后加入会超出预算的轮次做与 {@link CopilotRoundPersistService} 摘要等价的结构，且不计入累计。
     */
    private void applyPageBudget(List<CopilotRoundDto> desc) {
        // A budget of zero or less turns summarization off entirely.
        int budget = props.getRoundsPageMaxBytes();
        if (budget <= 0 || desc.isEmpty()) return;
        int used = 0;
        for (int i = 0; i < desc.size(); i++) {
            CopilotRoundDto dto = desc.get(i);
            int approx = approxBytes(dto);
            // The newest round is always counted, even if it alone exceeds the budget. Summarized
            // rounds add nothing to used, so a later smaller round can still fit. Example: budget
            // 10000 and sizes 6000, 5000, 3000 give used 6000, then 11000 > 10000 so the second is
            // summarized, then 9000 fits.
            if (i == 0 || used + approx <= budget) {
                used += approx;
            } else {
                // The decision uses the unclipped size; summarize then mutates that round's block
                // maps in place.
                summarize(dto);
            }
        }
    }

    private int approxBytes(CopilotRoundDto dto) {
        // Fixed overhead plus 3 bytes per character of each text field. Three is the UTF-8 width
        // of most CJK characters, so this overestimates ASCII text.
        int n = ROUND_OVERHEAD_BYTES + charsOf(dto.getInput()) + charsOf(dto.getFinalAnswer())
                + charsOf(dto.getTraceNote());
        if (dto.getBlocks() != null) {
            for (Map<String, Object> b : dto.getBlocks()) n += approxBlockBytes(b);
        }
        if (dto.getPlanItems() != null) {
            for (Map<String, Object> p : dto.getPlanItems()) n += approxBlockBytes(p);
        }
        if (dto.getContextUsage() != null) n += approxBlockBytes(dto.getContextUsage());
        return n;
    }

    /** 深度粗估：字符串按 3 字节/字符，容器按子项累加。 */
    private int approxBlockBytes(Object node) {
        // Keys are not counted. Maps add 8 plus 8 per entry, iterables add 4 plus 2 per item, null
        // counts 4 and any other scalar 16. Example: {"text":"abc"} = 8 + 8 + 9 = 25.
        if (node instanceof String s) return s.length() * 3;
        if (node instanceof Map<?, ?> m) {
            int n = 8;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                n += 8 + approxBlockBytes(e.getValue());
            }
            return n;
        }
        if (node instanceof Iterable<?> it) {
            int n = 4;
            for (Object o : it) n += 2 + approxBlockBytes(o);
            return n;
        }
        return node == null ? 4 : 16;
    }

    /** 连带摘要：钳制所有长文本字段并打 summary 标记（等价 {@link CopilotRoundPersistService} 摘要）。 */
    @SuppressWarnings("unchecked")
    private void summarize(CopilotRoundDto dto) {
        // The clip length is never below 32, even if configured smaller.
        int max = Math.max(32, props.getListContentMaxChars());
        // The round is marked even when it has no blocks, so it still counts toward summarized.
        dto.setContentState("summary");
        if (dto.getBlocks() == null) return;
        for (Map<String, Object> block : dto.getBlocks()) {
            // Clips the block's own long-text keys, then steps and their args, subAgentSteps,
            // calls and their args; deeper or other nested structures are left untouched.
            clipLongText(block, max);
            Object steps = block.get("steps");
            if (steps instanceof List<?> list) {
                for (Object s : list) {
                    if (s instanceof Map<?, ?> step) {
                        clipLongText((Map<String, Object>) step, max);
                        Object args = step.get("args");
                        if (args instanceof Map<?, ?> am) clipLongText((Map<String, Object>) am, max);
                    }
                }
            }
            Object sub = block.get("subAgentSteps");
            if (sub instanceof List<?> subSteps) {
                for (Object s : subSteps) {
                    if (s instanceof Map<?, ?> step) clipLongText((Map<String, Object>) step, max);
                }
            }
            // 调用账本：calls 各项及其 args 摘要
            Object ledger = block.get("calls");
            if (ledger instanceof List<?> calls) {
                for (Object c : calls) {
                    if (c instanceof Map<?, ?> m) {
                        clipLongText((Map<String, Object>) m, max);
                        Object args = m.get("args");
                        if (args instanceof Map<?, ?> am) clipLongText((Map<String, Object>) am, max);
                    }
                }
            }
            // Per-block marker set alongside the round-level contentState.
            block.put("contentState", "summary");
        }
    }

    private void clipLongText(Map<String, Object> map, int max) {
        for (String key : CopilotRoundPersistService.LONG_TEXT_KEYS) {
            // Only string values longer than max are clipped. Example: max 32 and a 40-character
            // string keep 32 characters plus an ellipsis, and the same map gets truncated=true.
            if (map.get(key) instanceof String s && s.length() > max) {
                map.put(key, s.substring(0, max) + "…");
                map.put("truncated", true);
            }
        }
    }

    private static int charsOf(String s) {
        // Returns an estimated byte count, 3 per character, not a character count.
        return s == null ? 0 : s.length() * 3;
    }

    /**
     * Exact UTF-8 size, used only in the parse-failure log.
     */
    private static int bytesOf(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
