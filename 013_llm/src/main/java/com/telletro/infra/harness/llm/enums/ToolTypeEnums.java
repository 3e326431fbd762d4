/*
 * Lists the kinds of tools the system offers, each with a mixed-case code, display name, icon
 * class and description. getAllToolTypes turns them into plain string maps for listing, and
 * fromCode resolves a code back to a constant, returning null when nothing matches.
 */
package com.telletro.infra.harness.llm.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * 工具类型枚举
 *
 */
@Getter
public enum ToolTypeEnums {

    CODE("Code", "代码工具", "fa-solid fa-code", "编写代码的工具并返回指定的代码内容"),
    CREW("Crew", "爬虫工具", "fa-solid fa-spider", "爬取网络数据的工具"),
    ECHARTS("Echarts", "图表工具", "fa-solid fa-chart-bar", "生成图表Echarts的工具"),
    DATABASE("DataBase", "数据库工具", "fa-solid fa-database", "连接数据库的工具"),
    SCRIPT("Script", "脚本工具", "fa-solid fa-file-code", "自定义Groovy脚本的工具"),
    API("Api", "接口工具", "fa-solid fa-plug", "调用API接口的工具"),
    LLM("LLM", "大模型工具", "fa-solid fa-brain", "专门用于调用大模型的工具");

    private final String code;
    private final String name;
    private final String iconClass;
    private final String description;

    ToolTypeEnums(String code, String name, String iconClass, String description) {
        this.code = code;
        this.name = name;
        this.iconClass = iconClass;
        this.description = description;
    }
    /**
     * Each call builds a new list of new maps in declaration order, keyed "code", "name",
     * "iconClass" and "description". Because they are HashMaps, key order inside a map is
     * unspecified.
     */
    public static List<Map<String, String>> getAllToolTypes() {
        List<Map<String, String>> toolTypes = new ArrayList<>();
        for (ToolTypeEnums type : values()) {
            Map<String, String> toolType = new HashMap<>();
            toolType.put("code", type.code);
            toolType.put("name", type.name);
            toolType.put("iconClass", type.iconClass);
            toolType.put("description", type.description);
            toolTypes.add(toolType);
        }
        return toolTypes;
    }
    public static ToolTypeEnums fromCode(String code) {
        for (ToolTypeEnums type : values()) {
            // The match ignores case, so "database" resolves to DATABASE despite its code being
            // "DataBase". A null code matches nothing and falls through to return null.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

}
