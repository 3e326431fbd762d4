package com.telletro.infra.harness.connector.adapter;

import com.telletro.infra.harness.connector.enums.ConnectorType;

import java.util.Map;

/**
 * 连接器适配器：把指定类型的外部系统能力封装为与 LLM 无关的确定性操作集合。
 * <p>
 * 每个 {@link ConnectorType} 恰好对应一个适配器实现，并以 {@code @Component} 注册为 Spring Bean；
 * {@link ConnectorAdapterRegistry} 启动时按 {@link #type()} 建索引。新增一个平台 = 新增一个实现类，
 * 注册表无需改动。
 * <p>
 * 实现要求：
 * <ul>
 *   <li>{@link #validate} 仅做配置完整性/格式校验，不触发网络调用。</li>
 *   <li>{@link #testConnection} 通过平台的真实端点验证密钥/连通性，并返回中文结果摘要。</li>
 * </ul>
 */
public interface ConnectorAdapter {

    /**
     * 该适配器负责的连接器类型。
     */
    ConnectorType type();

    /**
     * 配置完整性/格式校验，不触发网络。有误时抛出带中文提示的异常。
     */
    void validate(Map<String, Object> config);

    /**
     * 非机密的脱敏摘要（例如实例地址），用于列表展示，禁止包含任何凭证。
     */
    String summary(Map<String, Object> config);

    /**
     * 真实联通性探测，验证密钥/地址是否可用。成功返回中文结果摘要，失败抛出异常。
     */
    String testConnection(Map<String, Object> config);

    /**
     * 连接器配置发生变更（新增/保存）后的回调，用于刷新该适配器内的缓存状态（如客户端缓存）。
     * <p>
     * 默认无操作；持有按配置缓存的客户端的适配器应在此按 connectorCode 清除对应缓存条目。
     */
    default void onConfigChanged(String connectorCode) {
        // 默认无操作
    }

}
