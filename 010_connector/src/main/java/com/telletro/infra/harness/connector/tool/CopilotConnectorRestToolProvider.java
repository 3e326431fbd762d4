/*
 * Exposes six agent tools that call GitLab, Kubernetes and S3-compatible object storage through
 * connector adapters, with a read tool and a high-risk write tool for each system. Every tool
 * method runs the same sequence: take the start time and argument map, resolve the connector,
 * require an adapter of the matching type, let the adapter make the HTTP call, render the result
 * as text, record an audit outcome against a per-tool argument whitelist, and return success. Any
 * exception goes to the base class fail path instead. Rendering chooses between a redirect notice,
 * a binary body saved under the session workspace, or inline text capped by the inline limit,
 * which is the only thing the optional RestTransport bean supplies.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.adapter.GitlabConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.KubernetesConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.S3ConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.support.RestTransport;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.enums.ExecutionStatus;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用类 REST 系统的 ReAct 工具：GitLab / K8s / 对象存储。
 *
 * <table>
 *   <tr><th>工具</th><th>方法集</th><th>hitl</th><th>风险</th></tr>
 *   <tr><td>connector_gitlab_read</td><td>GET</td><td>否</td><td>只读</td></tr>
 *   <tr><td>connector_gitlab_write</td><td>POST/PUT/PATCH/DELETE</td><td>是</td><td>对外写</td></tr>
 *   <tr><td>connector_k8s_get</td><td>GET</td><td>否</td><td>只读</td></tr>
 *   <tr><td>connector_k8s_mutate</td><td>POST/PUT/PATCH/DELETE</td><td>是</td><td>对外写</td></tr>
 *   <tr><td>connector_oss_read</td><td>GET/HEAD</td><td>否（二进制对象落盘）</td><td>只读</td></tr>
 *   <tr><td>connector_oss_write</td><td>PUT 上传 / DELETE 删除</td><td>是</td><td>对外写</td></tr>
 * </table>
 *
 * <p>本类只管"参数 → adapter → 结果 → 审计"，连接器解析、审计与工作区落盘由
 * {@link CopilotConnectorToolBase} 与各 adapter 处理。</p>
 */
@CopilotToolProvider(category = "connector", categoryLabel = "外部系统连接", trust = "external")
public class CopilotConnectorRestToolProvider extends CopilotConnectorToolBase {

    /** 二进制响应落盘子目录（相对会话工作目录）。 */
    private static final String DOWNLOAD_DIR = "downloads";

    /** 内联回灌阈值兜底（transport 不可用时）。 */
    private static final int DEFAULT_INLINE_CHARS = 20_000;

    /** 各工具的审计参数白名单。 */
    private static final String[] GITLAB_READ_ARG_WHITELIST = {"connector_id", "path"};
    /**
     * Audit whitelist for the GitLab write tool: the read whitelist plus the verb and the JSON
     * body, so the audit record can show what was sent.
     */
    private static final String[] GITLAB_WRITE_ARG_WHITELIST = {"connector_id", "method", "path", "body"};
    /**
     * The K8s read tool takes the same two arguments as the GitLab read tool, so its whitelist
     * matches it.
     */
    private static final String[] K8S_GET_ARG_WHITELIST = {"connector_id", "path"};
    /**
     * Adds content_type because a K8s PATCH can carry an explicit patch type, and the audit record
     * should show which one was used.
     */
    private static final String[] K8S_MUTATE_ARG_WHITELIST = {"connector_id", "method", "path", "body", "content_type"};

    /** 对象存储工具的审计参数白名单。 */
    private static final String[] OSS_READ_ARG_WHITELIST = {"connector_id", "method", "bucket", "key", "query"};
    /**
     * Lists content, but connector_oss_write never puts content into its args map. Only
     * content_type and file_path describe an upload in practice.
     */
    private static final String[] OSS_WRITE_ARG_WHITELIST = {"connector_id", "method", "bucket", "key", "content", "content_type", "file_path"};

