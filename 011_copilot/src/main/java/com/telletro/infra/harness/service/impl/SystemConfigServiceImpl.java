/*
 * Reads and writes harness_system_config rows; a key without a row, or with an unusable value,
 * reads as its registered default.
 */
package com.telletro.infra.harness.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.api.SystemConfigDTO;
import com.telletro.infra.harness.entity.SystemConfigEntity;
import com.telletro.infra.harness.enums.SystemConfigKey;
import com.telletro.infra.harness.mapper.SystemConfigMapper;
import com.telletro.infra.harness.service.ISystemConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemConfigServiceImpl extends IBaseServiceImpl<SystemConfigEntity, SystemConfigMapper>
        implements ISystemConfigService {

    /**
     * Returns the one row stored under this key string, or null when there is none, and every
     * caller treats null as "use the default". The LIMIT 1 keeps the query to at most one row.
     */
    private SystemConfigEntity find(String key) {
        return getOne(new LambdaQueryWrapper<SystemConfigEntity>()
                .eq(SystemConfigEntity::getConfigKey, key).last("LIMIT 1"));
    }

    @Override
    public String getValue(SystemConfigKey key) {
        SystemConfigEntity row = find(key.getKey());
        // A null, empty or whitespace-only value falls back to the key's default, which is
        // returned untrimmed. A stored value is trimmed, so a stored " 30 " reads as "30".
        return row == null || row.getConfigValue() == null || row.getConfigValue().isBlank()
                ? key.getDefaultValue() : row.getConfigValue().trim();
    }

    @Override
    public boolean getBoolean(SystemConfigKey key) {
        String v = getValue(key);
        // Case is ignored, so "TRUE" reads as true. Any other text, such as "yes", yields
        // defaultBoolean rather than false.
        if ("true".equalsIgnoreCase(v)) return true;
        if ("false".equalsIgnoreCase(v)) return false;
        return key.defaultBoolean();
    }

    @Override
    public int getInt(SystemConfigKey key) {
        try {
            // getValue has already trimmed the text, so " 30 " parses to 30. Text such as "3.5" or
            // "abc" throws and returns defaultInt.
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            return key.defaultInt();
        }
    }

    @Override
    public List<SystemConfigDTO> listEffectiveConfigs() {
        List<SystemConfigDTO> out = new ArrayList<>();
        // Builds one DTO per registered key, in enum order, including keys that have never been
        // stored. Each key costs its own query.
        for (SystemConfigKey key : SystemConfigKey.values()) {
            SystemConfigEntity row = find(key.getKey());
            // Uses the same emptiness rule as getValue, but a stored value is shown untrimmed. The
            // customized flag tells whether a usable row exists.
            boolean stored = row != null && row.getConfigValue() != null && !row.getConfigValue().isBlank();
            SystemConfigDTO dto = new SystemConfigDTO();
            dto.setConfigKey(key.getKey());
            dto.setConfigValue(stored ? row.getConfigValue() : key.getDefaultValue());
            dto.setTitle(key.getTitle());
            dto.setValueType(key.getValueType());
            dto.setDefaultValue(key.getDefaultValue());
            dto.setCustomized(stored);
            out.add(dto);
        }
        return out;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveConfigs(Map<String, String> values) {
        // Everything is checked before anything is written, so one bad entry saves nothing.
        for (Map.Entry<String, String> e : values.entrySet()) {
            SystemConfigKey key = SystemConfigKey.of(e.getKey());
            if (key == null) {
                // An unknown key aborts the whole call. Because of rollbackFor, the exception
                // rolls back the transaction, and nothing has been written at this point anyway.
                throw new IllegalArgumentException("未知的系统参数: " + e.getKey());
            }
            String v = e.getValue() == null ? "" : e.getValue().trim();
            // A blank value skips the checks, but the second loop still stores it as "". getValue
            // then reads "" as the default, so saving an empty value resets the key.
            if (v.isEmpty()) continue;
            if ("boolean".equals(key.getValueType()) && !v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(key.getTitle() + " 只能是 true 或 false");
            }
            if ("int".equals(key.getValueType())) {
                try {
                    // Zero and negative numbers are turned into a NumberFormatException so that
                    // they share the "positive integer" message with unparseable text such as
                    // "12a" and with numbers beyond int range.
                    if (Integer.parseInt(v) <= 0) throw new NumberFormatException();
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException(key.getTitle() + " 必须是正整数");
                }
            }
        }
        // Writes the trimmed value under the map's raw key. An existing row is updated in place;
        // otherwise a new row is inserted.
        for (Map.Entry<String, String> e : values.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().trim();
            SystemConfigEntity row = find(e.getKey());
            if (row == null) {
                row = new SystemConfigEntity();
                row.setConfigKey(e.getKey());
                row.setConfigValue(v);
                save(row);
            } else {
                row.setConfigValue(v);
                updateById(row);
            }
        }
    }
}
