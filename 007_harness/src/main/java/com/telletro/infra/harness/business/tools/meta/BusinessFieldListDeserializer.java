/*
 * Adapts the generic item-list deserializer to field lists by giving BusinessItemListDeserializer
 * the element class, the item label and the expected-shape message it needs.
 */
package com.telletro.infra.harness.business.tools.meta;

/**
 * 字段清单入参的反序列化器，逐条按 BusinessFieldParam 读取。
 */
public class BusinessFieldListDeserializer extends BusinessItemListDeserializer<BusinessFieldParam> {

    @Override
    protected Class<BusinessFieldParam> itemType() {
        return BusinessFieldParam.class;
    }

    @Override
    protected String itemLabel() {
        return "字段对象";
    }

    @Override
    protected String expected() {
        // The sample array names exactly the three keys that the batch request says each item must
        // carry.
        return "要的是字段对象数组，形如 [{\"fieldCode\":\"status\",\"fieldName\":\"处理状态\",\"fieldType\":\"SELECT\"}]";
    }
}
