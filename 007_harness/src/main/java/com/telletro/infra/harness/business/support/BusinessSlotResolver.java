/*
 * Maps the field codes used in search conditions to their materialized slot columns, using the
 * active field designs of one function loaded through the mapper. resolve normalizes the requested
 * codes and fetches all matching fields in one query. It then checks each code in request order
 * and throws on the first code that is undeclared, not searchable, or has an unrecognized slot.
 * The map is returned only when every code passes. require and slotOrNull work on a field that is
 * already loaded, and queryableFields lists a function's searchable fields.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.mapper.BusinessFieldMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 根据字段编码把搜索条件里的字段解析到物化列槽位。
 * <p>
 * 把搜索条件里出现的字段编码一次交给这里，它返回一张 {@code fieldCode -> 槽位} 的映射，
 * 调用方按条件里的字段编码去取槽位即可。未声明、不可搜索或槽位无法识别的编码直接报错。
 * </p>
 */
@Slf4j
@Component
public class BusinessSlotResolver {

    /**
     * Field injection: the mapper is only set when Spring builds this component.
     */
    @Autowired
    private BusinessFieldMapper businessFieldMapper;

    /** 一个可搜索字段的解析结果。 */
    public record Resolved(BusinessFieldEntity field, BusinessSlot slot) {

        /**
         * slot is never null for instances built here, because resolve and require throw before
         * constructing one with a null slot.
         */
        public BusinessSlot.Kind kind() {
            return slot.getKind();
        }

        public String label() {
            // A blank field name falls back to the field code.
            return StrUtil.blankToDefault(field.getFieldName(), field.getFieldCode());
        }
    }

    /**
     * 解析一组字段编码。
     *
     * @param functionId 功能档案 id
     * @param fieldCodes 搜索条件里出现的字段编码
     * @return 仅包含可搜索字段的映射
     * @throws IllegalArgumentException 存在未声明 / 不可搜索的字段编码；错误信息给模型看，
     *                                  必须把原因说清楚到它下次能改对
     */
    public Map<String, Resolved> resolve(Long functionId, Collection<String> fieldCodes) {
        // Trims each code, drops null or blank ones, and removes duplicates while keeping
        // first-seen order. For example, " a", "a" and " " become just "a".
        Set<String> requested = new LinkedHashSet<>();
        if (fieldCodes != null) {
            for (String code : fieldCodes) {
                String trimmed = StrUtil.trimToNull(code);
                if (trimmed != null) {
                    requested.add(trimmed);
                }
            }
        }
        Map<String, Resolved> resolved = new LinkedHashMap<>();
        // With no codes left, returns an empty map without querying the database.
        if (requested.isEmpty()) {
            return resolved;
        }

        // 在该功能的字段里用 in 一次取出请求到的这几个编码的字段设计。
        LambdaQueryWrapper<BusinessFieldEntity> wrapper = BusinessFieldQueries.active()
                .eq(BusinessFieldEntity::getFunctionId, functionId)
                .in(BusinessFieldEntity::getFieldCode, requested);
        Map<String, BusinessFieldEntity> declared = new LinkedHashMap<>();
        for (BusinessFieldEntity field : businessFieldMapper.selectList(wrapper)) {
            // Indexes the loaded rows by code; a requested code with no row stays absent and is
            // rejected below.
            declared.put(field.getFieldCode(), field);
        }

        // Iterates requested rather than declared, so every requested code is checked and errors
        // follow the order the caller gave.
        for (String code : requested) {
            BusinessFieldEntity field = declared.get(code);
            if (field == null) {
                throw new IllegalArgumentException("搜索条件里的字段 " + code
                        + " 在这个功能下没有定义过，或已经停用。未声明的编码不拿来当列名用，也不猜测「也许是想搜标题」");
            }
            if (!BusinessMetaValidator.isOn(field.getQueryable())) {
                throw new IllegalArgumentException("字段「"
                        + StrUtil.blankToDefault(field.getFieldName(), code)
                        + "」没有勾选「可搜索」，它的值只进 data_json，库里没有任何一列能按它筛。请在字段设计里给它勾上可搜索（槽位会随之分配）");
            }
            // 可搜索但元数据里的槽位无法识别：直接报错，而不是静默查出空结果。
            BusinessSlot slot = BusinessSlot.of(field.getSlot());
            if (slot == null) {
                throw new IllegalArgumentException("字段「"
                        + StrUtil.blankToDefault(field.getFieldName(), code)
                        + "」勾了可搜索，但元数据里的槽位 \"" + field.getSlot()
                        + "\" 不是任何一个已知的搜索列。请在字段设计里重新保存一次这个字段；在那之前按它筛选只会失败，不会静默查出空结果");
            }
            // Only codes that passed all three checks reach the map, so each entry's slot is
            // non-null.
            resolved.put(code, new Resolved(field, slot));
        }
        return resolved;
    }

    /**
     * 解析单个字段，槽位无法识别时报错。
     */
    public Resolved require(BusinessFieldEntity field) {
        // Unlike resolve, this does not look at queryable; only a slot that BusinessSlot.of cannot
        // map is rejected.
        BusinessSlot slot = BusinessSlot.of(field.getSlot());
        if (slot == null) {
            throw new IllegalArgumentException("字段「"
                    + StrUtil.blankToDefault(field.getFieldName(), field.getFieldCode())
                    + "」声明了可搜索却没有可用的槽位列（当前值: " + field.getSlot()
                    + "）。请先在字段设计里重新保存该字段，再录入数据");
        }
        return new Resolved(field, slot);
    }

    /**
     * 取字段的槽位。
     *
     * @return 字段不可搜索或槽位无法识别时为 null
     */
    public BusinessSlot slotOrNull(BusinessFieldEntity field) {
        // A non-searchable field yields null without its slot being parsed. Otherwise the result
        // is whatever BusinessSlot.of gives, which is null when it cannot map the stored value.
        return BusinessMetaValidator.isOn(field.getQueryable()) ? BusinessSlot.of(field.getSlot()) : null;
    }

    /**
     * 列出某功能下可搜索的字段。
     */
    public List<BusinessFieldEntity> queryableFields(Long functionId) {
        // Filters on queryable = 1 directly in the query, limited to the function's active rows.
        return businessFieldMapper.selectList(BusinessFieldQueries.active()
                .eq(BusinessFieldEntity::getFunctionId, functionId)
                .eq(BusinessFieldEntity::getQueryable, 1));
    }
}
