/*
 * Persists one node of a knowledge base's document tree in the knowledge_document table. Each row
 * points to its base through knowledgeId and to its parent node through parentId, and sort orders
 * siblings under the same parent, so a tree can be built by grouping rows on these ids. A node is
 * a folder, an online document or an uploaded file. The file and parse fields describe an upload
 * and the text taken from it, and parseStatus tracks that step.
 */
package com.telletro.infra.harness.knowledge.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识库文档实体（文章 Node 模型）
 */
@EqualsAndHashCode(callSuper=true)
@Data
@TableName("knowledge_document")
@Table(comment = "知识库文档")
public class KnowledgeDocumentEntity extends InfraBaseEntity {

	/**
	 * Both id fields are written to JSON as strings so 64-bit ids keep full precision in
	 * JavaScript clients.
	 */
	@TableField("knowledge_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("所属知识库ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId;

	/**
	 * Roots hold 0, not null, so a top-level node still has a non-null parent value.
	 */
	@TableField("parent_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("父节点ID，0为根节点")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long parentId;

    @TableField("title")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 255)
    @ColumnComment("文档标题")
    private String title;

    /**
     * LONGTEXT allows up to 4 GB of HTML, far more than the VARCHAR columns elsewhere in the row.
     */
    @TableField("content")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("文档内容（富文本HTML）")
    private String content;

    @TableField("sort")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("同级排序序号")
    private Integer sort;

    @TableField("doc_type")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
    @ColumnComment("节点类型：FILE上传文件/ONLINE在线文档/FOLDER目录")
    private String docType;

    @TableField("file_name")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 255)
    @ColumnComment("原始文件名")
    private String fileName;

    @TableField("file_size")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("文件大小（字节）")
    private Long fileSize;

    @TableField("file_ext")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
    @ColumnComment("文件扩展名")
    private String fileExt;

    /**
     * The longest status, PROCESSING, is 10 characters, within the 16-character column.
     */
    @TableField("parse_status")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
    @ColumnComment("解析状态：PENDING/PROCESSING/SUCCESS/FAILED")
    private String parseStatus;

    @TableField("word_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("提取文本字数")
    private Integer wordCount;

    /**
     * Zero means the document was indexed whole, not that it has no content. Any positive value is
     * the number of pieces it was split into.
     */
    @TableField("segment_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("片段数：0整篇索引/N已拆分")
    private Integer segmentCount;

    /**
     * Holds at most 500 characters of message text.
     */
    @TableField("error_msg")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("解析失败错误信息")
    private String errorMsg;

}
