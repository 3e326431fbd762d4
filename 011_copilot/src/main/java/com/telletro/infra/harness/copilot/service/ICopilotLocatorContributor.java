/*
 * Contract for a domain plugin behind the locator. It may expose a group, list that group's
 * children lazily, answer keyword searches scoped by organisation and operator, and render
 * references of the types it claims as prompt text. Every method has an empty default, so an
 * implementation overrides only what its domain supports.
 */
package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.harness.copilot.dto.CopilotLocatorChildrenQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorModuleDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorNodeDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorReferenceDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorSearchResultDto;

import java.util.List;
import java.util.Set;

/**
 * 定位器贡献器：按领域提供分组、子节点浏览、搜索与指代渲染，所有方法均有空默认实现。
 */
public interface ICopilotLocatorContributor {

    /** 本贡献器对应的分组。返回 null 表示不暴露分组。 */
    default CopilotLocatorModuleDto module() {
        return null;
    }

    /** 懒加载分组下的子节点。默认无结构。 */
    default List<CopilotLocatorNodeDto> children(CopilotLocatorChildrenQueryDto query) {
        // List.of() is immutable, so a caller that wants to add to the result must copy it first.
        return List.of();
    }

    /** 服务端搜索。默认无。 */
    default List<CopilotLocatorSearchResultDto> search(String keyword, Long orgId, Long operatorId) {
        return List.of();
    }

    /** 该贡献器负责的指代类型集合。默认空。 */
    default Set<String> referenceTypes() {
        return Set.of();
    }

    /**
     * 把一个指代解析为 prompt 片段；默认返回 null。
     */
    default String renderReference(CopilotLocatorReferenceDto reference) {
        return null;
    }
}
