/*
 * Keeps one speech recognition model configuration, stored under a fixed key. getConfig reads that
 * row, and saveConfig upserts it, reusing the stored id when a row exists and filling a missing
 * enabled flag from that row or a default.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.entity.SpeechModelConfigEntity;
import com.telletro.infra.harness.llm.mapper.SpeechModelConfigMapper;
import com.telletro.infra.harness.llm.service.ISpeechModelConfigService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 语音识别模型配置表服务实现类
 */
@Service
public class SpeechModelConfigServiceImpl extends IBaseServiceImpl<SpeechModelConfigEntity, SpeechModelConfigMapper> implements ISpeechModelConfigService {

    private static final Logger log = LoggerFactory.getLogger(SpeechModelConfigServiceImpl.class);
    /**
     * Every read and write uses this key, so the table holds one logical configuration.
     */
    private static final String CONFIG_KEY = "default";
    /**
     * Used only when neither the request nor the stored row gives an enabled value.
     */
    private static final Integer DEFAULT_ENABLED = 0;

    @Override
    public SpeechModelConfigEntity getConfig() {
        LambdaQueryWrapper<SpeechModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        // Appends LIMIT 1 to the SQL, so at most one row is fetched.
        wrapper.eq(SpeechModelConfigEntity::getConfigKey, CONFIG_KEY)
                .last("LIMIT 1");
        return this.getOne(wrapper);
    }

    @Override
    public void saveConfig(SpeechModelConfigEntity entity) {
        // Forcing the key means a save always targets the single configuration.
        entity.setConfigKey(CONFIG_KEY);
        SpeechModelConfigEntity existing = getConfig();
        // A null flag takes the stored value: with stored 1 and request null the result is 1, and
        // with no stored row it is 0.
        if (entity.getEnabled() == null) {
            entity.setEnabled(existing != null && existing.getEnabled() != null ?
                    existing.getEnabled() : DEFAULT_ENABLED);
        }
        if (existing != null) {
            // Reusing the stored id makes updateById overwrite that row instead of adding a second
            // one.
            entity.setId(existing.getId());
            this.updateById(entity);
            log.info("更新语音识别模型配置, id={}, enabled={}", existing.getId(), entity.getEnabled());
        } else {
            // Runs on the first save only, when no configuration row exists yet.
            this.save(entity);
            log.info("新增语音识别模型配置, id={}, enabled={}", entity.getId(), entity.getEnabled());
        }
    }

}
