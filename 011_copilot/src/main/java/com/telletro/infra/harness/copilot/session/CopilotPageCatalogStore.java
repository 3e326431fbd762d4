/*
 * Stores each task's page catalog as an unmodifiable copy in a concurrent map. put ignores null or
 * empty lists, so an earlier catalog survives; get returns an empty list for unknown tasks.
 */
package com.telletro.infra.harness.copilot.session;

import com.telletro.infra.harness.copilot.dto.CopilotPageCatalogDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CopilotPageCatalogStore {

    private final Map<String, List<CopilotPageCatalogDto>> catalogs = new ConcurrentHashMap<>();

    public void put(String taskId, List<CopilotPageCatalogDto> catalog) {
        if (catalog == null || catalog.isEmpty()) {
            return;
        }
        // List.copyOf keeps later changes to the caller's list from showing up here, and it throws
        // on null elements.
        catalogs.put(taskId, List.copyOf(catalog));
    }

    /**
     * The returned list is unmodifiable in both cases.
     */
    public List<CopilotPageCatalogDto> get(String taskId) {
        return catalogs.getOrDefault(taskId, Collections.emptyList());
    }

    public void remove(String taskId) {
        catalogs.remove(taskId);
    }
}