    /** 可选注入；缺失时内联阈值退回 {@link #DEFAULT_INLINE_CHARS}。 */
    @Autowired(required = false)
    private RestTransport transport;

    // =========================================================================
    // GitLab
    // =========================================================================

    @CopilotTool(displayName = "读取GitLab", description =
            "调用 GitLab REST API（v4）做只读查询，仅允许 GET。\n" + "path 必须以 /api/v4/ 开头（省略前缀时会自动补上），可自带查询串；常见用法：\n" + "  /api/v4/projects?membership=true&per_page=20   我参与的项目\n" + "  /api/v4/projects/182/merge_requests?state=opened  某项目的开放 MR\n" + "  /api/v4/projects/182/repository/files/README.md/raw?ref=main  取仓库文件原文\n" + "列表接口默认每页 20 条，用 page / per_page 翻页（per_page 上限 100），必要时加 order_by 与 sort。\n" + "响应超出内联阈值会被截断，需要完整内容请缩小查询范围（加 per_page、加搜索条件）。\n" + "任何写操作（建 MR、评论、改文件）都不在本工具范围，请用 connector_gitlab_write（会弹确认卡）。\n\n" + "示例：connector_gitlab_read({ connector_id: \"gitlab_internal\", path: \"/api/v4/projects?membership=true\" })")
    public ToolCallResult connector_gitlab_read(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "GitLab 连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "path", value = "API 路径，形如 /api/v4/projects/182/issues?per_page=20") String path, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // The tool name is held in a local so the audit call and the fail path always log the same
        // identifier.
        final String toolName = "connector_gitlab_read";
        // The start time is taken before connector resolution, so the recorded cost covers
        // resolution, the HTTP call and rendering together.
        long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "path", path);
        // Declared outside the try so the catch block can pass whatever was resolved to fail. It
        // stays null when resolveForUse itself throws.
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            // requireAdapter is given both the expected ConnectorType and the adapter class, so a
            // connector code of another type cannot be used through this tool.
            GitlabConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.GITLAB, GitlabConnectorAdapter.class);
            // The adapter reads the normalized path, not the raw argument. The same normalized
            // string is also shown in the rendered header and the audit summary.
            String target = GitlabConnectorAdapter.normalizePath(path);
            RestTransport.Result result = adapter.read(resolved.config(), target);
            // The verb is the literal GET here because this tool only ever reads.
            String text = render(ctx, "GET", target, result);
            // The outcome is built after render returns, so the cost also includes any time spent
            // saving a binary body to the workspace.
            audit(resolved, toolName, args, GITLAB_READ_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            // Success is returned even when the HTTP status is an error. The status appears in the
            // text, and only the audit outcome records FAILED.
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // Every exception thrown by resolution, the adapter or rendering ends up here, so the
            // tool never throws to its caller.
            return fail(resolved, toolName, args, GITLAB_READ_ARG_WHITELIST, e, start, ctx);
        }
    }

    /**
     * hitl = true and riskLevel = "high" mark this tool as needing confirmation. The method body
     * itself asks for none.
     */
    @CopilotTool(displayName = "写入GitLab", description =
            "调用 GitLab REST API（v4）做写操作：POST / PUT / PATCH / DELETE。\n" + "属于高危对外写：调用前会向用户推送确认卡，展示动词、path 与请求体，确认后才发出。\n" + "body 为 JSON 文本（GET 不接受 body，请改用 connector_gitlab_read）。\n" + "建议先用 connector_gitlab_read 确认目标对象存在、ID 正确 —— 写错了不会报错给你第二次机会的场景\n" + "往往是「更新到了别的对象」。\n" + "常见用法：\n" + "  POST /api/v4/projects/182/issues { \"title\": \"xx\", \"description\": \"yy\" }\n" + "  POST /api/v4/projects/182/merge_requests/9/notes { \"body\": \"评审意见\" }\n" + "  PUT  /api/v4/projects/182 { \"description\": \"新描述\" }\n" + "删除类操作（DELETE）请逐条向用户复述将被删除的对象名称再发起调用。\n\n" + "示例：connector_gitlab_write({ connector_id: \"gitlab_internal\", method: \"POST\", path: \"/api/v4/projects/182/issues\", body: \"{\\\"title\\\":\\\"登录页偶发500\\\"}\" })", hitl = true, riskLevel = "high")
    public ToolCallResult connector_gitlab_write(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "GitLab 连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "method", value = "HTTP 方法：POST / PUT / PATCH / DELETE") String method, @ToolParam(name = "path", value = "API 路径，形如 /api/v4/projects/182/issues") String path, @ToolParam(name = "body", value = "JSON 请求体（DELETE 可留空）", required = false) String body, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // The write tools repeat the read flow step for step. Only the adapter call, the verb
        // shown and the whitelist differ.
        final String toolName = "connector_gitlab_write";
        long start = System.currentTimeMillis();
        // argsOf gets the raw method, path and body, before any normalization, so the audit sees
        // what the model actually passed.
        Map<String, Object> args = argsOf(connectorId, "method", method, "path", path, "body", body);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            GitlabConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.GITLAB, GitlabConnectorAdapter.class);
            String target = GitlabConnectorAdapter.normalizePath(path);
            // The raw method string is passed on unchanged. Checking which verbs are allowed is
            // left to the adapter.
            RestTransport.Result result = adapter.write(resolved.config(), method, target, body);
            // verbOf only affects the rendered header. A null or blank method is shown as REQ
            // there, while the adapter still receives the original value.
            String text = render(ctx, verbOf(method), target, result);
            audit(resolved, toolName, args, GITLAB_WRITE_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // The same whitelist is used on both paths, so a failed write is audited with the same
            // fields as a successful one.
            return fail(resolved, toolName, args, GITLAB_WRITE_ARG_WHITELIST, e, start, ctx);
        }
    }

    // =========================================================================
    // Kubernetes
    // =========================================================================

    @CopilotTool(displayName = "查询K8s资源", description =
            "调用 Kubernetes API Server 做只读查询，仅允许 GET。\n" + "path 必须在 /api/ 或 /apis/ 组内（另可访问 /version），常见用法：\n" + "  /api/v1/namespaces                        命名空间列表\n" + "  /api/v1/namespaces/default/pods           某命名空间的 Pod\n" + "  /apis/apps/v1/namespaces/default/deployments/nginx   单个 Deployment\n" + "  /api/v1/namespaces/default/pods/nginx/log 容器日志（可加 ?tailLines=200&previous=true）\n" + "  /apis/metrics.k8s.io/v1beta1/namespaces/default/pods  资源占用（需集群装了 metrics-server）\n" + "watch=true 的长连接订阅不被支持（工具需要一次调用一个结果）；\n" + "需要持续观察请改用一次性 list，或用定时任务周期性调用。\n" + "列表很大时请收紧条件：指定命名空间、指定对象名、用 labelSelector / fieldSelector、加 limit。\n\n" + "示例：connector_k8s_get({ connector_id: \"k8s_test\", path: \"/api/v1/namespaces/default/pods\" })")
    public ToolCallResult connector_k8s_get(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "Kubernetes 连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "path", value = "API 路径，形如 /api/v1/namespaces/default/pods") String path, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Mirrors connector_gitlab_read, using the Kubernetes adapter and its own path
        // normalization.
        final String toolName = "connector_k8s_get";
        long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "path", path);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            // The check is against ConnectorType.K8S, so passing a GitLab connector code to this
            // tool fails here, before any request is made.
            KubernetesConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.K8S, KubernetesConnectorAdapter.class);
            String target = KubernetesConnectorAdapter.normalizePath(path);
            // Only adapter.get is reachable from this tool, so the method is fixed to a read.
            RestTransport.Result result = adapter.get(resolved.config(), target);
            String text = render(ctx, "GET", target, result);
            audit(resolved, toolName, args, K8S_GET_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, K8S_GET_ARG_WHITELIST, e, start, ctx);
        }
    }

    /**
     * Same confirmation flags as the GitLab write tool, because a mutation can change or delete
     * cluster objects.
     */
    @CopilotTool(displayName = "变更K8s资源", description =
            "调用 Kubernetes API Server 做变更：POST / PUT / PATCH / DELETE。\n" + "属于高危对外写：调用前会向用户推送确认卡，展示动词、path 与请求体，确认后才发出。\n" + "PATCH 默认按内置资源的 strategic-merge-patch 发送；<b>操作 CRD 资源必须显式传\n" + "content_type=application/merge-patch+json</b>，否则 API Server 会直接拒绝。\n" + "PUT 需要完整对象，建议先 connector_k8s_get 拿到现状、只改必要字段后整对象回传\n" + "（并保留 metadata.resourceVersion，否则会被拒绝）。\n" + "DELETE 必须指向具名对象（如 /api/v1/namespaces/default/pods/nginx）；\n" + "对集合（末段是资源复数名）的删除会被拒绝 —— 那一次调用能清掉整个命名空间的工作负载。\n" + "扩容用 PATCH + {\"spec\":{\"replicas\":3}} 即可，不必重启整个 Deployment。\n" + "请在发起调用前向用户复述：目标集群、命名空间、资源类型与对象名。\n\n" + "示例：connector_k8s_mutate({ connector_id: \"k8s_test\", method: \"PATCH\", path: \"/apis/apps/v1/namespaces/default/deployments/web\", body: \"{\\\"spec\\\":{\\\"replicas\\\":3}}\" })", hitl = true, riskLevel = "high")
    public ToolCallResult connector_k8s_mutate(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "Kubernetes 连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "method", value = "HTTP 方法：POST / PUT / PATCH / DELETE") String method, @ToolParam(name = "path", value = "API 路径，须指向具体对象（DELETE 时尤其如此）") String path, @ToolParam(name = "body", value = "JSON 请求体（DELETE 可留空）", required = false) String body, @ToolParam(name = "content_type", value = "PATCH 的补丁类型；CRD 资源须填 application/merge-patch+json（可选）", required = false) String contentType, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_k8s_mutate";
        long start = System.currentTimeMillis();
        // content_type is recorded even when it is null, so the audit shows whether a patch type
        // was chosen explicitly.
        Map<String, Object> args = argsOf(connectorId, "method", method, "path", path, "body", body, "content_type", contentType);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            KubernetesConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.K8S, KubernetesConnectorAdapter.class);
            String target = KubernetesConnectorAdapter.normalizePath(path);
            // contentType is forwarded as given. Any default patch type is decided by the adapter,
            // not here.
            RestTransport.Result result = adapter.mutate(resolved.config(), method, target, body, contentType);
            String text = render(ctx, verbOf(method), target, result);
            audit(resolved, toolName, args, K8S_MUTATE_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, K8S_MUTATE_ARG_WHITELIST, e, start, ctx);
        }
    }

    // =========================================================================
    // 对象存储（S3 兼容）
    // =========================================================================

    @CopilotTool(displayName = "读取对象存储", description =
            "调用 S3 兼容对象存储做只读操作（GET / HEAD），请求已由服务端完成 SigV4 签名。\n" + "兼容 AWS S3 / MinIO / 腾讯 COS / 七牛 / Cloudflare R2 / 华为 OBS 等；\n" + "阿里云 OSS 用的是自家 OSS4 签名，除非该实例明确提供 S3 兼容端点，否则不要走本工具。\n" + "bucket 留空时使用连接器配置的默认桶。三种典型用法：\n" + "  只给 bucket、不给 key，query=list-type=2&prefix=logs/&max-keys=100   列对象\n" + "  给 key                                                                下载对象\n" + "  method=HEAD 给 key                                                    只看元信息（大小、类型、修改时间）\n" + "bucket 与 key 都不能包含 ..（会被拒绝），也不能用 / 开头写绝对路径。\n" + "文本对象直接内联返回；二进制对象（图片、压缩包等）会保存到会话工作目录并只回路径，\n" + "随后用 read_file 查看文本类内容、用 publish_file_artifact 交付文件给用户。\n" + "不带 bucket 且不带 key 时是 ListBuckets（部分桶级授权的凭据不可用，会返回 403）。\n\n" + "示例：connector_oss_read({ connector_id: \"oss_minio\", query: \"list-type=2&prefix=report/&max-keys=20\" })\n" + "     connector_oss_read({ connector_id: \"oss_minio\", bucket: \"logs\", key: \"2026/09/app.log\" })")
    public ToolCallResult connector_oss_read(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "对象存储连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "method", value = "GET（默认）或 HEAD（只取元信息）", required = false) String method, @ToolParam(name = "bucket", value = "桶名（可选，留空用连接器配置的默认桶）", required = false) String bucket, @ToolParam(name = "key", value = "对象 key（可选；不传则按桶/服务根做列举）", required = false) String key, @ToolParam(name = "query", value = "查询串，如 list-type=2&prefix=logs/&max-keys=100（可选）", required = false) String query, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Unlike the other tools, the object-storage tools build their display target from bucket,
        // key and query rather than from a path.
        final String toolName = "connector_oss_read";
        long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "method", method, "bucket", bucket, "key", key, "query", query);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            S3ConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.OSS, S3ConnectorAdapter.class);
            // A null or blank method becomes GET. Any other value is trimmed and upper-cased with
            // Locale.ROOT, so "head" is sent as HEAD.
            String verb = method == null || method.isBlank() ? "GET" : method.trim().toUpperCase(Locale.ROOT);
            RestTransport.Result result = adapter.read(resolved.config(), verb, bucket, key, query);
            // The target is built from the raw arguments after the call. A blank bucket is
            // therefore shown with a placeholder label instead of the bucket the adapter actually
            // used.
            String target = describeResource(bucket, key, query);
            String text = render(ctx, verb, target, result);
            audit(resolved, toolName, args, OSS_READ_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // As in the other tools, a failure here carries no HTTP result; fail receives only the
            // exception and the start time.
            return fail(resolved, toolName, args, OSS_READ_ARG_WHITELIST, e, start, ctx);
        }
    }

    /**
     * Confirmation flags again, because a PUT can silently overwrite an object and a DELETE
     * removes one.
     */
    @CopilotTool(displayName = "写入对象存储", description =
            "调用 S3 兼容对象存储做写操作：PUT 上传、DELETE 删除对象。\n" + "属于高危对外写：调用前会向用户推送确认卡，展示桶、key 与内容摘要，确认后才发出。\n" + "上传二选一：小段文本用 content（直接写内容），工作目录里已有的文件用 file_path\n" + "（必须是本会话沙箱内的路径，服务端取字节后上传 —— 不能读服务器本地文件）。\n" + "content_type 留空按 application/octet-stream；上传网页/CSV 等被浏览器直接打开的对象时请明确写对，\n" + "否则会被当附件下载。\n" + "DELETE 必须给出具体 key：不带 key 等于删桶，本通道直接拒绝（建/删桶请走运维控制台）。\n" + "覆盖上传是<b>无提示</b>的：同 key  PUT 会直接替换旧对象且多数实现不开版本控制，\n" + "所以请先用 connector_oss_read 的 HEAD 确认对象是否已存在、并向用户复述将被覆盖的 key。\n" + "上传前请复述：目标桶、对象 key、大小。\n\n" + "示例：connector_oss_write({ connector_id: \"oss_minio\", method: \"PUT\", bucket: \"report\", key: \"daily/2026-09-13.md\", content: \"# 日报\\n...\" })\n" + "     connector_oss_write({ connector_id: \"oss_minio\", method: \"DELETE\", bucket: \"report\", key: \"daily/old.md\" })", hitl = true, riskLevel = "high")
    public ToolCallResult connector_oss_write(CopilotToolContext ctx, @ToolParam(name = "connector_id", value = "对象存储连接器编码（来自 connector_list）") String connectorId, @ToolParam(name = "method", value = "PUT（上传）或 DELETE（删除对象）") String method, @ToolParam(name = "bucket", value = "桶名（可选，留空用连接器配置的默认桶）", required = false) String bucket, @ToolParam(name = "key", value = "对象 key；DELETE 时必填") String key, @ToolParam(name = "content", value = "PUT 的文本内容（与 file_path 二选一）", required = false) String content, @ToolParam(name = "content_type", value = "对象类型，留空按 application/octet-stream（可选）", required = false) String contentType, @ToolParam(name = "file_path", value = "PUT 时改从会话工作目录取文件字节（可选）", required = false) String filePath, @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Unlike the read tool, the verb here has no default. A null method becomes an empty
        // string and reaches the adapter as that.
        final String toolName = "connector_oss_write";
        long start = System.currentTimeMillis();
        // The upload text is deliberately absent from args. Only the file path, content type and
        // target describe the upload in the audit.
        Map<String, Object> args = argsOf(connectorId, "method", method, "bucket", bucket, "key", key, "content_type", contentType, "file_path", filePath);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            S3ConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.OSS, S3ConnectorAdapter.class);
            // Upper-casing is done before the PUT checks below, so "put" and "Put" take the same
            // branches.
            String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
            // By default the body is the inline content as UTF-8. A non-blank file_path on a PUT
            // replaces it, even when content is also given.
            byte[] body = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
            // This branch only runs for PUT. For DELETE, file_path and content are ignored, and
            // the body passed on is whatever content held.
            if ("PUT".equals(verb) && filePath != null && !filePath.isBlank()) {
                // The bytes are read through the base class workspace helper, so the path is taken
                // relative to the session workspace. The false flag is passed as is.
                // The file's bytes are uploaded unchanged, so binary files arrive intact.
                body = loadFromWorkspace(ctx, filePath, false);
                // A content type is only filled in on the file_path branch. An inline content
                // upload with no content_type passes null on to the adapter.
                if (contentType == null || contentType.isBlank()) {
                    contentType = "application/octet-stream";
                }
            } else if ("PUT".equals(verb) && (content == null || content.isEmpty()) && !isFolderKey(key)) {
                // 既无 content 也无 file_path，且 key 不是目录占位对象：拒绝并提示正确用法
                throw new ConnectorAccessException("PUT 需要 content（文本内容）或 file_path（会话工作目录内的文件路径）二者之一；" + "如需创建一个空目录占位对象，请用末尾带 / 的 key（如 dir/sub/）");
            }
            // Example: PUT with key "dir/sub/" and no content gets past the check above and sends
            // a null body, creating an empty placeholder object.
            RestTransport.Result result = adapter.write(resolved.config(), verb, bucket, key, body, contentType);
            // The query is always null here because the write tool takes no query argument.
            String target = describeResource(bucket, key, null);
            String text = render(ctx, verb, target, result);
            audit(resolved, toolName, args, OSS_WRITE_ARG_WHITELIST, outcomeOf(result, target, start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // A missing-content PUT is rejected through this path as well, so the rejection is
            // audited with the write whitelist.
            return fail(resolved, toolName, args, OSS_WRITE_ARG_WHITELIST, e, start, ctx);
        }
    }

    // =========================================================================
    // 内部：渲染 / 审计
    // =========================================================================

    /**
     * 把 {@link RestTransport.Result} 渲染成 LLM 可读的文本。
     *
     * <ul>
     *   <li>重定向：不跟随，在正文里给出 Location 与再次发起调用的做法</li>
     *   <li>二进制：保存到会话工作目录并只回路径（无工作目录时不保存）</li>
     *   <li>文本：按内联阈值截断后直接返回</li>
     * </ul>
     */
    private String render(CopilotToolContext ctx, String verb, String target, RestTransport.Result result) {
        // Example header: GET /api/v4/projects → HTTP 200, followed by the reason phrase when one
        // is present, then the byte count and duration.
        StringBuilder head = new StringBuilder(verb).append(' ').append(target).append(" → HTTP ").append(result.status());
        // The reason is optional; without this check a null or blank reason would leave stray text
        // in the header.
        if (result.reason() != null && !result.reason().isBlank()) {
            head.append(' ').append(result.reason());
        }
        // The size and cost come from the transport result. They measure the HTTP exchange only,
        // not this method's rendering.
        head.append("（响应 ").append(result.size()).append(" 字节，耗时 ").append(result.costMs()).append(" ms）");

        // Redirects are handled first, so a redirect response whose body looks binary is still
        // reported as a redirect and nothing is saved.
        if (result.redirected()) {
            // The Location is shown but not followed. The model must issue a new call to that
            // address, which goes through the normal request path again.
            return head + "\n" + "本通道不自动跟随重定向（重定向目标是外部输入，跟着跳等于绕过出网校验）。\n" + "Location: " + (result.location().isBlank() ? "（响应未给出）" : result.location()) + "\n" + "确需继续，请对上面的地址再发起一次调用，会重新走出网校验。";
        }
        // Binary bodies are never inlined. They are either saved to a file or dropped with a
        // notice, depending on whether the session has a workspace.
        if (result.looksBinary()) {
            // Without a workspace the bytes are discarded, and only the declared content type is
            // reported.
            if (!workspaceAvailable(ctx)) {
                return head + "\n" + "响应是二进制内容（" + orPlaceholder(result.contentType(), "未声明类型") + "），" + "当前会话没有沙箱工作目录，未保存任何字节。";
            }
            // Files go under the downloads subdirectory with a name from downloadName. The path
            // returned by saveToWorkspace is what the model is told to publish.
            String path = saveToWorkspace(ctx, DOWNLOAD_DIR, downloadName(target), result.content());
            // The truncated flag here means the transport stopped reading at its response limit,
            // so the saved file may be incomplete.
            return head + "\n" + "响应是二进制内容，已保存到会话工作目录：\n" + path + "\n" + "类型: " + orPlaceholder(result.contentType(), "application/octet-stream") + "\n" + (result.truncated() ? "注意：已达到服务端单次响应读取上限，保存的是截断后的不完整内容。\n" : "") + "需要交付给用户请用 publish_file_artifact 发布上面的路径。";
        }
        // Text is decoded with the inline limit, 20000 characters when no transport bean is
        // present. The Decoded result says whether the text was cut.
        RestTransport.Decoded decoded = result.text(maxInlineChars());
        // A blank decoded body gets its own message, so the model can tell an empty response apart
        // from a rendering problem.
        if (decoded.value().isBlank()) {
            return head + "\n（响应体为空）";
        }
        // head.append returns the StringBuilder, and the + concatenation turns it into a String
        // before the truncation hint is added.
        return head.append("\n\n").append(decoded.value()) + (decoded.truncated() ? "\n\n（响应超出内联阈值已截断：请缩小查询范围，列表接口加 per_page / limit / labelSelector 等过滤条件）" : "");
    }

    /**
     * Turns an HTTP result into an audit outcome. The byte count and a one-line summary are
     * recorded whether the call succeeded or not.
     */
    private IConnectorExecutionService.Outcome outcomeOf(RestTransport.Result result, String target, long start) {
        // Measured from the tool's own start time, so the cost includes connector resolution, not
        // just the HTTP time reported in result.costMs.
        long cost = System.currentTimeMillis() - start;
        // The summary text is passed through summaryOf before it is stored, for example
        // "/api/v4/projects HTTP 404，响应 27 字节".
        String summary = summaryOf(target + " HTTP " + result.status() + "，响应 " + result.size() + " 字节");
        long bytes = result.size();
        // When result.ok() is false, the outcome is FAILED with the error "HTTP <status>", even
        // though the tool itself still returns success.
        return result.ok() ? IConnectorExecutionService.Outcome.ok(summary, null, bytes, cost) : new IConnectorExecutionService.Outcome(ExecutionStatus.FAILED, summary, null, bytes, cost, "HTTP " + result.status());
    }

    /** 把 bucket/key/query 渲染成"/bucket/key?query"形态，用于结果与审计摘要。 */
    private static String describeResource(String bucket, String key, String query) {
        // Example: bucket "logs", key "/dir/app.log", query "?prefix=a" gives
        // "/logs/dir/app.log?prefix=a". A blank bucket becomes the placeholder label instead.
        StringBuilder sb = new StringBuilder();
        sb.append('/').append(bucket == null || bucket.isBlank() ? "(默认桶)" : bucket.trim());
        if (key != null && !key.isBlank()) {
            // Leading slashes are stripped from the key so that exactly one separator follows the
            // bucket, however many slashes the key starts with.
            sb.append('/').append(key.trim().replaceAll("^/+", ""));
        }
        if (query != null && !query.isBlank()) {
            // Leading question marks are stripped so a query passed as "?list-type=2" does not end
            // up as "??list-type=2".
            sb.append('?').append(query.trim().replaceAll("^\\?+", ""));
        }
        return sb.toString();
    }

    /** 末尾带 / 的 key 视为目录占位对象，允许空内容。 */
    private static boolean isFolderKey(String key) {
        // The key is trimmed first, so "dir/ " also counts as a folder key. A null key never does.
        return key != null && key.trim().endsWith("/");
    }

    /**
     * The transport is optional, so the inline limit falls back to the constant when no bean was
     * injected.
     */
    private int maxInlineChars() {
        return transport == null ? DEFAULT_INLINE_CHARS : transport.maxInlineChars();
    }

    /**
     * Display-only verb normalization: a null or blank method gives REQ, and anything else is
     * trimmed and upper-cased with Locale.ROOT.
     */
    private String verbOf(String method) {
        return method == null || method.isBlank() ? "REQ" : method.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * 二进制落盘文件名：`<path 短哈希>-<末段文件名>`。
     *
     * <p>短哈希把同名但不同路径的产物区分开。</p>
     */
    private String downloadName(String target) {
        // A null target is treated as empty, which ends up named "response" below.
        String pure = target == null ? "" : target.trim();
        // The query is cut off before hashing, so two targets that differ only in their query
        // string get the same file name.
        int query = pure.indexOf('?');
        if (query >= 0) {
            pure = pure.substring(0, query);
        }
        // Trailing slashes are removed, so "/logs/" yields the segment "logs" instead of an empty
        // last segment.
        pure = pure.replaceAll("/+$", "");
        // Finds the start of the last path segment. If there is no slash, or the path ends at the
        // slash, there is no usable segment.
        int slash = pure.lastIndexOf('/');
        // Example: "/report/a.png" gives "a.png", while "" gives "response" because it contains no
        // slash.
        String segment = (slash < 0 || slash >= pure.length() - 1) ? "response" : pure.substring(slash + 1);
        // Masking with 0xFFFFFF keeps the low 24 bits and a non-negative value, so %06x always
        // prints exactly six hex digits, for example "0a1b2c-a.png".
        return String.format("%06x-", pure.hashCode() & 0xFFFFFF) + segment;
    }

    /**
     * Used for optional header fields such as the content type, where blank and null are both
     * replaced with a readable default.
     */
    private String orPlaceholder(String value, String placeholder) {
        return value == null || value.isBlank() ? placeholder : value;
    }
}
