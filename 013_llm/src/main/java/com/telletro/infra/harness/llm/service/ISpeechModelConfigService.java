package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.entity.SpeechModelConfigEntity;

/**
 * 语音模型配置服务接口
 */
public interface ISpeechModelConfigService extends IBaseService<SpeechModelConfigEntity> {

    /**
     * 获取语音模型配置
     */
    SpeechModelConfigEntity getConfig();

    /**
     * 保存或更新语音模型配置
     */
    void saveConfig(SpeechModelConfigEntity config);
}
