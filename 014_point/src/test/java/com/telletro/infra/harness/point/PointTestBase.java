/*
 * Gives the point tests a shared Spring Boot context with MockMvc, a JDBC template and the JSON
 * mapper. The platform URL points at a platform services server that the static initializer starts
 * once per JVM. Before each test it resets that server's billing state, ensures the pricing table
 * exists, and deletes the rows with the 'pt-test' provider code and the point records for orgs 7
 * and 8. Helpers insert pricing rows, log in through the test endpoint to get a token, and send
 * requests with that token, reading the reply as JSON.
 */
package com.telletro.infra.harness.point;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.stubs.platform.PlatformServicesServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Context on MariaDB harness_test with points on and the billing stand-in (unpaid) in-process.
 * The pricing table belongs to 013_llm; when it is missing here a table with the columns the
 * pricing lookup reads is made and dropped again at the end.
 */
@SpringBootTest(classes = PointTestApp.class)
@AutoConfigureMockMvc
abstract class PointTestBase {

    static final HttpServer PLATFORM;
    static boolean pricingTableMadeHere;

    static {
        try {
            PLATFORM = PlatformServicesServer.start(0);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so an IOException is wrapped,
            // and the failure surfaces when the class is loaded.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry r) {
        // The supplier is read when the context starts, so the URL carries the actual port of the
        // already running server.
        r.add("telletro.platform.url", () -> "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
    }

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired ObjectMapper json;

    @BeforeEach
    void reset() {
        PlatformServicesServer.resetBilling();
        // Counts only tables in the current database, so a table of the same name in another
        // schema does not count.
        Integer exists = jdbc.queryForObject("select count(*) from information_schema.tables "
                + "where table_schema = database() and table_name = 'llm_model_pricing'", Integer.class);
        // count(*) always returns one row, so unboxing here does not meet null.
        if (exists == 0) {
            jdbc.execute("create table llm_model_pricing (id bigint primary key, provider_id varchar(32), "
                    + "provider_code varchar(50), model_name varchar(100), model_alias varchar(100), "
                    + "input_price decimal(12,4), output_price decimal(12,4), markup_ratio decimal(5,2), "
                    + "points_per_yuan int, add_time datetime)");
            pricingTableMadeHere = true;
        }
        // Only rows with provider code 'pt-test', the code price() writes, are removed, so any
        // other pricing rows stay.
        jdbc.update("delete from llm_model_pricing where provider_code = 'pt-test'");
        // Clears point records for org ids 7 and 8 and for a null org, so a test's counts see only
        // its own writes when it uses those orgs.
        jdbc.update("delete from point_record where org_id in (7, 8) or org_id is null");
    }

    @AfterAll
    static void dropMadeTable(@Autowired JdbcTemplate jdbc) {
        jdbc.update("delete from llm_model_pricing where provider_code = 'pt-test'");
        if (pricingTableMadeHere) {
            jdbc.execute("drop table llm_model_pricing");
            // Resetting keeps the flag matching the database, so a later subclass in the same JVM
            // creates and drops the table again itself.
            pricingTableMadeHere = false;
        }
    }

    /**
     * Prices come as strings and are bound as-is to the decimal columns, so values such as
     * "0.0100" keep their exact digits. System.nanoTime() supplies the primary key, and the model
     * name doubles as its alias.
     */
    void price(String modelName, String input, String output, String markup, int pointsPerYuan) {
        jdbc.update("insert into llm_model_pricing (id, provider_id, provider_code, model_name, model_alias, input_price, "
                        + "output_price, markup_ratio, points_per_yuan, add_time) values (?, '1', 'pt-test', ?, ?, ?, ?, ?, ?, now())",
                System.nanoTime(), modelName, modelName, input, output, markup, pointsPerYuan);
    }

    String login(long userId, long orgId) throws Exception {
        // The raw response body is used as the token; the status is not checked.
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        // The token goes in the "satoken" header. The body is parsed whatever the status, so the
        // caller asserts on the JSON the controller returned.
        return json.readTree(mvc.perform(req.header("satoken", token)).andReturn().getResponse().getContentAsString());
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        // The body is serialized with the same ObjectMapper the application uses, then sent as
        // JSON through call().
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }
}
