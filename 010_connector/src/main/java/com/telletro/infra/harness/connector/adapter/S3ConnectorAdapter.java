/*
 * Adapts an S3-compatible object store into the connector framework. Each entry point turns the
 * raw config map into an S3ConnectConfig, checks the verb and the bucket/key shape, and then
 * passes through call. There the path and the canonical query are built, the request is signed
 * with AWS SigV4, and it is sent through the shared RestTransport. testConnection reuses call with
 * a GET and, if that fails, makes a second GET against the default bucket. read and write never
 * run validate, so call rechecks the endpoint and both keys on every request.
 */
package com.telletro.infra.harness.connector.adapter;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.AwsSigV4Signer;
import com.telletro.infra.harness.connector.adapter.support.RestTransport;
import com.telletro.infra.harness.connector.dto.S3ConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对象存储连接器适配器（RestTransport + AWS Signature V4）：S3 协议的兼容存储。
 *
 * <h3>开放方式</h3>
 * 本适配器只认 <b>「桶 + 对象 key + 请求方法 + 查询串 + 请求体」</b>——
 * <ul>
 *   <li><b>读通道</b> {@code connector_oss_read}：方法仅限 {@code GET / HEAD}，桶/key 各校验。</li>
 *   <li><b>写通道</b> {@code connector_oss_write}：方法仅限 {@code PUT / DELETE}，DELETE 必须带对象 key（不接受删桶）。</li>
 * </ul>
 *
 * <h3>安全</h3>
 * <ul>
 *   <li>access_key / secret_key 仅用于 AWS SigV4 出站签名，不出现在错误消息中。</li>
 *   <li>桶名与 key 在适配器层校验（禁 {@code ..}、反斜杠、非法桶名字符）。</li>
 * </ul>
 */
@Slf4j
@Component
public class S3ConnectorAdapter implements ConnectorAdapter {

    /** 桶命名规则（S3 通用子集）：小写字母 / 数字 / 点 / 连字符，3–63 位，首尾为字母或数字。 */
    private static final Pattern BUCKET_NAME = Pattern.compile("^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$");

    /**
     * Both whitelists leave the class only as clones through readMethods and writeMethods, so
     * outside code cannot change which verbs isAllowed accepts.
     */
    private static final String[] READ_METHODS = {"GET", "HEAD"};
    private static final String[] WRITE_METHODS = {"PUT", "DELETE"};

    @Autowired
    private RestTransport transport;

    @Override
    public ConnectorType type() {
        return ConnectorType.OSS;
    }

    @Override
    public void validate(Map<String, Object> config) {
        S3ConnectConfig cfg = toConfig(config);
        requireText(cfg.getEndpoint(), "对象存储配置缺少 endpoint（如 https://s3.amazonaws.com、https://minio.internal:9000）");
        requireText(cfg.getAccessKey(), "对象存储配置缺少 accessKey（Access Key ID）");
        requireText(cfg.getSecretKey(), "对象存储配置缺少 secretKey（Secret Access Key，SigV4 签名必需）");
        transport.resolve(cfg.getEndpoint(), "/");   // 非法 endpoint 提前判死
        if (notBlank(cfg.getDefaultBucket())) {
            checkBucket(cfg.getDefaultBucket());
        }
    }

    @Override
    public String summary(Map<String, Object> config) {
        S3ConnectConfig cfg = toConfig(config);
        if (!notBlank(cfg.getEndpoint())) {
            return "oss";
        }
        String base = cfg.getEndpoint().trim().replaceAll("/+$", "");
        return notBlank(cfg.getDefaultBucket()) ? base + "/" + cfg.getDefaultBucket().trim() : base;
    }

    @Override
    public String testConnection(Map<String, Object> config) {
        S3ConnectConfig cfg = toConfig(config);
        // toConfig has already run, so a null config fails there with the empty-config message
        // before validate is reached.
        validate(config);
        // bucket is null here, and the config passed omits defaultBucket, so resolveBucket yields
        // null and the path is always "/".
        RestTransport.Result list = call(BeanUtil.toBean(config, S3ConnectConfig.class,
                CopyOptions.create().setIgnoreProperties("defaultBucket")), "GET", null, null, null, null, null);
        if (list.ok()) {
            // This counts the <Name> elements in the first 200000 characters of the response body.
            // For example, a listing with three <Name> tags reports 3.
            int buckets = countOccurrences(list.text(200_000).value(), "<Name>");
            return "对象存储认证成功（" + summary(config) + "），当前凭据可见 " + buckets
                    + " 个 Bucket，耗时 " + list.costMs() + " ms";
        }
        // ListBuckets 失败时凭据可能只有桶级授权：填了默认桶则探测该桶，仍失败才判不通过
        if (notBlank(cfg.getDefaultBucket())) {
            RestTransport.Result probe = call(cfg, "GET", cfg.getDefaultBucket(), null, "max-keys=1", null, null);
            if (probe.ok()) {
                return "对象存储认证成功（" + summary(config) + "）。ListBuckets 未获授权（HTTP "
                        + list.status() + "），但默认桶 " + cfg.getDefaultBucket().trim()
                        + " 可正常访问，属桶级授权配置，耗时 " + probe.costMs() + " ms";
            }
            throw new ConnectorAccessException("对象存储连接测试失败：ListBuckets HTTP " + list.status()
                    + "，默认桶探测 HTTP " + probe.status() + " —— " + inlineBody(probe, 400));
        }
        // The 403 hint is reached only when no default bucket is configured, because the
        // default-bucket branch above always returns or throws.
        if (list.status() == 403) {
            throw new ConnectorAccessException("对象存储返回 403，Access Key 无 ListBuckets 权限。"
                    + "若该凭据仅授权了指定桶，请在连接器配置里填写 defaultBucket 后重试");
        }
        throw new ConnectorAccessException("对象存储连接测试失败（HTTP " + list.status() + "）："
                + inlineBody(list, 500));
    }

