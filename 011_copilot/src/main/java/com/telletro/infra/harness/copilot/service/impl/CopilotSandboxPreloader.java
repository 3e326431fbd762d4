/*
 * Copies an agent's skills and uploaded material files into a per-task sandbox directory, and
 * builds the prompt text that tells the model what was placed there. preloadSkillsToSandbox merges
 * requested skill names, the skills of the named published expert suites and built-in skill names,
 * and loads the matching skill entities. For each skill it
 * turns the content into a file map, zips it, extracts it under skills/<code>, and collects a
 * Markdown table row plus a CopilotSkillInfo record. preloadDatasourceToSandbox downloads each
 * material from cloud storage into materials/ after a path containment check, and lists the files
 * it wrote. All collaborators are optional; when a needed one is absent or a step throws, an empty
 * context is returned so the task still runs.
 */
package com.telletro.infra.harness.copilot.service.impl;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.dto.CopilotMaterialFileDto;
import com.telletro.infra.harness.copilot.tools.skill.CopilotSkillInfo;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.skill.dto.SkillFileDto;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;
import com.telletro.infra.harness.skill.entity.ExpertSuiteEntity;
import com.telletro.infra.harness.skill.service.IAgentSkillService;
import com.telletro.infra.harness.skill.service.IExpertSuiteService;
import com.telletro.infra.harness.skill.utils.SkillPackageUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copilot 沙箱预加载服务（skill + datasource 上下文构建）。
 */
@Slf4j
@Component
public class CopilotSandboxPreloader {

    /**
     * All four collaborators are injected as optional, so each may be null; every entry point
     * checks the ones it needs before using them.
     */
    @Autowired(required = false)
    private SandboxService sandboxService;

    @Autowired(required = false)
    private CloudStorageConsumer cloudStorageConsumer;

    @Autowired(required = false)
    private IAgentSkillService agentSkillService;

    @Autowired(required = false)
    private IExpertSuiteService expertSuiteService;

    /**
     * Skill 上下文
     */
    public static class SkillContext {
        /**
         * Markdown section appended to the agent prompt; it is an empty string whenever nothing
         * was loaded or loading failed.
         */
        public final String skillPrompt;
        /**
         * Metadata for each skill entity that was processed, in query order; empty when no skills
         * were loaded.
         */
        public final List<CopilotSkillInfo> loadedSkills;

        /**
         * Used on every early-exit path, pairing an empty prompt with an immutable empty list.
         */
        public SkillContext(String skillPrompt) {
            this(skillPrompt, Collections.emptyList());
        }

        public SkillContext(String skillPrompt, List<CopilotSkillInfo> loadedSkills) {
            this.skillPrompt = skillPrompt;
            this.loadedSkills = loadedSkills;
        }
    }

    /**
     * 数据源上下文
     */
    public static class DatasourceContext {
        /**
         * Material listing for the prompt, or an empty string when there were no materials or
         * preloading failed.
         */
        public final String datasourcePrompt;

        public DatasourceContext(String datasourcePrompt) {
            this.datasourcePrompt = datasourcePrompt;
        }
    }

