/*
 * Keeps at most one default configuration row, identified by the config key "default": reads fetch
 * it, saves update it when present or insert it otherwise, and reset deletes it.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.entity.DefaultConfigEntity;
import com.telletro.infra.harness.llm.mapper.DefaultConfigMapper;
import com.telletro.infra.harness.llm.service.IDefaultConfigService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 默认配置服务实现
 */
@Service
public class DefaultConfigServiceImpl extends IBaseServiceImpl<DefaultConfigEntity, DefaultConfigMapper> implements IDefaultConfigService {

    private static final Logger log = LoggerFactory.getLogger(DefaultConfigServiceImpl.class);

    private static final String DEFAULT_CONFIG_KEY = "default";

    @Override
    public DefaultConfigEntity getDefaultConfig() {
        LambdaQueryWrapper<DefaultConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DefaultConfigEntity::getConfigKey, DEFAULT_CONFIG_KEY);
        // LIMIT 1 keeps getOne to a single row even if duplicates with the key exist; null comes
        // back when none do.
        wrapper.last("LIMIT 1");
        return getOne(wrapper);
    }

    @Override
    public void saveDefaultConfig(DefaultConfigEntity entity) {
        // The key is forced before the lookup so the written row is the one getDefaultConfig
        // finds; the caller's entity is changed in place.
        entity.setConfigKey(DEFAULT_CONFIG_KEY);
        DefaultConfigEntity existing = getDefaultConfig();
        if (existing != null) {
            // Copying the stored id makes updateById overwrite that row instead of adding a second
            // one.
            entity.setId(existing.getId());
            updateById(entity);
            log.info("更新默认配置, id={}", existing.getId());
        } else {
            save(entity);
            log.info("新增默认配置, id={}", entity.getId());
        }
    }

    @Override
    public void resetDefaultConfig() {
        LambdaQueryWrapper<DefaultConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DefaultConfigEntity::getConfigKey, DEFAULT_CONFIG_KEY);
        // Deletes every row with the key, so later reads return null.
        remove(wrapper);
        log.info("已重置默认配置");
    }
}
