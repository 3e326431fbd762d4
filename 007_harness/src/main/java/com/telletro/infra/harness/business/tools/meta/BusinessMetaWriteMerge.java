/*
 * Builds the DTOs that the structured write tools hand on for groups, functions and fields. The
 * to*Dto methods serve creation: they copy request values, trimming key text to null and turning
 * Boolean switches into 0/1. The merged*Dto methods serve updates: they lay the request over the
 * existing entity using three pick rules. pickText ignores blank input. pickClearable keeps the
 * current value on null but clears it on blank. pickFlag keeps the current value on null. Field
 * options arrive as parallel value and label lists and are stored as one JSON array string.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.support.BusinessIdCodec;

import java.util.List;

/** 结构化写入工具的参数合并与选项 JSON 构建（无状态工具方法）。 */
final class BusinessMetaWriteMerge {

    private BusinessMetaWriteMerge() {
    }

    static BusinessGroupDto toGroupDto(BusinessGroupParam request) {
        BusinessGroupDto dto = new BusinessGroupDto();
        dto.setGroupCode(StrUtil.trimToNull(request.getGroupCode()));
        dto.setGroupName(StrUtil.trimToNull(request.getGroupName()));
        dto.setParentId(StrUtil.trimToNull(request.getParentId()));
        dto.setDescription(request.getDescription());
        dto.setIcon(request.getIcon());
        dto.setColor(request.getColor());
        dto.setSortOrder(request.getSortOrder());
        return dto;
    }

    /** 用本次参数合并已有分组：未给出的值保留原值。 */
    static BusinessGroupDto mergedGroupDto(BusinessGroupEntity current, BusinessGroupSaveRequest request) {
        // The result starts from toGroupDto, so groupCode is not merged with the current entity.
        // It remains the trimmed request value, which is null when none is given.
        BusinessGroupDto dto = toGroupDto(request);
        dto.setId(BusinessIdCodec.toText(current.getId()));
        dto.setGroupName(pickText(request.getGroupName(), current.getGroupName()));
        dto.setParentId(pickText(request.getParentId(), current.getParentId()));
        // Description, icon and color use pickClearable. Omitting them keeps the stored value,
        // while sending "" or spaces stores null.
        dto.setDescription(pickClearable(request.getDescription(), current.getDescription()));
        dto.setIcon(pickClearable(request.getIcon(), current.getIcon()));
        dto.setColor(pickClearable(request.getColor(), current.getColor()));
        dto.setSortOrder(request.getSortOrder() == null ? current.getSortOrder() : request.getSortOrder());
        return dto;
    }

    static BusinessFunctionDto toFunctionDto(BusinessFunctionParam request) {
        BusinessFunctionDto dto = new BusinessFunctionDto();
        dto.setGroupId(StrUtil.trimToNull(request.getGroupId()));
        dto.setFunctionCode(StrUtil.trimToNull(request.getFunctionCode()));
        dto.setFunctionName(StrUtil.trimToNull(request.getFunctionName()));
        // kind 缺省为 STRUCTURED。
        dto.setKind(StrUtil.isBlank(request.getKind()) ? "STRUCTURED" : request.getKind().trim());
        dto.setContentMode(StrUtil.trimToNull(request.getContentMode()));
        dto.setDescription(request.getDescription());
        dto.setIcon(request.getIcon());
        dto.setAgentDesc(request.getAgentDesc());
        dto.setRecordLimit(request.getRecordLimit());
        dto.setSortOrder(request.getSortOrder());
        return dto;
    }

    /** 用本次参数合并已有功能项；kind 置空，不参与本次修改。 */
    static BusinessFunctionDto mergedFunctionDto(BusinessFunctionEntity current, BusinessFunctionUpdateRequest request) {
        // The DTO is built from scratch here rather than through toFunctionDto. This is what lets
        // kind stay null instead of defaulting to STRUCTURED.
        BusinessFunctionDto dto = new BusinessFunctionDto();
        dto.setId(BusinessIdCodec.toText(current.getId()));
        dto.setFunctionName(pickText(request.getFunctionName(), current.getFunctionName()));
        // functionCode and groupId are not merged. They carry only the trimmed request value,
        // which is null when absent.
        dto.setFunctionCode(StrUtil.trimToNull(request.getFunctionCode()));
        dto.setGroupId(StrUtil.trimToNull(request.getGroupId()));
        dto.setKind(null); // kind 不由本次修改
        dto.setContentMode(pickText(request.getContentMode(), current.getContentMode()));
        dto.setDescription(pickClearable(request.getDescription(), current.getDescription()));
        dto.setIcon(pickClearable(request.getIcon(), current.getIcon()));
        dto.setAgentDesc(pickClearable(request.getAgentDesc(), current.getAgentDesc()));
        dto.setRecordLimit(request.getRecordLimit() == null ? current.getRecordLimit() : request.getRecordLimit());
        dto.setSortOrder(request.getSortOrder() == null ? current.getSortOrder() : request.getSortOrder());
        return dto;
    }

