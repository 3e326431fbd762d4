/*
 * Helpers of the sandbox tools and file downloads: MIME type by file extension, whether an
 * extension is read as text, the file name in a (signed) URL, the text reply for a Python run,
 * text truncation, and the Python grep script that search_files runs inside the sandbox.
 */
package com.telletro.infra.harness.copilot.tools.sandbox;

import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static helpers, and the private constructor blocks instances; each lookup goes
 * through extension(), so matching ignores the case of the file name.
 */
public final class SandboxFileSupport {

    /**
     * Keys are lowercase extensions without the dot; Map.ofEntries throws at class load on a
     * duplicate key, so an added entry must use a new extension.
     */
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
            Map.entry("txt", "text/plain"), Map.entry("md", "text/markdown"), Map.entry("csv", "text/csv"),
            Map.entry("json", "application/json"), Map.entry("xml", "application/xml"),
            Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("log", "text/plain"),
            Map.entry("py", "text/x-python"), Map.entry("js", "text/javascript"), Map.entry("css", "text/css"),
            Map.entry("yaml", "application/x-yaml"), Map.entry("yml", "application/x-yaml"),
            Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"), Map.entry("svg", "image/svg+xml"),
            Map.entry("bmp", "image/bmp"), Map.entry("mp3", "audio/mpeg"), Map.entry("wav", "audio/wav"),
            Map.entry("mp4", "video/mp4"),
            Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xls", "application/vnd.ms-excel"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("ppt", "application/vnd.ms-powerpoint"),
            Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"));

