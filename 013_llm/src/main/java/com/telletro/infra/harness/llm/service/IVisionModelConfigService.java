package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.entity.VisionModelConfigEntity;

/**
 * 视觉模型配置服务接口
 */
public interface IVisionModelConfigService extends IBaseService<VisionModelConfigEntity> {

    /**
     * 获取视觉模型配置
     */
    VisionModelConfigEntity getConfig();

    /**
     * 保存或更新视觉模型配置
     */
    void saveConfig(VisionModelConfigEntity config);
}
