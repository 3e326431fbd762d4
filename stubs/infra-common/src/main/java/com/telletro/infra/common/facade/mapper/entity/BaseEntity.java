// Stand-in for the platform library (infra-common): common entity columns; times and operator are filled by InfraMetaObjectHandler.
package com.telletro.infra.common.facade.mapper.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class BaseEntity implements Serializable {

    @TableId(value = "id", type = IdType.ASSIGN_ID)
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("主键")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @TableField(value = "add_time", fill = FieldFill.INSERT)
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("添加时间")
    private Date addTime;

    @TableField(value = "update_time", fill = FieldFill.INSERT_UPDATE)
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("更新时间")
    private Date updateTime;

    @TableField("delete_time")
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("删除时间")
    private Date deleteTime;

    @TableField(value = "operator_id", fill = FieldFill.INSERT)
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("操作员")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long operatorId;
}
