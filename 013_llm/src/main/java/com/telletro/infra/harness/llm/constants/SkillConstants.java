package com.telletro.infra.harness.llm.constants;

import java.util.List;

/**
 * Skill工具常量配置类
 */
public interface SkillConstants {

    /**
     * Skill工具名称标识
     */
    String INVOKE_AGENT_SKILL_TOOL = "@skill/skill";

    /**
     * Skill工具固定ID
     */
    String INVOKE_AGENT_SKILL_TOOL_ID = "9527001";

    /**
     * Skill工具中文名称
     */
    String INVOKE_AGENT_SKILL_TOOL_NAME = "调用智能助手技能工具类,发起Skill技能调用";

    /**
     * Skill工具描述
     */
    String INVOKE_AGENT_SKILL_TOOL_DESC = "获取并返回Skill技能的相关信息，主要包括技能的描述、功能、还有规范、能使用的工具等。";

    /**
     * Skill参考文档工具名称标识
     */
    String INVOKE_AGENT_SKILL_REFERENCE_TOOL = "@skill/reference";

    /**
     * Skill参考文档工具固定ID
     */
    String INVOKE_AGENT_SKILL_REFERENCE_TOOL_ID = "9527002";

    /**
     * Skill参考文档工具中文名称
     */
    String INVOKE_AGENT_SKILL_REFERENCE_TOOL_NAME = "调用技能参考文档工具";

    /**
     * Skill参考文档工具描述
     */
    String INVOKE_AGENT_SKILL_REFERENCE_TOOL_DESC = "用于获取调用AgentSkill技能时所需的参考文档信息，可通过refId参数获取Skill所参考引用的唯一标识号";

    /**
     * 内置工具ID集合
     */
    List<String> SKILL_TOOL_IDS = List.of(INVOKE_AGENT_SKILL_TOOL_ID);

    /**
     * 角色Skill状态：启用
     */
    Integer SKILL_STATUS_ENABLE = 1;

    /**
     * 角色Skill状态：禁用
     */
    Integer SKILL_STATUS_DISABLE = 0;

    /**
     * Skill文件存储类型：BASE64方式（文件内容以Base64编码存储）
     */
    String FILE_STORAGE_TYPE_BASE64 = "BASE64";

    /**
     * Skill文件存储类型：文件相对路径方式
     */
    String FILE_STORAGE_TYPE_PATH = "PATH";
}
