package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.entity.DefaultConfigEntity;

/**
 * 默认配置服务接口
 */
public interface IDefaultConfigService extends IBaseService<DefaultConfigEntity> {

    /**
     * 获取默认配置，不存在则返回 null
     */
    DefaultConfigEntity getDefaultConfig();

    /**
     * 保存或更新默认配置
     */
    void saveDefaultConfig(DefaultConfigEntity entity);

    /**
     * 重置默认配置（删除）
     */
    void resetDefaultConfig();
}
