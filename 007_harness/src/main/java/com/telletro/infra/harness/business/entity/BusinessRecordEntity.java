/*
 * Maps one row of the business_record table for MyBatis-Plus, while the actable annotations
 * declare the column types, indexes and unique key used to build that table. A record holds its
 * field values as JSON text, indexed copies of searchable values in typed slot columns, optional
 * file metadata, optional inline body text, and its origin and owner. Lombok generates the
 * accessors, and equality also compares the inherited base-entity fields because callSuper is
 * true.
 */
package com.telletro.infra.harness.business.entity;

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
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 业务记录实体(对应 business_record)。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("business_record")
@TableComment("业务记录(用户自定义字段下的实际数据行)")
public class BusinessRecordEntity extends InfraBaseEntity {

    /**
     * Written to JSON as a string, like groupId and storageId, so large 64-bit ids survive clients
     * that parse numbers as doubles.
     */
    @TableField("function_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @ColumnComment("所属功能ID")
    @JsonSerialize(using = ToStringSerializer.class)
    @Index
    private Long functionId ;

    /**
     * Its column comment marks this as copied from the function, so records can be filtered by
     * group directly.
     */
    @TableField("group_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @ColumnComment("所属分组ID(冗余自功能)")
    @JsonSerialize(using = ToStringSerializer.class)
    @Index
    private Long groupId ;

    /**
     * Cannot be null and falls under unique key uk_business_record_record_no, so a second insert
     * with the same number is rejected by the database.
     */
    @TableField("record_no")
    @Column(length = 64, comment = "记录编号(服务端生成)" , isNull = false)
    @Unique("uk_business_record_record_no")
    @Index
    private String recordNo ;

    @TableField("title")
    @Column(length = 255, comment = "名称字段值(关键字搜索用)")
    @Index
    private String title ;

    /**
     * Holds the complete field values, and its column comment names it the authoritative copy, so
     * the slot columns below are derived from it.
     */
    @TableField("data_json")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("字段值JSON(权威副本)")
    private String dataJson ;

    // ---- 可搜索字段槽位(派生索引) ----
    @TableField("slot_str_1")
    @Column(length = 255, comment = "文本槽位1(可搜索字段派生)")
    @Index
    private String slotStr1 ;

    @TableField("slot_str_2")
    @Column(length = 255, comment = "文本槽位2(可搜索字段派生)")
    @Index
    private String slotStr2 ;

    @TableField("slot_str_3")
    @Column(length = 255, comment = "文本槽位3(可搜索字段派生)")
    @Index
    private String slotStr3 ;

    /**
     * Length 20 with 4 decimal places leaves 16 digits before the point: 1234.5678 fits, but a
     * fifth decimal digit cannot be kept exactly.
     */
    @TableField("slot_num_1")
    @ColumnType(length = 20, decimalLength = 4)
    @ColumnComment("数值槽位1(可搜索字段派生)")
    @Index
    private BigDecimal slotNum1 ;

    @TableField("slot_num_2")
    @ColumnType(length = 20, decimalLength = 4)
    @ColumnComment("数值槽位2(可搜索字段派生)")
    @Index
    private BigDecimal slotNum2 ;

    @TableField("slot_date_1")
    @ColumnType(value = MySqlTypeConstant.DATETIME , length = 18)
    @ColumnComment("日期槽位1(可搜索字段派生)")
    @Index
    private Date slotDate1 ;

    @TableField("slot_date_2")
    @ColumnType(value = MySqlTypeConstant.DATETIME , length = 18)
    @ColumnComment("日期槽位2(可搜索字段派生)")
    @Index
    private Date slotDate2 ;

    // ---- 文件 ----

    @TableField("storage_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @ColumnComment("关联存储记录ID(storage_file.id)")
    @Index
    @JsonSerialize(using = ToStringSerializer.class)
    private Long storageId ;

    /**
     * Together with fileSize and mimeType, this describes the stored file that storageId points
     * to.
     */
    @TableField("file_name")
    @Column(length = 255, comment = "文件名(含扩展名)")
    private String fileName ;

    @TableField("file_size")
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @ColumnComment("文件大小(字节)")
    private Long fileSize ;

    @TableField("mime_type")
    @Column(length = 128, comment = "MIME类型")
    private String mimeType ;

    // ---- 内联正文 ----

    @TableField("content")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("内联正文(HTML/Markdown/长文)")
    private String content ;

    // ---- 来源 & 归属 ----

    @TableField("source_type")
    @Column(length = 20, comment = "来源:human/agent/imported", isNull = false)
    @Index
    private String sourceType ;

    /**
     * Cannot be null, like sourceType and recordNo, so every insert must set it.
     */
    @TableField("owner_user_id")
    @Column(length = 64, comment = "记录归属人用户ID", isNull = false)
    @Index
    private String ownerUserId ;

    /**
     * Its column comment says this stays empty for records entered by hand.
     */
    @TableField("agent_task_id")
    @Column(length = 64, comment = "产出该记录的Agent任务ID,人工录入为空")
    private String agentTaskId ;
}
