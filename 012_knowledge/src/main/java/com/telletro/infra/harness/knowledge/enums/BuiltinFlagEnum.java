/*
 * Two-valued flag pairing a stored string code with a label; isBuiltin compares a raw code against
 * the constant's own code.
 */
package com.telletro.infra.harness.knowledge.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 系统内置标识枚举
 */
@AllArgsConstructor
public enum BuiltinFlagEnum {

    /**
     * 系统内置
     */
    YES("1", "系统内置"),

    /**
     * 用户自定义
     */
    NO("0", "用户自定义");

    @Getter
    private final String value;

    @Getter
    private final String desc;

    /**
     * 判断给定值是否与当前标识一致
     *
     * @param flag 标识值
     * @return true-一致，false-不一致
     */
    public boolean isBuiltin(String flag) {
        // A null flag gives false, since equals is called on the non-null stored value.
        return this.value.equals(flag);
    }

}
