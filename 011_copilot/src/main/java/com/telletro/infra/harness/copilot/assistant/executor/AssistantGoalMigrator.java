/*
 * At application startup, gives each assistant profile that owns no goal yet one default goal,
 * copied as-is from the profile table's legacy columns. run wraps migrateAll so that no failure
 * can abort startup. migrateAll first reads the profile list and the set of assistant ids that
 * already have goals, each with retries, and keeps only the profiles not in that set. It then
 * reads all legacy columns in a single raw map query keyed by assistant id, and sorts each pending
 * profile into migrated, nothing to migrate, or needs attention. goalService.migrateFromProfile
 * does the actual write, and because profiles with goals are skipped, each restart only retries
 * those still left.
 */
package com.telletro.infra.harness.copilot.assistant.executor;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantGoalMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantProfileMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时的副驾存量目标迁移。
 *
 * <p>对名下还没有任何目标的副驾档案，把档案表上目标化之前的旧列配置原样搬成一个「默认目标」，不去猜测任何默认值。</p>
 *
 * <p>旧列读不到、没有档案、或所有档案都已有目标时，记日志收工；迁移失败不影响应用启动，下次重启会再试一次。</p>
 */
@Slf4j
@Component
public class AssistantGoalMigrator implements ApplicationRunner {

    /** 迁出的默认目标名。 */
    private static final String DEFAULT_GOAL_NAME = "默认目标";

    /** 档案表上目标化之前的旧列（连同副驾标识）。 */
    private static final String[] LEGACY_COLUMNS = {
            "assistant_id", "planning_instruction", "schedule_type",
            "expression", "fire_on_start", "max_items_per_plan", "scheduled_job_id" };

    /** 读档案清单、已有目标清单时的尝试次数与重试间隔。 */
    private static final int READ_ATTEMPTS = 3;
    /**
     * With 3 attempts and 3000 ms between them, a read that keeps failing sleeps about 6 seconds
     * in total, since no sleep follows the last attempt.
     */
    private static final long READ_RETRY_MILLIS = 3000L;

    @Autowired
    private AssistantProfileMapper assistantProfileMapper;

    @Autowired
    private AssistantGoalMapper assistantGoalMapper;

    @Autowired
    private IAssistantGoalService goalService;

    @Override
    public void run(ApplicationArguments args) {
        try {
            // Every exception is caught here so a failed migration leaves startup running; the
            // next start works out the pending profiles again from scratch.
            migrateAll();
        } catch (Exception e) {
            log.error("[Assistant] 副驾目标存量迁移没有跑完（不影响应用启动，下次重启会再试一次）: {}", e.getMessage(), e);
        }
    }

