/*
 * Drives the connector HTTP jobs through MockMvc as signed-in users and checks their effects in
 * the database through JdbcTemplate. Each test gets a token from login, builds connectors with
 * create on the working configs of OutsideSystems, then reads JSON bodies or table rows. Some jobs
 * call the real outside system of each type, so testConnection only succeeds while those systems
 * are up. ConnectorTestBase empties both tables before every test, so counts start from zero.
 */
package com.telletro.infra.harness.connector;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/connector, signed in, against each type's outside system. */
class ConnectorApiTest extends ConnectorTestBase {

    /**
     * Expects exactly seven types with ssh first and port 22. A request with no satoken header is
     * checked by its HTTP status, 401, and not by a code inside the body.
     */
    @Test
    void typesListsEveryKind() throws Exception {
        JsonNode types = call(login(1, 1), get(API + "/types")).path("data");
        assertEquals(7, types.size());
        assertEquals("ssh", types.get(0).path("code").asText());
        assertEquals(22, types.get(0).path("defaultPort").asInt());
        assertEquals(401, mvc.perform(get(API + "/types")).andReturn().getResponse().getStatus());
    }

    /**
     * Runs once per type code. The same flow covers create, stored encryption and a live
     * connection test for all seven.
     */
    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql", "ssh", "email", "gitlab", "k8s", "oss"})
    void createsEncryptsAndTestsEachType(String type) throws Exception {
        String token = login(101, 7);
        String code = create(token, type + "-main", type, "PRIVATE");

        // The raw column must carry the enc:v1: prefix and must not hold the working host in
        // clear, which proves the config was encrypted before it was written.
        String stored = jdbc.queryForObject("select config_json from harness_connector where connector_code = ?", String.class, code);
        assertTrue(stored.startsWith("enc:v1:") && !stored.contains("127.0.0.1"), stored);

        // After a successful test the row must read online, and host_summary must name the host
        // taken from the decrypted config.
        JsonNode tested = send(token, post(API + "/testConnection"), Map.of("connectorCode", code));
        assertEquals(200, tested.path("code").asInt(), tested.toString());
        Map<String, Object> row = jdbc.queryForMap("select status, last_error, host_summary from harness_connector where connector_code = ?", code);
        assertEquals("online", row.get("status"));
        assertTrue(String.valueOf(row.get("host_summary")).contains("127.0.0.1"), row.toString());
    }

    @Test
    void detailMasksSecretsAndUpdateKeepsThem() throws Exception {
        String token = login(101, 7);
        String code = create(token, "ssh-web", "ssh", "PRIVATE");
        JsonNode detail = call(token, get(API + "/detail/" + code)).path("data");
        // The password comes back as eight asterisks while the username is returned as stored.
        assertEquals("********", detail.path("config").path("password").asText());
        assertEquals(OutsideSystems.SSH_USER, detail.path("config").path("username").asText());

        // The masked config is sent back unchanged. The later testConnection only succeeds if the
        // stored password was kept in place of the asterisks.
        Map<String, Object> config = json.convertValue(detail.path("config"), Map.class);
        JsonNode updated = send(token, put(API), Map.of("connectorCode", code, "connectorName", "web box", "config", config));
        assertEquals(200, updated.path("code").asInt(), updated.toString());
        assertEquals("web box", updated.path("data").path("connectorName").asText());
        assertEquals(200, send(token, post(API + "/testConnection"), Map.of("connectorCode", code)).path("code").asInt());

        // Only the error text is asserted for a type change; the body code is not checked.
        JsonNode typeChange = send(token, put(API), Map.of("connectorCode", code, "connectorType", "mysql"));
        assertEquals("更新失败: 连接器类型不可变更，请删除后重建", typeChange.path("msg").asText());

        // The count of zero covers the whole table, which holds a single row after reset.
        assertEquals(200, call(token, delete(API + "/" + code)).path("code").asInt());
        assertEquals(0, jdbc.queryForObject("select count(*) from harness_connector", Integer.class));
    }

    /**
     * The request carries its own config with a database that does not exist. The call must fail
     * with body code 500 and a connect-failure message, and the stored row must still be marked
     * offline.
     */
    @Test
    void failedTestMarksConnectorOffline() throws Exception {
        String token = login(101, 7);
        String code = create(token, "pg-bad", "postgresql", "PRIVATE");
        Map<String, Object> config = OutsideSystems.config("postgresql");
        config.put("database", "no_such_db");
        JsonNode r = send(token, post(API + "/testConnection"), Map.of("connectorCode", code, "config", config));
        assertEquals(500, r.path("code").asInt());
        assertTrue(r.path("msg").asText().startsWith("连接失败"), r.toString());
        assertEquals("offline", jdbc.queryForObject("select status from harness_connector where connector_code = ?", String.class, code));
    }

    /**
     * Users 101 and 102 share org 7 and user 103 is in org 8. The owner sees all three connectors.
     * The colleague sees the ORGANIZATION and PUBLIC ones, and the stranger sees only PUBLIC. The
     * colleague can neither read the PRIVATE one nor delete the ORGANIZATION one. A keyword filter
     * on "team" narrows the owner's list to one.
     */
    @Test
    void visibilityDecidesWhoSeesAndWhoManages() throws Exception {
        String owner = login(101, 7);
        create(owner, "mine", "gitlab", "PRIVATE");
        create(owner, "team", "gitlab", "ORGANIZATION");
        create(owner, "everyone", "gitlab", "PUBLIC");
        String colleague = login(102, 7);
        String stranger = login(103, 8);

        assertEquals(3, call(owner, get(API + "/list")).path("data").path("total").asInt());
        assertEquals(2, call(colleague, get(API + "/accessible")).path("data").size());
        JsonNode strangers = call(stranger, get(API + "/list")).path("data").path("records");
        assertEquals(1, strangers.size());
        assertEquals("everyone", strangers.get(0).path("connectorCode").asText());
        assertEquals("无权访问连接器：mine", call(colleague, get(API + "/detail/mine")).path("msg").asText());
        assertEquals("删除失败: 只有连接器所有者可以修改或删除它：team", call(colleague, delete(API + "/team")).path("msg").asText());
        assertEquals(1, call(owner, get(API + "/list").param("keyword", "team")).path("data").path("total").asInt());
    }
}
