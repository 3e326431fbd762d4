/*
 * Manages LLM provider records, which each hold an endpoint, key, model and routing weight, for an
 * organization. Every read, update and status change goes through the orgIsolation helper: scope()
 * adds an org filter to list queries, and requireOwned() or canAccess() checks single rows fetched
 * by primary key. String ids are parsed to Long, so a non-numeric id raises NumberFormatException.
 * selectProviderByAlias builds on listActiveByModelAlias to pick one active provider at random,
 * weighted by each provider's weight. testProvider sends a one-off probe through LlmProxyClient,
 * and fetchModelsFromProvider calls a provider's models endpoint directly over HTTP.
 */
package com.telletro.infra.harness.llm.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.llm.dto.LlmModelProviderDto;
import com.telletro.infra.harness.llm.dto.LlmModelTestResult;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.mapper.LlmModelProviderMapper;
import com.telletro.infra.harness.llm.proxy.LlmProxyClient;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * LLM模型提供商服务实现。
 *
 * <p>保存时强制校验必填项；按 orgId 隔离。
 */
@Slf4j
@Service
public class LlmModelProviderServiceImpl
        extends IBaseServiceImpl<LlmModelProviderEntity, LlmModelProviderMapper>
        implements ILlmModelProviderService {

    /**
     * Used only by testProvider to send the probe chat request.
     */
    @Autowired
    private LlmProxyClient proxyClient;

    /**
     * Decides whether org scoping applies (enabled), whether a row's org matches the caller
     * (canAccess), and whether a query may run at all for a given orgId (orgRequiredForQuery).
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Rejects a blank name, code, base URL or model name, then copies the DTO and fills defaults
     * for any optional field left empty before inserting.
     */
    @Override
    public LlmModelProviderEntity createProvider(LlmModelProviderDto dto, Long orgId, Long operatorId) {
        Assert.hasText(dto.getProviderName(), "提供商名称不能为空");
        Assert.hasText(dto.getProviderCode(), "提供商编码不能为空");
        Assert.hasText(dto.getBaseUrl(), "API基础地址不能为空");
        Assert.hasText(dto.getModelName(), "模型名称不能为空");

        LlmModelProviderEntity entity = new LlmModelProviderEntity();
        // The DTO's id is excluded, so a create request cannot pick the row's primary key.
        BeanUtil.copyProperties(dto, entity, "id");
        // When hasOrg(orgId) is false, the org field is left as the property copy set it.
        if (OrgIsolationSupport.hasOrg(orgId)) {
            entity.setOrgId(orgId);
        }
        // Both null and 0 are treated as "no operator", and the copied value is kept.
        if (operatorId != null && operatorId != 0L) {
            entity.setOperatorId(operatorId);
        }

        // 默认值处理
        if (StrUtil.isBlank(entity.getStatus())) {
            entity.setStatus("active");
        }
        if (entity.getWeight() == null) {
            entity.setWeight(100);
        }
        if (entity.getTimeout() == null) {
            entity.setTimeout(60);
        }
        if (StrUtil.isBlank(entity.getCategory())) {
            entity.setCategory("chat");
        }
        // Without an alias, the model name becomes the alias, so alias-based routing still finds
        // this provider by its model name.
        if (StrUtil.isBlank(entity.getModelAlias())) {
            entity.setModelAlias(entity.getModelName());
        }
        if (entity.getSupportMultimodal() == null) {
            entity.setSupportMultimodal(0);
        }

        this.save(entity);
        log.info("创建LLM提供商成功: providerCode={}, id={}, orgId={}", entity.getProviderCode(), entity.getId(), entity.getOrgId());
        return entity;
    }

    /**
     * Loads the row through requireOwned, so an update for a missing row or another org's row
     * fails before anything is written, and then overlays the DTO fields except id.
     */
    @Override
    public LlmModelProviderEntity updateProvider(LlmModelProviderDto dto, Long orgId) {
        Assert.hasText(dto.getId(), "提供商 ID 不能为空");
        LlmModelProviderEntity entity = requireOwned(Long.parseLong(dto.getId()), orgId);
        BeanUtil.copyProperties(dto, entity, "id");
        this.updateById(entity);
        log.info("更新LLM提供商成功: id={}", entity.getId());
        return entity;
    }

    @Override
    public void deleteProvider(String providerId, Long orgId) {
        Assert.hasText(providerId, "提供商 ID 不能为空");
        // The returned entity is not used; the call is made only so that an unowned or missing id
        // throws before the delete.
        requireOwned(Long.parseLong(providerId), orgId);
        this.removeById(Long.parseLong(providerId));
        log.info("删除LLM提供商成功: id={}", providerId);
    }

    /**
     * Returns null, rather than throwing as requireOwned does, when the row is missing or belongs
     * to another org.
     */
    @Override
    public LlmModelProviderEntity getProviderDetail(String providerId, Long orgId) {
        Assert.hasText(providerId, "提供商 ID 不能为空");
        LlmModelProviderEntity entity = this.getById(Long.parseLong(providerId));
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            return null;
        }
        return entity;
    }

    /**
     * LIMIT 1 returns a single row even if several rows in scope share the code; which row comes
     * back is left to the database.
     */
    @Override
    public LlmModelProviderEntity getByProviderCode(String providerCode, Long orgId) {
        // A caller whose orgId does not satisfy the isolation rules gets null instead of an
        // unscoped query.
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return null;
        }
        return this.getOne(scope(new LambdaQueryWrapper<LlmModelProviderEntity>()
                .eq(LlmModelProviderEntity::getProviderCode, providerCode), orgId)
                .last("LIMIT 1"));
    }

    /**
     * Only rows whose status is exactly "active" are returned; this list feeds
     * selectProviderByAlias.
     */
    @Override
    public List<LlmModelProviderEntity> listActiveByModelAlias(String modelAlias, Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return List.of();
        }
        return this.list(scope(new LambdaQueryWrapper<LlmModelProviderEntity>()
                .eq(LlmModelProviderEntity::getModelAlias, modelAlias)
                .eq(LlmModelProviderEntity::getStatus, "active"), orgId));
    }

    @Override
    public List<LlmModelProviderEntity> listActiveProviders(Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return List.of();
        }
        return this.list(scope(new LambdaQueryWrapper<LlmModelProviderEntity>()
                .eq(LlmModelProviderEntity::getStatus, "active"), orgId));
    }

    /**
     * A blank category returns an empty list rather than querying for it.
     */
    @Override
    public List<LlmModelProviderEntity> listByCategory(String category, Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId) || StrUtil.isBlank(category)) {
            return List.of();
        }
        return this.list(scope(new LambdaQueryWrapper<LlmModelProviderEntity>()
                .eq(LlmModelProviderEntity::getCategory, category), orgId));
    }

    /**
     * Sets the status string that the listActive queries filter on, so the provider becomes
     * eligible for alias routing.
     */
    @Override
    public String activateProvider(String providerId, Long orgId) {
        Assert.hasText(providerId, "提供商 ID 不能为空");
        LlmModelProviderEntity entity = requireOwned(Long.parseLong(providerId), orgId);
        entity.setStatus("active");
        this.updateById(entity);
        log.info("激活LLM提供商成功: id={}", providerId);
        return "激活成功";
    }

    /**
     * "inactive" takes the provider out of listActiveByModelAlias, and so out of
     * selectProviderByAlias, while keeping the row.
     */
    @Override
    public String deactivateProvider(String providerId, Long orgId) {
        Assert.hasText(providerId, "提供商 ID 不能为空");
        LlmModelProviderEntity entity = requireOwned(Long.parseLong(providerId), orgId);
        entity.setStatus("inactive");
        this.updateById(entity);
        log.info("停用LLM提供商成功: id={}", providerId);
        return "停用成功";
    }

    /**
     * Throws IllegalArgumentException when no active provider matches; resolveProviderEntity
     * relies on this and turns it into null.
     */
    @Override
    public LlmModelProviderEntity selectProviderByAlias(String modelAlias, Long orgId) {
        List<LlmModelProviderEntity> providers = listActiveByModelAlias(modelAlias, orgId);
        if (providers == null || providers.isEmpty()) {
            throw new IllegalArgumentException("未找到可用的模型提供商: " + modelAlias);
        }
        if (providers.size() == 1) {
            return providers.get(0);
        }
        // 按权重随机选取，未设置权重时按100计
        int totalWeight = providers.stream().mapToInt(p -> p.getWeight() != null ? p.getWeight() : 100).sum();
        // A total of zero or less, for example when every weight is 0, would make
        // nextInt(totalWeight) throw, so such lists fall back to a uniform pick.
        if (totalWeight <= 0) {
            return providers.get(ThreadLocalRandom.current().nextInt(providers.size()));
        }
        // Each provider owns a slice of [0, totalWeight) as wide as its weight. With weights 100,
        // 300 and null (counted as 100), the total is 500: random values 0–99 pick the first,
        // 100–399 the second and 400–499 the third.
        int random = ThreadLocalRandom.current().nextInt(totalWeight);
        int current = 0;
        for (LlmModelProviderEntity provider : providers) {
            current += (provider.getWeight() != null ? provider.getWeight() : 100);
            if (random < current) {
                return provider;
            }
        }
        // After the last provider the running sum equals totalWeight, which is above random, so
        // the loop always returns and this line only satisfies the compiler.
        return providers.get(0);
    }

    /**
     * False for a blank id, for a missing org while isolation is on, and for any lookup error; a
     * usable provider must resolve for the result to be true.
     */
    @Override
    public boolean isModelAccessible(String modelIdOrAlias, Long orgId) {
        if (modelIdOrAlias == null || modelIdOrAlias.isBlank()) {
            return false;
        }
        if (orgIsolation.enabled() && !OrgIsolationSupport.hasOrg(orgId)) {
            return false;
        }
        try {
            return resolveProviderEntity(modelIdOrAlias, orgId) != null;
        } catch (Exception e) {
            log.warn("校验模型归属失败: modelId={}, orgId={}, error={}",
                    modelIdOrAlias, orgId, e.getMessage());
            return false;
        }
    }

    // 数字按主键查找，否则按模型别名选取
    private LlmModelProviderEntity resolveProviderEntity(String modelIdOrAlias, Long orgId) {
        // A numeric string is treated only as a primary key: a missing or foreign row yields null
        // and is never retried as an alias. For an alias, the weighted random pick means the
        // entity returned can vary between calls.
        try {
            LlmModelProviderEntity entity = this.getById(Long.parseLong(modelIdOrAlias));
            return entity != null && orgIsolation.canAccess(entity.getOrgId(), orgId) ? entity : null;
        } catch (NumberFormatException notNumeric) {
            try {
                return selectProviderByAlias(modelIdOrAlias, orgId);
            } catch (IllegalArgumentException noProvider) {
                return null;
            }
        }
    }

    /**
     * Missing and foreign rows raise the same message, so callers cannot tell whether the id
     * exists in another org.
     */
    private LlmModelProviderEntity requireOwned(Long providerId, Long orgId) {
        LlmModelProviderEntity entity = this.getById(providerId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("提供商不存在");
        }
        return entity;
    }

    /**
     * With isolation disabled, no org condition is added and the query sees all orgs' rows; the
     * public query methods check orgRequiredForQuery before calling this.
     */
    private LambdaQueryWrapper<LlmModelProviderEntity> scope(
            LambdaQueryWrapper<LlmModelProviderEntity> wrapper, Long orgId) {
        if (orgIsolation.enabled()) {
            wrapper.eq(LlmModelProviderEntity::getOrgId, orgId);
        }
        return wrapper;
    }

    /**
     * Builds a provider entity that is never saved and sends it a chat request of at most 5
     * tokens. It returns ok with the elapsed milliseconds and the start of the reply, or fail with
     * the error text and a parsed HTTP status.
     */
    @Override
    public LlmModelTestResult testProvider(LlmModelProviderDto dto) {
        Assert.hasText(dto.getBaseUrl(), "API基础地址不能为空");
        Assert.hasText(dto.getApiKey(), "API密钥不能为空");
        Assert.hasText(dto.getModelName(), "模型名称不能为空");

        // 构造临时实体（不入库）
        LlmModelProviderEntity tempEntity = new LlmModelProviderEntity();
        BeanUtil.copyProperties(dto, tempEntity, "id");
        // 未设置超时时默认30秒
        if (tempEntity.getTimeout() == null) {
            // This probe's default timeout is 30, half the default that createProvider stores.
            tempEntity.setTimeout(30);
        }

        // 构造最小化探测请求
        JSONObject testRequest = new JSONObject();
        testRequest.set("model", dto.getModelName());
        testRequest.set("messages", List.of(new JSONObject().set("role", "user").set("content", "ping")));
        testRequest.set("max_tokens", 5);
        testRequest.set("stream", false);

        long startTime = System.currentTimeMillis();
        try {
            log.info("开始测试模型连通性: baseUrl={}, model={}", dto.getBaseUrl(), dto.getModelName());
            String responseJson = proxyClient.proxyChatCompletion(testRequest.toString(), tempEntity);
            // Elapsed time covers only the proxied call, not the response parsing below.
            long elapsed = System.currentTimeMillis() - startTime;

            // 解析响应，提取模型回复
            JSONObject resp = JSONUtil.parseObj(responseJson);
            String modelOutput = null;
            JSONArray choices = resp.getJSONArray("choices");
            if (choices != null && !choices.isEmpty()) {
                JSONObject firstChoice = choices.getJSONObject(0);
                JSONObject message = firstChoice.getJSONObject("message");
                if (message != null) {
                    modelOutput = message.getStr("content");
                    // 截断过长的输出
                    if (modelOutput != null && modelOutput.length() > 200) {
                        modelOutput = modelOutput.substring(0, 200) + "...";
                    }
                }
            }

            log.info("模型连通性测试通过: model={}, elapsed={}ms", dto.getModelName(), elapsed);
            return LlmModelTestResult.ok(elapsed, modelOutput);
        } catch (RuntimeException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.warn("模型连通性测试失败: model={}, elapsed={}ms, error={}", dto.getModelName(), elapsed, e.getMessage());
            // 从异常消息中提取HTTP状态码
            String errMsg = e.getMessage();
            int httpStatus = -1;
            if (errMsg != null && errMsg.contains(" - ")) {
                // 格式类似"上游API错误 429 - xxx: yyy"
                String[] parts = errMsg.split(":", 2);
                if (parts.length >= 1 && parts[0].contains("上游API错误")) {
                    String statusAndBody = parts[0].replace("上游API错误", "").trim();
                    int dashIdx = statusAndBody.indexOf(" - ");
                    if (dashIdx > 0) {
                        try {
                            httpStatus = Integer.parseInt(statusAndBody.substring(0, dashIdx).trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            return LlmModelTestResult.fail(errMsg, httpStatus);
        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("模型连通性测试异常: model={}, elapsed={}ms", dto.getModelName(), elapsed, e);
            return LlmModelTestResult.fail("测试异常: " + e.getMessage());
        }
    }

    /**
     * Expects a JSON body whose "data" array holds objects with an "id"; blank ids are skipped,
     * and a missing array yields an empty list.
     */
    @Override
    public List<String> fetchModelsFromProvider(String baseUrl, String apiKey) {
        Assert.hasText(baseUrl, "API基础地址不能为空");

        // 拼接 models 接口地址
        String modelsUrl = baseUrl.endsWith("/") ? baseUrl + "models" : baseUrl + "/models";
        log.info("开始获取模型列表: url={}", modelsUrl);

        try {
            // 构建请求，超时30秒
            HttpRequest request = HttpRequest.get(modelsUrl)
                    .timeout(30000)
                    .header("Accept", "application/json");
            // apiKey为空时不带鉴权头
            if (StrUtil.isNotBlank(apiKey)) {
                request.header("Authorization", "Bearer " + apiKey);
            }

            HttpResponse response = request.execute();
            String responseBody = response.body();

            // 非200状态码视为请求失败
            if (response.getStatus() != 200) {
                throw new RuntimeException("获取模型列表失败，HTTP状态码: " + response.getStatus() + ", 响应: " + responseBody);
            }

            // 解析响应JSON，提取data数组中的id字段
            JSONObject json = JSONUtil.parseObj(responseBody);
            JSONArray data = json.getJSONArray("data");
            List<String> modelIds = new ArrayList<>();
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject modelObj = data.getJSONObject(i);
                    String modelId = modelObj.getStr("id");
                    if (StrUtil.isNotBlank(modelId)) {
                        modelIds.add(modelId);
                    }
                }
            }

            log.info("获取模型列表成功: count={}", modelIds.size());
            return modelIds;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.error("获取模型列表异常: url={}", modelsUrl, e);
            throw new RuntimeException("获取模型列表异常: " + e.getMessage());
        }
    }
}
