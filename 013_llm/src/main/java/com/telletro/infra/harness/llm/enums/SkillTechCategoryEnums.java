/*
 * Classifies skills into a fixed set of technical categories, each with a numeric id, lowercase
 * code, display name, icon class and color. Lookups go by code (through a cached map or a scan),
 * by display name or by id. The by-code methods differ on failure: fromCode falls back to OTHER,
 * while getByCode returns null.
 */
package com.telletro.infra.harness.llm.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 技能技术分类枚举
 *
 */
@Getter
public enum SkillTechCategoryEnums {

    /**
     * Ids run from 200001 to 200012 in declaration order, one per constant.
     */
    FOUNDRY(200001L, "foundry", "铸造 / 代工", "fa-solid fa-industry", "#409EFF"),
    GENERAL(200002L, "general", "通用 / 常规", "fa-solid fa-cubes", "#67C23A"),
    DATA(200003L, "data", "数据", "fa-solid fa-database", "#E6A23C"),
    MESSAGING(200004L, "messaging", "消息传递 / 消息服务", "fa-solid fa-envelope", "#F56C6C"),
    ENTRA(200005L, "entra", "Entra", "fa-solid fa-shield-halved", "#909399"),
    MONITORING(200006L, "monitoring", "监控", "fa-solid fa-chart-line", "#722ED1"),
    INTEGRATION(200007L, "integration", "集成", "fa-solid fa-puzzle-piece", "#FA541C"),
    COMPUTE(200008L, "compute", "计算", "fa-solid fa-microchip", "#13C2C2"),
    COMMUNICATION(200009L, "communication", "通信", "fa-solid fa-phone", "#EB2F96"),
    FRONTEND(200010L, "frontend", "前端", "fa-solid fa-desktop", "#52C41A"),
    PARTNER(200011L, "partner", "文档", "fa-solid fa-handshake", "#2F54EB"),
    OTHER(200012L, "other", "其他", "fa-solid fa-ellipsis", "#D9D9D9");

    private final Long id;
    private final String code;
    private final String name;
    private final String icon;
    private final String color;

    SkillTechCategoryEnums(Long id, String code, String name, String icon, String color) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.icon = icon;
        this.color = color;
    }

    // 按编码、名称缓存的查找表
    private static final Map<String, SkillTechCategoryEnums> CODE_MAP =
            Arrays.stream(values()).collect(Collectors.toMap(SkillTechCategoryEnums::getCode, Function.identity()));

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so two constants sharing a
     * name or a code would make class initialisation fail.
     */
    private static final Map<String, SkillTechCategoryEnums> NAME_MAP =
            Arrays.stream(values()).collect(Collectors.toMap(SkillTechCategoryEnums::getName, Function.identity()));

    public static SkillTechCategoryEnums fromCode(String code) {
        if (code == null) {
            return OTHER;
        }
        // The input is lowercased before an exact map lookup, so "DATA" finds DATA. This works
        // only because every code is written in lowercase; a code with capitals could never be
        // found here.
        return CODE_MAP.getOrDefault(code.toLowerCase(), OTHER);
    }

    /**
     * Unlike fromCode, this returns null for null, empty or unknown input, comparing
     * case-insensitively by scan. fromCode("") gives OTHER, but this gives null.
     */
    public static SkillTechCategoryEnums getByCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        for (SkillTechCategoryEnums category : values()) {
            if (category.getCode().equalsIgnoreCase(code)) {
                return category;
            }
        }
        return null;
    }

    public static SkillTechCategoryEnums fromName(String name) {
        if (name == null) {
            return OTHER;
        }
        // The match is exact and case-sensitive against the display name, for example "数据" gives
        // DATA.
        return NAME_MAP.getOrDefault(name, OTHER);
    }

    /**
     * Index i of this array, and of getAllColors, belongs to values()[i].
     */
    public static String[] getAllIcons() {
        return Arrays.stream(values())
                .map(SkillTechCategoryEnums::getIcon)
                .toArray(String[]::new);
    }

    public static String[] getAllColors() {
        return Arrays.stream(values())
                .map(SkillTechCategoryEnums::getColor)
                .toArray(String[]::new);
    }

    public static SkillTechCategoryEnums getById(Long id) {
        if (id == null) {
            return null;
        }
        for (SkillTechCategoryEnums category : values()) {
            // Long.equals compares by value, so any boxed 200003L matches DATA.
            if (category.getId().equals(id)) {
                return category;
            }
        }
        return null;
    }
}
