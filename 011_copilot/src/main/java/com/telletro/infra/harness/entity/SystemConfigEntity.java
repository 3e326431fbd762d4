/*
 * One stored system parameter in harness_system_config: a key from SystemConfigKey and its value
 * as text. Keys without a row use their registered default.
 */
package com.telletro.infra.harness.entity;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("harness_system_config")
@TableComment("系统参数表")
public class SystemConfigEntity extends BaseEntity {

    @TableField("config_key")
    @Column(length = 100, comment = "参数键", isNull = false)
    @Unique
    private String configKey;

    @TableField("config_value")
    @Column(length = 500, comment = "参数值")
    private String configValue;
}
