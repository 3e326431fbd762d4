package com.telletro.infra.harness.connector;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.standin.gitlab.GitlabServer;
import com.telletro.infra.standin.k8s.KubernetesServer;
import com.telletro.infra.standin.s3.S3Server;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outside systems of every connector type, started once per test JVM on free local ports:
 * MariaDB and PostgreSQL as the machine runs them, GreenMail (IMAPS + SMTPS), an Apache MINA SSH
 * server running commands with /bin/sh, and the GitLab, Kubernetes and S3 stand-ins. GreenMail's
 * certificate is made here for 127.0.0.1, since the mail client checks the server's name.
 */
final class OutsideSystems {

    static final String SSH_USER = "tester";
    static final String SSH_PASSWORD = "ssh-secret";
    static final String MAIL_USER = "alice@example.com";
    static final String MAIL_PASSWORD = "mail-secret";

    static final GreenMail MAIL;
    static final SshServer SSH;
    static final HttpServer GITLAB;
    static final HttpServer K8S;
    static final HttpServer S3;
    static final Path S3_ROOT;

    static {
        try {
            // The keystore goes into a fresh temp directory, so each class load gets its own key
            // file.
            Path keystore = Files.createTempDirectory("greenmail").resolve("greenmail.p12");
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process gen = new ProcessBuilder(keytool, "-genkeypair", "-alias", "greenmail", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // waitFor blocks until keytool exits, and a nonzero exit stops startup before
            // GreenMail looks for a keystore.
            if (gen.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            // These must be set before GreenMail is created and started below, so its TLS servers
            // use the certificate just made.
            System.setProperty("greenmail.tls.keystore.file", keystore.toString());
            System.setProperty("greenmail.tls.keystore.password", "changeit");
            System.setProperty("greenmail.tls.key.password", "changeit");
            MAIL = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_IMAPS));
            MAIL.start();
            // Login name and address are the same, so the mail client signs in with the full
            // address.
            MAIL.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD);
            SSH = SshServer.setUpDefaultServer();
            SSH.setHost("127.0.0.1");
            // Port 0 lets the OS pick a free port; config reads the bound port with getPort after
            // start.
            SSH.setPort(0);
            SSH.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sshd").resolve("host.key")));
            // Only the one fixed user and password pair is accepted, and the session is not
            // consulted.
            SSH.setPasswordAuthenticator((user, password, session) -> SSH_USER.equals(user) && SSH_PASSWORD.equals(password));
            SSH.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
            SSH.start();
            GITLAB = GitlabServer.start(0);
            K8S = KubernetesServer.start(0);
            S3_ROOT = Files.createTempDirectory("s3-root");
            Files.createDirectories(S3_ROOT.resolve("reports"));
            S3 = S3Server.start(0, S3_ROOT);
        } catch (Exception e) {
            // Any startup failure becomes an ExceptionInInitializerError on first use of the
            // class, and later uses then fail with NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
    }

    private OutsideSystems() {
    }

    /** A working config for each connector type. */
    static Map<String, Object> config(String type) {
        // LinkedHashMap keeps the keys in the order they are put here, and each call returns a new
        // map the caller may change.
        Map<String, Object> c = new LinkedHashMap<>();
        switch (type) {
            case "mysql" -> {
                c.put("host", "127.0.0.1");
                c.put("port", 3306);
                c.put("database", "harness_test");
                c.put("username", "root");
                c.put("password", "");
            }
            case "postgresql" -> {
                c.put("host", "127.0.0.1");
                c.put("port", 5432);
                c.put("database", "test");
                c.put("username", "postgres");
                c.put("password", "");
            }
            case "ssh" -> {
                c.put("host", "127.0.0.1");
                // Ports are read at call time, after the static initializer has bound them, so
                // they are the real ports and not 0.
                c.put("port", SSH.getPort());
                c.put("username", SSH_USER);
                c.put("password", SSH_PASSWORD);
            }
            case "email" -> {
                c.put("imapHost", "127.0.0.1");
                c.put("imapPort", MAIL.getImaps().getPort());
                c.put("smtpHost", "127.0.0.1");
                c.put("smtpPort", MAIL.getSmtps().getPort());
                c.put("username", MAIL_USER);
                c.put("password", MAIL_PASSWORD);
                c.put("useSSL", true);
            }
            case "gitlab" -> {
                c.put("baseUrl", "http://127.0.0.1:" + GITLAB.getAddress().getPort());
                c.put("token", GitlabServer.TOKEN);
            }
            case "k8s" -> {
                c.put("apiServer", "http://127.0.0.1:" + K8S.getAddress().getPort());
                c.put("token", KubernetesServer.TOKEN);
            }
            case "oss" -> {
                c.put("endpoint", "http://127.0.0.1:" + S3.getAddress().getPort());
                c.put("accessKey", S3Server.ACCESS_KEY);
                c.put("secretKey", S3Server.SECRET_KEY);
                c.put("defaultBucket", "reports");
            }
            // An unknown type fails at once instead of returning an empty config.
            default -> throw new IllegalArgumentException(type);
        }
        return c;
    }

    /** The secret field of each type's config. */
    static String secretKeyOf(String type) {
        // Unlike config, unknown types are not rejected: anything other than gitlab, k8s or oss,
        // such as ssh, email or a misspelled type, gives password.
        return switch (type) {
            case "gitlab", "k8s" -> "token";
            case "oss" -> "secretKey";
            default -> "password";
        };
    }
}