    private void migrateAll() {
        List<AssistantProfileEntity> profiles = readWithRetry("副驾档案清单",
                () -> assistantProfileMapper.selectList(new LambdaQueryWrapper<AssistantProfileEntity>()
                        .orderByAsc(AssistantProfileEntity::getId)));
        // No profiles, or a profile read that failed every attempt and returned null, ends the run
        // without logging a summary.
        if (profiles == null || profiles.isEmpty()) {
            return;
        }
        Set<String> alreadyMigrated = readWithRetry("已有目标的副驾清单", () -> {
            // Only assistant_id is selected, because a single goal row is enough to count an
            // assistant as already migrated.
            List<AssistantGoalEntity> rows = assistantGoalMapper.selectList(new LambdaQueryWrapper<AssistantGoalEntity>()
                    .select(AssistantGoalEntity::getAssistantId));
            Set<String> assistantIds = new HashSet<>();
            if (rows != null) {
                rows.forEach(row -> assistantIds.add(row.getAssistantId()));
            }
            return assistantIds;
        });
        // Without this set, profiles that already own goals cannot be told apart from pending
        // ones, so the run stops instead of guessing.
        if (alreadyMigrated == null) {
            return;
        }

        List<AssistantProfileEntity> pending = new ArrayList<>();
        for (AssistantProfileEntity profile : profiles) {
            if (!alreadyMigrated.contains(profile.getAssistantId())) {
                pending.add(profile);
            }
        }
        if (pending.isEmpty()) {
            log.debug("[Assistant] 副驾存量迁移：{} 份档案名下都已有目标，本次不做任何事", profiles.size());
            return;
        }

        // 一次读出全部档案的旧列配置，下面按副驾标识取行；旧列读不到时直接收工。
        Map<String, Map<String, Object>> legacy = legacyColumnsByAssistant();
        // null means the legacy columns could not be queried, which is handled as nothing to
        // migrate.
        if (legacy == null) {
            return;
        }

        int migrated = 0;
        int needsAttention = 0;
        int nothingToMigrate = 0;
        for (AssistantProfileEntity profile : pending) {
            Map<String, Object> legacyRow = legacy.get(profile.getAssistantId());
            // A pending profile with no legacy row, for example because its raw row had a blank
            // assistant_id and was dropped, is counted as needing attention rather than skipped
            // silently.
            if (legacyRow == null) {
                log.warn("[Assistant] 档案在旧列查询里没有对应行，本次不动它: assistantId={}", profile.getAssistantId());
                needsAttention++;
                continue;
            }
            // When all three legacy fields are blank there is nothing to carry over; this is
            // counted separately and not as a failure.
            if (!hasLegacyConfig(legacyRow)) {
                nothingToMigrate++;
                continue;
            }
            AssistantGoalDto dto = toGoalDto(legacyRow, profile);
            // null here means the profile has some legacy config but lacks an instruction or a
            // schedule type; toGoalDto has already logged which one.
            if (dto == null) {
                needsAttention++;
                continue;
            }
            try {
                // The legacy scheduled_job_id is passed alongside the DTO rather than set on it.
                goalService.migrateFromProfile(profile, dto, text(legacyRow, "scheduled_job_id"));
                migrated++;
            } catch (Exception e) {
                // 单份档案失败不影响其余档案，记下后继续。
                log.warn("[Assistant] 一份副驾档案没能迁出默认目标: assistantId={}, accountId={}, error={}",
                        profile.getAssistantId(), profile.getAccountId(), e.getMessage());
                needsAttention++;
            }
        }
        String summary = String.format(
                "副驾存量迁移结束：待迁 %d 份档案，迁出默认目标 %d 份，无需搬运 %d 份，需要人工确认 %d 份",
                pending.size(), migrated, nothingToMigrate, needsAttention);
        // Warn level is used whenever at least one profile needs manual follow-up, so the summary
        // is not lost among info logs.
        if (needsAttention > 0) {
            log.warn("[Assistant] {}（未迁出的档案请到 AI 副驾页面新建目标）", summary);
        } else {
            log.info("[Assistant] {}", summary);
        }
    }

    /**
     * 读出所有档案上目标化之前的旧列，建成「副驾标识 -> 旧列行」的映射。
     * <p>旧列读不到时返回 null，按「无需迁移」收工。</p>
     */
    private Map<String, Map<String, Object>> legacyColumnsByAssistant() {
        List<Map<String, Object>> rows;
        try {
            // Selecting raw column names into maps lets columns the entity may no longer map still
            // be read; if any listed column is missing, the query throws and null is returned.
            rows = assistantProfileMapper.selectMaps(new QueryWrapper<AssistantProfileEntity>()
                    .select(LEGACY_COLUMNS));
        } catch (Exception e) {
            log.info("[Assistant] 档案表上读不到目标化之前的那六列，按「无需迁移」收工（这套库若是在目标化之后新建的，这就是正常情况）: error={}", e.getMessage());
            return null;
        }
        Map<String, Map<String, Object>> byAssistant = new HashMap<>();
        if (rows == null) {
            return byAssistant;
        }
        for (Map<String, Object> row : rows) {
            String assistantId = text(row, "assistant_id");
            // Rows with a blank assistant id are dropped. If two rows share an id, the later one
            // overwrites the earlier.
            if (StrUtil.isNotBlank(assistantId)) {
                byAssistant.put(assistantId, row);
            }
        }
        return byAssistant;
    }

