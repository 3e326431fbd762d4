/*
 * Exposes create, update, delete, list and search over the current user's agent memories. Every
 * data endpoint first resolves the org id and string account id through CopilotOwnerContext and
 * returns an error when either is missing. It then calls CopilotMemoryService with that owner
 * pair, so reads and writes are scoped to the caller. Add and update take loose JSON maps, and
 * tags may arrive either as a list or as a single value; both are flattened to one comma-separated
 * string.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.entity.CopilotMemoryEntity;
import com.telletro.infra.harness.copilot.enums.CopilotMemoryCategory;
import com.telletro.infra.harness.copilot.service.CopilotMemoryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Api(tags = "Agent记忆管理")
@RestController
@RequestMapping("/api/infra/harness/copilot/memory")
public class CopilotMemoryController {

    @Autowired
    private CopilotMemoryService memoryService;

    @ApiOperation("获取记忆分类选项")
    @GetMapping("/categories")
    public AjaxResult categories() {
        // Category options come from the enum alone and need no owner context.
        return AjaxResult.success(CopilotMemoryCategory.items());
    }

    @ApiOperation("获取全部记忆")
    @GetMapping("/list")
    public AjaxResult list() {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(CopilotOwnerContext.MISSING_MSG);
        }
        List<CopilotMemoryEntity> memories = memoryService.listAll(orgId, accountId);
        return AjaxResult.success(memories);
    }

    @ApiOperation("搜索记忆")
    @GetMapping("/search")
    public AjaxResult search(
            @ApiParam("搜索关键词") @RequestParam(required = false) String query,
            @ApiParam("分类") @RequestParam(required = false) String category,
            @ApiParam("最大返回数量") @RequestParam(defaultValue = "50") int limit) {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(CopilotOwnerContext.MISSING_MSG);
        }
        // limit defaults to 50 when absent. query and category may be null and are passed through
        // unchanged.
        List<CopilotMemoryEntity> memories = memoryService.search(orgId, accountId, query, category, limit);
        return AjaxResult.success(memories);
    }

    @ApiOperation("添加记忆")
    @PostMapping("/add")
    public AjaxResult add(@RequestBody Map<String, Object> body) {
        // content and category must be JSON strings and importance must be a JSON number, because
        // each is cast directly.
        String content = (String) body.get("content");
        String category = (String) body.get("category");
        @SuppressWarnings("unchecked")
        Object tagsObj = body.get("tags");
        // A tag list such as ["a", 2] becomes "a,2", and a single value is stringified. Absent
        // tags become an empty string when adding.
        String tags = tagsObj instanceof List ? String.join(",", ((List<?>) tagsObj).stream().map(Object::toString).toList()) : (tagsObj != null ? tagsObj.toString() : "");
        // importance defaults to 5 when absent, and a decimal such as 7.9 is truncated to 7.
        Integer importance = body.get("importance") != null ? ((Number) body.get("importance")).intValue() : 5;

        // Content is checked before the owner lookup, so an empty content is reported as a content
        // error even for a caller without context.
        if (content == null || content.isBlank()) {
            return AjaxResult.error("content 不能为空");
        }

        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(CopilotOwnerContext.MISSING_MSG);
        }
        CopilotMemoryEntity entity = memoryService.add(orgId, accountId, content, category, tags, importance);

        return AjaxResult.success("记忆已添加", entity);
    }

    @ApiOperation("更新记忆")
    @PutMapping("/{memoryId}")
    public AjaxResult update(
            @ApiParam("记忆ID") @PathVariable String memoryId,
            @RequestBody Map<String, Object> body) {
        String content = (String) body.get("content");
        String category = (String) body.get("category");
        @SuppressWarnings("unchecked")
        Object tagsObj = body.get("tags");
        // Unlike add, absent tags and importance stay null rather than taking defaults, so the
        // service receives null for fields that were not sent. Content is not checked for blank
        // here.
        String tags = tagsObj instanceof List ? String.join(",", ((List<?>) tagsObj).stream().map(Object::toString).toList()) : (tagsObj != null ? tagsObj.toString() : null);
        Integer importance = body.get("importance") != null ? ((Number) body.get("importance")).intValue() : null;

        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(CopilotOwnerContext.MISSING_MSG);
        }
        // Any exception from the service becomes an error result carrying its message instead of
        // propagating.
        try {
            CopilotMemoryEntity entity = memoryService.update(orgId, accountId, memoryId, content, category, tags, importance);
            return AjaxResult.success("记忆已更新", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("删除记忆")
    @DeleteMapping("/{memoryId}")
    public AjaxResult delete(@ApiParam("记忆ID") @PathVariable String memoryId) {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(CopilotOwnerContext.MISSING_MSG);
        }
        // A false result from the service is reported to the caller as the memory not existing.
        boolean success = memoryService.delete(orgId, accountId, memoryId);
        return success ? AjaxResult.success("记忆已删除") : AjaxResult.error("记忆不存在");
    }
}
