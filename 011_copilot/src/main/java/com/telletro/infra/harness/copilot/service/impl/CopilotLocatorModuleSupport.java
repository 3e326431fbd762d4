package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.harness.copilot.dto.CopilotLocatorChildrenQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorModuleDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorNodeDto;
import com.telletro.infra.harness.copilot.service.ICopilotLocatorContributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * 定位器模块协调器。
 *
 * 模块目录的事实来源是 {@link ObjectProvider#orderedStream()} 聚合的
 * {@link ICopilotLocatorContributor}：本组件启动期把贡献者按模块声明 id 建一次索引
 * （一模块一贡献者），运行期既提供目录、又把钻取派发到对应贡献者。
 * 新增一个定位模块只需加一个 {@link ICopilotLocatorContributor} Bean。
 */
@Component
public class CopilotLocatorModuleSupport {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(CopilotLocatorModuleSupport.class);

    private final Map<String, ICopilotLocatorContributor> moduleOwners;

    public CopilotLocatorModuleSupport(ObjectProvider<ICopilotLocatorContributor> contributors) {
        List<ICopilotLocatorContributor> ordered = contributors.orderedStream().toList();
        // 启动期一次性建索引；后声明者撞 id 被忽略并 WARN
        Map<String, ICopilotLocatorContributor> owners = new LinkedHashMap<>();
        for (ICopilotLocatorContributor contributor : ordered) {
            CopilotLocatorModuleDto module = declareModule(contributor);
            if (module == null || module.getId() == null || module.getId().isBlank()) continue;
            ICopilotLocatorContributor previous = owners.putIfAbsent(module.getId(), contributor);
            if (previous != null) {
                log.warn("[CopilotLocator] 模块标识重复，后声明者被忽略: moduleId={} {} -> {}",
                        module.getId(), previous.getClass().getSimpleName(), contributor.getClass().getSimpleName());
            }
        }
        this.moduleOwners = Collections.unmodifiableMap(owners);
        log.info("[CopilotLocator] 已注册定位器贡献者 {} 个（其中声明模块 {} 个: {}）",
                ordered.size(), moduleOwners.size(), moduleOwners.keySet());
    }

    /** 聚合已索引贡献者当前声明的定位模块。 */
    public List<CopilotLocatorModuleDto> modules() {
        List<CopilotLocatorModuleDto> list = new ArrayList<>();
        for (Map.Entry<String, ICopilotLocatorContributor> owner : moduleOwners.entrySet()) {
            CopilotLocatorModuleDto module = declareModule(owner.getValue());
            if (module != null && module.getId() != null && !module.getId().isBlank()) {
                list.add(module);
            }
        }
        return list;
    }

    /** 定位模块钻取：按请求模块 id 派发到对应贡献者，未知模块返回空。 */
    public List<CopilotLocatorNodeDto> children(CopilotLocatorChildrenQueryDto query) {
        if (query == null || query.getModuleId() == null) return List.of();
        ICopilotLocatorContributor owner = moduleOwners.get(query.getModuleId());
        if (owner == null) {
            log.warn("[CopilotLocator] 未找到定位器模块的贡献者: {}", query.getModuleId());
            return List.of();
        }
        try {
            List<CopilotLocatorNodeDto> nodes = owner.children(query);
            return nodes == null ? List.of() : nodes;
        } catch (Exception e) {
            // 单个贡献者故障仅丢该层结果
            log.warn("[CopilotLocator] 模块钻取失败: {} - {}", query.getModuleId(), e.getMessage());
            return List.of();
        }
    }

    /** 贡献者模块声明的容错包装：单个贡献者声明故障跳过自身，绝不打断聚合。 */
    private CopilotLocatorModuleDto declareModule(ICopilotLocatorContributor contributor) {
        try {
            return contributor.module();
        } catch (Exception e) {
            log.warn("[CopilotLocator] 贡献者模块声明失败: {} - {}",
                    contributor.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }
}