    /** 经读通道执行：仅 GET / HEAD；桶 / 对象 key 各校验；查询串经 SigV4 规范化后转发。 */
    public RestTransport.Result read(Map<String, Object> config, String method, String bucket,
                                     String objectKey, String query) {
        // A null or blank method defaults to GET, and the verb is upper-cased with the ROOT
        // locale. For example, " head " becomes "HEAD".
        String verb = (method == null || method.isBlank()) ? "GET" : method.trim().toUpperCase(Locale.ROOT);
        if (!isAllowed(READ_METHODS, verb)) {
            throw new ConnectorPolicyException("connector_oss_read 仅支持 GET / HEAD，当前为 " + verb
                    + "；写操作请用 connector_oss_write（需用户确认）");
        }
        return call(toConfig(config), verb, bucket, objectKey, query, null, null);
    }

    /** 经写通道执行：仅 PUT（上传）/ DELETE（删除对象）。 */
    public RestTransport.Result write(Map<String, Object> config, String method, String bucket,
                                      String objectKey, byte[] body, String contentType) {
        // Unlike read there is no default verb. A null method becomes "", which fails the
        // whitelist check.
        String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!isAllowed(WRITE_METHODS, verb)) {
            throw new ConnectorPolicyException("不支持的对象存储写方法：" + method
                    + "，仅允许 PUT / DELETE（POST 类操作如分片上传、表单上传暂不经此通道开放）");
        }
        // This blocks a DELETE with an empty key. Without the check, pathOf would produce only
        // "/bucket" (possibly filled from defaultBucket), and the request would target the bucket
        // itself.
        if ("DELETE".equals(verb) && !notBlank(objectKey)) {
            throw new ConnectorPolicyException(
                    "DELETE 必须指定对象 key；不带 key 等于删除整个 Bucket，本通道不接受删桶"
                            + "（建桶/删桶属运维操作，请在控制台完成）");
        }
        S3ConnectConfig cfg = toConfig(config);
        // The content type goes only to PUT; DELETE gets null. A blank contentType falls back to
        // application/octet-stream.
        String ct = notBlank(contentType) ? contentType.trim() : "application/octet-stream";
        return call(cfg, verb, bucket, objectKey, null, body, "PUT".equals(verb) ? ct : null);
    }

    // ========================= internals =========================

    private RestTransport.Result call(S3ConnectConfig cfg, String method, String bucket, String objectKey,
                                      String query, byte[] body, String contentType) {
        requireText(cfg.getEndpoint(), "对象存储配置缺少 endpoint");
        requireText(cfg.getAccessKey(), "对象存储配置缺少 accessKey");
        requireText(cfg.getSecretKey(), "对象存储配置缺少 secretKey");
        // pathOf validates both the bucket and the key, so a bad name throws before any signing or
        // network work.
        String path = pathOf(resolveBucket(cfg, bucket), objectKey);
        // 规范化后的查询串既用于签名又拼进 URL，保证两者一致；空串不带 "?"
        String canonicalQuery = AwsSigV4Signer.canonicalizeQuery(trimQuery(query));
        String requestTarget = canonicalQuery.isEmpty() ? path : path + "?" + canonicalQuery;
        URI uri = transport.resolve(cfg.getEndpoint(), requestTarget);
        // An empty payload sends no body bytes, and it also stops content-type from being
        // attached.
        byte[] payload = body == null ? new byte[0] : body;
        // The signature covers the final URI, including the canonical query, with no extra signed
        // headers.
        Map<String, String> signed = AwsSigV4Signer.sign(method, "s3", cfg.effectiveRegion(),
                cfg.getAccessKey(), cfg.getSecretKey(), uri, Map.of(), payload);
        // The signed headers are copied into a LinkedHashMap so that content-type can be added.
        // content-type is put in after signing, so it is not among the signed headers.
        Map<String, String> headers = new LinkedHashMap<>(signed);
        // 有请求体时附带 Content-Type
        if (payload.length > 0 && notBlank(contentType)) {
            headers.put("content-type", contentType);
        }
        return transport.send(uri, method, payload, contentType, headers, true);
    }

    /**
     * Examples: bucket "logs" with key "/a/b.txt" gives "/logs/a/b.txt". A key with no bucket
     * gives "/a/b.txt". Both blank gives "/".
     */
    private String pathOf(String bucket, String objectKey) {
        StringBuilder path = new StringBuilder();
        if (notBlank(bucket)) {
            path.append('/').append(checkBucket(bucket));
        }
        if (notBlank(objectKey)) {
            path.append('/').append(checkKey(objectKey));
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    private String resolveBucket(S3ConnectConfig cfg, String bucket) {
        // An explicit bucket always wins over defaultBucket, and both are trimmed. A
        // whitespace-only default becomes "", which pathOf then skips.
        return notBlank(bucket) ? bucket.trim() : (cfg.getDefaultBucket() == null ? null : cfg.getDefaultBucket().trim());
    }

    /**
     * 对象 key 校验：去掉前导 {@code /}，禁路径穿越 {@code ..} 与反斜杠；其余字符不限。
     */
    public static String checkKey(String key) {
        // key must not be null. pathOf calls this only after notBlank has passed.
        String trimmed = key.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        // This is reached when the key holds only slashes, such as "///". The loop above strips
        // all leading slashes, not just one.
        if (trimmed.isEmpty()) {
            throw new ConnectorAccessException("对象 key 为空（只填了前导斜杠）");
        }
        if (trimmed.contains("\\")) {
            throw new ConnectorPolicyException("对象 key 不允许包含反斜杠：\\ 在部分实现里会被当作路径分隔符解析");
        }
        // Only exact ".." segments are rejected. "a..b" and "a//b" pass, while "a/../b" and "../x"
        // throw.
        for (String segment : trimmed.split("/")) {
            if ("..".equals(segment)) {
                throw new ConnectorPolicyException("对象 key 不允许包含 .. 路径段（越权访问其他目录/桶）：" + key);
            }
        }
        return trimmed;
    }

    /** 桶名校验：S3 通用命名子集 + 禁路径穿越。 */
    public static String checkBucket(String bucket) {
        String b = bucket.trim();
        // The pattern accepts consecutive dots, so "my..bucket" matches it. The separate contains
        // check below is what rejects that name.
        if (!BUCKET_NAME.matcher(b).matches()) {
            throw new ConnectorPolicyException("桶名不合法：" + bucket
                    + "。要求 3-63 位小写字母、数字、点或连字符，且首尾为字母或数字（不允许 / 与 ..）");
        }
        if (b.contains("..")) {
            throw new ConnectorPolicyException("桶名不允许包含 ..：" + bucket);
        }
        return b;
    }

    /** 去首尾空白 + 去前导 {@code ?}。null 原样回去。 */
    private static String trimQuery(String query) {
        if (query == null) {
            return null;
        }
        String q = query.trim();
        // Only one leading "?" is removed, so "??a=1" yields "?a=1".
        return q.startsWith("?") ? q.substring(1) : q;
    }

    private static boolean isAllowed(String[] allowed, String verb) {
        for (String a : allowed) {
            if (a.equals(verb)) {
                return true;
            }
        }
        return false;
    }

    private static int countOccurrences(String text, String token) {
        int n = 0;
        // The search resumes after the end of each match, so occurrences are counted without
        // overlap.
        for (int i = text.indexOf(token); i >= 0; i = text.indexOf(token, i + token.length())) {
            n++;
        }
        return n;
    }

    private static String inlineBody(RestTransport.Result r, int max) {
        // The body is capped at max characters, and whitespace runs collapse to single spaces, so
        // a multi-line XML error body fits on one line of the exception message.
        String t = r.text(max).value().replaceAll("\\s+", " ").trim();
        return t.isEmpty() ? "（响应体为空）" : t;
    }

    /** 读方法白名单副本。 */
    public static String[] readMethods() {
        return READ_METHODS.clone();
    }

    /** 写方法白名单副本。 */
    public static String[] writeMethods() {
        return WRITE_METHODS.clone();
    }

    private S3ConnectConfig toConfig(Map<String, Object> config) {
        if (config == null) {
            throw new ConnectorAccessException("对象存储连接配置为空");
        }
        // BeanUtil fills S3ConnectConfig properties from the matching map keys. Keys that don't
        // match a property are not mapped.
        return BeanUtil.toBean(config, S3ConnectConfig.class);
    }

    private String requireText(String value, String message) {
        if (!notBlank(value)) {
            throw new ConnectorAccessException(message);
        }
        return value;
    }

    /**
     * A whitespace-only string counts as blank, so "  " fails requireText the same way null does.
     */
    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

}
