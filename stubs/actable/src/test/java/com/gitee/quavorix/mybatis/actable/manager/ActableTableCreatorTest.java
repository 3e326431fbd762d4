// Test of the actable stand-in: a missing table is created from the annotations in MariaDB, an existing one is left alone.
package com.gitee.quavorix.mybatis.actable.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.quavorix.mybatis.actable.annotation.Column;
import com.gitee.quavorix.mybatis.actable.annotation.ColumnComment;
import com.gitee.quavorix.mybatis.actable.annotation.ColumnType;
import com.gitee.quavorix.mybatis.actable.annotation.Index;
import com.gitee.quavorix.mybatis.actable.annotation.TableComment;
import com.gitee.quavorix.mybatis.actable.annotation.Unique;
import com.gitee.quavorix.mybatis.actable.constants.MySqlTypeConstant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class ActableTableCreatorTest {

    static class Base {
        @TableId("id")
        private Long id;
        @TableField("add_time")
        private Date addTime;
    }

    @TableName("actable_probe")
    @TableComment("探针表")
    static class Probe extends Base {
        @TableField("code")
        @Column(length = 32, comment = "编码", isNull = false)
        @Unique("uk_probe_code_kind")
        private String code;
        @TableField("kind")
        @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
        @Unique("uk_probe_code_kind")
        private Integer kind;
        @TableField("amount")
        @ColumnType(length = 12, decimalLength = 4)
        @ColumnComment("金额")
        @Index
        private BigDecimal amount;
        @TableField("body")
        @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
        private String body;
        @TableField(exist = false)
        private String transientView;
    }

    @Test
    void createsMissingTableFromAnnotationsOnce() throws Exception {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/harness_test", "root", "");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("DROP TABLE IF EXISTS actable_probe");
        ActableTableCreator creator = new ActableTableCreator(ds);

        assertEquals(List.of("actable_probe"), creator.createMissingTables(Set.of(Probe.class)));
        assertEquals(List.of(), creator.createMissingTables(Set.of(Probe.class)));

        List<Map<String, Object>> cols = jdbc.queryForList("select column_name, column_type, is_nullable, column_key, column_comment"
                + " from information_schema.columns where table_schema = database() and table_name = ? order by ordinal_position", "actable_probe");
        assertEquals(List.of("id", "add_time", "code", "kind", "amount", "body"), cols.stream().map(c -> c.get("column_name")).toList());
        assertEquals("PRI", cols.get(0).get("column_key"));
        assertEquals("datetime", cols.get(1).get("column_type"));
        assertEquals("varchar(32)", cols.get(2).get("column_type"));
        assertEquals("NO", cols.get(2).get("is_nullable"));
        assertEquals("decimal(12,4)", cols.get(4).get("column_type"));
        assertEquals("金额", cols.get(4).get("column_comment"));
        assertEquals("mediumtext", cols.get(5).get("column_type"));
        List<String> keys = jdbc.queryForList("select concat(index_name, ':', non_unique, ':', column_name) from information_schema.statistics"
                + " where table_schema = database() and table_name = ? and index_name <> 'PRIMARY' order by index_name, seq_in_index", String.class, "actable_probe");
        assertEquals(List.of("actable_idx_amount:1:amount", "uk_probe_code_kind:0:code", "uk_probe_code_kind:0:kind"), keys);
        assertTrue(jdbc.queryForObject("select table_comment from information_schema.tables where table_schema = database() and table_name = ?",
                String.class, "actable_probe").contains("探针表"));
    }
}
