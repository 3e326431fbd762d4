/*
 * Keeps agent skills per organisation. A skill's files live in markdownContent (plain SKILL.md text,
 * or a JSON object of relative path to text once it has more files); uploads, imports and file edits
 * rewrite that column. Writes need the caller's organisation and touch only its own rows; reads also
 * see built-in skills ("1"), which every organisation loads. Status runs draft -> published ->
 * archived, and the copilot only loads published skills.
 */
package com.telletro.infra.harness.skill.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.skill.dto.AgentSkillDto;
import com.telletro.infra.harness.skill.dto.SkillFileDto;
import com.telletro.infra.harness.skill.dto.SkillFileEditDto;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;
import com.telletro.infra.harness.skill.mapper.AgentSkillMapper;
import com.telletro.infra.harness.skill.service.IAgentSkillService;
import com.telletro.infra.harness.skill.utils.SkillPackageUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * Agent 技能服务实现
 */
@Slf4j
@Service
public class AgentSkillServiceImpl extends IBaseServiceImpl<AgentSkillEntity, AgentSkillMapper> implements IAgentSkillService {

    /**
     * Status runs draft to published to archived; only published skills are listed for loading.
     */
    static final String STATUS_DRAFT = "draft";
    static final String STATUS_PUBLISHED = "published";
    static final String STATUS_ARCHIVED = "archived";
    /**
     * Built-in flags are strings in a one-character column; "1" makes a skill visible to every
     * organisation.
     */
    static final String BUILTIN_YES = "1";
    static final String BUILTIN_NO = "0";

    /** 技能编码即沙箱目录名：字母或数字开头，字母/数字/下划线/连字符，最长 100 */
    private static final String SKILL_CODE_PATTERN = "^[A-Za-z0-9][A-Za-z0-9_-]{0,99}$";
    /**
     * Matches the 120-character skill_name column.
     */
    private static final int SKILL_NAME_MAX = 120;
    /**
     * Used for both the connect timeout and the whole-request timeout of URL imports.
     */
    private static final Duration URL_TIMEOUT = Duration.ofSeconds(30);

    @Override
    public AgentSkillEntity createSkill(AgentSkillDto dto, Long orgId) {
        Assert.notNull(dto, "技能信息不能为空");
        requireOrg(orgId);
        String name = requireName(dto.getSkillName());
        String code = requireCode(dto.getSkillCode());
        requireUnique(orgId, name, code, null);

        AgentSkillEntity entity = new AgentSkillEntity();
        // "id" is skipped so a caller cannot choose the primary key; save assigns it.
        BeanUtil.copyProperties(dto, entity, "id");
        entity.setSkillName(name);
        entity.setSkillCode(code);
        entity.setStatus(STATUS_DRAFT);
        entity.setIsBuiltin(BUILTIN_NO);
        entity.setOrgId(orgId);
        save(entity);
        log.info("创建技能成功: id={}, skillCode={}, orgId={}", entity.getId(), code, orgId);
        return entity;
    }

    /** 补丁语义：DTO 中为 null 的栏保持原值 */
    @Override
    public AgentSkillEntity updateSkill(AgentSkillDto dto, Long orgId) {
        Assert.notNull(dto, "技能信息不能为空");
        Assert.hasText(dto.getId(), "技能 ID 不能为空");
        AgentSkillEntity entity = requireOwned(dto.getId(), orgId);
        // A null field keeps the stored value, but a blank one is validated and refused.
        String name = dto.getSkillName() == null ? entity.getSkillName() : requireName(dto.getSkillName());
        String code = dto.getSkillCode() == null ? entity.getSkillCode() : requireCode(dto.getSkillCode());
        // The skill's own id is excluded, so keeping an unchanged name or code does not clash with
        // itself.
        requireUnique(orgId, name, code, entity.getId());

        // Name and code are skipped here because their trimmed values are set just below; status,
        // flag and organisation are not in the DTO, so they stay as stored.
        BeanUtil.copyProperties(dto, entity, CopyOptions.create().ignoreNullValue()
                .setIgnoreProperties("id", "skillName", "skillCode"));
        entity.setSkillName(name);
        entity.setSkillCode(code);
        updateById(entity);
        log.info("更新技能成功: id={}, skillCode={}, orgId={}", entity.getId(), code, orgId);
        return entity;
    }

    @Override
    public void deleteSkill(String skillId, Long orgId) {
        // Only the owning organisation may delete; a built-in skill of another organisation reads
        // as missing.
        AgentSkillEntity entity = requireOwned(skillId, orgId);
        removeById(entity.getId());
        log.info("删除技能成功: id={}, skillCode={}, orgId={}", entity.getId(), entity.getSkillCode(), orgId);
    }

