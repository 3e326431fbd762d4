/*
 * Exposes the REST surface for copilot tasks: creating them, streaming their events over SSE,
 * follow-ups, steering, answers, aborts, history and context queries, deletion, and proxying of
 * stored artifacts. Nearly every task-scoped handler calls accessGuard.requireTask or
 * requireArtifact first. It then stamps org, operator and user ids from the current account onto
 * the request DTO before delegating, so identity fields sent by the client are overwritten. A
 * denial raises CopilotTaskDeniedException, which handleDenied turns into a 403 JSON reply. Only
 * the stream endpoint catches it itself and answers with a one-frame SSE error stream.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.dto.CopilotAnswerDto;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotFollowUpDto;
import com.telletro.infra.harness.copilot.dto.CopilotRoundDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerAuditDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerResult;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.CopilotTaskQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.round.CopilotRoundQueryService;
import com.telletro.infra.harness.copilot.service.CopilotQuotaRejectException;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;
import com.telletro.infra.harness.copilot.tools.sandbox.SandboxFileSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Agent 任务控制器
 *
 * <p>提供 Agent 任务的创建、SSE 事件流订阅、追问、中止、交互回答、状态查询等 REST API。
 *
 */
@Api(tags = "Agent任务管理")
@Slf4j
@RestController
@RequestMapping("/api/copilot/task")
public class CopilotTaskController {

    @Autowired
    private ICopilotTaskService agentTaskService;

    @Autowired
    private ICopilotSSEService agentSSEService;

    @Autowired
    private CopilotTaskAccessGuard accessGuard;

    @Autowired
    private CopilotRoundQueryService roundQueryService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Optional dependency that may be null when no cloud storage bean exists; both artifact
     * endpoints check for null before anything else and report the service as unavailable.
     */
    @Autowired(required = false)
    private CloudStorageConsumer cloudStorageConsumer;

    /**
     * 重新签发产物下载链接。历史消息返回的 URL 已过期时，前端调用此接口凭 {@code storageId} 取新链接。
     *
     * @param storageId 云存储服务的 OSS key
     * @return {@code AjaxResult.success(url)} 或失败原因的 {@code AjaxResult.error}
     */
    @ApiOperation("重新签发产物下载链接")
    @GetMapping("/artifact/{storageId}/download-url")
    public AjaxResult refreshArtifactUrl(@PathVariable String storageId) {
        // Checked before validating storageId, so a missing storage service is reported even for a
        // blank id.
        if (cloudStorageConsumer == null) {
            return AjaxResult.error("云存储服务不可用");
        }
        if (storageId == null || storageId.isBlank()) {
            return AjaxResult.error("storageId 不能为空");
        }
        // Runs only after the input checks; a CopilotTaskDeniedException thrown here escapes the
        // method and becomes a 403 through handleDenied, since the try block below does not cover
        // it.
        accessGuard.requireArtifact(storageId);
        try {
            // The fixed 168 is passed through to getPreviewUrl unchanged; each call asks the
            // storage service for a freshly issued URL.
            R<String> urlResult = cloudStorageConsumer.getPreviewUrl(storageId, 168);
            // All three checks must pass: a result reported as successful but carrying a null or
            // blank URL still falls through to the error branch.
            if (R.isSuccess(urlResult) && urlResult.getData() != null && !urlResult.getData().isBlank()) {
                return AjaxResult.success("操作成功.", urlResult.getData());
            }
            // The storage service's own message is appended, so a failed result with no message
            // yields text ending in "null".
            return AjaxResult.error("生成下载链接失败: " + urlResult.getMsg());
        } catch (Exception e) {
            log.error("[CopilotTask] 重签产物下载链接失败: storageId={}", storageId, e);
            return AjaxResult.error("生成下载链接失败: " + e.getMessage());
        }
    }

