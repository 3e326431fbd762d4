/*
 * Runs the service's file and code jobs end to end through SandboxService, wired by
 * SandboxTestSupport against the in-process OpenSandbox server. Files land in the shared temporary
 * volume. Each test uses its own session id so sessions and folders in the shared context don't
 * mix, and each builds paths from getSessionSandboxDir. zip() and unzip() build and read archives
 * in memory for extraction and download-all. Two tests build their own contexts: one with a zero
 * session timeout to drive expiry, and one in the rules test class.
 */
package com.telletro.infra.harness.sandbox;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.dto.SandboxEnvInfo;
import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.sandbox.utils.SandboxCommandStore;
import com.telletro.infra.harness.sandbox.utils.SandboxCommandStore.CommandRecord;
import com.telletro.infra.harness.sandbox.utils.SandboxSessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The sandbox jobs, through SandboxService as the service wires it, against the OpenSandbox stand-in. */
class SandboxServiceJobsTest {

    static AnnotationConfigApplicationContext ctx;
    static SandboxService service;
    static SandboxSessionManager sessions;

    @BeforeAll
    static void start() throws IOException {
        ctx = SandboxTestSupport.context(Map.of());
        service = ctx.getBean(SandboxService.class);
        sessions = ctx.getBean(SandboxSessionManager.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void runsPythonWithAttachedFilesAndReportsErrorsWithTraceback() throws Exception {
        // The folder is formatted into the Python source so the script opens the uploaded files by
        // absolute path.
        String dir = service.getSessionSandboxDir("py1");
        MultipartFile[] files = {
                new MockMultipartFile("files", "data.csv", "text/csv", "a,b\n1,2\n3,4\n".getBytes()),
                new MockMultipartFile("files", "notes/readme.txt", "text/plain", "总计".getBytes(StandardCharsets.UTF_8))};
        SandboxExecuteResult ok = service.executePythonCode("py1", """
                import csv
                rows = list(csv.DictReader(open('%s/data.csv')))
                print(sum(int(r['b']) for r in rows))
                print(open('%s/readme.txt', encoding='utf-8').read())
                """.formatted(dir, dir), files);
        assertThat(ok.getStatus()).isEqualTo("SUCCESS");
        // Output is split into lines. Column b sums to 2 + 4 = 6, and the UTF-8 text comes back
        // unchanged.
        assertThat(ok.getStdout()).containsExactly("6", "总计");
        // "notes/readme.txt" lands as dir/readme.txt, so the upload drops the name's folder part.
        assertThat(ok.getFileUploadResult().getUploadedFilePaths()).containsExactly(dir + "/data.csv", dir + "/readme.txt");
        // The generated script name is seventeen digits followed by .py.
        assertThat(ok.getPythonFileName()).matches("\\d{17}\\.py");

        // Passing null files runs the code with no upload.
        SandboxExecuteResult failed = service.executePythonCode("py1", "print('start')\n1/0\n", null);
        assertThat(failed.getStatus()).isEqualTo("FAILED");
        // Output printed before the error is still returned.
        assertThat(failed.getStdout()).containsExactly("start");
        assertThat(failed.getStderr()).contains("Traceback (most recent call last):", "ZeroDivisionError: division by zero");
        assertThat(failed.getExceptionMessage()).isEqualTo("1");
        // The exception fields hold the exit result, while the Python traceback appears only in
        // stderr.
        assertThat(failed.getExceptionTraceback()).isEqualTo("[\"exit status 1\"]");
    }

    @Test
    void uploadsWritesAndUnzipsIntoTheSessionFolder() throws Exception {
        String dir = service.getSessionSandboxDir("up1");
        FileUploadResult up = service.uploadFilesToSandbox("up1", new MultipartFile[]{
                new MockMultipartFile("files", "a.txt", "text/plain", "A".getBytes()),
                new MockMultipartFile("files", "../../b.json", "application/json", "{}".getBytes()),
                new MockMultipartFile("files", "empty.txt", "text/plain", new byte[0])});
        // One failing file among successes gives PARTIAL_SUCCESS instead of failing the whole
        // upload.
        assertThat(up.getUploadStatus()).isEqualTo("PARTIAL_SUCCESS");
        // "../../b.json" lands directly in the session folder, so leading parent segments are
        // dropped.
        assertThat(up.getUploadedFilePaths()).containsExactly(dir + "/a.txt", dir + "/b.json");
        // The empty file is the one reported as failed, and its entry starts with its file name.
        assertThat(up.getFailedFiles()).singleElement().asString().startsWith("empty.txt");

        // The missing parent folders out/deep are created by the write.
        service.writeFileToSandbox("up1", dir + "/out/deep/c.txt", "C".getBytes());
        // Archive entries keep their inner paths below the target folder dir/skills.
        service.extractZipIntoSandbox("up1", zip(Map.of("skill/SKILL.md", "# s", "skill/bin/run.py", "print(1)")), dir + "/skills");

        // A null folder lists every file in the session recursively, folders excluded, here in
        // path order.
        assertThat(service.getSandboxFileList("up1", null)).containsExactly(
                dir + "/a.txt", dir + "/b.json", dir + "/out/deep/c.txt",
                dir + "/skills/skill/SKILL.md", dir + "/skills/skill/bin/run.py");
        assertThat(service.readFileFromSandbox("up1", dir + "/skills/skill/bin/run.py", null)).isEqualTo("print(1)");
        // Bytes that are not a zip archive raise CustomSandboxException.
        assertThatThrownBy(() -> service.extractZipIntoSandbox("up1", "not a zip".getBytes(), dir + "/bad"))
                .isInstanceOf(CustomSandboxException.class);
    }

    @Test
    void listsReadsDownloadsAndZipsSessionFiles() throws Exception {
        String dir = service.getSessionSandboxDir("dl1");
        // The array includes a zero byte and 0xff, to catch any text decoding on the way through.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        service.writeFileToSandbox("dl1", dir + "/img/chart.png", png);
        service.writeFileToSandbox("dl1", dir + "/report.md", "# 报告".getBytes(StandardCharsets.UTF_8));

        assertThat(service.getSandboxFileList("dl1", dir + "/img")).containsExactly(dir + "/img/chart.png");
        List<Map<String, Object>> details = service.getSandboxFileDetails("dl1", null);
        // Both sizes are 8: the PNG array has 8 bytes, and "# 报告" in UTF-8 is 2 ASCII bytes plus 2
        // characters × 3 bytes.
        assertThat(details).extracting(d -> d.get("path"), d -> d.get("size"))
                .containsExactly(org.assertj.core.groups.Tuple.tuple(dir + "/img/chart.png", 8L),
                        org.assertj.core.groups.Tuple.tuple(dir + "/report.md", 8L));
        assertThat(service.readFileFromSandbox("dl1", dir + "/report.md", "UTF-8")).isEqualTo("# 报告");
        assertThat(service.downloadFileFromSandbox("dl1", dir + "/img/chart.png")).isEqualTo(png);

        // Entry names are relative to the session folder.
        Map<String, byte[]> entries = unzip(service.downloadAllFilesAsZip("dl1"));
        assertThat(entries.keySet()).containsExactlyInAnyOrder("img/chart.png", "report.md");
        assertThat(entries.get("img/chart.png")).isEqualTo(png);
        assertThat(new String(entries.get("report.md"), StandardCharsets.UTF_8)).isEqualTo("# 报告");
        service.writeFileToSandbox("dl1", dir + "/empty.bin", new byte[0]);
        // An empty file downloads as an empty array, not an error.
        assertThat(service.downloadFileFromSandbox("dl1", dir + "/empty.bin")).isEmpty();
        byte[] gbk = "# 报告".getBytes(Charset.forName("GBK"));
        service.writeFileToSandbox("dl1", dir + "/gbk.txt", gbk);
        // GBK bytes come back unchanged, so download returns raw bytes with no charset conversion.
        assertThat(service.downloadFileFromSandbox("dl1", dir + "/gbk.txt")).isEqualTo(gbk);
    }

    @Test
    void cleansOnlyTheSessionFolder() throws Exception {
        String dir = service.getSessionSandboxDir("cl1");
        service.writeFileToSandbox("cl1", dir + "/x/1.txt", "1".getBytes());
        service.writeFileToSandbox("cl1", dir + "/2.txt", "2".getBytes());
        // A file in a second session checks that cleaning one session leaves the other alone.
        service.writeFileToSandbox("cl2", service.getSessionSandboxDir("cl2") + "/keep.txt", "k".getBytes());

        assertThat(service.cleanSandboxFiles("cl1")).isTrue();
        assertThat(service.getSandboxFileList("cl1", null)).isEmpty();
        assertThat(service.getSandboxFileList("cl2", null)).hasSize(1);
        // After cleaning, the session has nothing to zip, so download-all throws with a message
        // instead of returning an empty archive.
        assertThatThrownBy(() -> service.downloadAllFilesAsZip("cl1"))
                .isInstanceOf(CustomSandboxException.class).hasMessageContaining("当前会话没有可下载的文件");
    }

    @Test
    void reportsTheEnvironment() {
        // Asking for environment info creates the env1 session on demand.
        SandboxEnvInfo env = service.getSandboxEnvInfo("env1");
        assertThat(env.getPythonVersion()).startsWith("Python 3.");
        // Each package entry has the name==version form.
        assertThat(env.getInstalledPackages()).isNotEmpty().allMatch(p -> p.contains("=="));
        // Matches the image set by telletro.sandbox.image in SandboxTestSupport.
        assertThat(env.getSandboxImageVersion()).isEqualTo("python:3.11-slim");
        // context() is given no timeout override, so 5 is what the service reports with these
        // settings.
        assertThat(env.getTimeoutMinutes()).isEqualTo(5);
    }

    @Test
    void releasesTheSessionSandbox() {
        String firstId = service.getSandboxEnvInfo("rel1").getSandboxId();
        // The same session id returns the sandbox created by the environment call above.
        Sandbox first = sessions.getOrCreateSession("rel1");

        service.releaseSession("rel1");
        assertThat(sessions.hasActiveSession("rel1")).isFalse();
        // Releasing kills the sandbox, so the old handle fails on its next command.
        assertThatThrownBy(() -> first.commands().run("echo gone")).isInstanceOf(SandboxException.class);

        service.closeSandbox("rel1");
        // closeSandbox on an already released session does not throw. The next call creates a new
        // sandbox with a different id.
        assertThat(service.getSandboxEnvInfo("rel1").getSandboxId()).isNotEqualTo(firstId);
    }

    @Test
    void releasesIdleSessions() throws Exception {
        // A zero session timeout makes each session expired as soon as any time passes since its
        // last use.
        try (AnnotationConfigApplicationContext idle =
                     SandboxTestSupport.context(Map.of("telletro.sandbox.session-timeout", "0"))) {
            SandboxService idleService = idle.getBean(SandboxService.class);
            SandboxSessionManager manager = idle.getBean(SandboxSessionManager.class);
            idleService.writeFileToSandbox("idle1", idleService.getSessionSandboxDir("idle1") + "/f.txt", "f".getBytes());
            assertThat(manager.getActiveSessionCount()).isEqualTo(1);
            Sandbox sandbox = manager.getOrCreateSession("idle1");
            // A short sleep so the last-use time is strictly in the past when expiry is checked.
            Thread.sleep(5);

            // Called directly so the test does not depend on any timing outside it.
            manager.cleanupExpiredSessions();
            assertThat(manager.hasActiveSession("idle1")).isFalse();
            assertThatThrownBy(() -> sandbox.commands().run("echo gone")).isInstanceOf(SandboxException.class);
        }
    }

    @Test
    void keepsTheCommandHistoryPerSession() {
        SandboxCommandStore store = ctx.getBean(SandboxCommandStore.class);
        store.record("h1", CommandRecord.builder().type("python").command("print(1)").stdout("1").status("SUCCESS")
                .durationMs(12).timestamp(Instant.now()).build());
        // Only some fields are set on the second record, which the store accepts.
        store.record("h1", CommandRecord.builder().type("shell").command("ls").status("FAILED").build());

        // Records come back in insertion order for their own session only.
        assertThat(store.getCommands("h1")).extracting(CommandRecord::getCommand).containsExactly("print(1)", "ls");
        assertThat(store.getCommandCount("h1")).isEqualTo(2);
        // An unknown session gives an empty list, not null.
        assertThat(store.getCommands("h2")).isEmpty();
        store.clear("h1");
        assertThat(store.getCommandCount("h1")).isZero();
    }

    /**
     * Map.of iterates in no fixed order, so entry order in the archive varies. The listing
     * assertions above rely on the service's path order, not on this order.
     */
    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // getNextEntry moves to the next entry, and readAllBytes reads only up to that entry's
            // end.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }
}
