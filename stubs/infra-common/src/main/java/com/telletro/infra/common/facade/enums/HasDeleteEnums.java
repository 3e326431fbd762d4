// Stand-in for the platform library (infra-common): soft-delete flag values of InfraBaseEntity.hasDelete.
package com.telletro.infra.common.facade.enums;

public enum HasDeleteEnums {
    LEGAL(0, "正常"),
    ILLEGAL(1, "已删除");

    public final int value;
    public final String label;

    HasDeleteEnums(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
