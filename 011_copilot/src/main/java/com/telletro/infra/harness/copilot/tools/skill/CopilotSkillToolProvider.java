/*
 * Exposes a task's loaded skills to the model as two tools: list_skills prints a markdown table of
 * skill codes, and skill_load returns one skill's full guide. Both read only the skill list
 * carried by CopilotToolContext, and supports() reports false when that list is null or empty. A
 * skill's markdownContent is either plain markdown or a JSON object keyed by file name. The two
 * private helpers parse it: one pulls out the SKILL.md text, the other returns the remaining keys
 * as attached file names, which skill_load prefixes with the sandbox directory.
 */
package com.telletro.infra.harness.copilot.tools.skill;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.tools.core.CopilotToolCategory;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@CopilotToolProvider(
    category = CopilotToolCategory.SKILL,
    categoryLabel = "技能域",
    categoryDesc = "技能包浏览与加载。适用：用户要求使用某个专家技能/技能套件时"
)
public class CopilotSkillToolProvider implements CopilotToolSupport {

    @Override
    public boolean supports(Object context) {
        // The cast throws ClassCastException if any other context type is passed in.
        CopilotToolContext ctx = (CopilotToolContext) context;
        return ctx.getLoadedSkills() != null && !ctx.getLoadedSkills().isEmpty();
    }

    @CopilotTool(displayName = "加载技能", description = "加载指定技能的完整指令内容（SKILL.md）。当用户的任务匹配某个已安装技能时，调用此工具获取详细的操作步骤和方法。返回内容包含技能的操作指南、沙箱目录路径和附属文件列表。技能中引用的脚本和文件均相对于技能目录，执行时请使用绝对路径（技能目录 + 相对路径）。\n\n示例：skill_load({ skill_id: \"html-widget\" })")
    public ToolCallResult skill_load(
            CopilotToolContext ctx,
            @ToolParam(name = "skill_id", value = "要加载的技能 ID（技能编码或名称，如 \"html-widget\"）") String skillId,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // A null id would make the equals calls below throw, and a blank one could never name a
        // skill, so both fail here.
        if (skillId == null || skillId.isBlank()) {
            return ToolCallResult.failure("skill_id 不能为空");
        }

        List<CopilotSkillInfo> loadedSkills = ctx.getLoadedSkills();

        // 按编码或名称精确匹配
        CopilotSkillInfo skill = null;
        // The two passes run in this order, so an exact match anywhere in the list beats a
        // case-insensitive match earlier in it. With skills Html-Widget then html-widget, the id
        // html-widget picks the second.
        for (CopilotSkillInfo s : loadedSkills) {
            if (skillId.equals(s.skillCode) || skillId.equals(s.skillName)) {
                skill = s;
                break;
            }
        }
        // 大小写不敏感匹配
        if (skill == null) {
            for (CopilotSkillInfo s : loadedSkills) {
                if (skillId.equalsIgnoreCase(s.skillCode) || skillId.equalsIgnoreCase(s.skillName)) {
                    skill = s;
                    break;
                }
            }
        }

        if (skill == null) {
            // The failure text points the model to list_skills, so it can retry with a valid id.
            return ToolCallResult.failure("未找到技能: " + skillId + "，请使用 list_skills 工具查看可用技能列表");
        }

        // 构建技能指令输出（从 markdownContent JSON 中提取 SKILL.md）
        String skillMd = extractSkillMd(skill.markdownContent);
        // The header gives name, optional description, version and author (未指定 when null) and the
        // skill directory. It then adds the notes on resolving relative paths that the model needs
        // before running any referenced script.
        StringBuilder output = new StringBuilder();
        output.append("# ").append(skill.skillName).append("\n\n");
        if (skill.description != null && !skill.description.isBlank()) {
            output.append("> ").append(skill.description).append("\n\n");
        }
        output.append("**版本**: ").append(skill.version != null ? skill.version : "未指定").append("\n");
        output.append("**作者**: ").append(skill.author != null ? skill.author : "未指定").append("\n");
        output.append("**技能目录**: ").append(skill.sandboxDir).append("\n\n");
        output.append("> 重要：技能中引用的所有脚本和文件路径均相对于上述技能目录。\n");
        output.append("> 执行脚本时，请使用绝对路径（技能目录 + 相对路径）。\n\n");
        output.append("---\n\n");

        // extractSkillMd returns null both for empty content and for JSON without a SKILL.md or
        // skill.md key; either way the placeholder line is shown.
        if (skillMd != null && !skillMd.isBlank()) {
            output.append(skillMd).append("\n");
        } else {
            output.append("（该技能暂无操作指南内容）\n");
        }

        // 列出附属文件
        List<String> attachedFiles = extractAttachedFiles(skill.markdownContent);
        if (!attachedFiles.isEmpty()) {
            output.append("\n## 附属文件\n");
            for (String f : attachedFiles) {
                // The directory and key are joined with no separator added, so sandboxDir /s/ and
                // key run.py give /s/run.py.
                output.append("- ").append(skill.sandboxDir).append(f).append("\n");
            }
        }

        return ToolCallResult.success(output.toString());
    }

