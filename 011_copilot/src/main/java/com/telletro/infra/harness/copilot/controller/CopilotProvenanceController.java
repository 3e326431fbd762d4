/*
 * Provides read-only HTTP queries over stored answer provenance records: a per-task list, a paged
 * list filtered by task and category, and a single-record detail. Each endpoint checks the
 * caller's org and operator through CopilotOwnerContext, then checks that provenance storage
 * reports ready. The owner ids are passed into every service lookup, so records are fetched within
 * that owner. Lists map entities to ProvenanceSummary, with a truncated answer preview and no
 * payload. Detail maps to ProvenanceDetail, with the full answer and the payload parsed from JSON.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.entity.CopilotProvenanceEntity;
import com.telletro.infra.harness.copilot.persist.CopilotProvenanceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Api(tags = "Agent答案溯源查询")
@RestController
@RequestMapping("/api/infra/harness/copilot/provenance")
public class CopilotProvenanceController {

    private static final String OWNER_MISSING_MSG = "缺少组织或用户上下文，无法查询答案溯源，请重新登录";

    private static final String STORAGE_UNAVAILABLE_MSG = "答案溯源存储未启用或不可用";

    /**
     * In list views, final answers longer than this many characters are cut.
     */
    private static final int PREVIEW_MAX_CHARS = 200;

    @Autowired
    private CopilotProvenanceService provenanceService;

    @Autowired
    private ObjectMapper objectMapper;

    @ApiOperation("按任务查询溯源轮次（不含证据链明细）")
    @GetMapping("/list")
    public AjaxResult list(@ApiParam("任务ID") @RequestParam String taskId) {
        Long orgId = CopilotOwnerContext.orgId();
        Long operatorId = CopilotOwnerContext.operatorId();
        if (!CopilotOwnerContext.isPresent(orgId, operatorId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        // Readiness is checked after owner context, so a caller without context sees the owner
        // error even when storage is down.
        if (!provenanceService.isReady()) {
            return AjaxResult.error(STORAGE_UNAVAILABLE_MSG);
        }
        List<ProvenanceSummary> summaries = new ArrayList<>();
        for (CopilotProvenanceEntity entity : provenanceService.listByTask(taskId, orgId, operatorId)) {
            summaries.add(toSummary(entity));
        }
        return AjaxResult.success(summaries);
    }

    @ApiOperation("查询单轮溯源明细（含证据链 payload）")
    @GetMapping("/detail")
    public AjaxResult detail(@ApiParam("溯源记录ID") @RequestParam String provenanceId) {
        Long orgId = CopilotOwnerContext.orgId();
        Long operatorId = CopilotOwnerContext.operatorId();
        if (!CopilotOwnerContext.isPresent(orgId, operatorId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        if (!provenanceService.isReady()) {
            return AjaxResult.error(STORAGE_UNAVAILABLE_MSG);
        }
        CopilotProvenanceEntity entity = provenanceService.getByProvenanceId(provenanceId, orgId, operatorId);
        // The owner-scoped lookup returns null both for a missing record and for one outside the
        // caller's owner, so both cases get the same message.
        if (entity == null) {
            return AjaxResult.error("溯源记录不存在或无权访问");
        }
        return AjaxResult.success(toDetail(entity));
    }

    @ApiOperation("分页查询溯源记录")
    @GetMapping("/page")
    public AjaxResult page(@ApiParam("任务ID") @RequestParam(required = false) String taskId,
                           @ApiParam("决策类别") @RequestParam(required = false) String category,
                           @ApiParam("页码(从1起)") @RequestParam(defaultValue = "1") int page,
                           @ApiParam("每页条数") @RequestParam(defaultValue = "20") int size) {
        Long orgId = CopilotOwnerContext.orgId();
        Long operatorId = CopilotOwnerContext.operatorId();
        if (!CopilotOwnerContext.isPresent(orgId, operatorId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        if (!provenanceService.isReady()) {
            return AjaxResult.error(STORAGE_UNAVAILABLE_MSG);
        }
        List<ProvenanceSummary> summaries = new ArrayList<>();
        for (CopilotProvenanceEntity entity : provenanceService.listPage(orgId, operatorId, taskId, category, page, size)) {
            summaries.add(toSummary(entity));
        }
        return AjaxResult.success(summaries);
    }

    /**
     * Summaries keep only a preview of the final answer and drop the payload, which keeps list
     * responses small.
     */
    private ProvenanceSummary toSummary(CopilotProvenanceEntity entity) {
        return new ProvenanceSummary(
                entity.getProvenanceId(),
                entity.getTaskId(),
                entity.getRoundNo(),
                entity.getSource(),
                entity.getStatus(),
                entity.getCategory(),
                entity.getCreatedAt(),
                preview(entity.getFinalAnswer()));
    }

    private ProvenanceDetail toDetail(CopilotProvenanceEntity entity) {
        // payload stays null when the stored string is null or blank.
        Object payload = null;
        String raw = entity.getPayload();
        if (raw != null && !raw.isBlank()) {
            // The stored JSON is parsed into generic maps, lists and scalars, so it is sent as
            // structured JSON rather than as an escaped string. If parsing fails, the raw text is
            // sent instead, so the response still carries the data.
            try {
                payload = objectMapper.readValue(raw, Object.class);
            } catch (Exception e) {
                log.warn("[Provenance] payload 解析失败，按原文下发: provenanceId={}, error={}",
                        entity.getProvenanceId(), e.getMessage());
                payload = raw;
            }
        }
        return new ProvenanceDetail(
                entity.getProvenanceId(),
                entity.getTaskId(),
                entity.getRoundNo(),
                entity.getSource(),
                entity.getStatus(),
                entity.getCategory(),
                entity.getCreatedAt(),
                entity.getFinalAnswer(),
                payload);
    }

    /**
     * Text of up to 200 characters is returned unchanged. A 250-character answer becomes its first
     * 200 characters plus an ellipsis, 201 characters in all. Length here counts UTF-16 code
     * units.
     */
    private static String preview(String text) {
        if (text == null) {
            return null;
        }
        return text.length() <= PREVIEW_MAX_CHARS ? text : text.substring(0, PREVIEW_MAX_CHARS) + "…";
    }

    /**
     * The list-view shape of a record. createdAt is passed through exactly as stored.
     */
    public record ProvenanceSummary(String provenanceId,
                                    String taskId,
                                    Integer roundNo,
                                    String source,
                                    String status,
                                    String category,
                                    Long createdAt,
                                    String answerPreview) {
    }

    /**
     * The detail shape. payload holds the parsed JSON structure, the raw text when parsing failed,
     * or null when nothing was stored.
     */
    public record ProvenanceDetail(String provenanceId,
                                   String taskId,
                                   Integer roundNo,
                                   String source,
                                   String status,
                                   String category,
                                   Long createdAt,
                                   String finalAnswer,
                                   Object payload) {
    }
}
