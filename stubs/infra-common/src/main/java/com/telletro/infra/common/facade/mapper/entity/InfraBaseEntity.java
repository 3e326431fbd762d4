// Stand-in for the platform library (infra-common): entity base with organisation and soft-delete columns.
package com.telletro.infra.common.facade.mapper.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class InfraBaseEntity extends BaseEntity {

    @TableField(value = "org_id", fill = FieldFill.INSERT)
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("所属组织")
    @JsonSerialize(using = ToStringSerializer.class)
    @Index
    private Long orgId;

    /** {@link com.telletro.infra.common.facade.enums.HasDeleteEnums}: 0 live, 1 deleted. */
    @TableField(value = "has_delete", fill = FieldFill.INSERT)
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("是否删除(0正常/1删除)")
    private Integer hasDelete;

    @TableField("delete_manager")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("删除人")
    private String deleteManager;
}