    /**
     * 代理下载产物文件
     *
     * <p>通过本后端向云存储服务获取文件内容，并直接返回给前端。
     *
     * @param storageId 云存储服务的 OSS key
     * @param name      指定的文件名（可选，将体现在 Content-Disposition）
     * @return 文件内容的 ResponseEntity
     */
    @ApiOperation("下载产物文件（代理流式输出）")
    @GetMapping("/artifact/{storageId}/download")
    public ResponseEntity<byte[]> downloadArtifact(@PathVariable String storageId,
                                                   @RequestParam(required = false) String name) {
        // Error bodies here are raw UTF-8 bytes rather than AjaxResult JSON, because the method's
        // body type is byte[].
        if (cloudStorageConsumer == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body("云存储服务不可用".getBytes(StandardCharsets.UTF_8));
        }
        if (storageId == null || storageId.isBlank()) {
            return ResponseEntity.badRequest()
                    .body("storageId 不能为空".getBytes(StandardCharsets.UTF_8));
        }
        accessGuard.requireArtifact(storageId);

        try {
            // The whole file is read into memory before responding, so response size is bounded by
            // heap rather than streamed.
            byte[] bytes = cloudStorageConsumer.download(storageId, null);
            // An empty byte array is treated the same as a missing file and answered with 404.
            if (bytes == null || bytes.length == 0) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("文件不存在或已过期".getBytes(StandardCharsets.UTF_8));
            }
            // Without a usable name parameter the storage key itself becomes the download name,
            // and also drives the MIME guess below.
            String fileName = (name != null && !name.isBlank()) ? name : storageId;
            // URLEncoder encodes spaces as "+", which Content-Disposition parsers read literally,
            // so they are rewritten to %20: "my report.pdf" becomes "my%20report.pdf", and
            // non-ASCII characters become UTF-8 percent escapes.
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");

            // "inline" lets the browser display the file where it can; the same encoded name fills
            // both the plain filename and the RFC 5987 filename* parameter.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "inline; filename=\"" + encodedFileName + "\"; " +
                            "filename*=UTF-8''" + encodedFileName)
                    .contentType(MediaType.parseMediaType(SandboxFileSupport.guessMimeType(fileName)))
                    // Browsers refuse to show a PDF under a sandbox policy, so PDFs go without it.
                    .headers(h -> {
                        if (!MediaType.APPLICATION_PDF.equalsTypeAndSubtype(h.getContentType())) {
                            h.set("Content-Security-Policy", "sandbox");
                        }
                    })
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(bytes.length))
                    .body(bytes);
        } catch (Exception e) {
            log.error("[CopilotTask] 下载产物失败: storageId={}", storageId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("下载失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 创建 Agent 任务
     *
     * @param dto 创建任务请求
     * @return 任务状态
     */
    @ApiOperation("创建任务")
    @PostMapping
    public AjaxResult createTask(@RequestBody @Valid CopilotCreateTaskDto dto) {
        log.info("[CopilotTask] 创建任务: modelId={}, executionMode={}, source={}",
                dto.getModelId(), dto.getExecutionMode(), dto.getSource());
        // Identity comes from the logged-in account, replacing whatever org, operator or user id
        // the client put in the body.
        CopilotTaskOwner account = CopilotTaskAccessGuard.currentAccount("任务");
        dto.setOrgId(account.orgId());
        dto.setOperatorId(account.operatorId());
        dto.setUserId(account.userId());
        // Quota rejections and argument errors become error results; any other exception from
        // createTask propagates to Spring's handling.
        try {
            CopilotTaskStatusDto result = agentTaskService.createTask(dto);
            return AjaxResult.success("任务已创建", result);
        } catch (CopilotQuotaRejectException e) {
            return AjaxResult.error(e.getMessage());
        }catch (IllegalArgumentException e) {
            log.warn("[CopilotTask] 创建任务入参被拒: modelId={}, reason={}", dto.getModelId(), e.getMessage());
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 订阅 Agent 任务事件流（SSE）
     *
     * <p>各事件类型定义参见 {@link CopilotEventType}。无权访问时下发一条 error 事件后关闭连接。
     *
     * @param taskId 任务ID
     * @return SSE 事件流
     */
    @ApiOperation("订阅任务事件流")
    @GetMapping(value = "/{taskId}/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribeEvents(@ApiParam("任务ID") @PathVariable String taskId) {
        log.info("[CopilotTask] SSE 订阅: taskId={}", taskId);
        // The stream endpoint handles denial itself so an EventSource client receives a readable
        // error frame instead of a 403 JSON body on an event-stream request.
        try {
            accessGuard.requireTask(taskId);
        } catch (CopilotTaskDeniedException e) {
            return deniedSseEmitter(taskId, e.getMessage());
        }
        return agentSSEService.createConnection(taskId);
    }

    /**
     * 追加消息
     *
     * @param taskId 任务ID
     * @param dto 追加消息
     * @return 操作结果
     */
    @ApiOperation("追加消息")
    @PostMapping("/{taskId}/followup")
    public AjaxResult sendFollowUp(
            @ApiParam("任务ID") @PathVariable String taskId,
            @RequestBody @Valid CopilotFollowUpDto dto) {
        // Only the first 50 characters are logged: a 120-character message appears as 50
        // characters followed by "...".
        log.info("[CopilotTask] 追问: taskId={}, message={}",
                taskId, dto.getMessage().length() > 50 ? dto.getMessage().substring(0, 50) + "..." : dto.getMessage());
        // The access check runs before the account is read, so a denied caller never reaches the
        // service.
        accessGuard.requireTask(taskId);
        CopilotTaskOwner account = CopilotTaskAccessGuard.currentAccount("任务");
        dto.setOrgId(account.orgId());
        dto.setOperatorId(account.operatorId());
        boolean success = agentTaskService.sendFollowUp(taskId, dto);
        // A false return from the service is reported as an error result, not an exception.
        return success ? AjaxResult.success("追问已发送") : AjaxResult.error("追问发送失败，任务可能未处于可追问状态");
    }

    /**
     * 中止任务
     *
     * @param taskId 任务ID
     * @return 操作结果
     */
    @ApiOperation("中止任务")
    @PostMapping("/{taskId}/abort")
    public AjaxResult abortTask(@ApiParam("任务ID") @PathVariable String taskId) {
        log.info("[CopilotTask] 中止任务: taskId={}", taskId);
        // requireTask returns the owning account, whose orgId scopes the abort.
        CopilotTaskOwner account = accessGuard.requireTask(taskId);
        agentTaskService.abortTask(taskId, account.orgId());
        return AjaxResult.success("任务已中止");
    }

    /**
     * 提交交互回答
     *
     * @param taskId 任务ID
     * @param dto 回答内容
     * @return 操作结果
     */
    @ApiOperation("提交交互回答")
    @PostMapping("/{taskId}/answer")
    public AjaxResult submitAnswer(
            @ApiParam("任务ID") @PathVariable String taskId,
            @RequestBody @Valid CopilotAnswerDto dto) {
        log.info("[CopilotTask] 提交回答: taskId={}, interactionType={}", taskId, dto.getInteractionType());
        // Only operatorId is written onto the DTO; orgId travels as a separate argument to the
        // service.
        CopilotTaskOwner account = accessGuard.requireTask(taskId);
        dto.setOperatorId(account.operatorId());
        agentTaskService.submitAnswer(taskId, dto, account.orgId());
        return AjaxResult.success("回答已提交");
    }

    /**
     * 运行时转向：把用户的 steer 消息交给任务服务处理，返回接受 / 拒绝结果。
     *
     * @param taskId 任务 id
     * @param dto 原始用户 steer
     * @return 转向结果，结果码作为消息返回
     */
    @ApiOperation("运行时转向")
    @PostMapping("/{taskId}/steer")
    public AjaxResult steerTask(
            @ApiParam("任务ID") @PathVariable String taskId,
            @RequestBody @Valid CopilotSteerDto dto) {
        log.info("[CopilotTask] 运行时转向: taskId={}, message={}",
                taskId, dto.getMessage().length() > 50 ? dto.getMessage().substring(0, 50) + "..." : dto.getMessage());
        CopilotTaskOwner account = accessGuard.requireTask(taskId);
        dto.setOrgId(account.orgId());
        dto.setOperatorId(account.operatorId());
        CopilotSteerResult result = agentTaskService.steerTask(taskId, dto);
        // The result's outcome string becomes the message of a success response for both accepted
        // and rejected steers, so callers must read the outcome to tell them apart.
        return AjaxResult.success(result.outcome(), result);
    }

    /**
     * 查询某任务的运行时转向审计轨迹。
     *
     * @param taskId 任务 id
     * @return 该任务的转向记录
     */
    @ApiOperation("查询转向审计轨迹")
    @GetMapping("/{taskId}/steer/audit")
    public AjaxResult listSteerAudit(@ApiParam("任务ID") @PathVariable String taskId) {
        accessGuard.requireTask(taskId);
        List<CopilotSteerAuditDto> audit = agentTaskService.listSteerAudit(taskId);
        return AjaxResult.success(audit);
    }

    /**
     * 获取任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    @ApiOperation("获取任务状态")
    @GetMapping("/{taskId}/status")
    public AjaxResult getTaskStatus(@ApiParam("任务ID") @PathVariable String taskId) {
        accessGuard.requireTask(taskId);
        CopilotTaskStatusDto status = agentTaskService.getTaskStatus(taskId);
        return AjaxResult.success(status);
    }

    /**
     * 按任务ID分页拉取对话历史（轮次快照）
     *
     * @param taskId 任务ID
     * @param page 页码，从 1 起（默认 1）
     * @param size 每页轮数（默认 0）
     */
    @ApiOperation("拉取对话历史（轮次快照）")
    @GetMapping("/{taskId}/rounds")
    public AjaxResult listRounds(@ApiParam("任务ID") @PathVariable String taskId,
                                 @ApiParam("页码，从 1 起") @RequestParam(defaultValue = "1") int page,
                                 @ApiParam("每页轮数") @RequestParam(defaultValue = "0") int size) {
        // page and size are forwarded unchanged, including the default size 0; what 0 means is
        // decided by listRounds.
        accessGuard.requireTask(taskId);
        return AjaxResult.success(roundQueryService.listRounds(taskId, page, size));
    }

    /**
     * 拉取单轮全文
     *
     * @param taskId 任务ID
     * @param roundNo 轮次号，从 1 起
     */
    @ApiOperation("拉取单轮全文")
    @GetMapping("/{taskId}/rounds/{roundNo}")
    public AjaxResult getRound(@ApiParam("任务ID") @PathVariable String taskId,
                               @ApiParam("轮次号，从 1 起") @PathVariable int roundNo) {
        accessGuard.requireTask(taskId);
        CopilotRoundDto round = roundQueryService.loadRound(taskId, roundNo);
        // A missing snapshot is a success response with only a message, so clients must check for
        // absent data rather than an error.
        if (round == null) {
            return AjaxResult.success("该轮次暂无快照");
        }
        return AjaxResult.success(round);
    }

    /**
     * 手动压缩当前会话上下文
     *
     * @param taskId 任务ID
     * @return 压缩后的上下文使用率数据
     */
    @ApiOperation("压缩当前会话上下文")
    @PostMapping("/{taskId}/context/compress")
    public AjaxResult compressContext(@ApiParam("任务ID") @PathVariable String taskId) {
        log.info("[CopilotTask] 手动压缩上下文: taskId={}", taskId);
        accessGuard.requireTask(taskId);
        try {
            // IllegalStateException from compression becomes an error result; other exceptions
            // propagate.
            CopilotEventDto.ContextUsageData usage = agentTaskService.compressContext(taskId);
            return AjaxResult.success("上下文已压缩", usage);
        } catch (IllegalStateException e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 获取待交互信息
     *
     * @param taskId 任务ID
     * @return 待交互信息
     */
    @ApiOperation("获取待交互信息")
    @GetMapping("/{taskId}/interaction")
    public AjaxResult getPendingInteraction(@ApiParam("任务ID") @PathVariable String taskId) {
        accessGuard.requireTask(taskId);
        Object interaction = agentTaskService.getPendingInteraction(taskId);
        // No pending interaction is reported as success with a message and no data.
        if (interaction == null) {
            return AjaxResult.success("当前无待交互信息");
        }
        return AjaxResult.success(interaction);
    }

    /**
     * 查询任务列表
     *
     * @param query 查询参数
     * @return 任务列表
     */
    @ApiOperation("查询任务列表")
    @GetMapping("/list")
    public AjaxResult listTasks(CopilotTaskQueryDto query) {
        // The query is scoped to the current account's org, user and operator, overwriting any
        // such values bound from request parameters.
        CopilotTaskOwner account = CopilotTaskAccessGuard.currentAccount("任务列表");
        query.setOrgId(account.orgId());
        query.setUserId(account.userId());
        query.setOperatorId(account.operatorId());
        List<CopilotTaskStatusDto> list = agentTaskService.listTasks(query);
        return AjaxResult.success(list);
    }

    /**
     * 分页查询会话列表（带总数）
     */
    @ApiOperation("分页查询会话列表（含总数）")
    @GetMapping("/page")
    public AjaxResult listTasksPage(CopilotTaskQueryDto query) {
        CopilotTaskOwner account = CopilotTaskAccessGuard.currentAccount("任务分页列表");
        query.setOrgId(account.orgId());
        query.setUserId(account.userId());
        query.setOperatorId(account.operatorId());
        return AjaxResult.success(agentTaskService.listTasksPage(query));
    }

    /**
     * 彻底删除任务
     *
     * @param taskId 任务 ID
     * @return 操作结果
     */
    @ApiOperation("彻底删除任务")
    @DeleteMapping("/{taskId}")
    public AjaxResult deleteTask(@ApiParam("任务ID") @PathVariable String taskId) {
        log.info("[CopilotTask] 删除任务: taskId={}", taskId);
        accessGuard.requireTask(taskId);
        boolean success = agentTaskService.deleteTask(taskId);
        return success ? AjaxResult.success("任务已删除") : AjaxResult.error("任务不存在或删除失败");
    }

    // ==================== 以下为内部接口 ====================

    /**
     * 推送事件到 SSE 连接（内部接口）
     *
     * @param taskId 任务ID
     * @param event 事件
     * @return 操作结果
     */
    @ApiOperation(value = "推送事件（内部）", hidden = true)
    @PostMapping("/{taskId}/push")
    public AjaxResult pushEvent(
            @ApiParam("任务ID") @PathVariable String taskId,
            @RequestBody CopilotEventDto event) {
        // Even the internal push endpoint enforces task access.
        accessGuard.requireTask(taskId);
        // The path id overwrites any taskId in the body, so an event can only be routed to the
        // task named in the URL.
        event.setTaskId(taskId);
        agentSSEService.pushEvent(taskId, event);
        return AjaxResult.success();
    }

    /**
     * 关闭 SSE 连接（内部接口）
     *
     * @param taskId 任务ID
     * @return 操作结果
     */
    @ApiOperation(value = "关闭事件流（内部）", hidden = true)
    @PostMapping("/{taskId}/close-stream")
    public AjaxResult closeStream(@ApiParam("任务ID") @PathVariable String taskId) {
        accessGuard.requireTask(taskId);
        agentSSEService.closeConnection(taskId);
        return AjaxResult.success();
    }

    // ==================== 状态查询 ====================

    /**
     * 获取当前活跃连接数
     *
     * @return 活跃连接数
     */
    @ApiOperation("活跃连接数")
    @GetMapping("/sse/connections")
    public AjaxResult getActiveConnections() {
        // No access check applies here; the count spans all connections held by the SSE service.
        return AjaxResult.success("当前活跃连接数", agentSSEService.getActiveConnectionCount());
    }

    // ==================== 异常处理 ====================

    /**
     * 越权访问
     * <p>返回 403，错误体为 application/json 的失败 AjaxResult。
     * SSE 订阅端点自行捕获该异常，改为下发一条 error 事件后关闭连接。</p>
     */
    @ExceptionHandler(CopilotTaskDeniedException.class)
    public ResponseEntity<AjaxResult> handleDenied(CopilotTaskDeniedException e) {
        // The JSON content type is set explicitly so the error body is written as JSON even when
        // the request asked for another media type.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .body(AjaxResult.error(e.getMessage()));
    }

    /**
     * Builds an emitter that sends one error event and is completed at once: the event name is the
     * ERROR type's code and the data is a serialised CopilotEventDto carrying the denial message.
     * Send failures are swallowed because the client may already be gone, and complete() in
     * finally always closes the stream.
     */
    private SseEmitter deniedSseEmitter(String taskId, String message) {
        SseEmitter emitter = new SseEmitter(0L);
        try {
            String json = objectMapper.writeValueAsString(
                    CopilotEventDto.of(taskId, CopilotEventType.ERROR, Map.of("message", message)));
            emitter.send(SseEmitter.event()
                    .name(CopilotEventType.ERROR.getCode())
                    .data(json));
        } catch (Exception ignore) {
            log.debug("[CopilotTask] 拒绝帧发送失败（连接已断）: taskId={}", taskId);
        } finally {
            emitter.complete();
        }
        return emitter;
    }

    /**
     * Catches I/O and write failures raised while responding, mostly on SSE streams after the
     * client disconnects. Known disconnect messages, including a localized connection-aborted
     * text, "Broken pipe" and "Connection reset", are logged at debug. An unwritable response is
     * also debug, since no error body can be sent. Anything else is logged as a warning, and the
     * void return writes nothing.
     */
    @ExceptionHandler({IOException.class, HttpMessageNotWritableException.class})
    public void handleSseException(Exception e) {
        String msg = e.getMessage();
        if (msg != null && (msg.contains("中止了一个已建立的连接") || msg.contains("Broken pipe") || msg.contains("Connection reset"))) {
            log.debug("[CopilotTask] SSE 客户端断开连接: {}", msg);
        } else if (e instanceof HttpMessageNotWritableException) {
            log.debug("[CopilotTask] SSE 响应已关闭，无法写入错误体: {}", msg);
        } else {
            log.warn("[CopilotTask] SSE 连接异常", e);
        }
    }
}