    static BusinessFieldDto toFieldDto(BusinessFieldParam param) {
        BusinessFieldDto dto = new BusinessFieldDto();
        dto.setFieldCode(StrUtil.trimToNull(param.getFieldCode()));
        dto.setFieldName(StrUtil.trimToNull(param.getFieldName()));
        dto.setFieldType(StrUtil.trimToNull(param.getFieldType()));
        // flag maps both null and false to 0, so on creation every switch that is not given is
        // stored as off.
        dto.setRequired(flag(param.getRequired()));
        dto.setListVisible(flag(param.getListVisible()));
        dto.setQueryable(flag(param.getQueryable()));
        dto.setIsTitle(flag(param.getIsTitle()));

        dto.setPattern(StrUtil.trimToNull(param.getPattern()));
        dto.setMaxLength(param.getMaxLength());
        dto.setDefaultValue(StrUtil.trimToNull(param.getDefaultValue()));
        dto.setSortOrder(param.getSortOrder());
        // Options JSON is produced only when at least one option value is present. Otherwise it is
        // null.
        dto.setOptionsJson(hasOptions(param) ? buildOptionsJson(param) : null);
        return dto;
    }

    /** 用本次参数合并已有字段（功能项不可改，恒取已有）。 */
    static BusinessFieldDto mergedFieldDto(BusinessFieldEntity current, BusinessFieldUpdateParam request) {
        // toFieldDto fills everything from the request first. Each merged setter below then
        // replaces that value, so no create-time default leaks into an update.
        BusinessFieldDto dto = toFieldDto(request);
        dto.setId(BusinessIdCodec.toText(current.getId()));
        // functionId always comes from the current entity, so a field cannot be moved to another
        // function.
        dto.setFunctionId(BusinessIdCodec.toText(current.getFunctionId()));
        dto.setFieldCode(pickText(request.getFieldCode(), current.getFieldCode()));
        dto.setFieldName(pickText(request.getFieldName(), current.getFieldName()));
        dto.setFieldType(pickText(request.getFieldType(), current.getFieldType()));
        dto.setRequired(pickFlag(request.getRequired(), current.getRequired()));
        // 未给出的开关保留原值，避免 toFieldDto 的默认 0 覆盖已有设置。
        dto.setListVisible(pickFlag(request.getListVisible(), current.getListVisible()));
        dto.setQueryable(pickFlag(request.getQueryable(), current.getQueryable()));
        dto.setIsTitle(pickFlag(request.getIsTitle(), current.getIsTitle()));
        dto.setPattern(pickClearable(request.getPattern(), current.getPattern()));
        dto.setMaxLength(request.getMaxLength() == null ? current.getMaxLength() : request.getMaxLength());
        dto.setDefaultValue(pickClearable(request.getDefaultValue(), current.getDefaultValue()));
        dto.setSortOrder(request.getSortOrder() == null ? current.getSortOrder() : request.getSortOrder());
        // A non-empty option list replaces the stored options entirely. A null or empty list keeps
        // the current JSON, so options cannot be cleared through this path.
        dto.setOptionsJson(hasOptions(request) ? buildOptionsJson(request) : current.getOptionsJson());
        return dto;
    }

    static boolean hasOptions(BusinessFieldParam param) {
        return param != null && param.getOptionValues() != null && !param.getOptionValues().isEmpty();
    }

    /**
     * Callers must ensure optionValues is non-null, which hasOptions checks.
     */
    static String buildOptionsJson(BusinessFieldParam param) {
        List<String> values = param.getOptionValues();
        List<String> labels = param.getOptionLabels() == null ? List.of() : param.getOptionLabels();
        JSONArray array = JSONUtil.createArray();
        // Values drive the loop, so extra labels are ignored. A missing or blank label falls back
        // to the trimmed value. For example, values ["a"," b "] with labels ["A"] give
        // [{"value":"a","label":"A"},{"value":"b","label":"b"}]. A null value becomes "".
        for (int i = 0; i < values.size(); i++) {
            String value = StrUtil.trimToEmpty(values.get(i));
            String label = i < labels.size() ? StrUtil.trimToNull(labels.get(i)) : null;
            array.add(JSONUtil.createObj().set("value", value).set("label", label == null ? value : label));
        }
        // The result is null only for an empty value list, matching the null that toFieldDto
        // stores when no options are given.
        return array.isEmpty() ? null : array.toString();
    }

    static Integer flag(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /**
     * Blank input keeps the current value, so a required name cannot be cleared. For example,
     * given "  " with current "x" returns "x", while given " y " returns "y".
     */
    static String pickText(String given, String current) {
        String trimmed = StrUtil.trimToNull(given);
        return trimmed == null ? current : trimmed;
    }

    /**
     * Null keeps the current value, but blank clears it. For example, given "" with current "x"
     * returns null.
     */
    static String pickClearable(String given, String current) {
        return given == null ? current : StrUtil.trimToNull(given);
    }

    /**
     * Null keeps the stored 0/1 flag, while an explicit false writes 0.
     */
    static Integer pickFlag(Boolean given, Integer current) {
        return given == null ? current : flag(given);
    }
}