    @Override
    public AgentSkillEntity getSkillDetail(String skillId, Long orgId) {
        // Unlike writes, reads also accept built-in skills of other organisations.
        AgentSkillEntity entity = findVisibleById(skillId, orgId);
        if (entity == null) {
            throw new IllegalArgumentException("技能不存在");
        }
        return entity;
    }

    @Override
    public AgentSkillEntity findVisibleById(String skillId, Long orgId) {
        // A blank or non-numeric id yields null and so "not found", not a NumberFormatException.
        Long id = parseId(skillId);
        AgentSkillEntity entity = id == null ? null : getById(id);
        return entity != null && isVisible(entity, orgId) ? entity : null;
    }

    @Override
    public String uploadSkillPackage(String skillId, MultipartFile file, Long orgId) {
        // The uploaded package replaces every stored file; status is left as it was, so a
        // published skill changes at once.
        AgentSkillEntity entity = requireOwned(skillId, orgId);
        Map<String, String> files = SkillPackageUtils.readZipPackage(readZip(file));
        entity.setMarkdownContent(toContent(files));
        updateById(entity);
        log.info("上传技能包成功: skillCode={}, 文件数={}, orgId={}", entity.getSkillCode(), files.size(), orgId);
        return packageSummary(entity, files);
    }

    @Override
    public List<SkillFileDto> getSkillFiles(String skillId, Long orgId) {
        AgentSkillEntity entity = getSkillDetail(skillId, orgId);
        List<SkillFileDto> result = new ArrayList<>();
        // Empty content gives an empty list; plain Markdown gives one SKILL.md entry.
        for (Map.Entry<String, String> e : toFileMap(entity.getMarkdownContent()).entrySet()) {
            // A null JSON value is shown as empty text; size counts UTF-8 bytes, so "技" counts 3.
            String content = e.getValue() == null ? "" : e.getValue();
            result.add(SkillFileDto.builder()
                    .fileName(e.getKey())
                    .content(content)
                    .size((long) content.getBytes(StandardCharsets.UTF_8).length)
                    .build());
        }
        return result;
    }

    /** 改写或新增一个文件；文件名留空即 SKILL.md */
    @Override
    public String editSkillFile(SkillFileEditDto dto, Long orgId) {
        Assert.notNull(dto, "编辑信息不能为空");
        Assert.hasText(dto.getSkillId(), "技能 ID 不能为空");
        AgentSkillEntity entity = requireOwned(dto.getSkillId(), orgId);
        // The trimmed path must pass isSafePath before it becomes a key of the file map.
        String fileName = StrUtil.isBlank(dto.getFileName()) ? SkillPackageUtils.SKILL_MD : dto.getFileName().trim();
        Assert.isTrue(SkillPackageUtils.isSafePath(fileName), "文件路径不合法: " + fileName);

        // Copied because toFileMap can return an immutable map; an edit turns plain Markdown
        // content into the JSON form.
        Map<String, String> files = new LinkedHashMap<>(toFileMap(entity.getMarkdownContent()));
        // Putting an existing path replaces that file in place; a new path is added last, as
        // LinkedHashMap keeps order.
        files.put(fileName, dto.getMarkdownContent() == null ? "" : dto.getMarkdownContent());
        entity.setMarkdownContent(toContent(files));
        updateById(entity);
        log.info("编辑技能文件成功: skillCode={}, file={}, orgId={}", entity.getSkillCode(), fileName, orgId);
        return packageSummary(entity, files);
    }

    @Override
    public String publishSkill(String skillId, Long orgId) {
        AgentSkillEntity entity = requireOwned(skillId, orgId);
        // Only an already published skill is refused, so a draft or archived skill can be
        // published.
        Assert.isTrue(!STATUS_PUBLISHED.equals(entity.getStatus()), "技能已是发布状态");
        Map<String, String> files = toFileMap(entity.getMarkdownContent());
        // Accepts SKILL.md content under either the SKILL_MD key or the lower-case "skill.md" key,
        // and refuses blank text.
        Assert.isTrue(StrUtil.isNotBlank(files.get(SkillPackageUtils.SKILL_MD)) || StrUtil.isNotBlank(files.get("skill.md")),
                "技能缺少 SKILL.md 内容，不能发布：请先编辑内容或上传技能包");
        entity.setStatus(STATUS_PUBLISHED);
        updateById(entity);
        log.info("发布技能成功: skillCode={}, orgId={}", entity.getSkillCode(), orgId);
        return "技能「" + entity.getSkillName() + "」已发布";
    }

