/*
 * One long-term memory of an account in copilot_memory: its business id, content, category, tags
 * and importance. Rows are scoped by org_id (inherited) and account_id.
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

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Mapped to copilot_memory by MyBatis-Plus; the actable annotations define each column, and equals
 * and hashCode also compare the inherited fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_memory")
@TableComment("Agent 长期记忆表")
public class CopilotMemoryEntity extends InfraBaseEntity {

    /**
     * The business key is required and unique across the whole table, not only within one account.
     */
    @TableField("memory_id")
    @Column(length = 64, comment = "记忆业务ID", isNull = false)
    @Unique
    private String memoryId;

    /**
     * Required and indexed, so the memories of one account can be listed without a full scan.
     */
    @TableField("account_id")
    @Column(length = 64, comment = "所属用户ID", isNull = false)
    @Index
    private String accountId;

    @TableField("content")
    @ColumnComment("记忆内容")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String content;

    @TableField("category")
    @Column(length = 32, comment = "分类")
    private String category;

    /**
     * All tags share one 500-character column as comma-separated text.
     */
    @TableField("tags")
    @Column(length = 500, comment = "标签（逗号分隔）")
    private String tags;

    /**
     * The 1 to 10 range comes from the column comment only; the field itself accepts any Integer.
     */
    @TableField("importance")
    @ColumnComment("重要度 1-10")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    private Integer importance;
}