    /**
     * Kept apart from MIME_TYPES: tsv, ts, ini, cfg, conf, sql, sh, java and properties count as
     * text yet guessMimeType gives them application/octet-stream, while svg is both text and
     * image/svg+xml.
     */
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
            "txt", "md", "csv", "tsv", "json", "xml", "html", "htm", "log", "py", "js", "ts", "css",
            "yaml", "yml", "ini", "cfg", "conf", "sql", "sh", "java", "properties", "svg");

    private SandboxFileSupport() {
    }

    private static String extension(String fileName) {
        if (fileName == null) return "";
        // Only the part after the last dot counts, lowercased: "Data.TAR.GZ" gives "gz"; no dot,
        // or a name ending in a dot, gives "", which matches no entry in either table.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** MIME type by extension; unknown gives application/octet-stream. */
    public static String guessMimeType(String fileName) {
        return MIME_TYPES.getOrDefault(extension(fileName), "application/octet-stream");
    }

    public static boolean isTextFileExtension(String fileName) {
        return TEXT_EXTENSIONS.contains(extension(fileName));
    }

    /** The last path segment of the URL, decoded, without the query; "file" when there is none. */
    public static String extractFileNameFromUrl(String url) {
        if (url == null || url.isBlank()) return "file";
        String path;
        try {
            // The raw path leaves out the query and fragment and keeps percent-escapes for the
            // single decode below; URI.create throws on syntax it rejects, such as an unescaped
            // space.
            path = URI.create(url.trim()).getRawPath();
        } catch (Exception e) {
            path = url.split("[?#]", 2)[0];
        }
        // getRawPath is null for an opaque URI such as "urn:x", which has no path.
        if (path == null) return "file";
        // With no '/' lastIndexOf gives -1 and the whole path is kept; a path ending in '/' leaves
        // an empty name, which becomes "file" below.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // URLDecoder turns '+' into a space, so each '+' is escaped first to survive:
        // "a+b%20c.txt" decodes to "a+b c.txt".
        name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
        return name.isBlank() ? "file" : name;
    }

    /** The run's status, stdout, stderr and error as text for the model. */
    public static String formatExecuteResult(SandboxExecuteResult result) {
        if (result == null) return "执行无结果";
        StringBuilder sb = new StringBuilder();
        // The first line always appears; the stdout, stderr and exception sections follow only
        // when they have content.
        sb.append("执行状态: ").append(result.getStatus())
                .append("（耗时 ").append(result.getExecutionTimeMillis()).append(" ms）\n");
        if (result.getStdout() != null && !result.getStdout().isEmpty()) {
            // Lines are joined with newlines before cutting, so the 20000-character cap applies to
            // the whole stdout; stderr gets 5000.
            sb.append("stdout:\n").append(truncate(String.join("\n", result.getStdout()), 20000)).append('\n');
        }
        if (result.getStderr() != null && !result.getStderr().isEmpty()) {
            sb.append("stderr:\n").append(truncate(String.join("\n", result.getStderr()), 5000)).append('\n');
        }
        if (result.getExceptionMessage() != null && !result.getExceptionMessage().isBlank()) {
            sb.append("异常: ").append(result.getExceptionMessage()).append('\n');
        }
        return sb.toString();
    }

    /** The text cut to maxChars with a note of the full length; null stays null. */
    public static String truncate(String text, int maxChars) {
        // Text at or under the limit comes back unchanged; otherwise, for 25000 characters with
        // maxChars 20000, the first 20000 are kept and the note reports 25000.
        if (text == null || text.length() <= maxChars) return text;
        return text.substring(0, maxChars) + "\n... [已截断，共 " + text.length() + " 字符]";
    }

    /**
     * A Python script that greps files under the directory (default: the session directory, which
     * holds the script's own folder) and prints "path:line: text" for up to max matches. The
     * user's values travel Base64-encoded, so no quoting can break the script.
     */
    public static String buildSearchScript(String pattern, String directory, String fileExtension,
                                           boolean caseInsensitive, int max, String sessionId) {
        // A blank directory starts the walk two levels above the script's absolute path; "py"
        // becomes ".py"; a pattern re cannot compile is searched as literal text; limit is at
        // least 1. Folders named script are pruned in place so os.walk skips them, files are read
        // in name order with undecodable bytes dropped, matched lines are cut to 300 characters
        // and unreadable files are skipped. Reaching the limit raises StopIteration out of the
        // with block, which prints the note and exits with status 0.
        return "import base64, os, re\n"
                + "def _d(s): return base64.b64decode(s).decode('utf-8')\n"
                + "pattern = _d('" + b64(pattern) + "')\n"
                + "directory = _d('" + b64(directory) + "').strip()\n"
                + "ext = _d('" + b64(fileExtension) + "').strip().lower()\n"
                + "session = _d('" + b64(sessionId) + "')\n"
                + "if not directory:\n"
                + "    directory = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))\n"
                + "if ext and not ext.startswith('.'):\n"
                + "    ext = '.' + ext\n"
                + "flags = re.IGNORECASE if " + (caseInsensitive ? "True" : "False") + " else 0\n"
                + "try:\n"
                + "    rx = re.compile(pattern, flags)\n"
                + "except re.error:\n"
                + "    rx = re.compile(re.escape(pattern), flags)\n"
                + "limit = " + Math.max(1, max) + "\n"
                + "count = 0\n"
                + "for root, dirs, files in os.walk(directory):\n"
                + "    dirs[:] = [d for d in dirs if d != 'script']\n"
                + "    for name in sorted(files):\n"
                + "        if ext and not name.lower().endswith(ext):\n"
                + "            continue\n"
                + "        path = os.path.join(root, name)\n"
                + "        try:\n"
                + "            with open(path, 'r', encoding='utf-8', errors='ignore') as fh:\n"
                + "                for no, line in enumerate(fh, 1):\n"
                + "                    if rx.search(line):\n"
                + "                        print('%s:%d: %s' % (path, no, line.rstrip()[:300]))\n"
                + "                        count += 1\n"
                + "                        if count >= limit:\n"
                + "                            raise StopIteration\n"
                + "        except StopIteration:\n"
                + "            print('... 已达最大匹配行数 %d (会话 %s)' % (limit, session))\n"
                + "            raise SystemExit(0)\n"
                + "        except OSError:\n"
                + "            continue\n";
    }

    private static String b64(String s) {
        // Null becomes empty text; Base64 output uses only letters, digits, '+', '/' and '=', so
        // it cannot close the single-quoted Python literal it is placed in.
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }
}
