/*
 * Checks the rules the connector jobs rest on as plain unit tests, with no Spring context and no
 * outside system. Guards, adapters, the cipher and the mask are built with new or called
 * statically. Fields that injection would fill are set through ReflectionTestUtils. Most cases
 * expect ConnectorPolicyException, and the adapters get an empty config map, so they only pass if
 * the policy check throws before any connection is attempted.
 */
package com.telletro.infra.harness.connector;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.GitlabConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.KubernetesConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.MySqlConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.S3ConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.SshConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.support.AwsSigV4Signer;
import com.telletro.infra.harness.connector.adapter.support.ConnectorHostGuard;
import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.crypto.ConnectorConfigMask;
import com.telletro.infra.harness.connector.crypto.ConnectorSecretCipher;
import com.telletro.infra.harness.toolkit.common.ToolkitSqlGuard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the connector jobs rest on, checked before anything reaches an outside system. */
class ConnectorRulesTest {

    /**
     * validateSql returns null when it accepts a statement and a message when it refuses one.
     * Keywords inside a quoted literal or a column name such as update_time must not trigger a
     * refusal, while DELETE inside a WITH, SELECT INTO and a second statement after a semicolon
     * must.
     */
    @Test
    void readOnlyGuardAcceptsQueriesAndRefusesEverythingElse() {
        assertNull(ToolkitSqlGuard.validateSql("SELECT id, 'delete me' AS note FROM t WHERE update_time > now();"));
        assertNull(ToolkitSqlGuard.validateSql("WITH x AS (SELECT 1) SELECT * FROM x"));
        assertEquals("仅允许只读查询（SELECT / WITH / SHOW / DESC / EXPLAIN）", ToolkitSqlGuard.validateSql("DELETE FROM t WHERE id = 1"));
        assertEquals("只读查询中不允许出现 DELETE", ToolkitSqlGuard.validateSql("WITH d AS (DELETE FROM t RETURNING *) SELECT * FROM d"));
        assertEquals("只读查询中不允许出现 INTO", ToolkitSqlGuard.validateSql("SELECT * INTO copy FROM t"));
        assertEquals("禁止一次执行多条 SQL 语句", ToolkitSqlGuard.validateSql("SELECT 1; DROP TABLE t"));
    }

    /**
     * The write channel refuses plain queries, DDL, GRANT, DELETE and UPDATE with no WHERE clause,
     * an UPDATE whose only "where" sits inside a string literal, a valid UPDATE chained to a DROP,
     * and MERGE.
     */
    @ParameterizedTest
    @ValueSource(strings = {"SELECT * FROM t", "DROP TABLE t", "GRANT ALL ON t TO x", "DELETE FROM t",
            "UPDATE t SET a = 1", "UPDATE t SET note = 'ship where asked'", "UPDATE t SET a = 1 WHERE id = 1; DROP TABLE t", "MERGE INTO t USING s ON 1 = 1"})
    void writeChannelRefusesQueriesDdlUnboundedAndMultipleStatements(String sql) {
        assertThrows(ConnectorPolicyException.class, () -> new MySqlConnectorAdapter().execute("db", Map.of(), sql));
    }

    /**
     * checkUrl returns the URI, and a loopback address with port 9 passes. The link-local metadata
     * address, the wildcard address, multicast, a non-http scheme and an IPv6 link-local host are
     * all refused. An unresolvable host raises ConnectorAccessException but not its policy
     * subtype, so a DNS failure stays distinct from a policy refusal.
     */
    @Test
    void hostGuardRefusesMetadataWildcardMulticastAndOtherSchemes() {
        ConnectorHostGuard guard = new ConnectorHostGuard();
        assertEquals(9, guard.checkUrl("http://127.0.0.1:9/x").getPort());
        for (String url : List.of("http://169.254.169.254/latest/meta-data", "http://0.0.0.0:80", "http://224.0.0.1", "ftp://127.0.0.1/", "http://[fe80::1]/")) {
            assertThrows(ConnectorPolicyException.class, () -> guard.checkUrl(url), url);
        }
        ConnectorAccessException unresolved = assertThrows(ConnectorAccessException.class, () -> guard.checkHost("no-such-host.invalid"));
        assertFalse(unresolved instanceof ConnectorPolicyException);
    }

    /**
     * Encrypting the same text twice must give different outputs. A cipher built on another key
     * must fail with IllegalStateException. Text without the prefix is returned as is by decrypt.
     */
    @Test
    void secretsAreEncryptedWithFreshIvAndOnlyTheSameKeyReadsThem() {
        ConnectorSecretCipher cipher = cipher("key-one");
        String a = cipher.encrypt("{\"password\":\"p@ss\"}");
        String b = cipher.encrypt("{\"password\":\"p@ss\"}");
        assertTrue(a.startsWith(ConnectorSecretCipher.PREFIX) && !a.contains("p@ss"));
        assertNotEquals(a, b);
        assertEquals("{\"password\":\"p@ss\"}", cipher.decrypt(b));
        assertThrows(IllegalStateException.class, () -> cipher("key-two").decrypt(a));
        assertEquals("plain", cipher.decrypt("plain"));
    }

