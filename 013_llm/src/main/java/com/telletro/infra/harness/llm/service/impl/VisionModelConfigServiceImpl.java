/*
 * Keeps one vision model configuration under a fixed key. getConfig reads that row, and saveConfig
 * upserts it, updating the stored row by its id when one exists and inserting otherwise.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.entity.VisionModelConfigEntity;
import com.telletro.infra.harness.llm.mapper.VisionModelConfigMapper;
import com.telletro.infra.harness.llm.service.IVisionModelConfigService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 视觉识别模型配置服务实现
 */
@Service
public class VisionModelConfigServiceImpl extends IBaseServiceImpl<VisionModelConfigEntity, VisionModelConfigMapper>
        implements IVisionModelConfigService {

    private static final Logger log = LoggerFactory.getLogger(VisionModelConfigServiceImpl.class);
    /**
     * All reads and writes use this key, so only one logical configuration exists.
     */
    private static final String CONFIG_KEY = "default";

    @Override
    public VisionModelConfigEntity getConfig() {
        LambdaQueryWrapper<VisionModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        // Appends LIMIT 1 to the SQL, so at most one row is fetched.
        wrapper.eq(VisionModelConfigEntity::getConfigKey, CONFIG_KEY)
                .last("LIMIT 1");
        return this.getOne(wrapper);
    }

    @Override
    public void saveConfig(VisionModelConfigEntity entity) {
        // Forcing the key makes every save target the single configuration.
        entity.setConfigKey(CONFIG_KEY);
        VisionModelConfigEntity existing = getConfig();
        if (existing != null) {
            // The stored id makes updateById overwrite that row. The other fields go to the update
            // exactly as the caller gave them.
            entity.setId(existing.getId());
            this.updateById(entity);
            log.info("更新视觉识别模型配置, id={}", existing.getId());
        } else {
            this.save(entity);
            log.info("新增视觉识别模型配置, id={}", entity.getId());
        }
    }
}
