/*
 * Fans one keyword search out to every registered locator contributor in Spring order and joins
 * their hits into one flat list. A contributor that fails is logged and skipped, and the joined
 * list is cut to a fixed total size.
 */
package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.harness.copilot.dto.CopilotLocatorSearchResultDto;
import com.telletro.infra.harness.copilot.service.ICopilotLocatorContributor;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copilot 数据定位器 - 统一检索中枢：
 * 收集所有 {@link ICopilotLocatorContributor}，依次向定位器提供扁平检索结果。
 *
 * <ul>
 *   <li>容错：单个贡献者异常仅 warn 跳过，不阻塞其它贡献者；</li>
 *   <li>限流：合并结果整体上限 {@link #TOTAL_LIMIT}。</li>
 * </ul>
 *
 * <p>新增定位能力仅新增贡献者，不改动本中枢。</p>
 */
@Slf4j
@Component
public class CopilotLocatorSearchSupport {

    private static final int TOTAL_LIMIT = 50;

    private final List<ICopilotLocatorContributor> contributors;

    @Autowired
    public CopilotLocatorSearchSupport(ObjectProvider<ICopilotLocatorContributor> contributors) {
        this(contributors.orderedStream().toList());
    }

    /** 便于单测直接注入贡献者列表。 */
    public CopilotLocatorSearchSupport(List<ICopilotLocatorContributor> contributors) {
        // The list is kept as given; its order is the order in which results are joined.
        this.contributors = contributors;
        log.info("[CopilotLocator] 已注册搜索贡献者 {} 个: {}",
            contributors.size(),
            contributors.stream().map(c -> c.getClass().getSimpleName()).toList());
    }

    /**
     * 统一检索：按顺序合并各贡献者结果并整体限流。
     *
     * @param keyword 关键字
     * @param orgId 当前组织 id
     * @param userId 当前操作人 id
     */
    public List<CopilotLocatorSearchResultDto> search(String keyword, Long orgId, Long userId) {
        List<CopilotLocatorSearchResultDto> results = new ArrayList<>();
        for (ICopilotLocatorContributor c : contributors) {
            try {
                // Context for the search (keyword, orgId, userId) is passed through unchanged;
                // each contributor applies its own scoping.
                List<CopilotLocatorSearchResultDto> r = c.search(keyword, orgId, userId);
                if (r != null && !r.isEmpty()) {
                    results.addAll(r);
                }
            } catch (Exception e) {
                log.warn("[CopilotLocator] 贡献者检索失败: {} - {}", c.getClass().getSimpleName(), e.getMessage());
            }
        }
        // The cut happens after joining, so earlier contributors crowd out later ones: with 30, 30
        // and 10 hits the caller gets all 30 from the first, 20 from the second and none from the
        // third.
        return results.size() > TOTAL_LIMIT ? results.subList(0, TOTAL_LIMIT) : results;
    }
}
