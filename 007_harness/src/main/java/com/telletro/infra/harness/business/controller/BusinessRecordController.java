/*
 * Serves the REST endpoints for business records: paged listing, human create and update,
 * collecting a task artifact as an imported record, rebuilding slot indexes, proxying a record's
 * attachment bytes, detail and batch delete. Each handler reads the caller's org and account from
 * the JWT through currentOrgId and currentAccountId and hands them to IBusinessRecordService,
 * which does the actual reads and writes. Service exceptions become an AjaxResult error carrying
 * the exception message, or a plain-text byte body for the file proxy. The two optional
 * dependencies may be null, and the handlers that use them check for that before calling. The
 * generic BaseController write entries are overridden to return a fixed refusal.
 */
package com.telletro.infra.harness.business.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.business.dto.BusinessArtifactCollectDto;
import com.telletro.infra.harness.business.dto.BusinessRecordDto;
import com.telletro.infra.harness.business.dto.BusinessRecordQueryDto;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.telletro.infra.harness.business.service.IBusinessRecordService;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.copilot.tools.sandbox.SandboxFileSupport;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务记录接口。
 *
 * <p>记录的读写统一走 IBusinessRecordService。{@link BaseController} 的通用 save/modify/changeField/changeStatus
 * 入口一律封死，只返回提示。
 *
 * <p>附件：{@code /{recordNo}/file} 按 recordNo 校验可读后代理回传文件字节。
 */
@Slf4j
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RestController
@RequestMapping("/api/infra/harness/businessRecord")
public class BusinessRecordController extends BaseController<BusinessRecordEntity, IBusinessRecordService> {

    /**
     * The same instance is returned by getFeign, so the inherited base-class logic and these
     * handlers work against one service.
     */
    @Autowired
    private IBusinessRecordService businessRecordService;

    /** 可选：未装配时为 null（无文件能力） */
    @Autowired(required = false)
    private CloudStorageConsumer cloudStorageConsumer;

    /** 用于收录入口的来源任务归属校验 */
    @Autowired(required = false)
    private ICopilotTaskService copilotTaskService;

    /**
     * Shared refusal text returned by all four closed generic entries; it lists the dedicated
     * endpoints callers should use instead.
     */
    private static final String GENERIC_ENTRY_CLOSED =
            "该资源不开放通用入口，请用 /create、/update、/collectArtifact、/page、/detail、/delete、/rebuildSlots";

    // ── 列表 ─────────────────────────────────────────────────────

