/*
 * Runs commands on SSH hosts through JSch. One logged-in session per connector code is kept in the
 * shared ConnectorClientCache and reused; every call opens its own exec channel on it, merges
 * stdout and stderr into one capped buffer and waits up to the timeout. exec runs one command,
 * runScript streams the script over stdin into a hidden file under the login user's home, runs it
 * with the chosen interpreter and removes it, and readFile runs head or tail on an absolute or
 * ~ path. Commands and script lines that destroy data, stop processes or overwrite system config
 * are refused before anything is sent. Config keys: host, port, username, password, privateKey,
 * privateKeyPath, passphrase.
 */
package com.telletro.infra.harness.connector.adapter;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.ConnectorHostGuard;
import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.pool.ConnectorClientCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SSH 连接器：单条命令、多行脚本、读远程文本文件。
 */
@Slf4j
@Component
public class SshConnectorAdapter implements ConnectorAdapter {

    /** 允许的脚本解释器 */
    private static final Set<String> INTERPRETERS = Set.of("bash", "sh", "python", "python3");

    /** 破坏性命令：删除、结束进程、关机、格式化与整盘写。 */
    private static final Pattern DESTRUCTIVE = Pattern.compile(
            "(?:^|[;&|(`\\n]|\\$\\()\\s*(?:sudo\\s+)?(rm|kill|pkill|killall|shutdown|reboot|halt|poweroff"
                    + "|mkfs(?:\\.\\w+)?|dd|shred|wipefs)(?=\\s|$|;)");

    /** 覆盖系统配置：单个 > 重定向到 /etc 或 /boot。 */
    private static final Pattern OVERWRITE_CONFIG = Pattern.compile("(?<!>)>(?![>&])\\s*/(?:etc|boot)/");

    /**
     * Source of every limit used here: script size, read line cap, exec and connect timeouts,
     * output cap.
     */
    @Autowired
    private ConnectorProperties properties;
    @Autowired
    private ConnectorHostGuard hostGuard;
    @Autowired
    private ConnectorClientCache clientCache;

    /** 一次执行的结果：合并输出、退出码、耗时、是否截断。 */
    public record Exec(String output, int exitCode, long costMs, boolean truncated) {
    }

    @Override
    public ConnectorType type() {
        return ConnectorType.SSH;
    }

    @Override
    public void validate(Map<String, Object> config) {
        requireConfig(config);
        requireText(str(config, "host"), "SSH 配置缺少 host（服务器地址）");
        requireText(str(config, "username"), "SSH 配置缺少 username（登录用户）");
        if (!notBlank(str(config, "password")) && !notBlank(str(config, "privateKey"))
                && !notBlank(str(config, "privateKeyPath"))) {
            throw new ConnectorAccessException("SSH 配置缺少凭据：password 与 privateKey 至少填一项");
        }
        hostGuard.checkHost(str(config, "host").trim());
    }

    @Override
    public String summary(Map<String, Object> config) {
        // username "ops", host "db1" and no port give "ops@db1:" plus the default port; null
        // config or blank host gives just the type code.
        if (config == null || !notBlank(str(config, "host"))) {
            return type().getCode();
        }
        String user = str(config, "username");
        return (notBlank(user) ? user.trim() + "@" : "") + str(config, "host").trim() + ":" + port(config);
    }

    @Override
    public String testConnection(Map<String, Object> config) {
        // Opens a fresh session outside the cache, reports server version and elapsed ms, and
        // disconnects it in finally whatever happens.
        validate(config);
        long start = System.currentTimeMillis();
        Session session = connect(config);
        try {
            return "连接成功，" + session.getServerVersion() + "，耗时 " + (System.currentTimeMillis() - start) + " ms";
        } finally {
            session.disconnect();
        }
    }

    @Override
    public void onConfigChanged(String connectorCode) {
        // Dropping the cached session makes the next run log in with the new config.
        clientCache.evict(connectorCode);
    }

