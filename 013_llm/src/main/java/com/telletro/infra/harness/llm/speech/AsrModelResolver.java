/*
 * Picks the speech-recognition model that speech input should use and turns it into an
 * AsrModelSpec. resolve checks the enabled flag, then the selected model's category. It then uses
 * the selected model if it is active, or else the first active asr model of the org, and checks
 * its API key and model name. Any failed check returns AsrResolution.notReady with a readable
 * reason. specOf looks up a single id with no fallback. Both paths build the spec through toSpec,
 * which fills in configJson values over the AsrParams defaults.
 */
package com.telletro.infra.harness.llm.speech;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.entity.SpeechModelConfigEntity;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.service.ISpeechModelConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.telletro.infra.harness.llm.speech.AsrParams.CATEGORY_ASR;
import static com.telletro.infra.harness.llm.speech.AsrParams.CFG_FORMAT;
import static com.telletro.infra.harness.llm.speech.AsrParams.CFG_LANGUAGE;
import static com.telletro.infra.harness.llm.speech.AsrParams.CFG_SAMPLE_RATE;
import static com.telletro.infra.harness.llm.speech.AsrParams.CFG_WS_URL;
import static com.telletro.infra.harness.llm.speech.AsrParams.DEFAULT_FORMAT;
import static com.telletro.infra.harness.llm.speech.AsrParams.DEFAULT_LANGUAGE;
import static com.telletro.infra.harness.llm.speech.AsrParams.DEFAULT_SAMPLE_RATE;

/**
 * 语音输入（ASR）模型解析器。
 *
 * <p>选定的识别模型必须是模型管理里 {@code category = asr} 分类下的一条模型。
 * 先取系统设置中选定的模型，若未启用则兜底取第一个已启用的 ASR 模型；
 * 功能未启用、分类不符、没有可用模型或缺少 API Key / 模型名时返回
 * {@link AsrResolution#notReady}。</p>
 */
@Component
public class AsrModelResolver {

    private static final Logger log = LoggerFactory.getLogger(AsrModelResolver.class);

    @Autowired
    private ISpeechModelConfigService speechConfigService;

    @Autowired
    private ILlmModelProviderService providerService;

    /**
     * 解析当前可用的语音输入（ASR）模型。
     */
    public AsrResolution resolve(Long orgId) {
        SpeechModelConfigEntity config = speechConfigService.getConfig();
        // Enabled only when the flag is exactly 1; a missing config or a null flag both count as
        // disabled, and selectedId stays null when there is no config.
        boolean enabled = config != null && config.getEnabled() != null && config.getEnabled() == 1;
        String selectedId = config == null ? null : config.getSelectedModelId();

        // Only this branch reports enabled=false; every later not-ready result passes enabled=true
        // so callers can tell "switched off" from "misconfigured".
        if (!enabled) {
            return AsrResolution.notReady(false, selectedId, "语音输入未启用");
        }

        // 优先使用系统设置选定的 ASR 模型
        LlmModelProviderEntity selected = null;
        if (StrUtil.isNotBlank(selectedId)) {
            // A selected id that fails to parse or no longer exists leaves selected null, which is
            // not an error: resolution just continues to the fallback list.
            selected = detail(selectedId, orgId);
            if (selected != null && !CATEGORY_ASR.equals(selected.getCategory())) {
                return AsrResolution.notReady(true, selectedId, "所选模型不是语音识别（asr）分类，请在语音识别模型页重新选择");
            }
        }

        // An empty list ends resolution here, before the selection is considered for use.
        List<LlmModelProviderEntity> candidates = providerService.listByCategory(CATEGORY_ASR, orgId);
        if (candidates.isEmpty()) {
            return AsrResolution.notReady(true, selectedId, "尚未添加语音识别模型");
        }

        // The selected model wins only when its status is "active"; otherwise the first active
        // candidate in list order is taken. Example: selected status "disabled", candidates [A
        // inactive, B active] gives B.
        LlmModelProviderEntity active = isActive(selected) ? selected
                : candidates.stream().filter(AsrModelResolver::isActive).findFirst().orElse(null);

        if (active == null) {
            return AsrResolution.notReady(true, selectedId, "没有已启用的语音识别模型");
        }
        // Key and name checks run on the model actually chosen, so the message names that model
        // through label.
        if (StrUtil.isBlank(active.getApiKey())) {
            return AsrResolution.notReady(true, selectedId, "模型「" + label(active) + "」缺少 API Key");
        }
        if (StrUtil.isBlank(active.getModelName())) {
            return AsrResolution.notReady(true, selectedId, "存在未填写模型名的配置");
        }

        AsrModelSpec spec = toSpec(active);
        // The second field carries the chosen model's id, which differs from the configured
        // selection when the fallback was used.
        return new AsrResolution(true, String.valueOf(active.getId()),
                aliasOf(active), true, "", spec);
    }