    @Override
    public String archiveSkill(String skillId, Long orgId) {
        AgentSkillEntity entity = requireOwned(skillId, orgId);
        // Any state other than archived may be archived, drafts included.
        Assert.isTrue(!STATUS_ARCHIVED.equals(entity.getStatus()), "技能已是归档状态");
        entity.setStatus(STATUS_ARCHIVED);
        updateById(entity);
        log.info("归档技能成功: skillCode={}, orgId={}", entity.getSkillCode(), orgId);
        return "技能「" + entity.getSkillName() + "」已归档";
    }

    @Override
    public AgentSkillEntity importSkillPackage(MultipartFile file, Long orgId) {
        requireOrg(orgId);
        byte[] bytes = readZip(file);
        // The fallback name is the upload's file name without ".zip".
        return registerPackage(bytes, baseName(file.getOriginalFilename()), orgId);
    }

    @Override
    public AgentSkillEntity importSkillFromUrl(String url, Long orgId) {
        requireOrg(orgId);
        Assert.hasText(url, "下载地址不能为空");
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; it is raised again with
            // the URL in the message.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("下载地址格式不正确: " + url);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        Assert.isTrue(("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null,
                "只支持 http/https 下载地址: " + url);

        byte[] bytes;
        try {
            // NORMAL follows redirects except from https to http.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(URL_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpResponse<InputStream> response = client.send(
                    HttpRequest.newBuilder(uri).timeout(URL_TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is closed even when the status check throws.
            try (InputStream in = response.body()) {
                Assert.isTrue(response.statusCode() == 200, "下载技能包失败，HTTP 状态 " + response.statusCode());
                // Reads at most MAX_TOTAL_BYTES + 1 bytes, so an oversized body stops early and
                // its extra byte fails the size check below.
                bytes = in.readNBytes((int) SkillPackageUtils.MAX_TOTAL_BYTES + 1);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("下载技能包失败: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("下载技能包被中断");
        }
        Assert.isTrue(bytes.length <= SkillPackageUtils.MAX_TOTAL_BYTES,
                "技能包超过 " + (SkillPackageUtils.MAX_TOTAL_BYTES / 1024 / 1024) + "MB 上限");
        // The fallback name is the last path segment without ".zip", e.g. "/dl/my-skill.zip" gives
        // "my-skill".
        return registerPackage(bytes, baseName(uri.getPath()), orgId);
    }

    @Override
    public AgentSkillEntity getBySkillCode(String skillCode, Long orgId) {
        if (StrUtil.isBlank(skillCode)) {
            return null;
        }
        // When the org's own skill and a built-in share a code, the own one wins.
        return pickOwnFirst(list(visibleScope(orgId).eq(AgentSkillEntity::getSkillCode, skillCode.trim())), orgId);
    }

    @Override
    public AgentSkillEntity getBySkillName(String skillName, Long orgId) {
        if (StrUtil.isBlank(skillName)) {
            return null;
        }
        return pickOwnFirst(list(visibleScope(orgId).eq(AgentSkillEntity::getSkillName, skillName.trim())), orgId);
    }

    @Override
    public List<AgentSkillEntity> listPublishedSkills(Long orgId) {
        // The organisation's own and built-in published skills, in id order.
        return list(visibleScope(orgId)
                .eq(AgentSkillEntity::getStatus, STATUS_PUBLISHED)
                .orderByAsc(AgentSkillEntity::getId));
    }

    @Override
    public void setBuiltin(String skillId, String builtin, Long orgId) {
        // Only the owning organisation can set the flag, and "1" exposes the skill to every
        // organisation.
        Assert.isTrue(BUILTIN_YES.equals(builtin) || BUILTIN_NO.equals(builtin), "内置标识只能是 1 或 0");
        AgentSkillEntity entity = requireOwned(skillId, orgId);
        entity.setIsBuiltin(builtin);
        updateById(entity);
        log.info("设置技能内置标识: skillCode={}, isBuiltin={}, orgId={}", entity.getSkillCode(), builtin, orgId);
    }

    @Override
    public List<AgentSkillEntity> listBySkillNames(List<String> skillNames, Long orgId) {
        if (skillNames == null || skillNames.isEmpty()) {
            // An empty name list returns at once without querying.
            return Collections.emptyList();
        }
        return list(visibleScope(orgId)
                .eq(AgentSkillEntity::getStatus, STATUS_PUBLISHED)
                .in(AgentSkillEntity::getSkillName, skillNames)
                .orderByAsc(AgentSkillEntity::getId));
    }

    @Override
    public List<AgentSkillEntity> listBuiltinSkills() {
        // No organisation filter: published built-ins from every organisation.
        return list(new LambdaQueryWrapper<AgentSkillEntity>()
                .eq(AgentSkillEntity::getIsBuiltin, BUILTIN_YES)
                .eq(AgentSkillEntity::getStatus, STATUS_PUBLISHED)
                .orderByAsc(AgentSkillEntity::getId));
    }

    // ===== 包 =====

    /** 以包内 SKILL.md 头信息注册新技能；名称缺省取包文件名 */
    private AgentSkillEntity registerPackage(byte[] zipBytes, String fallbackName, Long orgId) {
        // The name comes from the SKILL.md front matter or else the file name, and the code is
        // derived from it; registration goes through createSkill, so the same checks apply and the
        // skill starts as a draft.
        Map<String, String> files = SkillPackageUtils.readZipPackage(zipBytes);
        Map<String, String> meta = SkillPackageUtils.parseFrontMatter(files.get(SkillPackageUtils.SKILL_MD));
        String name = StrUtil.blankToDefault(meta.get("name"), fallbackName);
        Assert.hasText(name, "技能包 SKILL.md 未声明 name，且无法从文件名推断技能名称");

        AgentSkillDto dto = new AgentSkillDto();
        dto.setSkillName(name);
        dto.setSkillCode(toCode(name));
        dto.setDescription(meta.get("description"));
        dto.setVersion(meta.get("version"));
        dto.setAuthor(meta.get("author"));
        dto.setMarkdownContent(toContent(files));
        AgentSkillEntity entity = createSkill(dto, orgId);
        log.info("导入技能包成功: skillCode={}, 文件数={}, orgId={}", entity.getSkillCode(), files.size(), orgId);
        return entity;
    }

    private static byte[] readZip(MultipartFile file) {
        Assert.isTrue(file != null && !file.isEmpty(), "请上传技能包 zip 文件");
        String name = file.getOriginalFilename();
        // A missing original file name passes; the ".zip" check ignores case.
        Assert.isTrue(name == null || name.toLowerCase(Locale.ROOT).endsWith(".zip"), "技能包必须是 zip 文件");
        // The declared size is checked before the bytes are read.
        Assert.isTrue(file.getSize() <= SkillPackageUtils.MAX_TOTAL_BYTES,
                "技能包超过 " + (SkillPackageUtils.MAX_TOTAL_BYTES / 1024 / 1024) + "MB 上限");
        try {
            return file.getBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("读取技能包失败: " + e.getMessage());
        }
    }

    /** 与 Copilot 沙箱预加载同一口径：{ 开头按 JSON 文件表解析，否则整段作为 SKILL.md */
    static Map<String, String> toFileMap(String markdownContent) {
        // Blank content means no files.
        if (StrUtil.isBlank(markdownContent)) {
            return Collections.emptyMap();
        }
        String trimmed = markdownContent.trim();
        // Text starting with "{" is tried as a path-to-text JSON object; if parsing fails, the
        // whole untrimmed text is kept as SKILL.md, so Markdown that opens with "{" still loads.
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = JSONUtil.parseObj(trimmed);
                Map<String, String> files = new LinkedHashMap<>();
                for (String key : json.keySet()) {
                    files.put(key, json.getStr(key));
                }
                return files;
            } catch (Exception e) {
                // 不是 JSON，按纯文本处理
            }
        }
        return Map.of(SkillPackageUtils.SKILL_MD, markdownContent);
    }

