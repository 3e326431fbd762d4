/*
 * Exposes the sandbox operations by forwarding each call, with the same arguments, to one of five
 * injected components. Code execution and environment info go to the Python executor. Uploads,
 * writes, zip extraction and cleanup go to the file writer. Listings, reads and downloads go to
 * the file reader. Session directory lookup goes to the guard, and close and release go to the
 * session holder. The bean exists only when telletro.sandbox.enabled is "true", keeps no state of
 * its own, and leaves all validation, retries and error conversion to those delegates.
 */
package com.telletro.infra.harness.sandbox.service.impl;

import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.dto.SandboxEnvInfo;
import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.service.SandboxService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 沙箱服务实现类
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxServiceImpl implements SandboxService {

    /**
     * Used only for resolving the session directory, which also validates the session ID.
     */
    @Autowired
    private SandboxSessionGuard sessionGuard;

    /**
     * Backs both closeSandbox and releaseSession, which differ in how they treat bad input and
     * failures.
     */
    @Autowired
    private SandboxSessionHolder sessionHolder;

    @Autowired
    private SandboxFileReader fileReader;

    @Autowired
    private SandboxFileWriter fileWriter;

    @Autowired
    private SandboxPythonExecutor pythonExecutor;

    @Override
    public SandboxExecuteResult executePythonCode(String chatSessionId, String pythonCode, MultipartFile[] files) throws CustomSandboxException, IOException {
        return pythonExecutor.executePythonCode(chatSessionId, pythonCode, files);
    }

    @Override
    public FileUploadResult uploadFilesToSandbox(String chatSessionId, MultipartFile[] files) throws CustomSandboxException, IOException {
        return fileWriter.uploadFilesToSandbox(chatSessionId, files);
    }

    @Override
    public List<String> getSandboxFileList(String chatSessionId, String directoryPath) throws CustomSandboxException {
        return fileReader.getSandboxFileList(chatSessionId, directoryPath);
    }

    @Override
    public List<Map<String, Object>> getSandboxFileDetails(String chatSessionId, String directoryPath) throws CustomSandboxException {
        return fileReader.getSandboxFileDetails(chatSessionId, directoryPath);
    }

    @Override
    public SandboxEnvInfo getSandboxEnvInfo(String chatSessionId) throws CustomSandboxException {
        return pythonExecutor.getSandboxEnvInfo(chatSessionId);
    }

    @Override
    public boolean cleanSandboxFiles(String chatSessionId) throws CustomSandboxException {
        return fileWriter.cleanSandboxFiles(chatSessionId);
    }

    /**
     * The holder's closeSandbox skips a null or empty ID, validates the ID, and only logs on
     * failure, so this method never throws.
     */
    @Override
    public void closeSandbox(String chatSessionId) {
        sessionHolder.closeSandbox(chatSessionId);
    }

    @Override
    public byte[] downloadFileFromSandbox(String chatSessionId, String filePath) throws CustomSandboxException {
        return fileReader.downloadFileFromSandbox(chatSessionId, filePath);
    }

    @Override
    public byte[] downloadAllFilesAsZip(String chatSessionId) throws CustomSandboxException, IOException {
        return fileReader.downloadAllFilesAsZip(chatSessionId);
    }

    /**
     * An ID that fails the guard's pattern is reported here as CustomSandboxException before any
     * directory lookup happens.
     */
    @Override
    public String getSessionSandboxDir(String chatSessionId) throws CustomSandboxException {
        return sessionGuard.getSessionSandboxDir(chatSessionId);
    }

    /**
     * Goes straight to the session manager, without the ID check or exception logging that
     * closeSandbox adds.
     */
    @Override
    public void releaseSession(String chatSessionId) {
        sessionHolder.releaseSession(chatSessionId);
    }

    @Override
    public void writeFileToSandbox(String chatSessionId, String sandboxPath, byte[] content) throws CustomSandboxException {
        fileWriter.writeFileToSandbox(chatSessionId, sandboxPath, content);
    }

    @Override
    public void extractZipIntoSandbox(String chatSessionId, byte[] zipBytes, String targetDir) throws CustomSandboxException {
        fileWriter.extractZipIntoSandbox(chatSessionId, zipBytes, targetDir);
    }

    @Override
    public String readFileFromSandbox(String chatSessionId, String sandboxPath, String encoding) throws CustomSandboxException {
        return fileReader.readFileFromSandbox(chatSessionId, sandboxPath, encoding);
    }
}
