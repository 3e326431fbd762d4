/*
 * Fills in the hooks of the generic item-list deserializer: the element class, a readable label,
 * and the message describing the accepted shape. Together these let that deserializer read
 * field-update entries.
 */
package com.telletro.infra.harness.business.tools.meta;

/**
 * 批量修改字段的清单反序列化：每一条都必须自带 functionId + fieldId 两个 ID。
 * 条目的读取收拢到 {@link BusinessItemListDeserializer}。
 */
public class BusinessFieldUpdateListDeserializer extends BusinessItemListDeserializer<BusinessFieldUpdateParam> {

    @Override
    protected Class<BusinessFieldUpdateParam> itemType() {
        return BusinessFieldUpdateParam.class;
    }

    @Override
    protected String itemLabel() {
        return "字段修改对象";
    }

    @Override
    protected String expected() {
        return "要的是字段修改对象数组，每条都要带那两个 ID，形如 [{\"functionId\":\"21\",\"fieldId\":\"210\",\"queryable\":true,\"isTitle\":true}]";
    }
}