    private static String toContent(Map<String, String> files) {
        // Always writes the JSON form, even for a lone SKILL.md, so after any write the column
        // holds JSON.
        return JSONUtil.toJsonStr(files);
    }

    private static String packageSummary(AgentSkillEntity entity, Map<String, String> files) {
        // E.g. code my-skill with two files gives "skills/my-skill/（2 个文件）".
        return "skills/" + entity.getSkillCode() + "/（" + files.size() + " 个文件）";
    }

    /** 名称转编码：小写，非 [a-z0-9_-] 的字符换成连字符 */
    private static String toCode(String name) {
        // E.g. "My Skill v2!" becomes "my skill v2!", then "my-skill-v2-", then "my-skill-v2";
        // leading hyphens or underscores and trailing hyphens are stripped, and a name with no
        // ASCII letters or digits ends up empty and is refused.
        String code = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-")
                .replaceAll("^[-_]+|-+$", "");
        Assert.hasText(code, "无法从技能名称「" + name + "」生成技能编码，请在 SKILL.md 的 name 中使用字母或数字");
        // Cut to 100 characters; createSkill still checks the result against SKILL_CODE_PATTERN.
        return code.length() > 100 ? code.substring(0, 100) : code;
    }

    private static String baseName(String path) {
        if (StrUtil.isBlank(path)) {
            return null;
        }
        // Backslashes count as separators, so "C:\\pkgs\\a.zip" gives "a.zip" before the suffix is
        // removed.
        String name = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        // A name that is only ".zip" is left blank and becomes null.
        return StrUtil.blankToDefault(StrUtil.removeSuffixIgnoreCase(name, ".zip"), null);
    }

