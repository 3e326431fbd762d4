/*
 * Reads the CodeMode on/off switch and two execution limits from system configuration each time
 * they are asked for, with no caching. Every read follows the same rule: if the configuration
 * service is absent or throws, the default registered on the SystemConfigKey is used. The two
 * limit methods then merge the caller's requested value with that configured ceiling, so a caller
 * can ask for less but never for more.
 */
package com.telletro.infra.harness.copilot.codemode;

import com.telletro.infra.harness.enums.SystemConfigKey;
import com.telletro.infra.harness.service.ISystemConfigService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CodeMode 模块参数读取 —— 经 {@link ISystemConfigService} 读取系统配置
 * （默认值随 {@link SystemConfigKey} 登记），供调用时取得当前参数。
 *
 * <p>硬上限（最长超时 / 内层等效调用数）由系统配置提供，<b>入参不能突破</b>；
 * 入参 &gt; 上限或未传（&lt;=0）时均采用上限。</p>
 *
 * <p>启用开关：读取异常时按 {@link SystemConfigKey#CODEMODE_ENABLED} 登记默认值处理；
 * 本类仅给出开关状态。</p>
 */
@Slf4j
@Component
public class CodeModeConfig {

    /** 系统配置门面；可缺省（为 null 时走登记默认值）。 */
    @Autowired(required = false)
    private ISystemConfigService systemConfigService;

    /** CodeMode 是否启用；读取异常时按登记默认值处理。 */
    public boolean isEnabled() {
        // The service is injected with required=false, so it may be missing; the registered
        // default is then returned without logging.
        if (systemConfigService == null) {
            return SystemConfigKey.CODEMODE_ENABLED.defaultBoolean();
        }
        try {
            return systemConfigService.getBoolean(SystemConfigKey.CODEMODE_ENABLED);
        } catch (Exception e) {
            log.warn("读取 CodeMode 开关失败，按登记默认值处理: key={}, default={}",
                    SystemConfigKey.CODEMODE_ENABLED.getKey(),
                    SystemConfigKey.CODEMODE_ENABLED.getDefaultValue(), e);
            return SystemConfigKey.CODEMODE_ENABLED.defaultBoolean();
        }
    }

    /** 执行超时（秒）：requested ≤0 时采纳配置上限；超过上限亦夹到上限。 */
    public int timeoutSeconds(int requested) {
        // The ceiling is read again on every call, so a changed configuration value applies to the
        // next request.
        return clampToCeiling(requested, ceiling(SystemConfigKey.CODEMODE_TIMEOUT_SECONDS));
    }

    /** 内层等效调用上限：requested ≤0 时采纳配置上限；超过上限亦夹到上限。 */
    public int maxToolCalls(int requested) {
        return clampToCeiling(requested, ceiling(SystemConfigKey.CODEMODE_MAX_TOOL_CALLS));
    }

    /** 读系统配置为上限值；门面缺席或读取异常时退回登记默认值。 */
    private int ceiling(SystemConfigKey key) {
        if (systemConfigService == null) {
            return key.defaultInt();
        }
        try {
            return systemConfigService.getInt(key);
        } catch (Exception e) {
            log.warn("读取 CodeMode 参数失败，按默认值处理: key={}, default={}",
                    key.getKey(), key.getDefaultValue(), e);
            return key.defaultInt();
        }
    }

    /** requested 缺省（&lt;=0）采纳上限，否则夹到上限（取二者较小值）。 */
    private static int clampToCeiling(int requested, int ceiling) {
        // Worked example with a ceiling of 60: a request of 0 or -5 gives 60, a request of 30
        // gives 30, and a request of 120 gives 60.
        if (requested <= 0) {
            return ceiling;
        }
        return Math.min(requested, ceiling);
    }
}