    /**
     * 规划指令、节奏、调度任务标识任一有值，就算这份档案带有旧配置。
     */
    private static boolean hasLegacyConfig(Map<String, Object> legacyRow) {
        // For example, a row with only scheduled_job_id set counts as having legacy config, but
        // toGoalDto then rejects it for a blank instruction, so it ends up needing attention.
        return StrUtil.isNotBlank(text(legacyRow, "planning_instruction"))
                || StrUtil.isNotBlank(text(legacyRow, "schedule_type"))
                || StrUtil.isNotBlank(text(legacyRow, "scheduled_job_id"));
    }

    /** 把一份旧配置原样搬进目标；缺规划指令或节奏时不生成目标，返回 null。 */
    private AssistantGoalDto toGoalDto(Map<String, Object> legacyRow, AssistantProfileEntity profile) {
        String instruction = text(legacyRow, "planning_instruction");
        if (StrUtil.isBlank(instruction)) {
            log.warn("[Assistant] 档案有旧配置但旧规划指令为空，不生成默认目标: assistantId={}, accountId={}，请到 AI 副驾页面新建目标",
                    profile.getAssistantId(), profile.getAccountId());
            return null;
        }
        String scheduleType = text(legacyRow, "schedule_type");
        if (StrUtil.isBlank(scheduleType)) {
            log.warn("[Assistant] 档案旧规划指令有值但没有节奏，无法迁出一个会自己跑的目标: assistantId={}, accountId={}，请到 AI 副驾页面新建目标并定好节奏",
                    profile.getAssistantId(), profile.getAccountId());
            return null;
        }
        AssistantGoalDto dto = new AssistantGoalDto();
        dto.setGoalName(DEFAULT_GOAL_NAME);
        dto.setInstruction(instruction);
        dto.setScheduleType(scheduleType);
        // expression, fire_on_start and max_items_per_plan are copied even when null, with no
        // defaults filled in.
        dto.setExpression(text(legacyRow, "expression"));
        dto.setFireOnStart(integer(legacyRow, "fire_on_start"));
        dto.setMaxItemsPerPlan(integer(legacyRow, "max_items_per_plan"));
        return dto;
    }

    /**
     * 读失败时按固定间隔重试，全部失败返回 null。
     */
    private <T> T readWithRetry(String what, Supplier<T> reader) {
        // The first call that does not throw wins, even if it returns null, so a null result looks
        // the same to callers as every attempt failing.
        for (int attempt = 1; attempt <= READ_ATTEMPTS; attempt++) {
            try {
                return reader.get();
            } catch (Exception e) {
                log.warn("[Assistant] 存量迁移读{}失败（第 {}/{} 次）: {}", what, attempt, READ_ATTEMPTS, e.getMessage());
                if (attempt < READ_ATTEMPTS) {
                    sleepQuietly(READ_RETRY_MILLIS);
                }
            }
        }
        return null;
    }

    /** 按列名原样取不到值时，再按全大写列名取。 */
    private static Object value(Map<String, Object> row, String column) {
        Object value = row.get(column);
        // The fallback to the uppercase key covers drivers that report column labels in uppercase,
        // such as PLANNING_INSTRUCTION.
        return value != null ? value : row.get(column.toUpperCase());
    }

    private static String text(Map<String, Object> row, String column) {
        Object value = value(row, column);
        // Values are converted to text and trimmed, so a value of only spaces becomes empty and
        // fails the isNotBlank checks.
        return value == null ? null : StrUtil.trim(String.valueOf(value));
    }

    /** 数字取整，布尔转 1/0，其余按文本解析；解析不了返回 null。 */
    private static Integer integer(Map<String, Object> row, String column) {
        // For example, Long 5 gives 5, Boolean true gives 1, the string " 7 " gives 7, and "abc"
        // gives null.
        Object value = value(row, column);
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof Boolean flag) {
            return flag ? 1 : 0;
        }
        try {
            return Integer.valueOf(StrUtil.trim(String.valueOf(value)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for callers, but the retry loop itself still goes on
            // to its next attempt.
            Thread.currentThread().interrupt();
        }
    }
}
