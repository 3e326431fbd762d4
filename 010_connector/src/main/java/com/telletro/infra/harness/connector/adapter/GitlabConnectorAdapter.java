/*
 * Talks to a GitLab instance's REST API v4 through RestTransport, authenticating with a token sent
 * in the PRIVATE-TOKEN header. Each operation turns the raw config map into GitlabConnectConfig
 * and goes through request, which checks baseUrl and token, normalises the path to the /api/v4
 * prefix and hands the call to the transport. Reads are plain GET. Writes must pass a verb
 * whitelist that rejects read verbs, which keeps the two channels apart. testConnection reuses
 * validate, then probes /api/v4/user to report whom the token belongs to.
 */
package com.telletro.infra.harness.connector.adapter;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.RestTransport;
import com.telletro.infra.harness.connector.dto.GitlabConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GitLab 连接器：通过 {@code PRIVATE-TOKEN} 请求头携带 Personal / Group Access Token，
 * 访问 GitLab REST API v4。
 */
@Slf4j
@Component
public class GitlabConnectorAdapter implements ConnectorAdapter {

    /**
     * API 版本前缀。
     */
    public static final String API_PREFIX = "/api/v4";

    /**
     * 写方法白名单：仅此四种允许；GET / HEAD 属读操作，在写通道中出现即拒绝。
     */
    private static final String[] WRITE_METHODS = {"POST", "PUT", "PATCH", "DELETE"};

    @Autowired
    private RestTransport transport;

    @Override
    public ConnectorType type() {
        return ConnectorType.GITLAB;
    }

    @Override
    public void validate(Map<String, Object> config) {
        GitlabConnectConfig cfg = toConfig(config);
        // Only presence is checked here; the resolve call below is the only further check, and any
        // exception it throws propagates out of validate.
        requireText(cfg.getBaseUrl(), "GitLab 配置缺少 baseUrl（实例地址，如 https://gitlab.example.com，不含 /api/v4）");
        requireText(cfg.getToken(), "GitLab 配置缺少 token（Personal Access Token，需 read_api / write_repository 等 scope）");
        transport.resolve(cfg.getBaseUrl(), API_PREFIX + "/user");
    }

    @Override
    public String summary(Map<String, Object> config) {
        GitlabConnectConfig cfg = toConfig(config);
        if (!notBlank(cfg.getBaseUrl())) {
            return "gitlab";
        }
        return normalizeBase(cfg.getBaseUrl()) + API_PREFIX;
    }

    @Override
    public String testConnection(Map<String, Object> config) {
        GitlabConnectConfig cfg = toConfig(config);
        validate(config);
        RestTransport.Result result = request(cfg, "GET", API_PREFIX + "/user", null);
        // 401 and 403 get specific hints before the generic not-ok branch, which quotes up to 500
        // characters of the body on one line.
        if (result.status() == 401) {
            throw new ConnectorAccessException("GitLab 返回 401，Access Token 无效或已过期，请重新生成并更新连接器配置");
        }
        if (result.status() == 403) {
            throw new ConnectorAccessException("GitLab 返回 403，Token 有效但权限不足，请检查 scope（至少 read_api / api）");
        }
        if (!result.ok()) {
            throw new ConnectorAccessException("GitLab 连接测试失败（HTTP " + result.status() + "）：" + inlineBody(result, 500));
        }
        // 解析当前用户身份作为连通性/身份证明；解析失败仅降级为只报状态码，不影响放行。
        String identity = "认证通过";
        try {
            // Reads at most 4000 characters of the body. A missing name shows as ?, e.g. a null
            // name with username alice gives 当前用户 ?（alice）.
            JSONObject user = JSONUtil.parseObj(result.text(4000).value());
            String name = user.getStr("name");
            String username = user.getStr("username");
            if (notBlank(name) || notBlank(username)) {
                identity = "当前用户 " + (notBlank(name) ? name.trim() : "?")
                        + (notBlank(username) ? "（" + username.trim() + "）" : "");
            }
        } catch (Exception e) {
            log.debug("[ConnectorGitlab] 解析 /user 响应失败，降级为只报状态码：{}", e.getMessage());
        }
        return "GitLab 认证成功（" + summary(config) + "），" + identity + "，耗时 " + result.costMs() + " ms";
    }

    /**
     * 对某路径发起只读 GET 请求，路径自动补 {@code /api/v4} 前缀。
     */
    public RestTransport.Result read(Map<String, Object> config, String path) {
        // Gets the same path normalisation and header-only token as writes; the verb is fixed, so
        // no method check is needed.
        return request(toConfig(config), "GET", path, null);
    }

