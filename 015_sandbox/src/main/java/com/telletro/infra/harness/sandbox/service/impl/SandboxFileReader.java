/*
 * Reads files from a per-chat-session sandbox: plain listings, listings with sizes, single-file
 * download, a ZIP of the whole session directory, and text reads. Each public method checks the
 * session id through sessionGuard, then runs its do* counterpart through
 * sessionHolder.withRevivalRetry, which passes the Sandbox into the lambda. Caller paths are
 * sanitized by sessionGuard, and listings keep only paths under the session directory. Files with
 * known text extensions are read as UTF-8 strings. Other files go through a base64 shell command
 * and are decoded locally. The bean exists only when telletro.sandbox.enabled is true.
 */
package com.telletro.infra.harness.sandbox.service.impl;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.Execution;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.OutputMessage;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.RunCommandRequest;
import com.alibaba.opensandbox.sandbox.domain.models.execd.filesystem.EntryInfo;
import com.alibaba.opensandbox.sandbox.domain.models.execd.filesystem.SearchEntry;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 沙箱文件读取器
 * 负责：文件列表获取、文件详情（含大小）、文件下载、ZIP打包、文本读取
 * 对外接口均经由会话持有器的 revival 重试执行。
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxFileReader {

	/**
	 * Supplies the Sandbox to every do* method through withRevivalRetry.
	 */
	@Autowired
	private SandboxSessionHolder sessionHolder;

	/**
	 * Owns session-id validation, the per-session root directory and path sanitizing; no path
	 * check in this class is done locally.
	 */
	@Autowired
	private SandboxSessionGuard sessionGuard;

	/**
	 * 获取沙箱目录下的文件列表（对外接口，含 revival 重试）
	 *
	 * @param chatSessionId 聊天会话 ID
	 * @param directoryPath 目录路径（为空则返回根目录）
	 * @return 文件路径列表
	 */
	public List<String> getSandboxFileList(String chatSessionId, String directoryPath) throws CustomSandboxException {
		// The id check runs before the retry wrapper, so a bad id fails before any sandbox is
		// obtained.
		sessionGuard.validateSessionId(chatSessionId);
		try {
			return sessionHolder.withRevivalRetry(chatSessionId,
					sandbox -> doGetSandboxFileList(sandbox, chatSessionId, directoryPath));
		} catch (IOException e) {
			// Only IOException from the wrapper is rewrapped here, as SANDBOX_004 with error code
			// IO_ERROR.
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					"IO_ERROR",
					"获取文件列表失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 获取文件列表逻辑实现（内部方法，sandbox 已确定可用）
	 */
	public List<String> doGetSandboxFileList(Sandbox sandbox, String chatSessionId, String directoryPath)
			throws CustomSandboxException {
		try {
			// The session root is both the default target and the prefix every returned path must
			// start with; results are sorted lexicographically.
			String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);

			// 为空时使用会话根目录，否则校验并规范化目录路径
			String targetDir = (directoryPath == null || directoryPath.isEmpty()) ? sessionSandboxDir
					: sessionGuard.validateAndGetSanitizedPath(chatSessionId, directoryPath);

			// 执行命令确保目标目录存在
			sandbox.commands().run(RunCommandRequest.builder().command("mkdir -p " + shellQuote(targetDir)).build());

			// 检索文件
			List<EntryInfo> entryInfos = sandbox.files()
					.search(SearchEntry.builder().path(targetDir).pattern("*").build());

			// 提取并过滤文件路径（确保都在当前会话目录下）
			return entryInfos.stream()
					.map(EntryInfo::getPath)
					.filter(path -> path.startsWith(sessionSandboxDir))
					.sorted()
					.collect(Collectors.toList());

		} catch (SandboxException e) {
			// CustomSandboxException extends SandboxException, so errors thrown by sessionGuard
			// inside this try also land here and are rewrapped under SANDBOX_004, keeping their
			// own error code.
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					e.getError().getCode(),
					"获取文件列表失败：" + e.getError().getMessage(), e);
		} catch (Exception e) {
			// Only this branch logs before rethrowing; SDK errors are rethrown without a log
			// entry.
			CustomSandboxException ex = CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					"GET_FILE_LIST_ERROR",
					"获取文件列表失败：" + e.getMessage(), e);
			log.error("获取沙箱文件列表失败[{}]，会话ID：{}，目录：{}",
					ex.getBusinessCode(), chatSessionId, directoryPath, ex);
			throw ex;
		}
	}

	/**
	 * 获取沙箱目录下的文件列表（带文件大小信息，对外接口，含 revival 重试）
	 *
	 * @param chatSessionId 聊天会话 ID
	 * @param directoryPath 目录路径（为空则返回根目录）
	 * @return 文件详细信息列表，每个元素包含 path 和 size
	 */
	public List<Map<String, Object>> getSandboxFileDetails(String chatSessionId, String directoryPath)
			throws CustomSandboxException {
		sessionGuard.validateSessionId(chatSessionId);
		try {
			return sessionHolder.withRevivalRetry(chatSessionId,
					sandbox -> doGetSandboxFileDetails(sandbox, chatSessionId, directoryPath));
		} catch (IOException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					"IO_ERROR",
					"获取文件列表失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 获取文件详细列表逻辑实现（内部方法）
	 * 1. 先调用 search 拿路径 2. 再调用 find ... -exec stat 批量获取大小
	 */
	public List<Map<String, Object>> doGetSandboxFileDetails(Sandbox sandbox, String chatSessionId, String directoryPath)
			throws CustomSandboxException {
		try {
			String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);
			// Resolves the target directory the same way as doGetSandboxFileList.
			String targetDir = (directoryPath == null || directoryPath.isEmpty()) ? sessionSandboxDir
					: sessionGuard.validateAndGetSanitizedPath(chatSessionId, directoryPath);

			sandbox.commands().run(RunCommandRequest.builder().command("mkdir -p " + shellQuote(targetDir)).build());

			List<EntryInfo> entryInfos = sandbox.files()
					.search(SearchEntry.builder().path(targetDir).pattern("*").build());

			// These filtered paths alone decide which entries are returned; sizes are only
			// attached to them afterwards.
			List<String> paths = entryInfos.stream()
					.map(EntryInfo::getPath)
					.filter(path -> path.startsWith(sessionSandboxDir))
					.sorted()
					.collect(Collectors.toList());

			// Keyed by the path that stat prints for %n. Any listed path without an entry, such as
			// a directory (find uses -type f), gets size -1.
			Map<String, Long> sizeMap = new HashMap<>();
			// Skips the extra shell command when there is nothing to size.
			if (!paths.isEmpty()) {
				try {
					// The + form passes many files to each stat call. Dropping stderr and
					// appending || true keeps a partly failing run from ending in a failed status,
					// so the sizes that were printed can still be read.
					String statCmd = "find " + shellQuote(targetDir) + " -type f -exec stat --format='%n %s' {} + 2>/dev/null || true";
					Execution exec = sandbox.commands().run(RunCommandRequest.builder().command(statCmd).build());

					// If the execution reports an error, the map stays empty and every size is -1.
					if (exec.getError() == null) {
						List<String> lines = exec.getLogs().getStdout().stream()
								.map(OutputMessage::getText)
								.collect(Collectors.toList());
						for (String line : lines) {
							String trimmed = line.trim();
							// 路径中可能含空格，按最后一个空格拆分路径和大小
							int lastSpace = trimmed.lastIndexOf(' ');
							// Splitting at the last space keeps spaces inside names: "/w/a b.txt
							// 2048" gives path "/w/a b.txt" and size 2048. A line with no space is
							// skipped.
							if (lastSpace > 0) {
								String fp = trimmed.substring(0, lastSpace);
								String szStr = trimmed.substring(lastSpace + 1);
								try {
									// A non-numeric tail is ignored, leaving that path at -1.
									sizeMap.put(fp, Long.parseLong(szStr));
								} catch (NumberFormatException ignored) {
								}
							}
						}
					}
				} catch (Exception e) {
					// A failed size lookup never fails the listing; it only degrades sizes to -1.
					log.warn("[Sandbox] 获取文件大小失败，将返回 -1: {}", e.getMessage());
				}
			}

			List<Map<String, Object>> result = new ArrayList<>();
			for (String p : paths) {
				Map<String, Object> info = new HashMap<>();
				info.put("path", p);
				// -1 marks a size that could not be found.
				info.put("size", sizeMap.getOrDefault(p, -1L));
				result.add(info);
			}
			return result;

		} catch (SandboxException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					e.getError().getCode(),
					"获取文件详细信息失败：" + e.getError().getMessage(), e);
		} catch (Exception e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_GET_FILE_LIST_FAILED,
					"GET_FILE_DETAILS_ERROR",
					"获取文件详细信息失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 从沙箱下载文件（对外接口，含 revival 重试）
	 *
	 * @param chatSessionId 聊天会话 ID
	 * @param filePath      文件路径
	 * @return 文件二进制数据
	 */
	public byte[] downloadFileFromSandbox(String chatSessionId, String filePath) throws CustomSandboxException {
		sessionGuard.validateSessionId(chatSessionId);
		// An empty path is rejected before any sandbox call, as SANDBOX_009 with error code
		// INVALID_PARAM.
		if (filePath == null || filePath.isEmpty()) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"INVALID_PARAM",
					"文件路径不能为空");
		}
		try {
			return sessionHolder.withRevivalRetry(chatSessionId,
					sandbox -> doDownloadFileFromSandbox(sandbox, chatSessionId, filePath));
		} catch (IOException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"IO_ERROR",
					"下载文件失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 下载文件逻辑实现（内部方法）
	 */
	public byte[] doDownloadFileFromSandbox(Sandbox sandbox, String chatSessionId, String filePath)
			throws CustomSandboxException {
		try {
			String sanitizedPath = sessionGuard.validateAndGetSanitizedPath(chatSessionId, filePath);
			// Lowercased only for the extension check; the sanitized path itself keeps its case.
			String fileName = Paths.get(sanitizedPath).getFileName().toString().toLowerCase();

			byte[] fileContent;
			// The extension decides the read mode: text is downloaded as its raw bytes, and
			// anything else is fetched through base64.
			if (isTextFile(fileName)) {
				fileContent = sandbox.files().readByteArray(sanitizedPath);
			} else {
				fileContent = readBinaryFileFromSandbox(sandbox, sanitizedPath);
			}
			return fileContent;

		} catch (SandboxException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					e.getError().getCode(),
					"下载文件失败：" + e.getError().getMessage(), e);
		} catch (Exception e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"DOWNLOAD_ERROR",
					"下载文件失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 下载当前会话下的所有文件并打包为ZIP（对外接口，含 revival 重试）
	 */
	public byte[] downloadAllFilesAsZip(String chatSessionId) throws CustomSandboxException, IOException {
		sessionGuard.validateSessionId(chatSessionId);
		// Unlike the other public methods, an IOException from the wrapper propagates unchanged
		// here.
		return sessionHolder.withRevivalRetry(chatSessionId,
				sandbox -> doDownloadAllFilesAsZip(sandbox, chatSessionId));
	}

	/**
	 * 打包 ZIP 逻辑实现（内部方法）
	 */
	public byte[] doDownloadAllFilesAsZip(Sandbox sandbox, String chatSessionId)
			throws CustomSandboxException, IOException {
		try {
			String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);

			// Reuses the listing inside the same sandbox call; null selects the session root.
			List<String> fileList = doGetSandboxFileList(sandbox, chatSessionId, null);
			if (fileList.isEmpty()) {
				// Thrown inside the try, so it is caught by the SandboxException branch below. It
				// comes out with error code NO_FILES_FOUND and the message prefixed with 压缩文件失败：.
				throw CustomSandboxException.of(
						CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
						"NO_FILES_FOUND", "当前会话没有可下载的文件");
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zipOut = new ZipOutputStream(baos);
			// Deflate level 8 on the 0–9 scale.
			zipOut.setLevel(8);

			for (String filePath : fileList) {
				try {
					String sanitizedPath = sessionGuard.validateAndGetSanitizedPath(chatSessionId, filePath);
					String fileName = Paths.get(sanitizedPath).getFileName().toString();
					// Strips the root and its separator: with root "/s/abc", the file
					// "/s/abc/out/a.png" becomes entry "out/a.png". A path equal to the root would
					// throw here and be skipped by the per-file catch.
					String relativePath = filePath.substring(sessionSandboxDir.length() + 1);

					byte[] fileContent;
					if (isTextFile(fileName.toLowerCase())) {
						fileContent = sandbox.files().readByteArray(sanitizedPath);
					} else {
						fileContent = readBinaryFileFromSandbox(sandbox, sanitizedPath);
					}

					ZipEntry zipEntry = new ZipEntry(relativePath);
					zipEntry.setSize(fileContent.length);
					zipEntry.setTime(System.currentTimeMillis());

					zipOut.putNextEntry(zipEntry);
					zipOut.write(fileContent);
					zipOut.closeEntry();

					log.debug("成功压缩文件：{}", relativePath);

				} catch (Exception e) {
					String errorMsg = String.format("压缩文件%s失败：%s", filePath, e.getMessage());
					log.error(errorMsg, e);
				}
			}

			// finish writes the ZIP central directory; it must run before toByteArray or the
			// archive is incomplete. Closing a ByteArrayOutputStream has no effect, so its buffer
			// is still readable.
			zipOut.finish();
			zipOut.close();
			baos.close();

			return baos.toByteArray();

		} catch (SandboxException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					e.getError().getCode(),
					"压缩文件失败：" + e.getError().getMessage(), e);
		} catch (IOException e) {
			// Keeps the IOException type, which the public method declares, instead of mapping it
			// to a business code.
			throw new IOException("创建ZIP包失败：" + e.getMessage(), e);
		} catch (Exception e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"ZIP_ERROR",
					"压缩文件失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 读取文本文件内容（不落地本地文件）（对外接口，含 revival 重试）
	 */
	public String readFileFromSandbox(String chatSessionId, String sandboxPath, String encoding)
			throws CustomSandboxException {
		sessionGuard.validateSessionId(chatSessionId);
		try {
			return sessionHolder.withRevivalRetry(chatSessionId,
					sandbox -> doReadFileFromSandbox(sandbox, chatSessionId, sandboxPath, encoding));
		} catch (IOException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"IO_ERROR",
					"读取沙箱文件失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 读取沙箱文件逻辑实现（内部方法）
	 */
	public String doReadFileFromSandbox(Sandbox sandbox, String chatSessionId, String sandboxPath, String encoding)
			throws CustomSandboxException {
		// Sanitizing happens outside the try, so its exception reaches the caller without being
		// rewrapped.
		String sanitizedPath = sessionGuard.validateAndGetSanitizedPath(chatSessionId, sandboxPath);
		// A null or empty encoding falls back to UTF-8.
		String enc = (encoding == null || encoding.isEmpty()) ? "UTF-8" : encoding;
		try {
			return sandbox.files().readFile(sanitizedPath, enc, null);
		} catch (SandboxException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					e.getError().getCode(),
					"读取沙箱文件失败：" + e.getError().getMessage(), e);
		}
	}

	// ========== 私有工具方法 ==========

	/**
	 * 判断是否为文本文件
	 */
	private boolean isTextFile(String fileName) {
		// The extension is whatever follows the last dot: "data.tar.gz" gives "gz" and "Makefile"
		// gives "", neither counted as text. Matching is case-sensitive, so callers pass
		// lowercased names.
		Set<String> textExtensions = new HashSet<>(Arrays.asList(
				"txt", "java", "py", "xml", "json", "yml", "yaml", "properties",
				"md", "csv", "log", "conf", "ini", "sh", "bat"));
		String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
		return textExtensions.contains(ext);
	}

	/**
	 * 读取二进制文件（通过Base64编码）
	 */
	private byte[] readBinaryFileFromSandbox(Sandbox sandbox, String filePath) throws CustomSandboxException {
		try {
			// -w 0 disables line wrapping; joining all stdout chunks below still copes with output
			// split across messages.
			String command = String.format("base64 -w 0 %s", shellQuote(filePath));
			Execution execution = sandbox.commands().run(RunCommandRequest.builder().command(command).build());

			if (execution.getError() != null) {
				// Thrown inside the try and caught by the SandboxException branch, which rewraps
				// it with error code FILE_READ_ERROR.
				throw CustomSandboxException.of(
						CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
						"FILE_READ_ERROR",
						"读取二进制文件失败：" + execution.getError().getTraceback());
			}

			List<String> stdout = execution.getLogs().getStdout().stream()
					.map(OutputMessage::getText)
					.collect(Collectors.toList());

			// When the command produces no stdout chunks, the file is empty and an empty array is
			// returned.
			if (stdout.isEmpty()) {
				return new byte[0];
			}

			String base64Content = String.join("", stdout);
			return Base64.getDecoder().decode(base64Content);

		} catch (SandboxException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					e.getError().getCode(),
					"读取二进制文件失败：" + e.getError().getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw CustomSandboxException.of(
					CustomSandboxException.ERROR_CODE_FILE_OPERATION_FAILED,
					"BASE64_DECODE_ERROR",
					"Base64解码失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 将路径包装为单引号 shell 参数，避免空格或特殊字符被 shell 解释
	 */
	private static String shellQuote(String value) {
		String text = String.valueOf(value);
		// Each embedded quote closes the quoted span, adds an escaped quote and reopens it: it's
		// becomes 'it'\''s'. A null value becomes the literal text 'null'.
		return "'" + text.replace("'", "'\\''") + "'";
	}
}
