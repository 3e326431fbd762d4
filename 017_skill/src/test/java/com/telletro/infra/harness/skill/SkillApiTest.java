package com.telletro.infra.harness.skill;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;
import com.telletro.infra.harness.skill.service.IAgentSkillService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The skill and expert suite endpoints over HTTP, signed in through Sa-Token, against MariaDB harness_test. */
@SpringBootTest(classes = SkillTestApplication.class)
@AutoConfigureMockMvc
class SkillApiTest {

    private static final String SKILL = "/api/infra/harness/skill";
    private static final String SUITE = "/api/infra/harness/expertSuite";
    private static final String SKILL_MD = "---\nname: Report Writer\ndescription: 写周报\nversion: 1.2\nauthor: ops\n---\n# 写周报\n";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private IAgentSkillService skillService;

    private final ObjectMapper json = new ObjectMapper();
    private long org;
    private long otherOrg;
    private String token;
    private String otherToken;

    @BeforeEach
    void signIn() {
        org = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000L);
        otherOrg = org + 1;
        token = signIn(org, org);
        otherToken = signIn(otherOrg, otherOrg);
    }

    @AfterEach
    void cleanUp() {
        for (String table : new String[]{"agent_skill", "expert_suite"}) {
            jdbc.update("delete from " + table + " where org_id in (?, ?)", org, otherOrg);
        }
    }

    // ==================== 技能 ====================

    @Test
    void skillJobs() throws Exception {
        JsonNode created = ok(call(post(SKILL + "/create"), token,
                Map.of("skillName", "周报助手", "skillCode", "weekly-report", "markdownContent", "# 周报\n按模板写")));
        String id = created.path("data").path("id").asText();
        assertThat(created.path("data").path("status").asText()).isEqualTo("draft");
        ok(call(post(SKILL + "/create"), token, Map.of("skillName", "会议纪要", "skillCode", "minutes")));

        JsonNode page = call(post(SKILL + "/datatables"), token, null);
        assertThat(page.path("total").asLong()).isEqualTo(2);
        assertThat(page.path("rows").get(0).path("markdownContent").isNull()).isTrue();

        assertThat(ok(call(put(SKILL + "/update"), token, Map.of("id", id, "description", "每周五用", "version", "2")))
                .path("data").path("skillName").asText()).isEqualTo("周报助手");
        JsonNode detail = ok(call(get(SKILL + "/detail/" + id), token, null)).path("data");
        assertThat(detail.path("description").asText()).isEqualTo("每周五用");
        assertThat(ok(call(get(SKILL + "/code/weekly-report"), token, null)).path("data").path("id").asText()).isEqualTo(id);
        assertThat(error(call(get(SKILL + "/code/nothing"), token, null))).isEqualTo("技能不存在");

        byte[] zip = zip(Map.of("weekly/SKILL.md", SKILL_MD, "weekly/ref/template.md", "模板"),
                Map.of("weekly/logo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, (byte) 0xfe}));
        assertThat(ok(call(multipart(SKILL + "/upload/" + id).file(zipFile("weekly.zip", zip)), token, null))
                .path("data").asText()).contains("2 个文件");
        JsonNode files = ok(call(get(SKILL + "/files/" + id), token, null)).path("data");
        assertThat(files).hasSize(2);
        assertThat(files.get(0).path("fileName").asText()).isEqualTo("SKILL.md");
        assertThat(files.get(1).path("fileName").asText()).isEqualTo("ref/template.md");
        assertThat(files.get(1).path("size").asLong()).isEqualTo("模板".getBytes(StandardCharsets.UTF_8).length);

        ok(call(post(SKILL + "/editFile"), token, Map.of("skillId", id, "fileName", "ref/template.md", "markdownContent", "新模板")));
        ok(call(post(SKILL + "/editFile"), token, Map.of("skillId", id, "fileName", "scripts/run.py", "markdownContent", "print(1)")));
        files = ok(call(get(SKILL + "/files/" + id), token, null)).path("data");
        assertThat(files).hasSize(3);
        assertThat(files.get(1).path("content").asText()).isEqualTo("新模板");

        assertThat(ok(call(put(SKILL + "/publish/" + id), token, null)).path("msg").asText()).contains("已发布");
        ok(call(put(SKILL + "/set-builtin/" + id), token, Map.of("isBuiltin", "1")));
        JsonNode published = ok(call(get(SKILL + "/published"), token, null)).path("data");
        assertThat(published).hasSize(1);
        assertThat(published.get(0).path("isBuiltin").asText()).isEqualTo("1");
        assertThat(published.get(0).path("markdownContent").isNull()).isTrue();
        assertThat(ok(call(put(SKILL + "/archive/" + id), token, null)).path("msg").asText()).contains("已归档");
        assertThat(ok(call(get(SKILL + "/published"), token, null)).path("data")).isEmpty();

        ok(call(delete(SKILL + "/delete/" + id), token, null));
        assertThat(error(call(get(SKILL + "/detail/" + id), token, null))).isEqualTo("技能不存在");

        assertThat(error(call(post(SKILL + "/create"), token, Map.of("skillName", " ", "skillCode", "x")))).isEqualTo("技能名称不能为空");
        assertThat(error(call(post(SKILL + "/create"), token, Map.of("skillName", "坏编码", "skillCode", "../etc"))))
                .contains("目录名");
        assertThat(error(call(post(SKILL + "/create"), token, Map.of("skillName", "会议纪要2", "skillCode", "minutes"))))
                .isEqualTo("技能编码已存在: minutes");
        assertThat(error(call(post(SKILL + "/save"), token, Map.of("skillName", "x")))).contains("不开放通用入口");
    }

    @Test
    void importJobs() throws Exception {
        JsonNode imported = ok(call(multipart(SKILL + "/import").file(zipFile("pkg.zip",
                zip(Map.of("SKILL.md", SKILL_MD, "notes.txt", "n"), Map.of()))), token, null)).path("data");
        assertThat(imported.path("skillName").asText()).isEqualTo("Report Writer");
        assertThat(imported.path("skillCode").asText()).isEqualTo("report-writer");
        assertThat(imported.path("description").asText()).isEqualTo("写周报");
        assertThat(imported.path("version").asText()).isEqualTo("1.2");
        assertThat(imported.path("author").asText()).isEqualTo("ops");

        byte[] served = zip(Map.of("data-cleaner/SKILL.md", "# 清洗数据\n先去重", "data-cleaner/rules.md", "规则"), Map.of());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pkg/data-cleaner.zip", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JsonNode fromUrl = ok(call(post(SKILL + "/import-url"), token, Map.of("url", base + "/pkg/data-cleaner.zip"))).path("data");
            // 无头信息时名称取包文件名
            assertThat(fromUrl.path("skillCode").asText()).isEqualTo("data-cleaner");
            assertThat(ok(call(get(SKILL + "/files/" + fromUrl.path("id").asText()), token, null)).path("data")).hasSize(2);
            assertThat(error(call(post(SKILL + "/import-url"), token, Map.of("url", base + "/pkg/missing.zip")))).contains("404");
        } finally {
            server.stop(0);
        }

        assertThat(error(call(multipart(SKILL + "/import").file(zipFile("empty.zip",
                zip(Map.of("README.md", "没有技能文件"), Map.of()))), token, null))).contains("缺少 SKILL.md");
        assertThat(error(call(multipart(SKILL + "/import").file(zipFile("again.zip",
                zip(Map.of("SKILL.md", SKILL_MD), Map.of()))), token, null))).contains("技能编码已存在: report-writer");
        assertThat(error(call(multipart(SKILL + "/import").file(new MockMultipartFile("file", "skill.txt", "text/plain",
                "x".getBytes())), token, null))).contains("必须是 zip");
        assertThat(error(call(post(SKILL + "/import-url"), token, Map.of("url", "file:///etc/passwd")))).contains("只支持 http/https");
        assertThat(error(call(post(SKILL + "/import-url"), token, Map.of("url", " ")))).isEqualTo("下载地址不能为空");
    }

    // ==================== 专家套件 ====================

    @Test
    void expertSuiteJobs() throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("suiteName", "财务专家");
        body.put("suiteCode", "finance-expert");
        body.put("skillIds", List.of("11", "12"));
        JsonNode created = ok(call(post(SUITE + "/create"), token, body)).path("data");
        String id = created.path("id").asText();
        assertThat(created.path("skillIds").asText()).isEqualTo("[\"11\",\"12\"]");
        assertThat(created.path("status").asText()).isEqualTo("draft");
        ok(call(post(SUITE + "/create"), token, Map.of("suiteName", "人事专家", "suiteCode", "hr-expert")));

        assertThat(call(post(SUITE + "/datatables"), token, null).path("total").asLong()).isEqualTo(2);
        assertThat(ok(call(get(SUITE + "/detail/" + id), token, null)).path("data").path("suiteName").asText()).isEqualTo("财务专家");
        JsonNode updated = ok(call(put(SUITE + "/update"), token,
                Map.of("id", id, "description", "报销与结算", "skillIds", List.of("13")))).path("data");
        assertThat(updated.path("skillIds").asText()).isEqualTo("[\"13\"]");
        assertThat(updated.path("suiteCode").asText()).isEqualTo("finance-expert");
        assertThat(ok(call(get(SUITE + "/code/finance-expert"), token, null)).path("data").path("description").asText())
                .isEqualTo("报销与结算");
        assertThat(error(call(get(SUITE + "/code/none"), token, null))).isEqualTo("套件不存在");

        assertThat(ok(call(put(SUITE + "/publish/" + id), token, null)).path("msg").asText()).contains("已发布");
        assertThat(error(call(put(SUITE + "/publish/" + id), token, null))).isEqualTo("套件已是发布状态");
        assertThat(ok(call(put(SUITE + "/archive/" + id), token, null)).path("msg").asText()).contains("已归档");
        assertThat(error(call(put(SUITE + "/archive/" + id), token, null))).isEqualTo("套件已是归档状态");

        ok(call(delete(SUITE + "/delete/" + id), token, null));
        assertThat(error(call(get(SUITE + "/detail/" + id), token, null))).isEqualTo("套件不存在");
        assertThat(error(call(post(SUITE + "/create"), token, Map.of("suiteName", "", "suiteCode", "x")))).isEqualTo("套件名称不能为空");
        assertThat(error(call(post(SUITE + "/create"), token, Map.of("suiteName", "重复", "suiteCode", "hr-expert"))))
                .isEqualTo("套件编码已存在: hr-expert");
    }

    // ==================== 规则 ====================

    @Test
    void organisationsShareOnlyBuiltInSkills() throws Exception {
        String id = ok(call(post(SKILL + "/create"), token,
                Map.of("skillName", "周报助手", "skillCode", "weekly-report", "markdownContent", "# 周报"))).path("data").path("id").asText();
        String suiteId = ok(call(post(SUITE + "/create"), token, Map.of("suiteName", "财务专家", "suiteCode", "fin")))
                .path("data").path("id").asText();

        assertThat(error(call(get(SKILL + "/detail/" + id), otherToken, null))).isEqualTo("技能不存在");
        assertThat(error(call(get(SKILL + "/code/weekly-report"), otherToken, null))).isEqualTo("技能不存在");
        assertThat(call(post(SKILL + "/datatables"), otherToken, null).path("total").asLong()).isZero();
        assertThat(error(call(get(SUITE + "/detail/" + suiteId), otherToken, null))).isEqualTo("套件不存在");
        assertThat(error(call(put(SUITE + "/publish/" + suiteId), otherToken, null))).isEqualTo("套件不存在");
        // 另一组织可以用同一编码
        ok(call(post(SKILL + "/create"), otherToken, Map.of("skillName", "周报助手", "skillCode", "weekly-report")));

        ok(call(put(SKILL + "/publish/" + id), token, null));
        ok(call(put(SKILL + "/set-builtin/" + id), token, Map.of("isBuiltin", "1")));
        // 内置技能各组织可见可加载，但只能由所属组织修改
        assertThat(ok(call(get(SKILL + "/published"), otherToken, null)).path("data").get(0).path("id").asText()).isEqualTo(id);
        assertThat(ok(call(get(SKILL + "/detail/" + id), otherToken, null)).path("data").path("skillCode").asText()).isEqualTo("weekly-report");
        assertThat(error(call(put(SKILL + "/update"), otherToken, Map.of("id", id, "description", "x")))).isEqualTo("技能不存在");
        assertThat(error(call(delete(SKILL + "/delete/" + id), otherToken, null))).isEqualTo("技能不存在");
        assertThat(skillService.listBuiltinSkills()).extracting(AgentSkillEntity::getSkillCode).contains("weekly-report");
        assertThat(skillService.listBySkillNames(List.of("周报助手"), otherOrg)).extracting(AgentSkillEntity::getId)
                .containsExactly(Long.parseLong(id));
        assertThat(skillService.findVisibleById("web-search", otherOrg)).isNull();

        assertThat(error(call(put(SKILL + "/set-builtin/" + id), token, Map.of("isBuiltin", "yes")))).contains("只能是 1 或 0");
        int status = mvc.perform(get(SKILL + "/published")).andReturn().getResponse().getStatus();
        assertThat(status).isEqualTo(401);
    }

    @Test
    void skillStatusChanges() throws Exception {
        String empty = ok(call(post(SKILL + "/create"), token, Map.of("skillName", "空技能", "skillCode", "empty")))
                .path("data").path("id").asText();
        assertThat(error(call(put(SKILL + "/publish/" + empty), token, null))).contains("缺少 SKILL.md");
        ok(call(post(SKILL + "/editFile"), token, Map.of("skillId", empty, "markdownContent", "# 现在有内容了")));
        ok(call(put(SKILL + "/publish/" + empty), token, null));
        assertThat(error(call(put(SKILL + "/publish/" + empty), token, null))).isEqualTo("技能已是发布状态");
        ok(call(put(SKILL + "/archive/" + empty), token, null));
        assertThat(error(call(put(SKILL + "/archive/" + empty), token, null))).isEqualTo("技能已是归档状态");
        // 归档后可重新发布
        ok(call(put(SKILL + "/publish/" + empty), token, null));
        assertThat(skillService.listBySkillNames(List.of("空技能"), org)).hasSize(1);
        assertThat(error(call(post(SKILL + "/editFile"), token,
                Map.of("skillId", empty, "fileName", "../escape.md", "markdownContent", "x")))).contains("文件路径不合法");
    }

    // ==================== 工具 ====================

    static byte[] zip(Map<String, String> texts, Map<String, byte[]> binaries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : new java.util.TreeMap<>(texts).entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            for (Map.Entry<String, byte[]> e : binaries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static MockMultipartFile zipFile(String name, byte[] bytes) {
        return new MockMultipartFile("file", name, "application/zip", bytes);
    }

    private static String signIn(long userId, long orgId) {
        String[] token = new String[1];
        SaTokenContextMockUtil.setMockContext(() -> {
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            token[0] = StpUtil.getTokenValue();
        });
        return token[0];
    }

    private JsonNode call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        request.header(StpUtil.getTokenName(), token);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsBytes(body));
        }
        return json.readTree(mvc.perform(request).andReturn().getResponse().getContentAsByteArray());
    }

    private static JsonNode ok(JsonNode result) {
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(200);
        return result;
    }

    private static String error(JsonNode result) {
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(500);
        return result.path("msg").asText();
    }
}
