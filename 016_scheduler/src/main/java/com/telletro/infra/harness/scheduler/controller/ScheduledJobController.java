/*
 * Exposes scheduled-job management over REST. List, detail, create, update, delete, pause, resume
 * and run-now each hand off to IScheduledJobService and wrap the outcome in an AjaxResult. Before
 * the service call, listing sets the query's creatorUserId from the JWT login user, and creation
 * sets source and ownership fields from the JWT. Pause, resume and run-now share runSafely, which
 * turns any exception into an error result. List, create, update and delete catch exceptions
 * themselves in the same way. Detail does not catch them.
 */
package com.telletro.infra.harness.scheduler.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobQueryDto;
import com.telletro.infra.harness.scheduler.enums.ScheduledJobSource;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务 REST 接口。
 */
@Slf4j
@Api(tags = "定时任务管理")
@RestController
@RequestMapping("/api/infra/harness/scheduledJob")
public class ScheduledJobController {

    @Autowired
    private IScheduledJobService scheduledJobService;

    @ApiOperation("定时任务分页列表")
    @GetMapping("/list")
    public AjaxResult list(ScheduledJobQueryDto query) {
        // A null query is replaced with an empty one so that applyCurrentUser always has an object
        // to write into.
        ScheduledJobQueryDto condition = query == null ? new ScheduledJobQueryDto() : query;
        // This must run before pageJobs so that the owner filter is part of the condition. It sits
        // outside the try block because it handles its own exceptions.
        applyCurrentUser(condition);
        try {
            // Any exception from paging becomes an error result whose message is "列表查询失败: " plus
            // the exception message.
            return AjaxResult.success(scheduledJobService.pageJobs(condition));
        } catch (Exception e) {
            log.error("[ScheduledJob] 列表查询失败", e);
            return AjaxResult.error("列表查询失败: " + e.getMessage());
        }
    }

    @ApiOperation("定时任务详情")
    @GetMapping("/{jobId}")
    public AjaxResult detail(@ApiParam("定时任务ID") @PathVariable String jobId) {
        // Exceptions from getJob are not caught here. Only a null return is turned into an error
        // result.
        ScheduledJobDto job = scheduledJobService.getJob(jobId);
        return job == null ? AjaxResult.error("定时任务不存在") : AjaxResult.success(job);
    }

    @ApiOperation("新建定时任务")
    @PostMapping
    public AjaxResult create(@RequestBody ScheduledJobDto dto) {
        try {
            // Ownership must be filled before createJob so that the service receives JWT-derived
            // values instead of the client's.
            applyOwner(dto);
            return AjaxResult.success("创建成功", scheduledJobService.createJob(dto));
        } catch (Exception e) {
            log.error("[ScheduledJob] 创建失败: jobName={}", dto.getJobName(), e);
            return AjaxResult.error("创建失败: " + e.getMessage());
        }
    }

    @ApiOperation("修改定时任务")
    @PutMapping
    public AjaxResult update(@RequestBody ScheduledJobDto dto) {
        try {
            // Unlike create, this passes the dto on unchanged, including any ownership fields the
            // client sent.
            return AjaxResult.success("更新成功", scheduledJobService.updateJob(dto));
        } catch (Exception e) {
            log.error("[ScheduledJob] 更新失败: jobId={}", dto.getJobId(), e);
            return AjaxResult.error("更新失败: " + e.getMessage());
        }
    }

    @ApiOperation("删除定时任务")
    @DeleteMapping("/{jobId}")
    public AjaxResult delete(@ApiParam("定时任务ID") @PathVariable String jobId) {
        try {
            scheduledJobService.removeJob(jobId);
            return AjaxResult.success("已删除");
        } catch (Exception e) {
            log.error("[ScheduledJob] 删除失败: jobId={}", jobId, e);
            return AjaxResult.error("删除失败: " + e.getMessage());
        }
    }

