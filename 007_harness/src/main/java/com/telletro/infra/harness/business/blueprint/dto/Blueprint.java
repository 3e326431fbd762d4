/*
 * Holds a whole requirement blueprint as one tree of plain data objects. It has a header with
 * code, name, version and export origin, a spec section of domains that each own their items, and
 * a business section of groups and functions, where each function owns its fields. Lombok @Data
 * gives every node accessors, equals, hashCode and toString, so two blueprints compare by value
 * across the entire tree. Every nested class is also Serializable, so the whole graph can go
 * through Java serialization as well as JSON.
 */
package com.telletro.infra.harness.business.blueprint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 需求蓝图 —— 单文件自包含交换格式.
 * <p>
 * 纯 POJO.
 * </p>
 */
@Data
public class Blueprint implements Serializable {

    /**
     * Changing this value makes instances serialized before the change unreadable by Java
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    private String blueprintCode;

    private String blueprintName;

    private String version;

    private ExportedFrom exportedFrom;

    /** 规范蓝图 */
    private SpecSection spec;

    /** 业务蓝图 (业务分组 / 功能 / 字段) */
    private BusinessSection business;

    /** 互通性说明 (不参与 JSON 序列化及相等比较) */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private List<String> compatNotes;

    @Data
    public static class ExportedFrom implements Serializable {

        private static final long serialVersionUID = 1L;

        private String orgId;

        private String exportTime;
    }

    @Data
    public static class SpecSection implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty list so a new instance can be appended to right away, though a setter
         * or a deserialized null can still replace it.
         */
        private List<DomainNode> domains = new ArrayList<>();
    }

    @Data
    public static class DomainNode implements Serializable {

        private static final long serialVersionUID = 1L;

        private String categoryCode;

        private String categoryName;

        private String mapDesc;

        private String parentCode;

        private Integer sortOrder;

        private List<SpecItemNode> items = new ArrayList<>();
    }

    @Data
    public static class SpecItemNode implements Serializable {

        private static final long serialVersionUID = 1L;

        private String itemType;

        private String title;

        private String statement;

        /**
         * Stays as raw JSON text, so Jackson writes it as an escaped string instead of parsing it
         * into the tree.
         */
        private String payloadJson;

        private String scope;

        private String appliesTo;

        private String strength;

        private Integer priority;

        private String evidenceJson;
    }

    @Data
    public static class BusinessSection implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Groups and functions are sibling lists, so a function is linked to its group only by a
         * matching groupCode value, not by nesting.
         */
        private List<GroupNode> groups = new ArrayList<>();

        private List<FunctionNode> functions = new ArrayList<>();
    }

    @Data
    public static class GroupNode implements Serializable {

        private static final long serialVersionUID = 1L;

        private String groupCode;

        private String groupName;

        private String description;

        private String parentCode;

        private String icon;

        private String color;

        private Integer sortOrder;
    }

    @Data
    public static class FunctionNode implements Serializable {

        private static final long serialVersionUID = 1L;

        private String functionCode;

        private String functionName;

        private String groupCode;

        private String kind;

        private String contentMode;

        private String description;

        private String agentDesc;

        private String icon;

        private Integer recordLimit;

        private Integer sortOrder;

        private List<FieldNode> fields = new ArrayList<>();
    }

    @Data
    public static class FieldNode implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fieldCode;

        private String fieldName;

        private String fieldType;

        /**
         * This flag is boxed, so an unset value stays null and is distinct from 0.
         */
        private Integer required;

        private Integer listVisible;

        private Integer queryable;

        private String optionsJson;

        private String pattern;

        private Integer maxLength;

        private String defaultValue;

        private Integer isTitle;

        private Integer sortOrder;
    }
}
