/*
 * Maps copilot_task_artifact, which ties one stored object to the task, round and render block
 * that produced it. It also records the object's file name, size, MIME type and owning user.
 * storage_id is unique under a named constraint, so each stored object belongs to at most one
 * task, and task_id is indexed for listing a task's artifacts.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 产物归属表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_task_artifact")
@TableComment("Agent 产物归属表")
public class CopilotTaskArtifactEntity extends InfraBaseEntity {

    /**
     * A second record for the same stored object violates the named unique key
     * uk_copilot_task_artifact_storage_id.
     */
    @TableField("storage_id")
    @Column(length = 64, comment = "存储对象标识", isNull = false)
    @Unique("uk_copilot_task_artifact_storage_id")
    private String storageId;

    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Index
    private String taskId;

    /**
     * The round is kept both as this number and as a separate string identifier of up to 96
     * characters; the two columns are independent.
     */
    @TableField("round_no")
    @Column(comment = "轮次号")
    private Integer roundNo;

    @TableField("round_id")
    @Column(length = 96, comment = "轮次标识")
    private String roundId;

    @TableField("block_id")
    @Column(length = 96, comment = "渲染块ID")
    private String blockId;

    @TableField("file_name")
    @Column(length = 512, comment = "文件名")
    private String fileName;

    /**
     * Long, so sizes above the int range fit; being boxed, the value may also be null.
     */
    @TableField("file_size")
    @Column(comment = "字节数")
    private Long fileSize;

    @TableField("mime_type")
    @Column(length = 128, comment = "MIME类型")
    private String mimeType;

    /**
     * Nullable and not indexed, unlike task_id.
     */
    @TableField("user_id")
    @Column(length = 64, comment = "所属用户ID")
    private String userId;
}