    @CopilotTool(displayName = "列出技能", description = "列出当前任务可用的所有已加载技能，返回技能 ID、名称和简介。使用此工具了解有哪些技能可用，然后通过 skill_load 加载具体技能的详细指令。")
    public ToolCallResult list_skills(CopilotToolContext ctx) {
        List<CopilotSkillInfo> loadedSkills = ctx.getLoadedSkills();
        // The count is the raw list size, taken before the duplicate filter below, so two entries
        // sharing one code read 共 2 but print one row.
        StringBuilder sb = new StringBuilder("可用技能列表（共 ").append(loadedSkills.size()).append(" 个）：\n\n");
        sb.append("| 技能 ID | 名称 | 简介 |\n");
        sb.append("|---------|------|------|\n");
        Set<String> seen = new HashSet<>();
        for (CopilotSkillInfo skill : loadedSkills) {
            // HashSet.add returns false for a code already seen, so only the first skill with each
            // code gets a row, in list order.
            if (seen.add(skill.skillCode)) {
                sb.append("| ").append(skill.skillCode)
                  .append(" | ").append(skill.skillName)
                  .append(" | ").append(skill.description != null ? skill.description : "-")
                  .append(" |\n");
            }
        }
        sb.append("\n使用 skill_load({ skill_id: \"技能ID\" }) 加载具体技能的操作指令。\n");
        return ToolCallResult.success(sb.toString());
    }

    // ===== 内部辅助方法 =====

    /**
     * 从 markdownContent (JSON) 中提取 SKILL.md 内容；非 JSON 时返回原文。
     */
    private static String extractSkillMd(String markdownContent) {
        // Null is returned for blank content, and skill_load renders it as the placeholder.
        if (markdownContent == null || markdownContent.isBlank()) return null;
        String trimmed = markdownContent.trim();
        // Only text starting with a brace is tried as JSON. If parsing fails, the trimmed raw text
        // comes back, so malformed JSON is shown as though it were the guide itself.
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = JSONUtil.parseObj(trimmed);
                // The exact-case key is read first, then the all-lowercase one; any other casing
                // yields null.
                String md = json.getStr("SKILL.md");
                if (md == null) md = json.getStr("skill.md");
                return md;
            } catch (Exception e) {
                return trimmed;
            }
        }
        return trimmed;
    }

    /**
     * 从 markdownContent (JSON) 中提取附属文件列表。
     */
    private static List<String> extractAttachedFiles(String markdownContent) {
        if (markdownContent == null || markdownContent.isBlank()) return Collections.emptyList();
        String trimmed = markdownContent.trim();
        // Plain markdown has no attached files, and a JSON parse failure likewise yields an empty
        // list instead of throwing.
        if (!trimmed.startsWith("{")) return Collections.emptyList();
        try {
            JSONObject json = JSONUtil.parseObj(trimmed);
            List<String> files = new ArrayList<>();
            for (String key : json.keySet()) {
                // Every key except the guide, in any casing, counts as a file name; the order
                // follows the parsed JSONObject's key set.
                if (!key.equalsIgnoreCase("SKILL.md")) {
                    files.add(key);
                }
            }
            return files;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

}
