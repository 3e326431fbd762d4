/*
 * Describes a sandbox's Python environment: interpreter version, installed packages, image
 * version, sandbox id, creation time kept as text, and the timeout in minutes.
 */
package com.telletro.infra.harness.sandbox.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SandboxEnvInfo {
    /** Python版本 */
    private String pythonVersion;
    /** 已安装包列表 */
    private List<String> installedPackages;
    /** 沙盒镜像版本 */
    private String sandboxImageVersion;
    /** 沙盒ID */
    private String sandboxId;
    /** 创建时间 */
    private String createTime;
    /** 环境超时时间（分钟） */
    private int timeoutMinutes;
}
