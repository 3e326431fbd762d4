/*
 * Builds a type-to-adapter lookup once, from every ConnectorAdapter bean passed to the
 * constructor, and then only reads it. require is how callers reach an adapter, and supportedTypes
 * reports which types have one.
 */
package com.telletro.infra.harness.connector.adapter;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 连接器适配器注册表：启动时收集所有 {@link ConnectorAdapter} Bean，并按 {@link ConnectorType} 建索引。
 * <p>
 * 新增平台类型时只需新增实现类并标注 {@code @Component}，注册与查找由本类自动完成，无需改动业务代码。
 * 同一类型被两个实现同时声明时启动即失败，避免出现“覆盖注册”这类难排查的后果。
 */
@Slf4j
@Component
public class ConnectorAdapterRegistry {

    /**
     * Filled only in the constructor and never modified afterwards.
     */
    private final Map<ConnectorType, ConnectorAdapter> adapters = new EnumMap<>(ConnectorType.class);

    public ConnectorAdapterRegistry(List<ConnectorAdapter> adapterBeans) {
        for (ConnectorAdapter adapter : adapterBeans) {
            // put returns any adapter already held for that type, so a duplicate aborts startup
            // with both class names in the message.
            ConnectorAdapter previous = adapters.put(adapter.type(), adapter);
            if (previous != null) {
                throw new IllegalStateException("连接器类型 " + adapter.type().getCode()
                        + " 存在两个适配器实现：" + previous.getClass().getSimpleName()
                        + " 与 " + adapter.getClass().getSimpleName());
            }
        }
        log.info("连接器适配器已注册 {} 个类型: {}", adapters.size(), supportedTypes());
    }

    /**
     * 取得指定类型的适配器，未注册（未识别类型，或该类型尚未提供实现）时抛出带中文提示的异常。
     */
    public ConnectorAdapter require(ConnectorType type) {
        ConnectorAdapter adapter = adapters.get(type);
        if (adapter == null) {
            // A null type is reported as 未知 instead of failing on getCode.
            throw new ConnectorAccessException("暂不支持的连接器类型：" + (type == null ? "未知" : type.getCode()));
        }
        return adapter;
    }

    /**
     * 当前已落地的连接器类型集合。
     */
    public Set<ConnectorType> supportedTypes() {
        return Collections.unmodifiableSet(adapters.keySet());
    }

}
