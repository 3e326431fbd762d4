// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): creates each missing entity table in MySQL/MariaDB from the annotations.
package com.gitee.quavorix.mybatis.actable.manager;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.quavorix.mybatis.actable.annotation.Column;
import com.gitee.quavorix.mybatis.actable.annotation.ColumnComment;
import com.gitee.quavorix.mybatis.actable.annotation.ColumnType;
import com.gitee.quavorix.mybatis.actable.annotation.Index;
import com.gitee.quavorix.mybatis.actable.annotation.Table;
import com.gitee.quavorix.mybatis.actable.annotation.TableComment;
import com.gitee.quavorix.mybatis.actable.annotation.Unique;
import com.gitee.quavorix.mybatis.actable.constants.MySqlTypeConstant;
import com.gitee.quavorix.mybatis.actable.utils.JpaAnnotationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class ActableTableCreator {

    private static final Logger log = LoggerFactory.getLogger(ActableTableCreator.class);
    private static final int DEFAULT_LENGTH = 255;

    private final DataSource dataSource;

    public ActableTableCreator(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Entity classes under the packages that carry @TableName, @Table or @TableComment. */
    public static Set<Class<?>> scan(String... packages) {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(TableName.class));
        provider.addIncludeFilter(new AnnotationTypeFilter(Table.class));
        provider.addIncludeFilter(new AnnotationTypeFilter(TableComment.class));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String pkg : packages) {
            for (BeanDefinition bd : provider.findCandidateComponents(pkg.trim())) {
                classes.add(ClassUtils.resolveClassName(bd.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
            }
        }
        return classes;
    }

    /** Creates the tables of the classes that do not exist yet; returns the names of the tables created. */
    public List<String> createMissingTables(Set<Class<?>> entityClasses) throws SQLException {
        List<String> created = new ArrayList<>();
        try (Connection conn = dataSource.getConnection()) {
            for (Class<?> cls : entityClasses) {
                String table = tableName(cls);
                if (tableExists(conn, table)) {
                    continue;
                }
                String ddl = createTableSql(cls);
                try (Statement st = conn.createStatement()) {
                    st.execute(ddl);
                }
                log.info("[actable] created table {}", table);
                created.add(table);
            }
        }
        return created;
    }

    private static boolean tableExists(Connection conn, String table) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select count(*) from information_schema.tables where table_schema = database() and table_name = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    public static String tableName(Class<?> cls) {
        TableName tn = cls.getAnnotation(TableName.class);
        if (tn != null && StringUtils.hasText(tn.value())) {
            return unquote(tn.value());
        }
        Table t = cls.getAnnotation(Table.class);
        if (t != null && StringUtils.hasText(t.name())) {
            return t.name();
        }
        if (t != null && StringUtils.hasText(t.value())) {
            return t.value();
        }
        String jpa = JpaAnnotationUtils.getString(JpaAnnotationUtils.getTable(cls), "name", "");
        return StringUtils.hasText(jpa) ? jpa : camelToUnderline(cls.getSimpleName());
    }

    public static String createTableSql(Class<?> cls) {
        List<String> lines = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Map<String, List<String>> uniques = new LinkedHashMap<>();
        Map<String, List<String>> indexes = new LinkedHashMap<>();
        for (Field f : fields(cls)) {
            String col = columnName(f);
            TableId id = f.getAnnotation(TableId.class);
            boolean primary = id != null || JpaAnnotationUtils.hasId(f);
            StringBuilder sb = new StringBuilder("`").append(col).append("` ").append(sqlType(f));
            Column c = f.getAnnotation(Column.class);
            boolean notNull = primary || (c != null && !c.isNull());
            sb.append(notNull ? " NOT NULL" : " NULL");
            if (id != null && id.type() == IdType.AUTO) {
                sb.append(" AUTO_INCREMENT");
            }
            String comment = comment(f);
            if (StringUtils.hasText(comment)) {
                sb.append(" COMMENT ").append(literal(comment));
            }
            lines.add(sb.toString());
            if (primary) {
                keys.add(col);
            }
            Unique u = f.getAnnotation(Unique.class);
            if (u != null) {
                uniques.computeIfAbsent(StringUtils.hasText(u.value()) ? u.value() : "actable_uni_" + col, k -> new ArrayList<>()).add(col);
            }
            Index i = f.getAnnotation(Index.class);
            if (i != null) {
                indexes.computeIfAbsent(StringUtils.hasText(i.value()) ? i.value() : "actable_idx_" + col, k -> new ArrayList<>()).add(col);
            }
        }
        if (!keys.isEmpty()) {
            lines.add("PRIMARY KEY (" + cols(keys) + ")");
        }
        uniques.forEach((name, c) -> lines.add("UNIQUE KEY `" + name + "` (" + cols(c) + ")"));
        indexes.forEach((name, c) -> lines.add("KEY `" + name + "` (" + cols(c) + ")"));
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(tableName(cls)).append("` (\n  ")
                .append(String.join(",\n  ", lines)).append("\n) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        String tableComment = tableComment(cls);
        if (StringUtils.hasText(tableComment)) {
            sql.append(" COMMENT=").append(literal(tableComment));
        }
        return sql.toString();
    }

    /** Persistent fields, superclass fields first. */
    private static List<Field> fields(Class<?> cls) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.addFirst(c);
        }
        Map<String, Field> byName = new LinkedHashMap<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                TableField tf = f.getAnnotation(TableField.class);
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || (tf != null && !tf.exist())) {
                    continue;
                }
                byName.put(f.getName(), f);
            }
        }
        return new ArrayList<>(byName.values());
    }

    public static String columnName(Field f) {
        TableId id = f.getAnnotation(TableId.class);
        if (id != null && StringUtils.hasText(id.value())) {
            return unquote(id.value());
        }
        TableField tf = f.getAnnotation(TableField.class);
        if (tf != null && StringUtils.hasText(tf.value())) {
            return unquote(tf.value());
        }
        Column c = f.getAnnotation(Column.class);
        if (c != null && StringUtils.hasText(c.name())) {
            return c.name();
        }
        String jpa = JpaAnnotationUtils.getString(JpaAnnotationUtils.getColumn(f), "name", "");
        return StringUtils.hasText(jpa) ? jpa : camelToUnderline(f.getName());
    }

    static String sqlType(Field f) {
        ColumnType ct = f.getAnnotation(ColumnType.class);
        Column c = f.getAnnotation(Column.class);
        MySqlTypeConstant type = MySqlTypeConstant.DEFAULT;
        int length = DEFAULT_LENGTH;
        int decimal = 0;
        if (c != null) {
            type = c.type();
            length = c.length();
            decimal = c.decimalLength();
        }
        if (ct != null) {
            if (ct.value() != MySqlTypeConstant.DEFAULT) {
                type = ct.value();
            }
            length = ct.length();
            decimal = ct.decimalLength();
        }
        if (type == MySqlTypeConstant.DEFAULT) {
            type = javaType(f.getType());
        }
        boolean defaultLength = length == DEFAULT_LENGTH;
        return switch (type) {
            case VARCHAR -> "VARCHAR(" + length + ")";
            case INT -> "INT(" + (defaultLength ? 11 : length) + ")";
            case BIGINT -> "BIGINT(" + (defaultLength ? 20 : length) + ")";
            case TINYINT -> "TINYINT(" + (defaultLength ? 4 : length) + ")";
            case SMALLINT -> "SMALLINT(" + (defaultLength ? 6 : length) + ")";
            case BIT -> "BIT(" + (defaultLength ? 1 : length) + ")";
            case DECIMAL -> "DECIMAL(" + (defaultLength ? 10 : Math.min(length, 65)) + "," + (defaultLength && decimal == 0 ? 2 : decimal) + ")";
            default -> type.name();
        };
    }

    private static MySqlTypeConstant javaType(Class<?> t) {
        if (t == Long.class || t == long.class) {
            return MySqlTypeConstant.BIGINT;
        }
        if (t == Integer.class || t == int.class) {
            return MySqlTypeConstant.INT;
        }
        if (t == Short.class || t == short.class) {
            return MySqlTypeConstant.SMALLINT;
        }
        if (t == Boolean.class || t == boolean.class || t == Byte.class || t == byte.class) {
            return MySqlTypeConstant.TINYINT;
        }
        if (t == BigDecimal.class) {
            return MySqlTypeConstant.DECIMAL;
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return MySqlTypeConstant.DOUBLE;
        }
        if (java.util.Date.class.isAssignableFrom(t) || t == java.time.LocalDateTime.class) {
            return MySqlTypeConstant.DATETIME;
        }
        if (t == java.time.LocalDate.class) {
            return MySqlTypeConstant.DATE;
        }
        return MySqlTypeConstant.VARCHAR;
    }

    private static String comment(Field f) {
        ColumnComment cc = f.getAnnotation(ColumnComment.class);
        if (cc != null && StringUtils.hasText(cc.value())) {
            return cc.value();
        }
        Column c = f.getAnnotation(Column.class);
        return c != null ? c.comment() : "";
    }

    private static String tableComment(Class<?> cls) {
        TableComment tc = cls.getAnnotation(TableComment.class);
        if (tc != null && StringUtils.hasText(tc.value())) {
            return tc.value();
        }
        Table t = cls.getAnnotation(Table.class);
        return t != null ? t.comment() : "";
    }

    private static String cols(List<String> cols) {
        return "`" + String.join("`, `", cols) + "`";
    }

    private static String literal(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private static String unquote(String name) {
        return name.replace("`", "").trim();
    }

    static String camelToUnderline(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
