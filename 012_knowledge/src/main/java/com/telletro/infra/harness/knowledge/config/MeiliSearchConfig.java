/*
 * Builds the MeiliSearch client bean and, once the application is ready, prepares the search index
 * it uses. The client takes its host, master key and index name from properties and uses Jackson
 * for JSON. Index setup tries to create the index with primary key id, then sets the searchable,
 * filterable and sortable attributes and waits for each task. Any MeiliSearch failure during setup
 * is logged and startup continues.
 */
package com.telletro.infra.harness.knowledge.config;

import com.meilisearch.sdk.Client;
import com.meilisearch.sdk.Config;
import com.meilisearch.sdk.Index;
import com.meilisearch.sdk.exceptions.MeilisearchException;
import com.meilisearch.sdk.json.JacksonJsonHandler;
import com.meilisearch.sdk.model.TaskInfo;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Slf4j
@Configuration
public class MeiliSearchConfig {

    @Value("${meilisearch.host:http://127.0.0.1:7700}")
    private String host;

    @Value("${meilisearch.master-key:}")
    private String masterKey;

    @Value("${meilisearch.index-name:harness_knowledge_documents}")
    private String indexName;

    @Bean
    public Client meiliClient() {
        // Jackson reads whole numbers in hits as integers; the default Gson handler reads them as
        // doubles, which rounds a snowflake knowledgeId.
        return new Client(new Config(host, masterKey, new JacksonJsonHandler()));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void initIndexSettings() {
        try {
            // Inside a proxied @Configuration class this call returns the container's singleton
            // client rather than building a new one.
            Client client = meiliClient();
            // 确保索引存在（主键 id）
            try {
                TaskInfo createTask = client.createIndex(indexName, "id");
                // Waiting here makes sure the index exists before the settings calls below target
                // it.
                client.waitForTask(createTask.getTaskUid());
            } catch (MeilisearchException e) {
                // 索引已存在，忽略
                log.debug("索引已存在，跳过创建: {}", e.getMessage());
            }

            Index index = client.index(indexName);

            // 可搜索字段
            TaskInfo t1 = index.updateSearchableAttributesSettings(
                    new String[]{"title", "content", "knowledgeName"});
            // 可过滤字段
            TaskInfo t2 = index.updateFilterableAttributesSettings(
                    new String[]{"knowledgeId", "ownerId", "orgId", "visibility", "memberUserIds", "id", "docId"});
            // 可排序字段
            TaskInfo t3 = index.updateSortableAttributesSettings(
                    new String[]{"addTime"});

            // All three settings tasks are queued first and only then awaited, so the updates are
            // sent back to back instead of each one waiting on the one before.
            client.waitForTask(t1.getTaskUid());
            client.waitForTask(t2.getTaskUid());
            client.waitForTask(t3.getTaskUid());

            log.info("MeiliSearch 索引初始化完成: host={}, index={}", host, indexName);
        } catch (MeilisearchException e) {
            // MeiliSearch 不可用时记录错误，不阻断应用启动
            log.error("MeiliSearch 索引初始化失败，检索将返回空结果（不阻断启动）: {}", e.getMessage());
        }
    }

    /**
     * Exposes the configured index name so other beans can address the same index.
     */
    public String getIndexName() {
        return indexName;
    }
}
