/*
 * Maps one conversation round of an agent task to a row of copilot_task_round, with columns,
 * indexes and unique keys declared through the actable annotations and field mapping through
 * MyBatis-Plus. A round is identified by roundKey, which the static roundKey helper builds from
 * taskId and roundNo. The rest of the row holds the round's input and replay artifacts as text or
 * JSON, its status fields, the frame sequence range and timing. Lombok generates the accessors,
 * and equals/hashCode include the InfraBaseEntity fields.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Agent 对话轮次快照, 对应表 {@code copilot_task_round}.
 *
 * <p>唯一键 {@code round_key = taskId + "#" + roundNo}, 每个任务的每一轮对应一行.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
@TableName("copilot_task_round")
@TableComment("Agent 对话轮次快照表")
public class CopilotTaskRoundEntity extends InfraBaseEntity {

    // ───────────────── 轮次身份 ─────────────────

    @TableField("round_key")
    @Column(length = 96, isNull = false, comment = "轮次业务键(taskId#roundNo)")
    @Unique("uk_copilot_task_round_key")
    private String roundKey;

    /**
     * Only a non-unique index, since one task owns many rows, one per roundNo.
     */
    @TableField("task_id")
    @Column(length = 64, isNull = false, comment = "任务ID")
    @Index
    private String taskId;

    /**
     * Must match the number embedded in roundKey; 1 marks the first round.
     */
    @TableField("round_no")
    @Column(isNull = false, comment = "轮次号(1=首轮)")
    private Integer roundNo;

    /**
     * Nullable but under its own unique index, independent of roundKey.
     */
    @TableField("round_id")
    @Column(length = 96, comment = "轮次标识")
    @Unique("uk_copilot_task_round_round_id")
    private String roundId;

    // ───────────────── 回放产物 ─────────────────

    @TableField("input")
    @ColumnComment("用户本轮输入原文(不截断)")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String input;

    /**
     * Kept in MEDIUMTEXT like the input and final answer; the entity does no JSON parsing itself.
     */
    @TableField("blocks_json")
    @ColumnComment("折叠产物(渲染块列表JSON)")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String blocksJson;

    @TableField("plan_items_json")
    @ColumnComment("计划项JSON")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String planItemsJson;

    @TableField("context_usage_json")
    @ColumnComment("上下文用量JSON")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String contextUsageJson;

    @TableField("final_answer")
    @ColumnComment("最终答案原文")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String finalAnswer;

    // ───────────────── 轮次状态 ─────────────────

    @TableField("status")
    @Column(length = 32, comment = "轮状态")
    @Index
    private String status;

    /**
     * Kept separately from status; both are free strings of up to 32 characters with no enum check
     * here.
     */
    @TableField("trace_state")
    @Column(length = 32, comment = "轨迹状态")
    private String traceState;

    @TableField("trace_note")
    @Column(length = 512, comment = "轨迹状态说明")
    private String traceNote;

    // ───────────────── 帧序号与产物来源 ─────────────────

    @TableField("seq_from")
    @Column(comment = "本轮首帧seq")
    private Long seqFrom;

    /**
     * seqTo is indexed while seqFrom is not.
     */
    @TableField("seq_to")
    @Column(comment = "本轮最后一帧seq")
    @Index
    private Long seqTo;

    @TableField("owner_node")
    @Column(length = 128, comment = "归属节点标识")
    private String ownerNode;

    /**
     * The two origin constants below fit well inside this 16-character column.
     */
    @TableField("origin")
    @Column(length = 16, comment = "产物来源")
    private String origin;

    @TableField("payload_version")
    @Column(comment = "快照载荷版本")
    private Integer payloadVersion;

    /**
     * Counts the frames folded into this round's snapshot, as the column comment states.
     */
    @TableField("frame_count")
    @Column(comment = "折叠帧数")
    private Integer frameCount;

    // ───────────────── 其他 ─────────────────

    @TableField("user_id")
    @Column(length = 64, comment = "所属用户ID")
    private String userId;

    @TableField("started_at")
    @ColumnComment("轮开始时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    private Date startedAt;

    @TableField("ended_at")
    @ColumnComment("轮结束时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    private Date endedAt;

    /**
     * Stored as its own column and not derived here from startedAt and endedAt.
     */
    @TableField("elapsed_ms")
    @Column(comment = "轮耗时(毫秒)")
    private Long elapsedMs;

    /** 回填产物的来源标记. */
    public static final String ORIGIN_BACKFILLED = "backfilled";
    /** 实时产物的来源标记. */
    public static final String ORIGIN_LIVE = "live";

    /** 构造轮次业务键. */
    public static String roundKey(String taskId, int roundNo) {
        // For example, taskId "t1" and roundNo 3 give "t1#3". A 64-character taskId plus "#" plus
        // at most 11 characters for an int gives 76, which fits the 96-length column. A null
        // taskId becomes the text "null".
        return taskId + "#" + roundNo;
    }
}