    /**
     * 按 id 取一个语音识别模型规格，不做默认回退；不可用时返回 null。
     */
    public AsrModelSpec specOf(String providerId, Long orgId) {
        // Unlike resolve, status is not checked here, only category, API key and model name.
        LlmModelProviderEntity provider = detail(providerId, orgId);
        if (provider == null || !CATEGORY_ASR.equals(provider.getCategory())
                || StrUtil.isBlank(provider.getApiKey()) || StrUtil.isBlank(provider.getModelName())) {
            return null;
        }
        return toSpec(provider);
    }

    private static boolean isActive(LlmModelProviderEntity provider) {
        // Case-sensitive match on "active"; a null provider is never active.
        return provider != null && "active".equals(provider.getStatus());
    }

    /** 按 id 取详情；id 格式非法时返回 null。 */
    private LlmModelProviderEntity detail(String providerId, Long orgId) {
        try {
            // Only a NumberFormatException is turned into a logged null; any other exception from
            // the lookup propagates to the caller.
            return providerService.getProviderDetail(providerId, orgId);
        } catch (NumberFormatException e) {
            log.warn("语音模型 Provider ID 格式异常: {}", providerId);
            return null;
        }
    }

    private AsrModelSpec toSpec(LlmModelProviderEntity provider) {
        // Callers must have checked that modelName and apiKey are non-blank, since both are
        // trimmed below and a null would throw.
        JSONObject json = parseConfigJson(provider);
        return new AsrModelSpec(
                String.valueOf(provider.getId()),
                label(provider),
                provider.getModelName().trim(),
                provider.getApiKey().trim(),
                json.getStr(CFG_WS_URL, ""),
                StrUtil.blankToDefault(json.getStr(CFG_FORMAT, ""), DEFAULT_FORMAT),
                parseSampleRate(json),
                StrUtil.blankToDefault(json.getStr(CFG_LANGUAGE, ""), DEFAULT_LANGUAGE));
    }

    private JSONObject parseConfigJson(LlmModelProviderEntity provider) {
        String raw = provider.getConfigJson();
        // Blank text or JSON that is not an object, such as an array, gives an empty object, so
        // every key falls back to its default; a parse failure does the same.
        if (StrUtil.isBlank(raw) || !JSONUtil.isTypeJSONObject(raw)) {
            return new JSONObject();
        }
        try {
            return JSONUtil.parseObj(raw);
        } catch (Exception e) {
            log.warn("语音模型 configJson 解析失败, providerId={}, 使用默认参数: {}",
                    provider.getId(), e.getMessage());
            return new JSONObject();
        }
    }

    /** 采样率兜底：未配置或非正数时使用默认 16000。 */
    private int parseSampleRate(JSONObject json) {
        Integer rate = json.getInt(CFG_SAMPLE_RATE);
        // Missing, zero or negative values fall back, e.g. 0 or -8000 gives 16000 while 8000 is
        // kept.
        return rate != null && rate > 0 ? rate : DEFAULT_SAMPLE_RATE;
    }

    private static String label(LlmModelProviderEntity provider) {
        // A blank display name falls back to the model name; aliasOf below applies the same rule
        // to the alias.
        return StrUtil.blankToDefault(provider.getDisplayName(), provider.getModelName());
    }

    private static String aliasOf(LlmModelProviderEntity provider) {
        return StrUtil.blankToDefault(provider.getModelAlias(), provider.getModelName());
    }
}
