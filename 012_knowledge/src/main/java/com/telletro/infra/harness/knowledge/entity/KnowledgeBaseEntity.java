/*
 * Persists one knowledge base as a row of the knowledge_base table through MyBatis-Plus, and the
 * actable annotations give the MySQL column type and length used when the table is built. Lombok
 * generates getters, setters, toString, equals and hashCode, and equality also compares the fields
 * inherited from InfraBaseEntity. Several string fields hold short codes rather than free text, so
 * their column lengths limit which codes fit.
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
 * 知识库实体
 */
@EqualsAndHashCode(callSuper=true)
@Data
@TableName("knowledge_base")
@Table(comment = "知识库")
public class KnowledgeBaseEntity extends InfraBaseEntity {

   @TableField("knowledge_name")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 128)
   @ColumnComment("知识库名称")
   private String knowledgeName;

   @TableField("description")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 512)
   @ColumnComment("知识库描述")
   private String description;

   /**
    * Stored as a plain string, not an enum, so any code of up to 16 characters fits the column.
    * The longest listed code, ORGANIZATION, uses 12 of them.
    */
   @TableField("visibility")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
   @ColumnComment("可见范围：PUBLIC公开/ORGANIZATION组织内/PRIVATE个人")
   private String visibility;

   @TableField("base_type")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
   @ColumnComment("知识库形态：FILE_UPLOAD文件上传/BOOK_CHAPTER章节编排/ONLINE_DOC在线文档")
   private String baseType;

   /**
    * The longest listed role, PERSONAL_UPLOAD, is 15 characters, within the 32-character column.
    */
   @TableField("base_role")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
   @ColumnComment("知识库角色：NORMAL普通/PERSONAL_UPLOAD个人上传库")
   private String baseRole;

   @TableField("owner_id")
   @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
   @ColumnComment("所有者用户ID")
   private Long ownerId;

   @TableField("doc_count")
   @ColumnType(value = MySqlTypeConstant.INT, length = 11)
   @ColumnComment("文档数量")
   private Integer docCount;

   /**
    * As an Integer this field can also be null, which is a separate state from the zero or
    * negative values the column comment describes.
    */
   @TableField("chunk_size")
   @ColumnType(value = MySqlTypeConstant.INT, length = 11)
   @ColumnComment("分片阈值（去空白后字符数），<=0 不拆分")
   private Integer chunkSize;

   @TableField("category")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
   @ColumnComment("分类")
   private String category;

   @TableField("color")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
   @ColumnComment("主题色")
   private String color;

   @TableField("icon")
   @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
   @ColumnComment("图标类名")
   private String icon;

    /**
     * Written to JSON as a string so that 64-bit ids above the 2^53 limit of JavaScript numbers
     * keep every digit in browser clients.
     */
    @TableField("source_kb_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("Fork来源知识库ID，原生创建为null")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long sourceKbId;

}
