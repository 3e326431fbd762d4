/*
 * Exposes the blueprint export, precheck and import endpoints and passes the real work to the
 * injected service. Both export endpoints take the organization from the login token and reject
 * the request when it is missing. They build the same filter map and stamp the result with an
 * exportedFrom header. One then streams indented JSON as an attachment; the other translates it
 * through DeskBundleWriter into a Desk bundle with notes. Both inbound endpoints accept raw JSON
 * and run it through resolveInbound, so Desk bundles and plain blueprints reach the service in the
 * same shape. Any exception becomes an error result carrying its message.
 */
package com.telletro.infra.harness.business.blueprint.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.business.blueprint.compat.DeskBundleAdapter;
import com.telletro.infra.harness.business.blueprint.compat.DeskBundleWriter;
import com.telletro.infra.harness.business.blueprint.dto.Blueprint;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintPrecheck;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintReceipt;
import com.telletro.infra.harness.business.blueprint.service.IBusinessBlueprintService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务蓝图导出 / 预检 / 导入
 *
 *   - 出站：/export 导出蓝图 JSON 附件；/export/cowork 按 Cowork Desk 规范导出。
 *     导出范围按当前账号的组织身份确定，并写入包头 exportedFrom。
 *   - 入站：/precheck 导入前预检；/import 导入。
 *     接受 Blueprint 与 Cowork Desk 两种包：入口处经 {@link DeskBundleAdapter}
 *     判别包型并翻译为蓝图，再交给 service 处理。
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/blueprint")
public class BusinessBlueprintController {

    @Autowired
    private IBusinessBlueprintService blueprintService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Compact timestamp with one-second resolution, used only in suggested file names, so two
     * exports of the same code within one second get the same name.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    // ==================== 出站 ====================

