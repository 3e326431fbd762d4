package com.telletro.infra.harness.sandbox.service;

import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.dto.SandboxEnvInfo;
import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 沙箱服务接口
 * 负责管理OpenSandbox实例生命周期、执行Python代码、管理文件操作
 */
public interface SandboxService {

    /**
     * 在沙箱中执行Python代码
     * @param chatSessionId 聊天会话ID（与聊天/文件列表共用同一个会话）
     * @param pythonCode 要执行的Python代码（直接执行传入的代码）
     * @param files 待上传到沙箱的文件（非必填）
     * @return 执行结果（标准输出、错误信息、执行状态）
     * @throws SandboxException 沙箱操作异常
     * @throws IOException 文件读写/Python脚本处理异常
     */
    SandboxExecuteResult executePythonCode(String chatSessionId, String pythonCode, MultipartFile[] files) throws SandboxException, IOException;

    /**
     * 上传文件到指定会话的沙箱目录
     * @param chatSessionId 聊天会话ID
     * @param files 待上传的文件数组（支持多个文件）
     * @return 上传结果（成功上传的沙箱文件路径列表）
     * @throws SandboxException 沙箱操作异常
     * @throws IOException 文件读写异常
     */
    FileUploadResult uploadFilesToSandbox(String chatSessionId, MultipartFile[] files) throws SandboxException, IOException;

    /**
     * 获取沙箱目录下的文件列表
     * @param chatSessionId 聊天会话ID（与聊天/代码执行/文件上传共用同一个会话）
     * @param directoryPath 沙箱中的目录路径（支持子目录，为空则返回当前会话根目录）
     * @return 文件路径列表（包含文件名和相对路径）
     * @throws SandboxException 沙箱操作异常
     */
    List<String> getSandboxFileList(String chatSessionId, String directoryPath) throws SandboxException;

    /**
     * 获取沙箱目录下的文件详细列表（带文件大小）
     * @param chatSessionId 聊天会话ID
     * @param directoryPath 沙箱中的目录路径（支持子目录，为空则返回当前会话根目录）
     * @return 文件详细信息列表（包含path和size）
     * @throws SandboxException 沙箱操作异常
     */
    List<Map<String, Object>> getSandboxFileDetails(String chatSessionId, String directoryPath) throws SandboxException;

    /**
     * 获取沙箱环境信息
     */
    SandboxEnvInfo getSandboxEnvInfo(String chatSessionId) throws SandboxException;

    /**
     * 清理沙箱目录下的文件（保留目录结构）
     * @param chatSessionId 聊天会话ID
     * @return 清理结果
     * @throws SandboxException 沙箱操作异常
     */
    boolean cleanSandboxFiles(String chatSessionId) throws SandboxException;

    /**
     * 主动关闭指定聊天会话对应的沙箱
     * @param chatSessionId 聊天会话ID（必传）
     */
    void closeSandbox(String chatSessionId);

    /**
     * 从沙箱下载文件
     * @param chatSessionId 聊天会话ID
     * @param filePath 沙箱中的文件相对路径
     * @return 文件二进制数据
     * @throws CustomSandboxException 下载失败
     */
    byte[] downloadFileFromSandbox(String chatSessionId, String filePath) throws CustomSandboxException;

    /**
     * 一次性将沙箱当前会话下的所有文件压缩为ZIP格式，返回完整的ZIP二进制数据
     * @param chatSessionId 聊天会话唯一标识，用于定位对应沙箱内的会话目录
     * @return 包含当前会话下所有文件的完整ZIP包二进制数组
     * @throws CustomSandboxException 沙箱操作异常，包括：
     *                               - 会话ID为空或非法；
     *                               - 沙箱获取失败；
     *                               - 沙箱内无可下载文件；
     *                               - ZIP打包失败等
     * @throws IOException IO异常，ByteArrayOutputStream操作或ZIP输出流关闭失败时抛出
     */
    byte[] downloadAllFilesAsZip(String chatSessionId) throws CustomSandboxException, IOException;

    /**
     * 获取会话在沙箱内的隔离目录
     * @param chatSessionId 聊天会话ID
     * @return 会话沙箱目录路径
     */
    String getSessionSandboxDir(String chatSessionId) throws CustomSandboxException;

    /**
     * 释放会话资源
     */
    void releaseSession(String chatSessionId);

    /**
     * 直接将字节数组写入沙箱会话指定路径
     *
     * @param chatSessionId 聊天会话 ID
     * @param filePath      沙箱内目标路径
     * @param content       文件内容
     */
    void writeFileToSandbox(String chatSessionId, String filePath, byte[] content);

    /**
     * 将 zip 字节数组解压到沙箱会话指定目录
     *
     * @param chatSessionId 聊天会话 ID
     * @param zipBytes      zip 文件字节数组
     * @param targetDir     沙箱内解压目标目录
     */
    void extractZipIntoSandbox(String chatSessionId, byte[] zipBytes, String targetDir);

    /**
     * 从沙箱读取文本文件内容
     *
     * @param chatSessionId 聊天会话 ID
     * @param sandboxPath   沙箱内文件路径
     * @param encoding      文件编码（默认 UTF-8）
     * @return 文件文本内容
     */
    String readFileFromSandbox(String chatSessionId, String sandboxPath, String encoding);
}
