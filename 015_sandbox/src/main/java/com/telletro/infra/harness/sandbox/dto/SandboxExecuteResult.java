/*
 * Carries the outcome of one Python run: status, captured output and error lines, any exception
 * message and traceback, elapsed milliseconds, the saved script name and a nested upload result.
 */
package com.telletro.infra.harness.sandbox.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor follows field order, so reordering the fields changes its
 * signature.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SandboxExecuteResult {
    /** 执行状态 */
    private String status;
    /** 标准输出（日志/打印结果） */
    private List<String> stdout;
    /** 标准错误输出 */
    private List<String> stderr;
    /** 异常信息 */
    private String exceptionMessage;
    /** 异常堆栈 */
    private String exceptionTraceback;
    /** 执行耗时（毫秒） */
    private long executionTimeMillis;
    /** 保存的Python文件名 */
    private String pythonFileName;
    /** 文件上传结果 */
    private FileUploadResult fileUploadResult;
}
