package com.telletro.infra.harness.point.interceptor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.point.service.IPointService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 积分消费控制器拦截器
 * <p>
 * 使用 Spring 的 {@link RestControllerAdvice} 和 {@link ResponseBodyAdvice} 机制，
 * 在 LLM 代理接口返回响应后、写入客户端之前，拦截并异步计算积分消费。
 * <p>
 * <b>拦截策略</b>：
 * <ul>
 *   <li>仅拦截 LLM OpenAPI 代理控制器的接口</li>
 *   <li>从响应 JSON 中提取 {@code usage} 字段的 token 用量</li>
 *   <li>通过线程池异步计算积分，不阻塞响应返回</li>
 * </ul>
 */
@Slf4j
@RestControllerAdvice(basePackages = "com.telletro.infra.harness.llm.controller")
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointConsumptionAdvice implements ResponseBodyAdvice<String> {

    /** 异步任务专用线程池（JDK 21 Virtual Thread） */
    private final ExecutorService virtualExecutor = Executors.newVirtualThreadPerTaskExecutor();

    @Autowired
    private IPointService pointService;

    /** 需要拦截的请求属性名 key */
    private static final String ATTR_API_KEY_ENTITY = "apiKeyEntity";

    /**
     * 判断是否需要拦截当前返回值类型
     * <p>
     * 仅拦截 {@code LlmOpenApiController.chatCompletions} 的响应。
     * 通过控制器类名和方法名双重判定。
     */
    @Override
    public boolean supports(@NonNull MethodParameter returnType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // 仅匹配 LlmOpenApiController 且方法名为 "chatCompletions"
        String className = returnType.getContainingClass().getSimpleName();
        String methodName = returnType.getMethod() != null
                ? returnType.getMethod().getName() : "";
        return "LlmOpenApiController".equals(className)
                && "chatCompletions".equals(methodName)
                && String.class.isAssignableFrom(returnType.getParameterType());
    }

    /**
     * 在响应体写入客户端前拦截，提取 usage 并异步计算积分
     *
     * @param body                原始响应体（JSON 字符串）
     * @param returnType          返回类型描述
     * @param selectedContentType 选定的内容类型
     * @param selectedConverterType 选定的消息转换器
     * @param request             HTTP 请求对象
     * @param response            HTTP 响应对象
     * @return 原始响应体（不修改响应内容）
     */
    @Nullable
    @Override
    public String beforeBodyWrite(@Nullable String body,
                                  @NonNull MethodParameter returnType,
                                  @NonNull MediaType selectedContentType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NonNull ServerHttpRequest request,
                                  @NonNull ServerHttpResponse response) {

        if (StrUtil.isBlank(body)) {
            return body;
        }

        try {
            // 获取 HTTP Servlet 请求（用于获取上下文信息）
            HttpServletRequest servletRequest = ((ServletServerHttpRequest) request).getServletRequest();

            // 从请求头或 JWT 中获取组织 ID 和用户 ID
            // 注意：X-Org-Id header 可能不存在，此时 orgId 为 null
            String orgIdStr = servletRequest.getHeader("X-Org-Id");
            Long orgId = null;
            try {
                orgId = orgIdStr != null ? Long.parseLong(orgIdStr) : null;
            } catch (NumberFormatException e) {
                log.debug("请求头 X-Org-Id 格式错误: {}", orgIdStr);
            }

            // 获取用户 ID 可能抛出异常，需捕获
            String userId = null;
            try {
                Long currentUserId = CurrentAccountJwt.getUserId();
                userId = currentUserId != null ? String.valueOf(currentUserId) : null;
            } catch (Exception e) {
                log.debug("无法从 JWT 获取用户信息", e);
            }

            // 在请求线程内提取请求信息，请求对象在响应完成后可能被容器回收
            String apiKeyId = extractApiKeyId(servletRequest);
            String headerRequestId = servletRequest.getHeader("X-Request-Id");

            // 异步处理积分计算（不阻塞响应返回）
            processPointConsumptionAsync(body, apiKeyId, headerRequestId, orgId, userId);
        } catch (Exception e) {
            log.warn("积分消费拦截处理异常，不影响正常响应", e);
        }

        // 原样返回响应体，不修改内容
        return body;
    }

    /**
     * 异步处理积分消费
     * <p>
     * 在 JDK 21 Virtual Thread 中异步执行积分计算和记录，
     * 确保不阻塞主请求的响应返回。
     *
     * @param responseBody    响应体 JSON
     * @param apiKeyId        API Key ID
     * @param headerRequestId 请求头中的请求 ID
     * @param orgId           组织 ID
     * @param userId          用户 ID
     */
    private void processPointConsumptionAsync(String responseBody, String apiKeyId, String headerRequestId,
                                              Long orgId, String userId) {
        virtualExecutor.submit(() -> {
            try {
                doProcessPointConsumption(responseBody, apiKeyId, headerRequestId, orgId, userId);
            } catch (Exception e) {
                log.error("异步积分消费处理失败", e);
            }
        });
    }

    /**
     * 执行积分消费处理逻辑
     * <p>
     * 从响应 JSON 中提取 {@code usage} 字段（含 prompt_tokens、completion_tokens、total_tokens），
     * 通过 {@link IPointService} 记录积分消费。
     *
     * @param responseBody    响应体 JSON 字符串
     * @param apiKeyId        API Key ID
     * @param headerRequestId 请求头中的请求 ID
     * @param orgId           组织 ID
     * @param userId          用户 ID
     */
    private void doProcessPointConsumption(String responseBody, String apiKeyId, String headerRequestId,
                                           Long orgId, String userId) {
        // 解析响应 JSON
        JSONObject json;
        try {
            json = JSONUtil.parseObj(responseBody);
        } catch (Exception e) {
            log.warn("响应体非 JSON 格式，跳过积分计算");
            return;
        }

        // 提取 usage 字段
        JSONObject usage = json.getJSONObject("usage");
        if (usage == null) {
            log.debug("响应中无 usage 字段，跳过积分计算");
            return;
        }

        int promptTokens = usage.getInt("prompt_tokens", 0);
        int completionTokens = usage.getInt("completion_tokens", 0);
        int totalTokens = usage.getInt("total_tokens", promptTokens + completionTokens);

        // 无 token 消耗则跳过
        if (totalTokens <= 0) {
            log.debug("token 用量为 0，跳过积分计算");
            return;
        }

        // 提取模型信息
        String responseModel = json.getStr("model", "");

        // 提取请求 ID
        String requestId = json.getStr("id", headerRequestId);

        // 构建模型别名和模型名称（这里简化处理）
        String modelAlias = responseModel;
        String modelName = responseModel;
        String providerCode = extractProviderCode(responseModel);

        // 调用积分服务记录 Token 使用积分
        pointService.recordTokenUsage(
                apiKeyId, userId, modelAlias, modelName, providerCode,
                requestId, promptTokens, completionTokens, totalTokens,
                false, orgId
        );

        log.info("积分消费已记录: model={}, prompt={}, completion={}, total={}",
                responseModel, promptTokens, completionTokens, totalTokens);
    }

    /**
     * 从请求属性中提取 API Key ID
     *
     * @param request HTTP 请求对象
     * @return API Key ID，未找到时返回 null
     */
    private String extractApiKeyId(HttpServletRequest request) {
        // 尝试从请求属性中获取 ApiKeyEntity
        Object entity = request.getAttribute(ATTR_API_KEY_ENTITY);
        if (entity != null) {
            try {
                // 反射获取 ID 避免硬编码依赖
                return (String) entity.getClass().getMethod("getId").invoke(entity);
            } catch (Exception e) {
                log.debug("无法从 ApiKeyEntity 提取 ID");
            }
        }
        return null;
    }

    /**
     * 从模型名称推断提供方编码
     * <p>
     * 简单的规则映射。
     *
     * @param modelName 模型名称
     * @return 提供方编码
     */
    private String extractProviderCode(String modelName) {
        if (StrUtil.isBlank(modelName)) {
            return "unknown";
        }
        // 常见提供方前缀映射
        if (modelName.startsWith("gpt-") || modelName.startsWith("o1") || modelName.startsWith("o3")) {
            return "openai";
        }
        if (modelName.contains("claude")) {
            return "anthropic";
        }
        if (modelName.contains("deepseek")) {
            return "deepseek";
        }
        if (modelName.contains("gemini")) {
            return "google";
        }
        if (modelName.contains("qwen")) {
            return "alibaba";
        }
        return "other";
    }
}
