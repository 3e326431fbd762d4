/*
 * Writes outbox rows for IndexDispatcher to process. Each public method maps a request to an event
 * and target type pair. record then inserts a PENDING row with retry count 0 through the inherited
 * save. Every call inserts a new row, even if one is already pending for the same target.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.knowledge.entity.IndexOutboxEventEntity;
import com.telletro.infra.harness.knowledge.mapper.IndexOutboxEventMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 索引事件表服务，负责写入待投递的索引事件。
 */
@Slf4j
@Service
public class IndexOutboxService extends IBaseServiceImpl<IndexOutboxEventEntity, IndexOutboxEventMapper> {

    /** 事件类型 */
    public static final String EVENT_INDEX = "INDEX";
    public static final String EVENT_DELETE = "DELETE";

    /** 目标类型 */
    public static final String TARGET_DOCUMENT = "DOCUMENT";
    /**
     * These string values are what the dispatcher compares against when routing. Changing one
     * changes which sync call an event reaches.
     */
    public static final String TARGET_KB = "KNOWLEDGE_BASE";

    /** 记录文档索引事件 */
    public void recordDocumentIndex(Long docId) {
        record(EVENT_INDEX, TARGET_DOCUMENT, docId);
    }

    /** 记录文档删除事件 */
    public void recordDocumentDelete(Long docId) {
        record(EVENT_DELETE, TARGET_DOCUMENT, docId);
    }

    /** 记录知识库级索引事件 */
    public void recordKnowledgeBaseIndex(Long kbId) {
        record(EVENT_INDEX, TARGET_KB, kbId);
    }

    private void record(String eventType, String targetType, Long targetId) {
        IndexOutboxEventEntity event = new IndexOutboxEventEntity();
        event.setEventType(eventType);
        event.setTargetType(targetType);
        event.setTargetId(targetId);
        // PENDING with retry count 0 is exactly what the dispatcher's query selects.
        event.setStatus("PENDING");
        event.setRetryCount(0);
        save(event);
    }
}
