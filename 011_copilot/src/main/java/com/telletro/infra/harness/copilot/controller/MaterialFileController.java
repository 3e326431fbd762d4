/*
 * Serves a per-user material library over REST with three endpoints: upload, a paged list, and
 * delete. Each endpoint first reads the org id and account id from CopilotOwnerContext and returns
 * an error if isPresent rejects them. It then passes both ids to MaterialFileService, so every
 * operation is scoped to that owner. Upload checks the file, writes its bytes to a temp file under
 * localPath, hands that file to the service, and then tries to delete it. Exceptions are logged
 * and returned as error results, never rethrown.
 */
package com.telletro.infra.harness.copilot.controller;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.dto.MaterialFileDto;
import com.telletro.infra.harness.copilot.dto.MaterialFileQueryDto;
import com.telletro.infra.harness.copilot.service.MaterialFileService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Agent 素材文件管理接口。
 *
 * <p>面向<strong>当前登录用户的个人素材库</strong>：
 * <ul>
 *     <li>上传素材：表单文件写入本地临时目录 → 交给 {@link MaterialFileService} 存储并登记归属
 *         → 返回素材实体（含 storageId）。</li>
 *     <li>素材列表 / 删除：仅列出/删除当前 (组织, 用户) 的素材。</li>
 * </ul>
 */
@Slf4j
@RestController
@RequestMapping("/api/infra/harness/material")
@Api(tags = "Agent素材文件管理")
public class MaterialFileController {

    /** 单文件上传上限：10MB */
    private static final long MAX_FILE_SIZE = 10L * 1024 * 1024;

    /** 允许的素材文件扩展名 */
    private static final Set<String> ALLOWED_EXT = Set.of(
            "doc", "docx", "txt", "md", "pdf",
            "jpg", "jpeg", "png", "gif",
            "xlsx", "xls", "pptx", "ppt", "zip", "rar");

    /** 缺少组织或用户上下文时的提示 */
    private static final String OWNER_MISSING_MSG = "缺少组织或用户上下文，无法使用素材库，请重新登录";

    @Autowired
    private MaterialFileService materialFileService;

    /** 本地临时目录（上传中转用） */
    @Value("${telletro.file.local.path:${java.io.tmpdir}}")
    private String localPath;

    @ApiOperation("上传素材（存进云存储并登记归属，返回的 storageId 供沙箱预加载使用）")
    @PostMapping("/upload")
    public AjaxResult upload(@ApiParam("素材文件") @RequestPart("file") MultipartFile file,
                             @ApiParam("业务标签(来源场景)") @RequestParam(required = false) String bizTag) {
        // Checks run in order: empty file, size, name, then extension. The limit is 10,485,760
        // bytes, so a file of exactly that size passes and one byte more is rejected.
        if (file == null || file.isEmpty()) {
            return AjaxResult.error("上传文件不能为空");
        }
        if (file.getSize() > MAX_FILE_SIZE) {
            return AjaxResult.error("文件大小不能超过 10MB");
        }
        String fileName = file.getOriginalFilename();
        if (fileName == null || fileName.isBlank()) {
            return AjaxResult.error("文件名不能为空");
        }
        String pureName = new File(fileName).getName(); // 去路径，防路径穿越
        String ext = extOf(pureName);
        // extOf returns null for names like "README" or "report.", so those fail along with any
        // extension outside the set. The extension is lowercased first, so "PHOTO.JPG" gives "jpg"
        // and is accepted.
        if (ext == null || !ALLOWED_EXT.contains(ext)) {
            return AjaxResult.error("不支持的文件类型，允许：" + String.join("、", ALLOWED_EXT));
        }

        // The owner check comes after file validation, so a bad file is reported even when the
        // login context is missing.
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }

        // 本地临时中转，命名带上扩展名
        File tempFile = new File(localPath, IdUtil.getSnowflakeNextId() + "." + ext);
        // The temp file takes a snowflake id plus the checked extension instead of the client's
        // name, so concurrent uploads of the same name do not clash. Every step sits inside the
        // try so that the finally always runs.
        try {
            File parentDir = tempFile.getParentFile();
            // The result of mkdirs is not checked; if the directory is still missing, Files.write
            // throws and the catch turns that into an error result.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            Files.write(tempFile.toPath(), file.getBytes());

            // The temp file has a generated name, so the cleaned original name is passed
            // separately. bizTag may be null.
            MaterialFileDto dto = materialFileService.upload(orgId, accountId, tempFile, pureName, bizTag);
            return AjaxResult.success("上传成功", dto);
        } catch (Exception e) {
            log.error("[Material] 素材上传失败: fileName={}", pureName, e);
            // The exception message goes back to the caller, with a generic text used when it is
            // null.
            return AjaxResult.error(e.getMessage() == null ? "上传失败" : e.getMessage());
        } finally {
            // This runs whether the service call returned or threw. A failed delete is only logged
            // at debug level.
            if (tempFile.exists() && !tempFile.delete()) {
                log.debug("[Material] 临时文件删除失败（交给系统清理）: {}", tempFile.getAbsolutePath());
            }
        }
    }

    @ApiOperation("素材分页清单（仅当前用户，按上传时间倒序）")
    @GetMapping("/list")
    public AjaxResult list(MaterialFileQueryDto query) {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        try {
            // The owner ids come from the context, not from the query object.
            return AjaxResult.success(materialFileService.page(orgId, accountId, query));
        } catch (Exception e) {
            log.error("[Material] 素材列表查询失败", e);
            return AjaxResult.error("列表查询失败: " + e.getMessage());
        }
    }

    @ApiOperation("删除素材（连带删除存储对象与台账记录）")
    @DeleteMapping("/{id}")
    public AjaxResult delete(@ApiParam("素材记录ID") @PathVariable Long id) {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        try {
            boolean deleted = materialFileService.delete(orgId, accountId, id);
            // A false result covers both a missing record and one owned by someone else, and both
            // get the same message.
            return deleted ? AjaxResult.success("已删除") : AjaxResult.error("素材不存在或无权删除");
        } catch (Exception e) {
            log.error("[Material] 删除失败: id={}", id, e);
            return AjaxResult.error("删除失败: " + e.getMessage());
        }
    }

    /**
     * 取扩展名（小写），无扩展名返回 null。
     */
    private static String extOf(String fileName) {
        // lastIndexOf takes the part after the last dot, so "a.tar.gz" gives "gz". idx < 0 means
        // there is no dot, and idx == length - 1 means the name ends with a dot.
        int idx = fileName.lastIndexOf('.');
        if (idx < 0 || idx == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(idx + 1).toLowerCase();
    }
}
