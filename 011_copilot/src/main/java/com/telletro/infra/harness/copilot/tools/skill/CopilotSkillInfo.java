/*
 * Immutable record of one installed skill, read through its public final fields. The skill
 * provider matches skillCode or skillName against a requested id and parses markdownContent, which
 * is either plain markdown or a JSON object mapping file names to their contents.
 */
package com.telletro.infra.harness.copilot.tools.skill;

/**
 * 技能信息 DTO —— 供 Copilot 工具层使用。
 */
public class CopilotSkillInfo {

    public final String skillName;

    public final String skillCode;

    public final String description;

    public final String version;

    public final String author;

    public final String icon;

    public final String sandboxDir;

    public final String markdownContent;

    public CopilotSkillInfo(String skillName, String skillCode, String description,
                            String version, String author, String icon,
                            String sandboxDir, String markdownContent) {
        this.skillName = skillName;
        this.skillCode = skillCode;
        this.description = description;
        this.version = version;
        this.author = author;
        this.icon = icon;
        this.sandboxDir = sandboxDir;
        this.markdownContent = markdownContent;
    }

}