    /** POST /api/infra/harness/businessRecord/page —— 分页 */
    @PostMapping("/page")
    public AjaxResult page(@RequestBody BusinessRecordQueryDto query) {
        // A missing body becomes an empty query object, so the service always gets a non-null
        // condition. Results are scoped by the caller's org and account.
        try {
            BusinessRecordQueryDto condition = query == null ? new BusinessRecordQueryDto() : query;
            IPage<?> result = businessRecordService.pageRecords(condition,
                    currentOrgId(), currentAccountId());
            return AjaxResult.success(result);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ── 写口（人工）──────────────────────────────────────────────

    /** POST /api/infra/harness/businessRecord/create —— 新建（{@code dto.recordNo} 禁止传） */
    @PostMapping("/create")
    public AjaxResult createRecord(@RequestBody BusinessRecordDto dto) {
        try {
            // A blank or whitespace-only recordNo counts as absent and passes this guard. A null
            // dto is not rejected here and goes on to the service. Create and update call the same
            // writeRecord with source HUMAN, so this guard and the one in update are what separate
            // the two paths at this layer.
            if (dto != null && dto.getRecordNo() != null && !dto.getRecordNo().isBlank()) {
                // 带 recordNo 的是修改，应走 /update
                return AjaxResult.error("新建记录不能带 recordNo，修改请用 /update");
            }
            BusinessRecordEntity saved = businessRecordService.writeRecord(dto,
                    BusinessRecordSource.HUMAN, currentOrgId(), currentAccountId());
            return AjaxResult.success("已保存", saved.getRecordNo());
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** PUT /api/infra/harness/businessRecord/update —— 修改已有记录（dto.recordNo 必填） */
    @PutMapping("/update")
    public AjaxResult updateRecord(@RequestBody BusinessRecordDto dto) {
        try {
            // This is the mirror of the create guard: update needs a non-blank recordNo before it
            // reaches the shared writeRecord call.
            if (dto == null || dto.getRecordNo() == null || dto.getRecordNo().isBlank()) {
                // 没有 recordNo 无法确定要改哪一条
                return AjaxResult.error("修改记录必须带 recordNo：缺了它无从确定改哪一条，"
                        + "而当新建插入则会把一次编辑变成一条重复数据");
            }
            BusinessRecordEntity saved = businessRecordService.writeRecord(dto,
                    BusinessRecordSource.HUMAN, currentOrgId(), currentAccountId());
            return AjaxResult.success("更新成功", saved.getRecordNo());
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ── 收录入口（任务产物一键收录）─────────────────────────────

    /** POST /api/infra/harness/businessRecord/collectArtifact —— 把任务产物收录进业务（来源 IMPORTED） */
    @PostMapping("/collectArtifact")
    public AjaxResult collectArtifact(@RequestBody BusinessArtifactCollectDto dto) {
        try {
            // Checks run in order: functionId, then storageId, then the optional source task. The
            // first missing value decides the error text.
            if (dto == null || dto.getFunctionId() == null || dto.getFunctionId().isBlank()) {
                return AjaxResult.error("收录必须指定目标功能 functionId");
            }
            if (dto.getStorageId() == null || dto.getStorageId().isBlank()) {
                return AjaxResult.error("收录必须带附件的 storageId：这条通道收的就是任务产出的那个文件");
            }
            // A blank agentTaskId means no source task, so the ownership check is skipped and null
            // reaches the service. Otherwise it is trimmed first, for example "  t-1 " becomes
            // "t-1".
            String agentTaskId = dto.getAgentTaskId() == null || dto.getAgentTaskId().isBlank()
                    ? null : dto.getAgentTaskId().trim();
            // 带来源任务时，须校验任务归属当前账号
            if (agentTaskId != null) {
                String denied = requireTaskOwnership(agentTaskId);
                if (denied != null) {
                    return AjaxResult.error(denied);
                }
            }
            // A fresh dto is built from only five request fields. recordNo is never set from the
            // request, so this path cannot target an existing record by number. The source is
            // IMPORTED, and the trimmed task id goes through the five-argument writeRecord
            // overload.
            BusinessRecordDto record = new BusinessRecordDto();
            record.setFunctionId(dto.getFunctionId());
            record.setDataJson(dto.getDataJson());
            record.setStorageId(dto.getStorageId());
            record.setFileName(dto.getFileName());
            record.setFileSize(dto.getFileSize());
            BusinessRecordEntity saved = businessRecordService.writeRecord(record,
                    BusinessRecordSource.IMPORTED, currentOrgId(), currentAccountId(), agentTaskId);
            return AjaxResult.success("已收录到业务", saved.getRecordNo());
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ── 槽位重建 ─────────────────────────────────────────────────

    /** POST /api/infra/harness/businessRecord/rebuildSlots/{functionId} —— 重建某功能全部记录的槽位索引 */
    @PostMapping("/rebuildSlots/{functionId}")
    public AjaxResult rebuildSlots(@PathVariable String functionId) {
        try {
            // The service returns counts for one function in the caller's org. The skipped-value
            // sentence is added only when the count is above zero. For example, 12 records with 3
            // skipped gives "已重建 12 条，其中 3 个值…". The result object also goes back as data.
            IBusinessRecordService.RebuildResult result = businessRecordService.rebuildSlots(
                    functionId, currentOrgId());
            String msg = "已重建 " + result.records() + " 条";
            if (result.skippedValues() > 0) {
                msg += "，其中 " + result.skippedValues()
                        + " 个值类型转不过去已置空（存量值不做转换是元数据的既定纪律）";
            }
            return AjaxResult.success(msg, result);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ── 附件代理 ─────────────────────────────────────────────────

    /**
     * GET /api/infra/harness/businessRecord/{recordNo}/file
     * 按 recordNo 校验当前组织可读后，把原始字节经 CloudStorageConsumer.download 回传。
     */
    @GetMapping("/{recordNo}/file")
    public ResponseEntity<byte[]> file(@PathVariable String recordNo) {
        // The return type is raw bytes, so every error here is UTF-8 text with an HTTP status
        // instead of an AjaxResult. A missing storage consumer (503) is checked before the
        // recordNo (400).
        if (cloudStorageConsumer == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body("云存储服务不可用".getBytes(StandardCharsets.UTF_8));
        }
        if (recordNo == null || recordNo.isBlank()) {
            return ResponseEntity.badRequest().body("recordNo 不能为空".getBytes(StandardCharsets.UTF_8));
        }

        try {
            // The read check is scoped to the current org. Any exception it throws lands in the
            // catch below as a 500 with the message.
            BusinessRecordEntity record = businessRecordService.requireReadableRecord(
                    recordNo, currentOrgId());
            // A record with no attachment gives 404 with an empty body.
            if (record.getStorageId() == null) {
                return ResponseEntity.notFound().build();
            }

            byte[] bytes = cloudStorageConsumer.download(String.valueOf(record.getStorageId()), null);
            // A null or empty download is treated the same as a missing file.
            if (bytes == null || bytes.length == 0) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("文件不存在或已过期".getBytes(StandardCharsets.UTF_8));
            }

            // The name falls back to recordNo when the file name is null. URLEncoder uses form
            // encoding, which turns spaces into '+', so those are swapped for %20. For example,
            // "my report.pdf" becomes "my%20report.pdf". The same encoded value fills both
            // filename and filename*.
            String fileName = record.getFileName() == null ? record.getRecordNo() : record.getFileName();
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            // The record's stored MIME type wins, and otherwise SandboxFileSupport guesses one
            // from the file name. parseMediaType throws on a malformed value, which ends in the
            // 500 branch.
            String mimeType = record.getMimeType() != null ? record.getMimeType()
                    : SandboxFileSupport.guessMimeType(fileName);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "inline; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded)
                    .contentType(MediaType.parseMediaType(mimeType))
                    // Browsers refuse to show a PDF under a sandbox policy, so PDFs go without it.
                    .headers(h -> {
                        // The headers callback runs after contentType has been set, so
                        // h.getContentType() already holds the parsed type. equalsTypeAndSubtype
                        // ignores parameters such as charset. Every non-PDF type gets the sandbox
                        // policy.
                        if (!MediaType.APPLICATION_PDF.equalsTypeAndSubtype(h.getContentType())) {
                            h.set("Content-Security-Policy", "sandbox");
                        }
                    })
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(bytes.length))
                    .body(bytes);
        } catch (Exception e) {
            // The full exception is logged with the recordNo, while the client only gets the
            // message text.
            log.error("[Business] 记录附件代理失败: recordNo={}", recordNo, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("读取附件失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ── 详情 / 删除 ──────────────────────────────────────────────

    /** GET /api/infra/harness/businessRecord/detail/{id} —— 按 recordNo 取详情 */
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            // The path variable is a recordNo despite its name, and the lookup is scoped to the
            // current org.
            return AjaxResult.success(businessRecordService.getDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** DELETE /api/infra/harness/businessRecord/delete/{ids} —— 逗号分隔 recordNo 批删 */
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // An empty path is rejected before any JWT context is read.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        try {
            Long orgId = currentOrgId();
            String accountId = currentAccountId();
            // The path is split on commas, blank pieces are skipped and the rest trimmed. For
            // example, "A, ,B," removes "A" and "B". Each recordNo gets its own removeRecord call,
            // so an exception stops the loop and later numbers are not attempted.
            for (String recordNo : ids.split(",")) {
                if (!recordNo.isBlank()) {
                    businessRecordService.removeRecord(recordNo.trim(), orgId, accountId);
                }
            }
            return AjaxResult.success("已删除");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ── 不开放的通用入口 ──────────────────────────────────────────

    /** POST save —— 不开放 */
    @PostMapping("save")
    @Override
    public AjaxResult save(Model model, @RequestBody BusinessRecordEntity entity) {
        // The request body is ignored, and the shared refusal is always returned.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Same refusal as save; the base update path is never reached.
     */
    @PutMapping("modify")
    @Override
    public AjaxResult update(Model model, @RequestBody BusinessRecordEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Same refusal, keeping field-level edits off the generic route.
     */
    @PostMapping("changeField")
    public AjaxResult changeFiled(@RequestBody FieldDto field) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Same refusal, so status changes also have to go through the dedicated endpoints.
     */
    @PutMapping("changeStatus")
    public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    // ── 上下文 ───────────────────────────────────────────────────

    private Long currentOrgId() {
        // Returns null both when no JWT is present and when reading it throws. Only a debug line
        // is logged, and the null orgId is passed on to the service.
        try {
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Business] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 操作者标识：优先 operatorId，缺失时退回登录用户 id。
     */
    private String currentAccountId() {
        // Zero counts as missing for both ids. For example, operatorId 0 with login user 42 gives
        // "42", and both zero gives null.
        try {
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            if (operatorId == null || operatorId == 0L) {
                long loginId = CurrentAccountJwt.getUserId();
                return loginId != 0L ? String.valueOf(loginId) : null;
            }
            return String.valueOf(operatorId);
        } catch (Exception e) {
            log.debug("[Business] 无法从 JWT 获取操作者: {}", e.getMessage());
            return null;
        }
    }

    // ── 来源任务归属校验 ──────────────────────────────────────────

    /**
     * 来源任务必须属于当前登录账号；找不到与无权访问返回同一错误文案。
     *
     * @return 拒绝原因（非空即拒绝），null 表示归属校验通过
     */
    private String requireTaskOwnership(String agentTaskId) {
        // Checks run in order: service present, caller identity present, task owned. A missing
        // task and a foreign task return the same text, so the caller cannot tell whether a task
        // id exists.
        if (copilotTaskService == null) {
            return "智能体任务服务不可用，无法核对来源任务：请去掉 agentTaskId 再收录（这样不落溯源列）";
        }
        CopilotTaskOwner account = currentTaskOwner();
        if (account == null) {
            return "缺少组织或用户上下文，无法核对来源任务";
        }
        // A null owner means the task was not found, and it is refused like a mismatch.
        CopilotTaskOwner owner = copilotTaskService.findOwner(agentTaskId);
        if (owner == null || !owner.isOwnedBy(account)) {
            log.warn("[Business] 拒绝收录：来源任务不属于当前账号 taskId={}, orgId={}, accountId={}",
                    agentTaskId, account.orgId(), account.userId());
            return "任务不存在或无权访问";
        }
        return null;
    }

    /** 当前请求的任务归属身份；组织或用户缺失时返回 null（无法安全校验 → 按拒绝处理）。 */
    private CopilotTaskOwner currentTaskOwner() {
        // Uses the same operator-then-login fallback as currentAccountId but also requires an org
        // id, and any exception yields null. For example, org 7 with operator 0 and user 42 gives
        // an owner of (7, "42", 42).
        try {
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            long loginId = CurrentAccountJwt.getUserId();
            if (operatorId == null || operatorId == 0L) {
                operatorId = loginId != 0L ? loginId : null;
            }
            Long orgId = currentOrgId();
            if (orgId == null || operatorId == null) {
                return null;
            }
            return new CopilotTaskOwner(orgId, String.valueOf(operatorId), operatorId);
        } catch (Exception e) {
            log.debug("[Business] 无法从 JWT 获取任务归属身份: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Hands the base controller the same autowired service the handlers use.
     */
    @Override
    public IBusinessRecordService getFeign() {
        return businessRecordService;
    }
}
