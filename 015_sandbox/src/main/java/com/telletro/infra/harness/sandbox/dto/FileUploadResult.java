package com.telletro.infra.harness.sandbox.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件上传结果封装
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadResult {
    /** 上传状态 */
    private String uploadStatus;
    /** 成功上传的文件路径列表 */
    private List<String> uploadedFilePaths;
    /** 上传失败的文件列表 */
    private List<String> failedFiles;
    /** 文件路径列表 */
    private List<String> fileDirectoryList;
    /** 上传时间（毫秒） */
    private long uploadTimeMillis;
}