    /**
     * 预加载 Skill 到沙箱，返回 Skill 上下文。
     */
    public SkillContext preloadSkillsToSandbox(String taskId,
                                                List<String> skillNames,
                                                List<String> suiteNames,
                                                Long orgId) {
        // Both services are required here: one resolves skills, the other locates and fills the
        // sandbox.
        if (agentSkillService == null || sandboxService == null) {
            log.debug("[SelfAgent] agentSkillService 或 sandboxService 未注入，跳过 Skill 加载: taskId={}", taskId);
            return new SkillContext("");
        }

        // Any exception below is logged and turned into an empty context, so a skill problem never
        // aborts the caller's task.
        try {
            // 合并用户指定的 Skill 和内置 Skill
            Set<String> allSkillNames = new LinkedHashSet<>();
            // The LinkedHashSet keeps user-requested names first and drops duplicates; for
            // example, requested [a, b] plus built-ins [b, c] gives [a, b, c].
            if (skillNames != null) {
                allSkillNames.addAll(skillNames);
            }

            // 专家套件：本组织已发布、按名称点到的套件，其技能并入
            if (suiteNames != null && !suiteNames.isEmpty() && expertSuiteService != null) {
                Set<String> suiteSkillIds = new HashSet<>();
                for (ExpertSuiteEntity suite : expertSuiteService.listPublishedSuites(orgId)) {
                    if (suiteNames.contains(suite.getSuiteName())) {
                        suiteSkillIds.addAll(JSONUtil.toList(suite.getSkillIds(), String.class));
                    }
                }
                for (AgentSkillEntity skill : agentSkillService.listPublishedSkills(orgId)) {
                    if (suiteSkillIds.contains(String.valueOf(skill.getId()))) {
                        allSkillNames.add(skill.getSkillName());
                    }
                }
            }

            // 加载内置 Skill
            List<AgentSkillEntity> builtinSkills = agentSkillService.listBuiltinSkills();
            for (AgentSkillEntity bs : builtinSkills) {
                allSkillNames.add(bs.getSkillName());
            }

            // Only reached when no names were requested and no built-in skills exist.
            if (allSkillNames.isEmpty()) {
                return new SkillContext("");
            }

            // 批量查询 Skill
            List<AgentSkillEntity> skills = agentSkillService.listBySkillNames(
                    new ArrayList<>(allSkillNames), orgId);

            // Names with no matching entity simply produce no row; an empty result means there is
            // nothing to install.
            if (skills.isEmpty()) {
                return new SkillContext("");
            }

            log.info("[SelfAgent] 加载 {} 个 Skill 到沙箱: taskId={}", skills.size(), taskId);

            // 构建 Skill 列表和沙箱目录
            List<CopilotSkillInfo> skillInfoList = new ArrayList<>();
            StringBuilder skillPrompt = new StringBuilder();
            skillPrompt.append("\n\n## 已安装的技能\n");
            skillPrompt.append("以下技能已预加载到沙箱工作区。");
            skillPrompt.append("当用户的任务匹配某个技能时，请先调用 skill_load 工具加载其完整操作指令，然后严格按指令执行。\n\n");
            skillPrompt.append("| 技能 ID | 名称 | 简介 |\n");
            skillPrompt.append("|---------|------|------|\n");

            // The session directory is resolved once and shared by every skill written below.
            String sessionDir = sandboxService.getSessionSandboxDir(taskId);

            for (AgentSkillEntity skill : skills) {
                // Relative path reported to the agent; it matches the absolute target directory
                // built in writeSkillZipToSandbox.
                String sandboxDir = "skills/" + skill.getSkillCode() + "/";

                // 解析 skill 内容并写入沙箱
                Map<String, String> fileMap = parseSkillContent(skill.getMarkdownContent());
                // Write failures are caught inside the helper, so a skill still appears in the
                // table and the info list even if its files were not extracted.
                writeSkillZipToSandbox(taskId, sessionDir, skill, fileMap);

                // 构建 CopilotSkillInfo
                skillInfoList.add(new CopilotSkillInfo(
                        skill.getSkillName(),
                        skill.getSkillCode(),
                        skill.getDescription(),
                        skill.getVersion(),
                        skill.getAuthor(),
                        skill.getIcon(),
                        sandboxDir,
                        skill.getMarkdownContent()
                ));

                // One table row per skill; a null description is shown as a dash so the Markdown
                // row keeps its column count.
                skillPrompt.append("| ").append(skill.getSkillCode())
                        .append(" | ").append(skill.getSkillName())
                        .append(" | ").append(skill.getDescription() != null ? skill.getDescription() : "-")
                        .append(" |\n");
            }

            skillPrompt.append("\n使用 skill_load({ skill_id: \"技能ID\" }) 加载具体技能的完整操作指令。\n");
            return new SkillContext(skillPrompt.toString(), skillInfoList);

        } catch (Exception e) {
            log.warn("[SelfAgent] Skill 加载失败（不影响任务执行）: taskId={}", taskId, e);
            return new SkillContext("");
        }
    }

