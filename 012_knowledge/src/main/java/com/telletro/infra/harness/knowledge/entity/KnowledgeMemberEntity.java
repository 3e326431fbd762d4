/*
 * Maps one row of the knowledge_member table, which links a user to a knowledge base with a role.
 * The actable annotations describe the column types, Lombok generates the accessors, and equality
 * also compares the fields inherited from InfraBaseEntity.
 */
package com.telletro.infra.harness.knowledge.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识库成员实体。记录知识库与用户的关联及角色。
 *
 * 角色约定:OWNER(所有者)/ EDITOR(编辑者)/ VIEWER(只读)。
 */
@Data
@TableName("knowledge_member")
@Table(comment = "知识库成员")
@EqualsAndHashCode(callSuper = true)
public class KnowledgeMemberEntity extends InfraBaseEntity {

    /**
     * Unlike the segment entity, no ToStringSerializer is applied here, so this ID is written to
     * JSON as a number.
     */
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @TableField(value = "knowledge_id")
    @ColumnComment("知识库ID")
    private Long knowledgeId ;

    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @TableField(value = "user_id")
    @ColumnComment("用户ID")
    private Long userId ;

    /**
     * A plain string of up to 16 characters; nothing in this class limits it to OWNER, EDITOR or
     * VIEWER.
     */
    @ColumnType(value = MySqlTypeConstant.VARCHAR , length = 16)
    @TableField(value = "role")
    @ColumnComment("角色：OWNER所有者/EDITOR编辑者/VIEWER只读")
    private String role ;

    /**
     * The user ID of the member who added this user.
     */
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @TableField(value = "invited_by")
    @ColumnComment("邀请人ID")
    private Long invitedBy ;

}