    // ===== 归属与可见性 =====

    private AgentSkillEntity requireOwned(String skillId, Long orgId) {
        Assert.hasText(skillId, "技能 ID 不能为空");
        Long id = parseId(skillId);
        AgentSkillEntity entity = id == null ? null : getById(id);
        // A missing row, a null organisation and another organisation's row all give the same "not
        // found" refusal.
        if (entity == null || orgId == null || !orgId.equals(entity.getOrgId())) {
            throw new IllegalArgumentException("技能不存在");
        }
        return entity;
    }

    private static boolean isVisible(AgentSkillEntity entity, Long orgId) {
        // Built-in skills are visible even when no organisation is known.
        return BUILTIN_YES.equals(entity.getIsBuiltin()) || (orgId != null && orgId.equals(entity.getOrgId()));
    }

    /** 本组织的技能与内置技能 */
    private static LambdaQueryWrapper<AgentSkillEntity> visibleScope(Long orgId) {
        LambdaQueryWrapper<AgentSkillEntity> wrapper = new LambdaQueryWrapper<>();
        if (orgId == null) {
            // Without an organisation only built-in skills are in scope.
            return wrapper.eq(AgentSkillEntity::getIsBuiltin, BUILTIN_YES);
        }
        // The OR is nested in parentheses, so conditions chained later apply to both branches:
        // (org = ? OR builtin = '1') AND status = ?.
        return wrapper.and(w -> w.eq(AgentSkillEntity::getOrgId, orgId)
                .or().eq(AgentSkillEntity::getIsBuiltin, BUILTIN_YES));
    }

    private static AgentSkillEntity pickOwnFirst(List<AgentSkillEntity> rows, Long orgId) {
        // The organisation's own row first, otherwise the first row in query order, which is then
        // a built-in of another organisation.
        for (AgentSkillEntity row : rows) {
            if (Objects.equals(orgId, row.getOrgId())) {
                return row;
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void requireUnique(Long orgId, String name, String code, Long excludeId) {
        // The code is checked before the name, both within the organisation only, so another
        // organisation's built-in with the same code does not block.
        Assert.isTrue(count(ownScope(orgId, excludeId).eq(AgentSkillEntity::getSkillCode, code)) == 0,
                "技能编码已存在: " + code);
        Assert.isTrue(count(ownScope(orgId, excludeId).eq(AgentSkillEntity::getSkillName, name)) == 0,
                "技能名称已存在: " + name);
    }

    private static LambdaQueryWrapper<AgentSkillEntity> ownScope(Long orgId, Long excludeId) {
        LambdaQueryWrapper<AgentSkillEntity> wrapper = new LambdaQueryWrapper<AgentSkillEntity>()
                .eq(AgentSkillEntity::getOrgId, orgId);
        if (excludeId != null) {
            wrapper.ne(AgentSkillEntity::getId, excludeId);
        }
        return wrapper;
    }

    private static void requireOrg(Long orgId) {
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定技能归属组织");
    }

    private static String requireName(String name) {
        Assert.hasText(name, "技能名称不能为空");
        String trimmed = name.trim();
        Assert.isTrue(trimmed.length() <= SKILL_NAME_MAX, "技能名称不能超过 " + SKILL_NAME_MAX + " 字");
        return trimmed;
    }

    private static String requireCode(String code) {
        Assert.hasText(code, "技能编码不能为空");
        String trimmed = code.trim();
        // E.g. "a" and "my_skill-2" pass, while "-a", "my skill" and anything over 100 characters
        // fail.
        Assert.isTrue(trimmed.matches(SKILL_CODE_PATTERN),
                "技能编码只能由字母、数字、下划线、连字符组成（字母或数字开头，最长 100）：它是技能在沙箱里的目录名");
        return trimmed;
    }

    private static Long parseId(String id) {
        if (StrUtil.isBlank(id)) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first; "abc" or an overflowing number gives null.
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