    @ApiOperation("暂停定时任务")
    @PutMapping("/{jobId}/pause")
    public AjaxResult pause(@ApiParam("定时任务ID") @PathVariable String jobId) {
        // The lambda captures jobId. On success the message is "已暂停"; on failure it is "已暂停失败: "
        // plus the exception message.
        return runSafely("已暂停", () -> scheduledJobService.pauseJob(jobId), jobId);
    }

    @ApiOperation("启用定时任务")
    @PutMapping("/{jobId}/resume")
    public AjaxResult resume(@ApiParam("定时任务ID") @PathVariable String jobId) {
        return runSafely("已启用", () -> scheduledJobService.resumeJob(jobId), jobId);
    }

    @ApiOperation("立即执行一次")
    @PostMapping("/{jobId}/runNow")
    public AjaxResult runNow(@ApiParam("定时任务ID") @PathVariable String jobId) {
        return runSafely("已触发执行", () -> scheduledJobService.runNow(jobId), jobId);
    }

    // ----------------- helpers -----------------

    private AjaxResult runSafely(String successMsg, Runnable action, String jobId) {
        try {
            // Both checked-in-lambda and runtime exceptions thrown by the service call end up in
            // the catch below.
            action.run();
            return AjaxResult.success(successMsg);
        } catch (Exception e) {
            log.error("[ScheduledJob] 操作失败: jobId={}, msg={}", jobId, successMsg, e);
            // The action label doubles as the failure prefix. For example, runNow failing with
            // "busy" yields "已触发执行失败: busy".
            return AjaxResult.error(successMsg + "失败: " + e.getMessage());
        }
    }

    /**
     * 列表查询回填当前登录用户作为 creatorUserId 归属过滤。
     *
     * <p>创建时由 {@link #applyOwner(ScheduledJobDto)} 将当前用户写入
     * {@code creatorUserId}，列表查询按同一口径过滤，保证"看到的即自己所属的"。
     * 调用方传入的 {@code creatorUserId} 被当前用户覆盖；取不到登录用户时跳过过滤。</p>
     */
    private void applyCurrentUser(ScheduledJobQueryDto query) {
        try {
            // A login id of 0 counts as no user and leaves any client-sent creatorUserId in place.
            // For example, an id of 1024 becomes the filter "1024".
            long loginId = CurrentAccountJwt.getUserId();
            if (loginId != 0L) {
                query.setCreatorUserId(String.valueOf(loginId));
            }
        } catch (Exception e) {
            // This is logged at debug level only, so a list call without a login context returns
            // results without an owner filter.
            log.debug("[ScheduledJob] 列表无法取到登录用户，跳过归属过滤: {}", e.getMessage());
        }
    }

    /**
     * 补全归属上下文。
     *
     * <p>创建操作时：</p>
     * <ul>
     *   <li>{@code source} 未传或无法识别时默认为 HUMAN</li>
     *   <li>{@code orgId / operatorId / creatorUserId} 一律取自 JWT 当前登录用户，前端传入的值被覆盖</li>
     * </ul>
     */
    private void applyOwner(ScheduledJobDto dto) {
        // 未传或无法识别 source 时默认 HUMAN
        if (dto.getSource() == null || ScheduledJobSource.of(dto.getSource()) == null) {
            // Both a missing code and a code that ScheduledJobSource.of cannot resolve are
            // replaced with HUMAN's code.
            dto.setSource(ScheduledJobSource.HUMAN.getCode());
        }
        // 归属字段一律从 JWT 取得，不沿用前端传入的值
        try {
            dto.setOrgId(CurrentAccountJwt.get().getOrgId());
            Long operatorId = CurrentAccountJwt.get().getOperatorId();
            // When the JWT carries no operatorId, the login user id is used as the operator.
            dto.setOperatorId(operatorId != null ? operatorId : CurrentAccountJwt.getUserId());
            long loginId = CurrentAccountJwt.getUserId();
            // A zero login id stores null instead of the string "0".
            dto.setCreatorUserId(loginId != 0L ? String.valueOf(loginId) : null);
        } catch (Exception e) {
            // 无法从 JWT 取得登录上下文时不阻断创建
            log.debug("[ScheduledJob] 无法从 JWT 获取归属上下文: {}", e.getMessage());
        }
    }
}