    /**
     * 对某路径发起写请求（POST/PUT/PATCH/DELETE）。
     * <ul>
     *   <li>方法必须落在 {@link #WRITE_METHODS} 白名单内，其他方法拒绝；</li>
     *   <li>GET / HEAD 属读操作，拒绝并指引改用 {@code connector_gitlab_read}；</li>
     *   <li>凭证只进请求头 {@code PRIVATE-TOKEN}。</li>
     * </ul>
     */
    public RestTransport.Result write(Map<String, Object> config, String method, String path, String body) {
        // The verb is trimmed and upper-cased with Locale.ROOT, so post and " Post " both match
        // POST; null becomes empty and is rejected.
        String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (verb.isEmpty()) {
            throw new ConnectorAccessException("GitLab 写操作缺少 method（可选 POST / PUT / PATCH / DELETE）");
        }
        // Read verbs get their own policy message pointing to the read tool, before the general
        // whitelist test.
        if ("GET".equals(verb) || "HEAD".equals(verb)) {
            throw new ConnectorPolicyException("method=" + verb + " 属读操作，请改用 connector_gitlab_read（读写分级的目的就是把免确认通道限制在只读范围）");
        }
        if (!isWriteMethod(verb)) {
            throw new ConnectorPolicyException("不支持的 GitLab 写方法：" + method + "，仅允许 POST / PUT / PATCH / DELETE");
        }
        return request(toConfig(config), verb, path, body);
    }

    private RestTransport.Result request(GitlabConnectConfig cfg, String method, String path, String body) {
        requireText(cfg.getBaseUrl(), "GitLab 配置缺少 baseUrl（实例地址）");
        requireText(cfg.getToken(), "GitLab 配置缺少 token（Personal Access Token）");
        Map<String, String> headers = new LinkedHashMap<>();
        // The trimmed token goes only into this header. Content-Type is set to application/json
        // only when the body is non-blank.
        headers.put("PRIVATE-TOKEN", cfg.getToken().trim());
        return transport.send(
                transport.resolve(cfg.getBaseUrl(), normalizePath(path)),
                method, transport.payloadBytes(body), notBlank(body) ? "application/json" : null, headers, false);
    }

    /**
     * 把调用方传入的路径归一成 {@code /api/v4/...} 形式。
     */
    public static String normalizePath(String path) {
        String raw = path == null ? "" : path.trim();
        if (raw.isEmpty()) {
            throw new ConnectorAccessException("GitLab 请求路径为空，应形如 /api/v4/projects");
        }
        // Leading slashes collapse to one, e.g. ///projects becomes /projects, and a missing slash
        // is added, so projects and /projects end up the same.
        while (raw.startsWith("//")) {
            raw = raw.substring(1);
        }
        if (!raw.startsWith("/")) {
            raw = "/" + raw;
        }
        // 含 "." / ".." 路径段（含 %2e 编码形式）时拒绝，避免解析后越出 /api/v4 前缀
        String pathOnly = raw.indexOf('?') < 0 ? raw : raw.substring(0, raw.indexOf('?'));
        if (RestTransport.hasDotSegment(pathOnly)) {
            throw new ConnectorPolicyException("GitLab 路径不允许包含 . 或 .. 路径段，当前为：" + raw);
        }
        // 已带 /api/v4 前缀的路径原样返回；其他 /api/ 开头的版本路径拒绝，其余补上前缀。
        if (raw.equals(API_PREFIX) || raw.startsWith(API_PREFIX + "/") || raw.startsWith(API_PREFIX + "?")) {
            return raw;
        }
        if (raw.startsWith("/api/")) {
            throw new ConnectorPolicyException("GitLab 路径仅允许 " + API_PREFIX + "/ 前缀，当前为：" + raw
                    + "（v3 等历史版本接口已停用）");
        }
        return API_PREFIX + raw;
    }

    /**
     * 写方法白名单的副本。
     */
    public static String[] writeMethods() {
        // Returns a clone so callers cannot alter the shared whitelist array.
        return WRITE_METHODS.clone();
    }

    private static boolean isWriteMethod(String verb) {
        for (String m : WRITE_METHODS) {
            if (m.equals(verb)) {
                return true;
            }
        }
        return false;
    }

    private static String inlineBody(RestTransport.Result result, int maxChars) {
        // Runs of whitespace, newlines included, collapse to single spaces so the body fits in one
        // message; a blank body gets a placeholder.
        String text = result.text(maxChars).value().replaceAll("\\s+", " ").trim();
        return text.isEmpty() ? "（响应体为空）" : text;
    }

    private static String normalizeBase(String baseUrl) {
        return baseUrl.trim().replaceAll("/+$", "");
    }

    private GitlabConnectConfig toConfig(Map<String, Object> config) {
        if (config == null) {
            throw new ConnectorAccessException("GitLab 连接配置为空");
        }
        // Hutool binds map keys onto GitlabConnectConfig properties; a null map fails with its own
        // message before any binding.
        return BeanUtil.toBean(config, GitlabConnectConfig.class);
    }

    private String requireText(String value, String message) {
        if (!notBlank(value)) {
            throw new ConnectorAccessException(message);
        }
        return value;
    }

    private boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

}