    /** 执行一条 shell 命令。 */
    public Exec exec(String connectorCode, Map<String, Object> config, String command, Integer timeoutMs) {
        // The trimmed command passes the policy check before any session is touched; stdin is
        // empty.
        String cmd = requireText(command, "待执行命令不能为空").trim();
        checkPolicy(cmd);
        return run(connectorCode, config, cmd, new byte[0], timeoutMs);
    }

    /** 把脚本经 stdin 落到家目录隐藏临时文件，用解释器执行后删除。 */
    public Exec runScript(String connectorCode, Map<String, Object> config, String script,
                          String interpreter, List<String> args, Integer timeoutMs) {
        requireText(script, "脚本正文不能为空");
        byte[] body = script.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not chars, and is checked before the interpreter.
        int max = properties.getSsh().getScriptMaxBytes();
        if (body.length > max) {
            throw new ConnectorPolicyException("脚本大小 " + body.length + " 字节超过上限 " + max + " 字节");
        }
        // Trimmed and lower-cased, so " Python3 " becomes python3; blank means bash.
        String interp = notBlank(interpreter) ? interpreter.trim().toLowerCase() : "bash";
        if (!INTERPRETERS.contains(interp)) {
            throw new ConnectorPolicyException("不支持的解释器：" + interpreter + "，可选 bash / sh / python / python3");
        }
        // The whole script is checked; since a newline starts a new segment in DESTRUCTIVE, every
        // line is covered.
        checkPolicy(script);
        StringBuilder argLine = new StringBuilder();
        if (args != null) {
            for (String a : args) {
                // Each argument is single-quoted so the shell passes it literally; null becomes
                // ''.
                argLine.append(' ').append(quote(a == null ? "" : a));
            }
        }
        // Random hex name in the home directory; "$HOME" is double-quoted so a home path with
        // spaces stays one word.
        String file = "\"$HOME\"/.harness_script_" + UUID.randomUUID().toString().replace("-", "");
        // umask 077 makes the file owner-only. cat writes stdin into it, and the interpreter runs
        // only if cat succeeded. rc saves the status before rm, so exit returns the interpreter's
        // code, or cat's if cat failed.
        String cmd = "umask 077; f=" + file + "; cat > \"$f\" && " + interp + " \"$f\"" + argLine
                + "; rc=$?; rm -f \"$f\"; exit $rc";
        return run(connectorCode, config, cmd, body, timeoutMs);
    }

    /** 读远程文本文件：正数取前 N 行，负数取末尾 N 行。 */
    public String readFile(String connectorCode, Map<String, Object> config, String path, Integer lines) {
        String p = requireText(path, "文件路径不能为空").trim();
        // Only absolute, "~" or "~/" paths pass; control chars such as newline are refused because
        // the path is put into a shell command.
        if (!(p.startsWith("/") || p.equals("~") || p.startsWith("~/"))) {
            throw new ConnectorPolicyException("path 必须是绝对路径或 ~ 开头的家目录相对路径：" + p);
        }
        if (p.chars().anyMatch(Character::isISOControl)) {
            throw new ConnectorPolicyException("path 不允许包含控制字符");
        }
        int max = properties.getSsh().getReadMaxLines();
        // null or 0 means the cap; otherwise the absolute value is capped. With cap 500, -20 reads
        // the last 20 lines and 9000 reads the first 500.
        int n = lines == null || lines == 0 ? max : Math.min(Math.abs(lines), max);
        boolean tail = lines != null && lines < 0;
        // "$HOME" stays outside the single quotes so the shell expands it: "~/logs/a.log" becomes
        // "$HOME"/'logs/a.log', and "~" alone becomes "$HOME".
        String target = p.startsWith("~") ? "\"$HOME\"" + (p.length() > 1 ? "/" + quote(p.substring(2)) : "") : quote(p);
        Exec exec = run(connectorCode, config, (tail ? "tail" : "head") + " -n " + n + " -- " + target, new byte[0], null);
        // A non-zero exit, for example a missing file, is raised with the command's output.
        if (exec.exitCode() != 0) {
            throw new ConnectorAccessException("读取文件失败（退出码 " + exec.exitCode() + "）：" + exec.output().trim());
        }
        return p + "（" + (tail ? "末尾 " : "前 ") + n + " 行）：\n" + exec.output()
                + (exec.truncated() ? "\n（内容超出上限已截断，请减少行数）" : "");
    }

