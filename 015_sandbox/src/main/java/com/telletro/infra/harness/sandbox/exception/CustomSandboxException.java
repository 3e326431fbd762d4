/*
 * Defines the sandbox-layer exception, which pairs an SDK SandboxError (code plus message) with a
 * separate business code taken from the SANDBOX_00x constants. Callers mostly build it through the
 * of factories. These put one message into both the exception and the error, and toString prints
 * both codes for logging.
 */
package com.telletro.infra.harness.sandbox.exception;

import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxError;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务层自定义异常（继承官方异常）
 * 专门处理业务场景错误，携带自定义业务码
 */
public class CustomSandboxException extends SandboxException {

    // 业务自定义码（和官方错误码分离）
    @Setter
    @Getter
    private String businessCode;

    // 业务常用码常量
    public static final String ERROR_CODE_SESSION_ID_EMPTY = "SANDBOX_001";
    /**
     * The business codes group failures by operation, while the SandboxError code holds the
     * specific cause; SandboxFileReader, for example, reports SANDBOX_009 with error codes such as
     * INVALID_PARAM or NO_FILES_FOUND.
     */
    public static final String ERROR_CODE_PYTHON_CODE_EMPTY = "SANDBOX_002";
    public static final String ERROR_CODE_FILE_UPLOAD_FAILED = "SANDBOX_003";
    public static final String ERROR_CODE_GET_FILE_LIST_FAILED = "SANDBOX_004";
    public static final String ERROR_CODE_CLEAN_FILES_FAILED = "SANDBOX_005";
    public static final String ERROR_CODE_GET_ENV_INFO_FAILED = "SANDBOX_006";
    public static final String ERROR_CODE_EXECUTE_PYTHON_FAILED = "SANDBOX_007";
    public static final String ERROR_CODE_CREATE_SANDBOX_FAILED = "SANDBOX_008";
    public static final String ERROR_CODE_FILE_OPERATION_FAILED = "SANDBOX_009";

    // 构造方法：适配官方异常
    public CustomSandboxException(String message, SandboxError error) {
        super(message, null, error); // 调用官方构造
    }

    /**
     * Constructors without a businessCode leave it null, and toString then omits the businessCode
     * part.
     */
    public CustomSandboxException(String message, Throwable cause, SandboxError error) {
        super(message, cause, error);
    }

    // 带业务码的便捷构造
    public CustomSandboxException(String businessCode, String message, SandboxError sandboxError) {
        super(message, null, sandboxError);
        this.businessCode = businessCode;
    }

    public CustomSandboxException(String businessCode, String message, Throwable cause, SandboxError sandboxError) {
        super(message, cause, sandboxError);
        this.businessCode = businessCode;
    }

    /**
     * 构建SandboxError实例的快捷方法
     */
    public static SandboxError createSandboxError(String code, String message) {
        return new SandboxError(code, message);
    }

    /**
     * 快捷创建方式（推荐使用）
     */
    public static CustomSandboxException of(String businessCode, String errorCode, String message) {
        // The errorCode becomes the SandboxError code and the message is used twice, so
        // of(ERROR_CODE_FILE_OPERATION_FAILED, "INVALID_PARAM", "m") prints as
        // CustomSandboxException{businessCode='SANDBOX_009', errorCode='INVALID_PARAM',
        // errorMessage='m'}.
        SandboxError error = createSandboxError(errorCode, message);
        return new CustomSandboxException(businessCode, message, error);
    }

    public static CustomSandboxException of(String businessCode, String errorCode, String message, Throwable cause) {
        SandboxError error = createSandboxError(errorCode, message);
        return new CustomSandboxException(businessCode, message, cause, error);
    }

    // 重写toString，方便日志打印
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CustomSandboxException{");
        if (businessCode != null) {
            sb.append("businessCode='").append(businessCode).append("', ");
        }
        // Reads the code and message from the SandboxError held by the superclass rather than from
        // getMessage().
        sb.append("errorCode='").append(getError().getCode()).append("', ");
        sb.append("errorMessage='").append(getError().getMessage()).append('\'');
        if (getCause() != null) {
            sb.append(", cause=").append(getCause());
        }
        sb.append('}');
        return sb.toString();
    }
}