    /**
     * 将 Skill 内容写入沙箱。
     */
    private void writeSkillZipToSandbox(String taskId, String sessionDir,
                                        AgentSkillEntity skill,
                                        Map<String, String> fileMap) {
        if (fileMap == null || fileMap.isEmpty()) {
            return;
        }
        try {
            List<SkillFileDto> zipEntries = new ArrayList<>();
            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                String fileName = entry.getKey();
                // Entries that are blank, absolute, or contain .. anywhere are skipped so every
                // archive path stays relative to the skill directory; for example, ../x and /etc/x
                // are dropped, and so is notes..md.
                if (fileName == null
                        || fileName.isBlank()
                        || fileName.startsWith("/")
                        || fileName.contains("..")) {
                    log.warn("[SelfAgent] 跳过非法 Skill 文件路径: skill={}, file={}",
                            skill.getSkillCode(), fileName);
                    continue;
                }
                // A null file body becomes an empty file; size is the UTF-8 byte length, e.g. 3
                // for abc.
                String content = entry.getValue() != null ? entry.getValue() : "";
                zipEntries.add(SkillFileDto.builder()
                        .fileName(fileName)
                        .content(content)
                        .size((long) content.getBytes(StandardCharsets.UTF_8).length)
                        .build());
            }
            if (zipEntries.isEmpty()) {
                return;
            }
            // All files go into one archive so the sandbox receives the skill's whole tree in a
            // single extract call.
            byte[] zipBytes = SkillPackageUtils.createZipPackage(zipEntries);
            String targetDir = sessionDir + "/skills/" + skill.getSkillCode();
            sandboxService.extractZipIntoSandbox(taskId, zipBytes, targetDir);
        } catch (Exception e) {
            // Errors are logged without a stack trace and not rethrown, letting the caller go on
            // to the next skill.
            log.warn("[SelfAgent] Skill 打包写入沙箱失败: skill={}, error={}",
                    skill.getSkillCode(), e.getMessage());
        }
    }

    /**
     * 解析 markdownContent JSON 为文件路径 → 文件内容 Map
     */
    Map<String, String> parseSkillContent(String markdownContent) {
        // Null or blank content gives an empty map, which writeSkillZipToSandbox treats as nothing
        // to write.
        if (markdownContent == null || markdownContent.isBlank()) {
            return Collections.emptyMap();
        }
        String trimmed = markdownContent.trim();
        // Content starting with a brace is read as a JSON object whose keys are file paths and
        // whose values are file bodies, kept in key order; for example, an object with keys
        // SKILL.md and ref/a.md yields two files.
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = JSONUtil.parseObj(trimmed);
                Map<String, String> fileMap = new LinkedHashMap<>();
                for (String key : json.keySet()) {
                    fileMap.put(key, json.getStr(key));
                }
                return fileMap;
            } catch (Exception e) {
                // JSON 解析失败，当作纯文本处理
            }
        }
        // Plain Markdown, or brace-prefixed text that fails to parse, is stored whole as a single
        // SKILL.md holding the original untrimmed text.
        return Map.of("SKILL.md", markdownContent);
    }

    /**
     * 预加载素材文件/数据源到沙箱，返回数据源上下文。
     */
    public DatasourceContext preloadDatasourceToSandbox(String taskId,
                                                        List<CopilotMaterialFileDto> materialFiles) {
        boolean hasMaterials = materialFiles != null && !materialFiles.isEmpty();

        if (!hasMaterials) {
            return new DatasourceContext("");
        }

        // Per-file failures are handled inside preloadMaterialFiles; this catch covers errors
        // outside that loop, such as resolving the session directory.
        try {
            StringBuilder prompt = new StringBuilder();

            // 预加载上传文件素材
            prompt.append(preloadMaterialFiles(taskId, materialFiles));

            return new DatasourceContext(prompt.toString());

        } catch (Exception e) {
            log.warn("[SelfAgent] 素材预加载失败（不影响任务执行）: taskId={}", taskId, e);
            return new DatasourceContext("");
        }
    }

    /**
     * 预加载上传文件素材到沙箱 materials/ 目录中
     */
    private String preloadMaterialFiles(String taskId, List<CopilotMaterialFileDto> materials) {
        // Without storage access or a sandbox no file can be copied, so the prompt section is left
        // out.
        if (cloudStorageConsumer == null || sandboxService == null) {
            log.warn("[SelfAgent] cloudStorageConsumer 或 sandboxService 未注入，跳过素材文件预加载: taskId={}", taskId);
            return "";
        }

        StringBuilder prompt = new StringBuilder();
        prompt.append("## 上传素材（已预加载到沙箱）\n");
        int successCount = 0;
        String sessionDir = sandboxService.getSessionSandboxDir(taskId);

        for (CopilotMaterialFileDto material : materials) {
            String storageId = material.getFileStorageId();
            // A material without a storage id cannot be downloaded and is skipped.
            if (storageId == null || storageId.isBlank()) {
                log.warn("[SelfAgent] 素材文件无 storageId，跳过: fileName={}", material.getFileName());
                continue;
            }

            try {
                byte[] fileBytes = cloudStorageConsumer.download(storageId, null);
                // Empty downloads are not written, so the agent is never shown a zero-byte file.
                if (fileBytes == null || fileBytes.length == 0) {
                    log.warn("[SelfAgent] 素材文件下载为空: fileName={}", material.getFileName());
                    continue;
                }

                // The containment check runs before the write path is built, because the file name
                // is joined to the directory as given.
                if (!isInsideMaterialsDir(sessionDir, material.getFileName())) {
                    log.warn("[SelfAgent] 跳过非法素材文件路径: fileName={}", material.getFileName());
                    continue;
                }

                String sandboxPath = sessionDir + "/materials/" + material.getFileName();
                sandboxService.writeFileToSandbox(taskId, sandboxPath, fileBytes);

                // Only files actually written are listed, using the sandbox-relative path the
                // agent should refer to.
                prompt.append("- materials/").append(material.getFileName()).append("\n");
                successCount++;

            } catch (Exception e) {
                // A failed file is logged and skipped; the rest of the batch continues.
                log.warn("[SelfAgent] 素材文件预加载失败: fileName={}, error={}",
                        material.getFileName(), e.getMessage());
            }
        }

        log.info("[SelfAgent] 素材文件预加载完成: taskId={}, 成功={}/{}",
                taskId, successCount, materials.size());

        if (successCount <= 0) {
            return "";
        }

        // The trailing blank line separates this section from whatever prompt text follows.
        prompt.append("\n");
        return prompt.toString();
    }

    /**
     * 判断素材文件名解析后是否仍位于 materials/ 目录内
     */
    private boolean isInsideMaterialsDir(String sessionDir, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        try {
            // Both paths are normalized so .. segments collapse before comparing; with sessionDir
            // /s, a/b.txt resolves to /s/materials/a/b.txt and passes, while ../x resolves to /s/x
            // and fails, and an absolute name replaces the base in resolve and fails too.
            Path base = Paths.get(sessionDir, "materials").toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            // The equality test rejects names such as . that resolve to the materials directory
            // itself.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            // A name the file system cannot represent as a path counts as outside.
            return false;
        }
    }
}