    // ===================== 内部 =====================

    private Exec run(String connectorCode, Map<String, Object> config, String command, byte[] stdin, Integer timeoutMs) {
        // A null or non-positive timeout falls back to the configured default.
        int timeout = timeoutMs != null && timeoutMs > 0 ? timeoutMs : properties.getSsh().getExecTimeoutMs();
        int maxChars = properties.getSsh().getOutputMaxChars();
        // The supplier validates the config and logs in; the cache decides when to call it.
        SessionClient client = clientCache.acquire(connectorCode, SessionClient.class, () -> {
            validate(config);
            return new SessionClient(connect(config));
        });
        long start = System.currentTimeMillis();
        // A UTF-8 char takes at most 4 bytes, so 4 bytes per char always holds maxChars chars; the
        // long product cannot overflow.
        CappedOutput out = new CappedOutput(maxChars * 4L);
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) client.session().openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(new ByteArrayInputStream(stdin));
            // true keeps JSch from closing the buffer with the channel. stdout and stderr share
            // one buffer, so their output interleaves in arrival order.
            channel.setOutputStream(out, true);
            channel.setErrStream(out, true);
            channel.connect(properties.getSsh().getConnectTimeoutMs());
            // Polls every 20 ms until the remote command ends or the elapsed time passes the
            // timeout.
            while (!channel.isClosed()) {
                if (System.currentTimeMillis() - start > timeout) {
                    throw new ConnectorAccessException("执行超时（" + timeout + " ms），已断开该次执行");
                }
                Thread.sleep(20);
            }
            String text = out.text();
            boolean truncated = out.truncated();
            // Trims the decoded text to maxChars: with 1000 and 1500 ASCII bytes buffered, 1000
            // are kept and truncated is set.
            if (text.length() > maxChars) {
                text = text.substring(0, maxChars);
                truncated = true;
            }
            return new Exec(text, channel.getExitStatus(), System.currentTimeMillis() - start, truncated);
        } catch (ConnectorAccessException e) {
            // A timeout is rethrown as is, so the cached session is kept; only the channel is
            // dropped in finally.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
            throw new ConnectorAccessException("执行被中断", e);
        } catch (Exception e) {
            // Any other failure, such as opening a channel on a dropped session, evicts the
            // session so the next call logs in again.
            clientCache.evict(connectorCode);
            throw new ConnectorAccessException("SSH 执行失败：" + describe(e), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    private Session connect(Map<String, Object> config) {
        String host = str(config, "host").trim();
        hostGuard.checkHost(host);
        try {
            JSch jsch = new JSch();
            String passphrase = str(config, "passphrase");
            // A passphrase is passed only when set; null serves unencrypted keys.
            byte[] pass = notBlank(passphrase) ? passphrase.getBytes(StandardCharsets.UTF_8) : null;
            // An inline privateKey is used in preference to privateKeyPath; a password is added as
            // well when present, so both can be offered.
            if (notBlank(str(config, "privateKey"))) {
                jsch.addIdentity("connector", str(config, "privateKey").trim().getBytes(StandardCharsets.UTF_8), null, pass);
            } else if (notBlank(str(config, "privateKeyPath"))) {
                jsch.addIdentity(str(config, "privateKeyPath").trim(), pass);
            }
            Session session = jsch.getSession(str(config, "username").trim(), host, port(config));
            if (notBlank(str(config, "password"))) {
                session.setPassword(str(config, "password"));
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(properties.getSsh().getConnectTimeoutMs());
            return session;
        } catch (JSchException e) {
            String msg = describe(e);
            // Errors whose text mentions auth are reported as a login failure, and all others as a
            // connection failure.
            if (msg.toLowerCase().contains("auth")) {
                throw new ConnectorAccessException("SSH 认证失败，请检查用户名与密码/私钥：" + msg, e);
            }
            throw new ConnectorAccessException("SSH 连接失败：" + msg, e);
        }
    }

    /** 逐段检查破坏性命令与覆盖系统配置。 */
    private void checkPolicy(String text) {
        // Matches a listed command at the start, or after ; & | ( ` newline or $(, optionally
        // after sudo, followed by whitespace, ";" or end. "ls; sudo rm -rf x" is caught as rm,
        // while "echo rm" and "rmdir x" pass; group(1) names the command.
        Matcher m = DESTRUCTIVE.matcher(text);
        if (m.find()) {
            throw new ConnectorPolicyException("命令含破坏性操作 " + m.group(1)
                    + "，安全策略不允许经连接器执行；确需操作请向用户说明并由其在服务器上手动执行");
        }
        // A lone ">" into /etc or /boot is refused: "echo x > /etc/hosts" fails while ">>" appends
        // and "2>&1" pass.
        if (OVERWRITE_CONFIG.matcher(text).find()) {
            throw new ConnectorPolicyException("命令会覆盖 /etc 或 /boot 下的系统配置，安全策略不允许经连接器执行");
        }
    }

    /**
     * Null, blank, non-numeric or out-of-range values fall back to the type's default port; "2222"
     * gives 2222, "70000" the default.
     */
    private int port(Map<String, Object> config) {
        Object v = config.get("port");
        try {
            int p = v == null || String.valueOf(v).isBlank() ? 0 : Integer.parseInt(String.valueOf(v).trim());
            return p > 0 && p <= 65535 ? p : type().getDefaultPort();
        } catch (NumberFormatException e) {
            return type().getDefaultPort();
        }
    }

    /**
     * Each ' becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s' and the shell
     * expands nothing inside.
     */
    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static void requireConfig(Map<String, Object> config) {
        if (config == null) {
            throw new ConnectorAccessException("SSH 连接配置为空");
        }
    }

    private static String str(Map<String, Object> config, String key) {
        Object v = config.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static String requireText(String s, String msg) {
        if (!notBlank(s)) {
            throw new ConnectorAccessException(msg);
        }
        return s;
    }

    private static String describe(Exception e) {
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        // Walks the cause chain to the first non-blank message, else uses the exception's simple
        // class name.
        while ((msg == null || msg.isBlank()) && cause != null) {
            msg = cause.getMessage();
            cause = cause.getCause();
        }
        return (msg == null || msg.isBlank()) ? e.getClass().getSimpleName() : msg;
    }

    /** 缓存项：已登录的会话。 */
    private record SessionClient(Session session) implements ConnectorClientCache.Client {
        @Override
        public boolean alive() {
            // Reports whether the JSch session is still connected.
            return session.isConnected();
        }

        @Override
        public void closeQuietly() {
            session.disconnect();
        }
    }

    /** 合并 stdout/stderr 的限长缓冲，超出部分丢弃并标记截断。 */
    private static final class CappedOutput extends OutputStream {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final long max;
        private boolean truncated;

        CappedOutput(long max) {
            this.max = max;
        }

        @Override
        public synchronized void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            // room never goes below 0. With max 8, 6 stored and a 5-byte write, 2 bytes are kept
            // and truncated is set; once full, further writes store nothing. Methods are
            // synchronized because both streams write here while run reads text.
            int room = (int) Math.max(0, max - buf.size());
            if (len > room) {
                truncated = true;
            }
            buf.write(b, off, Math.min(len, room));
        }

        synchronized String text() {
            return buf.toString(StandardCharsets.UTF_8);
        }

        synchronized boolean truncated() {
            return truncated;
        }
    }
}