    /**
     * mask hides non-empty secrets inside nested maps too, and leaves an empty passphrase empty.
     * preserveStoredSecrets restores a value still masked from the stored map but takes a secret
     * sent in clear, here the proxy token t2. A mask then preserve round trip on a list of maps
     * gives back the original.
     */
    @Test
    void maskHidesSecretsAtAnyDepthAndSavingKeepsUnchangedOnes() {
        Map<String, Object> stored = Map.of("host", "h", "password", "old", "proxy", Map.of("token", "t1", "port", 1), "passphrase", "");
        Map<String, Object> masked = ConnectorConfigMask.mask(stored);
        assertEquals("********", masked.get("password"));
        assertEquals(Map.of("token", "********", "port", 1), masked.get("proxy"));
        assertEquals("", masked.get("passphrase"));

        Map<String, Object> incoming = Map.of("host", "h2", "password", "********", "proxy", Map.of("token", "t2", "port", 2));
        Map<String, Object> merged = ConnectorConfigMask.preserveStoredSecrets(incoming, stored);
        assertEquals("old", merged.get("password"));
        assertEquals("h2", merged.get("host"));
        assertEquals(Map.of("token", "t2", "port", 2), merged.get("proxy"));

        Map<String, Object> hops = Map.of("hops", List.of(Map.of("host", "j", "password", "p1")));
        assertEquals(hops, ConnectorConfigMask.preserveStoredSecrets(ConnectorConfigMask.mask(hops), hops));
    }

    /**
     * The adapter gets default ConnectorProperties. The refused commands include rm, sudo and kill
     * after &&, a redirect into a file, and reboot after a semicolon. runScript refuses a shutdown
     * line and the interpreter "perl", and readFile refuses a relative path.
     */
    @Test
    void sshRefusesDestructiveCommandsAndRelativePaths() {
        SshConnectorAdapter ssh = new SshConnectorAdapter();
        ReflectionTestUtils.setField(ssh, "properties", new ConnectorProperties());
        for (String cmd : List.of("rm -rf /var/www", "cd /tmp && sudo kill -9 1", "echo x > /etc/hosts", "ls | xargs; reboot")) {
            assertThrows(ConnectorPolicyException.class, () -> ssh.exec("s", Map.of(), cmd, null), cmd);
        }
        assertThrows(ConnectorPolicyException.class, () -> ssh.runScript("s", Map.of(), "date\nshutdown -h now\n", null, null, null));
        assertThrows(ConnectorPolicyException.class, () -> ssh.runScript("s", Map.of(), "date", "perl", null, null));
        assertThrows(ConnectorPolicyException.class, () -> ssh.readFile("s", Map.of(), "etc/passwd", 10));
    }

    /**
     * GitLab paths get the /api/v4/ prefix and other API versions are refused. Kubernetes refuses
     * non-API paths, watch queries and DELETE on a collection. S3 refuses keys with .. and bucket
     * names with uppercase letters or underscores. The last line shows the query sorted by name
     * with the slash encoded.
     */
    @Test
    void restChannelsKeepToTheirPathsAndVerbs() {
        assertEquals("/api/v4/projects", GitlabConnectorAdapter.normalizePath("projects"));
        assertThrows(ConnectorPolicyException.class, () -> GitlabConnectorAdapter.normalizePath("/api/v3/projects"));
        assertThrows(ConnectorPolicyException.class, () -> KubernetesConnectorAdapter.normalizePath("/metrics"));
        assertThrows(ConnectorPolicyException.class, () -> KubernetesConnectorAdapter.normalizePath("/api/v1/pods?limit=1&watch=true"));
        assertThrows(ConnectorPolicyException.class,
                () -> new KubernetesConnectorAdapter().mutate(Map.of(), "DELETE", "/apis/apps/v1/namespaces/default/deployments", null, null));
        assertThrows(ConnectorPolicyException.class, () -> S3ConnectorAdapter.checkKey("logs/../secrets"));
        assertThrows(ConnectorPolicyException.class, () -> S3ConnectorAdapter.checkBucket("Bad_Bucket"));
        assertEquals("list-type=2&max-keys=100&prefix=logs%2F", AwsSigV4Signer.canonicalizeQuery("prefix=logs/&list-type=2&max-keys=100"));
    }

    /**
     * init is invoked by reflection because the cipher is built outside any container, so nothing
     * else would run it after properties is set.
     */
    private static ConnectorSecretCipher cipher(String key) {
        ConnectorProperties props = new ConnectorProperties();
        props.setSecretKey(key);
        ConnectorSecretCipher cipher = new ConnectorSecretCipher();
        ReflectionTestUtils.setField(cipher, "properties", props);
        ReflectionTestUtils.invokeMethod(cipher, "init");
        return cipher;
    }
}
