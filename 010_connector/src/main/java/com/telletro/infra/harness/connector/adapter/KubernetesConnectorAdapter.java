package com.telletro.infra.harness.connector.adapter;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.RestTransport;
import com.telletro.infra.harness.connector.dto.KubernetesConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Kubernetes（HTTPS）连接器适配器。
 * <p>
 * <b>认证走 ServiceAccount Token（Bearer），而非 kubeconfig</b>：集群管理员可以用 RBAC（Role/ClusterRole）
 * 把该 Token 对应的身份<b>收敛到最小必要权限</b>（例如只读某命名空间、只允许 patch 某个 Deployment）。
 * </p>
 * <p>
 * <b>通道范围只到 {@code /api/*} 与 {@code /apis/*} 前缀（再加集群版本探测路径 {@code /version}）</b>：
 * 这两个前缀下面就是资源对象的 list/get/create/patch/delete 端点；API Server 自身的
 * {@code /metrics}、{@code /debug} 等运维端点不在这两个前缀之下，因而无法经此通道触达。
 * </p>
 * <p>
 * <b>watch 长连接订阅被禁</b>：带 {@code watch=true} 的请求会持续流式返回事件，而工具是
 * 单次请求-单次结果语义。订阅型需求应改走定时任务周期拉取。
 * </p>
 * <p>
 * 变更操作做 verb 闭集守卫：仅允许 POST / PUT / PATCH / DELETE，
 * GET / HEAD 属读操作直接拒绝，提示改用 {@code connector_k8s_get}。
 * 另：DELETE 禁止以集合端点为目标（目标不指向具名对象即拒绝）——批量删除必须逐个具名删除。
 * </p>
 * <p>
 * K8s 通道是通用 REST 穿透：按 K8s 资源路径拼 URL，响应体原样返回，不解析资源 JSON。
 * 仅连接测试时数一下 namespaces 个数，做一次轻量的可读汇报。
 * </p>
 */
@Slf4j
@Component
public class KubernetesConnectorAdapter implements ConnectorAdapter {

    /** 轻量探测路径：列 namespaces。 */
    public static final String PROBE_PATH = "/api/v1/namespaces";

    /**
     * 允许发起写请求（变更）的 HTTP 方法（大写）。
     * 读动词（GET / HEAD）不归此处，统一走 {@code connector_k8s_get}。
     */
    private static final String[] WRITE_METHODS = {"POST", "PUT", "PATCH", "DELETE"};

    /** strategic-merge-patch 的 Content-Type，PATCH 未显式给 contentType 时的默认值。 */
    public static final String PATCH_STRATEGIC = "application/strategic-merge-patch+json";
    /** JSON merge-patch 的 Content-Type，显式选用以走 RFC 7396 合并语义。 */
    public static final String PATCH_MERGE = "application/merge-patch+json";

    @Autowired
    private RestTransport transport;

    @Override
    public ConnectorType type() {
        return ConnectorType.K8S;
    }

    @Override
    public void validate(Map<String, Object> config) {
        KubernetesConnectConfig cfg = toConfig(config);
        requireText(cfg.getApiServer(), "Kubernetes 配置缺少 apiServer（如 https://192.168.2.106:6443）");
        requireText(cfg.getToken(), "Kubernetes 配置缺少 token（ServiceAccount Token，kubectl create token <sa> 生成）");
        // 由传输层解析 apiServer 与探测路径，地址不合法时在此处报错
        transport.resolve(cfg.getApiServer(), PROBE_PATH);
    }

    @Override
    public String summary(Map<String, Object> config) {
        KubernetesConnectConfig cfg = toConfig(config);
        return notBlank(cfg.getApiServer()) ? cfg.getApiServer().trim().replaceAll("/+$", "") : "k8s";
    }

    @Override
    public String testConnection(Map<String, Object> config) {
        KubernetesConnectConfig cfg = toConfig(config);
        validate(config); // 链接前再校验一遍，配置缺失直接报可读错误

        RestTransport.Result r = request(cfg, "GET", PROBE_PATH, null, null);
        if (r.status() == 401) {
            throw new ConnectorAccessException(
                    "Kubernetes 返回 401，ServiceAccount Token 无效或已过期（Token 默认 1 小时过期，"
                            + "长期使用的连接器建议用 --duration 87600h 签发）");
        }
        if (r.status() == 403) {
            // Token 本身认证通过，但没有 list namespaces 权限：连接器仍视为可用，按需授予 RBAC 权限即可。
            return "Kubernetes 认证通过（" + summary(config) + "），但当前 ServiceAccount 无 list namespaces 权限"
                    + "（403）。连接器可用，请按需为该 SA 授予目标资源的 RBAC 权限，耗时 " + r.costMs() + " ms";
        }
        if (!r.ok()) {
            throw new ConnectorAccessException(
                    "Kubernetes 连接测试失败（HTTP " + r.status() + "）：" + inlineBody(r, 500));
        }

        // 解析 namespaces 列表的 items 个数，给一个可读汇报
        int nsCount = -1;
        try {
            JSONObject obj = JSONUtil.parseObj(r.text(200_000).value());
            JSONArray items = obj.getJSONArray("items");
            nsCount = items == null ? 0 : items.size();
        } catch (Exception e) {
            log.debug("[ConnectorK8s] 解析 namespaces 列表失败，降级为只报状态码：{}", e.getMessage());
        }
        return "Kubernetes 认证成功（" + summary(config) + "）"
                + (nsCount >= 0 ? "，可见命名空间 " + nsCount + " 个" : "")
                + "，耗时 " + r.costMs() + " ms";
    }

    // ================================================================== 业务端点（供 Tool 调用）

    /**
     * 受控 GET：穿透 K8s REST API 取回响应体。path 取该集群绑定的 Token 在 RBAC 下<b>可达范围</b>内
     * （越权资源会被集群以 403 拒绝）。
     */
    public RestTransport.Result get(Map<String, Object> config, String path) {
        return request(toConfig(config), "GET", path, null, null);
    }

    /**
     * 受控写（变更）：穿透 K8s REST API 对集群执行写请求。
     * <p>
     * method 为 {@link #WRITE_METHODS} 任一（POST / PUT / PATCH / DELETE，大小写不敏感）；为空 / 读动词（GET / HEAD）/ 未知方法一律拒绝——读动词不归 mutate，
     * 须走 {@code connector_k8s_get}。
     * path 仍只允许 api/apis 前缀、watch 长连接仍禁（{@link #normalizePath}）。contentType 可空：有 body 时
     * PATCH 默认 {@link #PATCH_STRATEGIC}，其他方法默认 application/json；无 body 时不带 Content-Type。
     * DELETE 进一步要求目标指向具名对象（见 {@link #targetsNamedResource}）——不接受对整个集合发起删除。
     */
    public RestTransport.Result mutate(Map<String, Object> config, String method, String path,
                                       String body, String contentType) {
        // verb 闭集守卫：只允许 WRITE_METHODS，读动词（GET / HEAD）统一走 connector_k8s_get；
        // 以集合端点为目标的 DELETE 同样拒绝。
        String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (verb.isEmpty()) {
            throw new ConnectorAccessException(
                    "Kubernetes 变更操作缺少 method（可选 POST / PUT / PATCH / DELETE）");
        }
        if ("GET".equals(verb) || "HEAD".equals(verb)) {
            throw new ConnectorPolicyException(
                    "method=" + verb + " 属读操作，请改用 connector_k8s_get（读写分级的目的就是把免确认通道限制在只读范围）");
        }
        if (!isWriteMethod(verb)) {
            throw new ConnectorPolicyException(
                    "不支持的 Kubernetes 方法：" + method + "，仅允许 POST / PUT / PATCH / DELETE");
        }
        String target = normalizePath(path);
        // DELETE 必须指向具名对象：批量删除也得逐个对象发起 DELETE。
        if ("DELETE".equals(verb) && !targetsNamedResource(target)) {
            throw new ConnectorPolicyException(
                    "DELETE 必须指向具名对象（如 …/pods/nginx），不接受对整个集合发起删除："
                            + target + "。确需批量删除请逐个对象调用，让每一次删除都经过确认");
        }
        return request(toConfig(config), verb, target, body, contentType);
    }

    // ================================================================== 内部实现

    private RestTransport.Result request(KubernetesConnectConfig cfg, String method,
                                         String path, String body, String contentType) {
        requireText(cfg.getApiServer(), "Kubernetes 配置缺少 apiServer");
        requireText(cfg.getToken(), "Kubernetes 配置缺少 token");
        String p = normalizePath(path);

        Map<String, String> headers = new LinkedHashMap<>();
        // ServiceAccount Token 走标准 Authorization: Bearer 头，不落进 URL
        headers.put("Authorization", "Bearer " + cfg.getToken().trim());
        headers.put("Accept", "application/json");
        String type = bodyType(method, body, contentType);
        return transport.send(transport.resolve(cfg.getApiServer(), p), method, transport.payloadBytes(body), type, headers,
                true);
    }

    /**
     * 规范化 + 白名单校验请求路径：补前导 "/"、去掉多余的前导斜杠、剥离 query 后校验必须以
     * {@code /api/} 或 {@code /apis/} 开头（或恰为 {@code /api}、{@code /apis}、{@code /version}）。
     * 另拒含 {@code watch=true} 的订阅长连接；watch=true 须整词匹配，{@code watch=false} 不受影响。
     */
    public static String normalizePath(String path) {
        String p = path == null ? "" : path.trim();
        if (p.isEmpty()) {
            throw new ConnectorAccessException("Kubernetes 请求路径为空，应形如 /api/v1/namespaces/default/pods");
        }
        while (p.startsWith("//")) {
            p = p.substring(1);
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // 白名单：只能走 api/ 与 apis/ 前缀（+ 版本探测 /version）
        int q = p.indexOf('?');
        String pathOnly = q < 0 ? p : p.substring(0, q);
        // 含 "." / ".." 路径段（含 %2e 编码形式）时不放行，避免解析后越出前缀
        boolean allowed = !RestTransport.hasDotSegment(pathOnly) && (pathOnly.startsWith("/api/") || pathOnly.startsWith("/apis/")
                || pathOnly.equals("/api") || pathOnly.equals("/apis") || pathOnly.equals("/version"));
        if (!allowed) {
            throw new ConnectorPolicyException("Kubernetes 路径仅允许 /api/、/apis/ 前缀（另可访问 /version），"
                    + "当前为：" + pathOnly + "。API Server 的 /metrics、/debug 等运维端点不经此通道开放");
        }
        // watch=true 订阅是长连接：有 query 时才扫，只判 watch=true 整词。
        if (q >= 0) {
            String lower = p.toLowerCase(Locale.ROOT);
            if (lower.matches(".*[?&]watch=true(&|$).*")) {
                throw new ConnectorPolicyException("Kubernetes 通道不支持 watch=true 长连接订阅"
                        + "（工具需要一次调用一个结果），请改为一次性 list/get；需持续观察请用定时任务");
            }
        }
        return p;
    }

    /** 写请求 Content-Type 决策：显式指定优先；PATCH 默认 strategic-merge；其他带 body 默认 JSON。 */
    private static String bodyType(String method, String body, String contentType) {
        if (!notBlank(body)) return null; // 无 body：不带 Content-Type
        if (notBlank(contentType)) return contentType.trim();
        return "PATCH".equalsIgnoreCase(method) ? PATCH_STRATEGIC : "application/json";
    }

    /**
     * 判定 DELETE 目标是否指向<b>具名对象</b>。结构化解析路径：剥掉 query，定位第一个
     * 形如 {@code v<digits>[alpha|beta<digits>]} 的版本段（同时覆盖 {@code /api/v1/…} 核心组与
     * {@code /apis/{group}/{version}/…} 命名组）；其后第一段若是 {@code namespaces} 且后面还有资源段，就跳过「ns + 名字」
     * （{@code namespaces/{ns}/{resource}/{name}}），否则直接是 {@code {resource}}；再要求其后还有一段
     * ——即资源类型之后紧跟对象名，才算指向具名对象。这样 {@code …/namespaces/default/pods/nginx} 与
     * {@code …/deployments/web} 放行，而 {@code …/pods}（含 {@code namespaces/{ns}/pods}）这类集合端点拒绝。
     * 找不到版本段或路径恰为版本根时不做拦截。
     */
    private static boolean targetsNamedResource(String path) {
        String p = path == null ? "" : path.trim();
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        String[] seg = p.replaceAll("/+$", "").split("/");
        // 在各段中找第一个版本段：/api/v1/… → v1 在下标 2；/apis/{g}/{v}/… → {v} 在下标 3
        int vi = -1;
        for (int i = 0; i < seg.length; i++) {
            if (seg[i].matches("v[0-9]+(?:(?:alpha|beta)[0-9]+)?")) {
                vi = i;
                break;
            }
        }
        if (vi < 0 || vi + 1 >= seg.length) {
            // 缺版本段或恰为版本根（/api/v1、/apis/{g}/{v}）→ 不做拦截
            return true;
        }
        int idx = vi + 1;                               // 版本之后的第一段（namespaces 或 resource）
        if ("namespaces".equals(seg[idx]) && idx + 2 < seg.length) {
            idx = idx + 2;                              // 跳过 namespaces/{ns} → 应落在 {resource}
        }
        return idx + 1 < seg.length;                    // resource 之后仍有一段 ＝ 具名对象
    }

    /** 受支持的写方法副本（{@link #WRITE_METHODS} 的防篡改拷贝）。 */
    public static String[] writeMethods() {
        return WRITE_METHODS.clone();
    }

    private static boolean isWriteMethod(String upperMethod) {
        for (String m : WRITE_METHODS) {
            if (m.equals(upperMethod)) return true;
        }
        return false;
    }

    /** 把响应体压成一行内联简短文本，便于写进错误消息。 */
    private static String inlineBody(RestTransport.Result r, int maxChars) {
        String text = r.text(maxChars).value().replaceAll("\\s+", " ").trim();
        return text.isEmpty() ? "（响应体为空）" : text;
    }

    private KubernetesConnectConfig toConfig(Map<String, Object> config) {
        if (config == null) throw new ConnectorAccessException("Kubernetes 连接配置为空");
        return BeanUtil.toBean(config, KubernetesConnectConfig.class);
    }

    private String requireText(String v, String message) {
        if (!notBlank(v)) throw new ConnectorAccessException(message);
        return v;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

}
