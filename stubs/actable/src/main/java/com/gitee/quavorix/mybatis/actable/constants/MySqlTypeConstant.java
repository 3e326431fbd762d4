// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): MySQL column types and how many length arguments each takes.
package com.gitee.quavorix.mybatis.actable.constants;

public enum MySqlTypeConstant {
    DEFAULT(0), INT(1), BIGINT(1), TINYINT(1), SMALLINT(1), VARCHAR(1), TEXT(0), MEDIUMTEXT(0), LONGTEXT(0),
    DATETIME(0), DATE(0), DECIMAL(2), DOUBLE(0), BIT(1);

    private final int lengthCount;

    MySqlTypeConstant(int lengthCount) {
        this.lengthCount = lengthCount;
    }

    public int getLengthCount() {
        return lengthCount;
    }
}
