/*
 * Carries a list of service types, each holding the summaries of its own tools, as one nested
 * response object. Lombok generates getters, setters, equality, constructors and builders for all
 * three classes, so callers can build the nested structure with builders.
 */
package com.telletro.infra.harness.mcp.dto.mcp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 类型列表响应结构。
 * <p>
 * 将服务类型及各自的工具列表组合在一起返回。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class McpTypeListResponse {

    /**
     * 类型信息列表（每个类型下携带其工具概要）。
     */
    private List<McpTypeInfo> types;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class McpTypeInfo {
        private String typeId;
        private String typeName;
        private String typeCode;
        private String typeKind;
        private String description;
        private String icon;
        private String status;
        private String proxyUrl;
        private String proxyType;
        /**
         * Holds the tools that belong to this type, nesting tool data under its type.
         */
        private List<McpToolSummary> tools;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class McpToolSummary {
        private String toolId;
        private String toolName;
        private String toolCode;
        private String description;
        /**
         * Typed as Object, so any schema structure can be carried here without a fixed class.
         */
        private Object inputSchema;
        private String status;
    }
}