    /**
     * 按过滤条件导出业务蓝图。组织身份取自当前登录账号，无需前端传 orgId。
     *
     * 查询参数：三类过滤（specDomainCodes / functionCodes / groupCodes），
     * 蓝图维度（blueprintCode / blueprintName / version）。
     *
     * 返回：带缩进的 {@link Blueprint} JSON，以附件头下发，便于前端直接下载。
     */
    @GetMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<byte[]> exportBlueprint(
            @RequestParam(required = false) List<String> specDomainCodes,
            @RequestParam(required = false) List<String> functionCodes,
            @RequestParam(required = false) List<String> groupCodes,
            @RequestParam(required = false) String blueprintCode,
            @RequestParam(required = false) String blueprintName,
            @RequestParam(required = false) String version) {

        // The organization decides what is exported, so without it the request ends with status
        // 400 and a plain-text message before the service is called.
        Long orgId = currentOrgId();
        if (orgId == null) {
            return badRequest("未获取到当前账号的组织身份，无法确定蓝图的导出范围");
        }

        try {
            Blueprint b = blueprintService.exportBlueprint(
                    exportFilter(specDomainCodes, functionCodes, groupCodes, blueprintCode, blueprintName, version),
                    orgId);
            // The exportedFrom header is set after the service returns, replacing whatever the
            // returned blueprint carried.
            b.setExportedFrom(exportedFrom(orgId));

            byte[] body = pretty(b);
            // 文件名：用包头 code，便于识别；带时间戳避免覆盖。同时给出 filename 与
            // RFC 5987 的 filename* 两种写法。
            String fileName = b.getBlueprintCode() + "-" + LocalDateTime.now().format(FILE_TIME) + ".json";
            // URLEncoder produces form encoding, which turns spaces into plus signs. Replacing
            // them with %20 gives the percent-encoding that filename* expects, and the same
            // encoded value is reused for the plain filename.
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded)
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                    .body(body);
        } catch (Exception e) {
            log.error("[Blueprint] 导出蓝图失败: orgId={}", orgId, e);
            // Any failure, including serialization in pretty, yields status 500 whose body is the
            // UTF-8 text of the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("导出失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 按 Cowork Desk 规范导出：取与 /export 相同的蓝图，经 {@link DeskBundleWriter} 翻译为
     * Desk 业务配置包，连同适配说明 {@code notes} 与建议文件名一起返回。
     * 适配层拒出（IllegalArgumentException）时直接返回其原因。
     */
    @GetMapping(value = "/export/cowork", produces = MediaType.APPLICATION_JSON_VALUE)
    public AjaxResult exportCoworkBundle(
            @RequestParam(required = false) List<String> specDomainCodes,
            @RequestParam(required = false) List<String> functionCodes,
            @RequestParam(required = false) List<String> groupCodes,
            @RequestParam(required = false) String blueprintCode,
            @RequestParam(required = false) String blueprintName,
            @RequestParam(required = false) String version) {

        Long orgId = currentOrgId();
        if (orgId == null) {
            return AjaxResult.error("未获取到当前账号的组织身份，无法确定蓝图的导出范围");
        }

        try {
            Blueprint b = blueprintService.exportBlueprint(
                    exportFilter(specDomainCodes, functionCodes, groupCodes, blueprintCode, blueprintName, version),
                    orgId);
            b.setExportedFrom(exportedFrom(orgId));

            // DeskBundleWriter signals a bundle it refuses to produce with
            // IllegalArgumentException, which is handled separately below.
            DeskBundleWriter.Export exported = DeskBundleWriter.write(b);
            log.info("[Blueprint] 出站 Cowork Desk 业务配置包: orgId={}, code={}, 适配说明 {} 条",
                    orgId, b.getBlueprintCode(), exported.notes().size());

            Map<String, Object> data = new LinkedHashMap<>();
            // The file name is only suggested to the caller inside the result, since this endpoint
            // returns an AjaxResult rather than an attachment. The LinkedHashMap keeps the keys in
            // insertion order.
            data.put("fileName", b.getBlueprintCode() + "-cowork-" + LocalDateTime.now().format(FILE_TIME) + ".json");
            data.put("bundle", exported.bundle());
            data.put("notes", exported.notes());
            return AjaxResult.success("已按 Cowork Desk 规范导出：" + data.get("fileName"), data);
        } catch (IllegalArgumentException e) {
            log.warn("[Blueprint] 按 Cowork Desk 规范导出被拒: orgId={}, 原因={}", orgId, e.getMessage());
            return AjaxResult.error(e.getMessage());
        } catch (Exception e) {
            log.error("[Blueprint] 按 Cowork Desk 规范导出失败: orgId={}", orgId, e);
            return AjaxResult.error("导出失败：" + e.getMessage());
        }
    }

    // ==================== 入站 ====================

    /**
     * 预检：导入前由前端做预览。
     */
    @PostMapping("/precheck")
    public AjaxResult precheck(@RequestBody JsonNode payload) {
        try {
            // Unlike export, a missing organization is not rejected here; a null orgId is passed
            // through to the service.
            BlueprintPrecheck result = blueprintService.precheck(resolveInbound(payload), currentOrgId());
            return AjaxResult.success(result.getMessage(), result);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 真正导入，记录当前操作者。
     */
    @PostMapping("/import")
    public AjaxResult importBlueprint(@RequestBody JsonNode payload) {
        try {
            // Both the organization and the operator may be null when the token context is
            // unavailable; the service receives them as they are.
            BlueprintReceipt receipt = blueprintService.importBlueprint(
                    resolveInbound(payload), currentOrgId(), currentAccountId());
            return AjaxResult.success(receipt.getMessage(), receipt);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ==================== 工具 ====================

    /**
     * 组装导出过滤条件与蓝图包头信息。
     */
    private Map<String, Object> exportFilter(List<String> specDomainCodes,
                                             List<String> functionCodes,
                                             List<String> groupCodes,
                                             String blueprintCode,
                                             String blueprintName,
                                             String version) {
        // Absent query parameters are stored as null values rather than omitted, so the map always
        // holds all six keys.
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("specDomainCodes", specDomainCodes);
        filter.put("functionCodes", functionCodes);
        filter.put("groupCodes", groupCodes);
        // 以下为蓝图包头信息
        filter.put("blueprintCode", blueprintCode);
        filter.put("blueprintName", blueprintName);
        filter.put("version", version);
        return filter;
    }

    /**
     * 入站统一入口：经适配器解析为蓝图，Cowork Desk 包型会被翻译并记日志。
     */
    private Blueprint resolveInbound(JsonNode payload) {
        // The package type is checked before resolve only to decide whether to log; resolve itself
        // handles both package types.
        boolean desk = DeskBundleAdapter.isDeskBundle(payload);
        Blueprint bp = DeskBundleAdapter.resolve(payload, objectMapper);
        // Compat notes may be null on the resolved blueprint, and the log reports that as zero.
        if (desk) {
            log.info("[Blueprint] 入站为 Cowork Desk 业务配置包，已由适配层翻译: code={}, 适配说明 {} 条",
                    bp.getBlueprintCode(), bp.getCompatNotes() == null ? 0 : bp.getCompatNotes().size());
        }
        return bp;
    }

    /** 从登录上下文取当前账号所属组织 id；未登录 / 取不到返回 null。 */
    private Long currentOrgId() {
        try {
            // Any exception from the token context, not only a missing account, is treated as
            // having no organization.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            // 上下文不可用按"未获取"处理，由调用方给出明确提示
            log.debug("[Blueprint] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 当前操作者 id：优先 operatorId，为空或 0 时回退到登录用户 id；取不到返回 null。
     */
    private String currentAccountId() {
        try {
            Long operatorId = CurrentAccountJwt.get() != null
                    ? CurrentAccountJwt.get().getOperatorId() : null;
            // An operatorId of null or 0 counts as unset, and the login user id is used instead. A
            // user id of 0 also yields null, so 0 is never returned as an operator.
            if (operatorId == null || operatorId == 0L) {
                // operatorId 未灌值时回退到登录用户 id
                long userId = CurrentAccountJwt.getUserId();
                return userId != 0L ? String.valueOf(userId) : null;
            }
            return String.valueOf(operatorId);
        } catch (Exception e) {
            log.debug("[Blueprint] 无法从 JWT 获取操作者: {}", e.getMessage());
            return null;
        }
    }

    private Blueprint.ExportedFrom exportedFrom(Long orgId) {
        Blueprint.ExportedFrom from = new Blueprint.ExportedFrom();
        // The export time uses a readable pattern with separators, unlike the compact FILE_TIME
        // used in file names.
        from.setOrgId(String.valueOf(orgId));
        from.setExportTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return from;
    }

    /** 把蓝图包渲染为带缩进的 JSON 字节，供下载。 */
    private byte[] pretty(Blueprint b) throws JsonProcessingException {
        // copy keeps INDENT_OUTPUT off the shared injected mapper, so the setting does not affect
        // other uses of it.
        String json = objectMapper.copy().enable(SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(b);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static ResponseEntity<byte[]> badRequest(String message) {
        // Sends status 400 with the message as UTF-8 bytes, matching the byte-array body type of
        // the export endpoint.
        return ResponseEntity.badRequest().body(message.getBytes(StandardCharsets.UTF_8));
    }
}
