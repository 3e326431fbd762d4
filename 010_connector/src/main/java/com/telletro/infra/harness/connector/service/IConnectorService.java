/*
 * Declares connector management: paged and accessible listing, lookup, create, update, remove,
 * connection testing and resolving a connector for use. Resolved bundles the stored entity, its
 * type and the raw config map, and as() turns that map into a typed config object on demand.
 */
package com.telletro.infra.harness.connector.service;

import cn.hutool.core.bean.BeanUtil;

import com.telletro.infra.harness.connector.dto.ConnectorDto;
import com.telletro.infra.harness.connector.dto.ConnectorQueryDto;
import com.telletro.infra.harness.connector.dto.ConnectorTestDto;
import com.telletro.infra.harness.connector.entity.ConnectorEntity;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;
import java.util.Map;

/**
 * 连接器服务接口。
 */
public interface IConnectorService {

    IPage<ConnectorDto> pageConnectors(ConnectorQueryDto query);

    List<ConnectorDto> listAccessible(Long orgId, Long userId, boolean includeDisabled);

    ConnectorDto getConnector(String connectorCode, Long orgId, Long userId);

    /**
     * Parameter order here is (userId, orgId), the reverse of getConnector and listAccessible;
     * both are Long, so the compiler cannot catch a swap.
     */
    ConnectorDto createConnector(ConnectorDto dto, Long userId, Long orgId);

    ConnectorDto updateConnector(ConnectorDto dto, Long userId, Long orgId);

    void removeConnector(String connectorCode, Long userId);

    /** 测试连接，返回结果描述。 */
    String testConnection(ConnectorTestDto dto, Long orgId, Long userId);

    /**
     * 解析出连接器的使用上下文。
     */
    Resolved resolveForUse(String connectorCode, Long orgId, Long userId);

    /**
     * 一次解析的结果：连接器记录 + 类型 + 配置。
     */
    record Resolved(ConnectorEntity connector, ConnectorType type, Map<String, Object> config) {

        /** 投影为指定配置类。 */
        public <T> T as(Class<T> configType) {
            // Hutool BeanUtil builds a new configType instance from the map entries whose keys
            // match its properties; unmatched keys are ignored.
            return BeanUtil.toBean(config, configType);
        }

        public String code() {
            // Dereferences connector directly, so calling this on a Resolved with a null connector
            // throws NullPointerException.
            return connector.getConnectorCode();
        }
    }
}
