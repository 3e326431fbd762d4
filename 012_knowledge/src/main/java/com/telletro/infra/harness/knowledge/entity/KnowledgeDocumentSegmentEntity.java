/*
 * Maps one slice of a knowledge document's text to a row of the knowledge_document_segment table
 * through MyBatis-Plus, while the actable annotations describe each column's SQL type so the table
 * can be built from this class. Lombok generates the accessors, and equality also compares the
 * fields inherited from InfraBaseEntity. Each row links its text back to its knowledge base and
 * document, and places it within the document's whole plain text by a code-point range.
 */
package com.telletro.infra.harness.knowledge.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识库文档片段实体。
 *
 * char_start / char_end 记录该片在"整篇纯文本"中的码点范围(起始含,结束不含)。
 */
@Data
@TableName("knowledge_document_segment")
@Table(comment = "知识库文档片段")
@EqualsAndHashCode(callSuper = true)
public class KnowledgeDocumentSegmentEntity extends InfraBaseEntity {

    /**
     * Jackson writes this Long as a JSON string, so JavaScript clients do not lose precision on
     * IDs above 2^53.
     */
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @TableField(value = "knowledge_id")
    @ColumnComment("所属知识库ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId ;

    /**
     * Indexed because segments are looked up by their document; also written to JSON as a string.
     */
    @Index
    @ColumnType(value = MySqlTypeConstant.BIGINT , length = 20)
    @TableField(value = "document_id")
    @ColumnComment("所属文档ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long documentId ;

    /**
     * Gives the order of segments within one document, starting at 1.
     */
    @ColumnType(value = MySqlTypeConstant.INT , length = 11)
    @TableField(value = "seq")
    @ColumnComment("片段序号，从1开始")
    private Integer seq ;

    @ColumnType(value = MySqlTypeConstant.VARCHAR , length = 255)
    @TableField(value = "title")
    @ColumnComment("片段展示标题")
    private String title ;

    /**
     * LONGTEXT is used because segment bodies have no fixed limit, unlike the 500-character
     * summary.
     */
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @TableField(value = "content")
    @ColumnComment("片段正文（纯文本）")
    private String content ;

    @ColumnType(value = MySqlTypeConstant.VARCHAR , length = 500)
    @TableField(value = "summary")
    @ColumnComment("片段摘要（正文前若干字）")
    private String summary ;

    /**
     * The range is half-open, so a segment with charStart 0 and charEnd 120 covers 120 code
     * points. A supplementary character counts as one code point but two Java chars, so these
     * values can differ from String.substring indices.
     */
    @ColumnType(value = MySqlTypeConstant.INT , length = 11)
    @TableField(value = "char_start")
    @ColumnComment("整篇纯文本中的起始码点位置（含）")
    private Integer charStart ;

    @ColumnType(value = MySqlTypeConstant.INT , length = 11)
    @TableField(value = "char_end")
    @ColumnComment("整篇纯文本中的结束码点位置（不含）")
    private Integer charEnd ;

    /**
     * Counts only non-whitespace characters, so it can be smaller than charEnd minus charStart.
     */
    @ColumnType(value = MySqlTypeConstant.INT , length = 11)
    @TableField(value = "word_count")
    @ColumnComment("本片去除空白后的字符数")
    private Integer wordCount ;

}
