/*
 * Maps one row of the harness_material_file table, linking a stored file record to the account
 * that uploaded it, together with the file's name, extension, size and a business tag. The
 * mybatis-actable annotations set column types, lengths, indexes and nullability, and MyBatis-Plus
 * maps each field to its column. The indexes on storage_id and account_id support lookups by
 * storage record and by uploader. Lombok generates accessors and an equals/hashCode that also
 * includes the inherited base-entity fields.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 素材文件（存储文件与上传人的关系映射）。
 *
 * <p>
 *   本表记录“关联存储记录 + 上传人 + 文件元信息”，可按上传人检索。
 * </p>
 *
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("harness_material_file")
@TableComment("Agent 素材文件表（存储文件与上传人的关系映射）")
public class MaterialFileEntity extends InfraBaseEntity {

    /** 关联存储记录 {@code storage_file.id}，序列化为字符串返回前端。 */
    @TableField("storage_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("关联存储记录ID(storage_file.id)")
    @Index
    @JsonSerialize(using = ToStringSerializer.class)
    private Long storageId;

    /**
     * Required column of up to 255 characters that holds the uploaded file's original name.
     */
    @TableField("file_name")
    @Column(length = 255, comment = "原始文件名", isNull = false)
    private String fileName;

    /**
     * Optional and at most 16 characters; nothing here normalises case or a leading dot, so
     * callers decide the stored form.
     */
    @TableField("file_ext")
    @Column(length = 16, comment = "文件扩展名")
    private String fileExt;

    /**
     * Size in bytes, stored as BIGINT. Unlike storageId it has no string serializer, so JSON
     * carries it as a number.
     */
    @TableField("file_size")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("文件大小(字节)")
    private Long fileSize;

    /** 上传人用户 ID。 */
    @TableField("account_id")
    @Column(length = 64, comment = "上传人用户ID", isNull = false)
    @Index
    private String accountId;

    /** 业务标签（来源场景）。 */
    @TableField("biz_tag")
    @Column(length = 64, comment = "业务标签(来源场景)")
    private String bizTag;

}
