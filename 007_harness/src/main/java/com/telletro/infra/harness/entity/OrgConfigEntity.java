package com.telletro.infra.harness.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 组织配置(每个组织一行,org_id 取自基类)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("org_config")
@TableComment("组织配置(每个组织一行)")
public class OrgConfigEntity extends InfraBaseEntity {

    /** 组织的全局配置(JSON 对象) */
    @TableField("config_json")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("组织的全局配置(JSON对象)")
    private String configJson;
}
