/*
 * Maps one business spec item onto the spec_item table. MyBatis-Plus binds each field to its
 * column through @TableField, and the actable annotations give the column types, lengths,
 * nullability, indexes and unique keys for building the table. Lombok generates the accessors, and
 * equals/hashCode also cover the fields inherited from InfraBaseEntity. The class has no logic,
 * and none of the listed values are checked here.
 */
package com.telletro.infra.harness.spec.entity;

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

/**
 * 业务规范条目实体。
 *
 * <p>正文在 {@link #statement},结构化载荷在 {@link #payloadJson}。
 */
@Data
@TableName("spec_item")
@TableComment("业务规范条目")
@EqualsAndHashCode(callSuper = true)
public class SpecItemEntity extends InfraBaseEntity {

    /**
     * The unique key means no two rows can share a code. The format in the column comment is 5
     * characters of "spec_" plus 7 more, giving 12, but the column itself allows up to 64.
     */
    @TableField("spec_code")
    @Column(length = 64, isNull = false, comment = "规范业务码(spec_+7位,定长12)")
    @Unique("uk_spec_item_spec_code")
    private String specCode;

    /**
     * Indexed because items are looked up by domain.
     */
    @TableField("domain_code")
    @Column(length = 64, isNull = false, comment = "业务域编码")
    @Index
    private String domainCode;

    @TableField("item_type")
    @Column(length = 20, isNull = false, comment = "条目类型")
    private String itemType;

    @TableField("title")
    @Column(length = 200, isNull = false, comment = "规范标题")
    private String title;

    /**
     * Stored as MEDIUMTEXT with no declared length, unlike the 200-character title.
     */
    @TableField("statement")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("规范陈述(注入正文)")
    private String statement;

    @TableField("payload_json")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("结构化载荷JSON")
    private String payloadJson;

    /**
     * The allowed values ORG/DOMAIN/TASK appear only in the column comment, and any string up to
     * 16 characters is accepted.
     */
    @TableField("scope")
    @Column(length = 16, comment = "生效范围:ORG/DOMAIN/TASK")
    private String scope;

    @TableField("applies_to")
    @Column(length = 500, comment = "适用范围(工具分组/页面/实体)")
    private String appliesTo;

    @TableField("strength")
    @Column(length = 10, comment = "强度:HARD/SOFT")
    private String strength;

    /**
     * The wrapper Integer can be null, so code that ranks items by priority must handle a missing
     * value.
     */
    @TableField("priority")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("优先级(冲突仲裁)")
    private Integer priority;

    @TableField("status")
    @Column(length = 20, isNull = false, comment = "状态")
    @Index
    private String status;

    /**
     * Null until a caller sets it, because nothing in this class sets or increments it.
     */
    @TableField("version")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("版本号(发布时递增)")
    private Integer version;

    @TableField("superseded_by")
    @Column(length = 64, comment = "被取代的规范码")
    private String supersededBy;

    @TableField("source_type")
    @Column(length = 20, isNull = false, comment = "来源类型")
    private String sourceType;

    @TableField("source_account_id")
    @Column(length = 64, comment = "来源用户ID")
    private String sourceAccountId;

    @TableField("evidence_json")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("来源证据JSON(provenanceId/taskId/roundNo/toolSeq/quote)")
    private String evidenceJson;

    @TableField("confidence")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("置信度0-100")
    private Integer confidence;

    /**
     * The non-null unique key is what makes writes idempotent. A second insert with the same
     * fingerprint is rejected by the database.
     */
    @TableField("fingerprint")
    @Column(length = 64, isNull = false, comment = "幂等指纹")
    @Unique("uk_spec_item_fingerprint")
    private String fingerprint;

    /**
     * Can be null on new rows, so an increment must start from zero.
     */
    @TableField("hit_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("命中次数")
    private Integer hitCount;

    @TableField("last_verified_at")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    @ColumnComment("最近一次被确认真实在用的时间")
    private Date lastVerifiedAt;

}
