/*
 * Gathers the input needed to start a copilot task: the user's message and model, an execution
 * mode, and optional selections of skills, suites, MCP servers and categories, connectors and spec
 * domains. It also carries attachments, scheduling and IM links, and ownership IDs. It is a
 * mutable Lombok holder with no logic, so any list field may be null when not supplied.
 */
package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class CopilotCreateTaskDto {

    /** 用户任务描述 */
    @NotBlank(message = "任务描述不能为空")
    private String userMessage;

    /** 工作目录 */
    private String workDir;

    /** 模型ID */
    @NotBlank(message = "模型ID不能为空")
    private String modelId;

    /** 执行模式，默认 CHAT */
    private CopilotExecutionMode executionMode = CopilotExecutionMode.CHAT;

    /** 用户指定使用的 Skill 名称列表 */
    private List<String> skillNames;

    /** 用户指定使用的 Skill 集合名称列表 */
    private List<String> suiteNames;

    /** 用户指定使用的 MCP 服务器ID列表 */
    private List<String> mcpServerIds;

    /** 用户指定使用的 MCP 分类ID列表 */
    private List<String> mcpCategoryIds;

    /** 用户指定使用的连接器ID列表 */
    private List<String> connectorIds;

    /** 用户指定使用的规格领域代码列表 */
    private List<String> specDomainCodes;

    /** 附件文件列表 */
    private List<CopilotAttachedFileDto> attachedFiles;

    /** 任务来源，默认 HUMAN */
    private CopilotTaskSource source = CopilotTaskSource.HUMAN;

    /** 关联的定时任务ID */
    private String scheduledJobId;

    /** 关联的助理运行记录ID */
    private String assistantRunId;

    /** system prompt */
    private String systemPrompt;

    /** 最大迭代轮数 */
    private Integer maxIterations;

    /** IM 平台标识 */
    private String imPlatform;

    /** IM 会话 ID */
    private String imChatId;

    /** 物料文件列表 */
    private List<CopilotMaterialFileDto> materialFiles;

    /** 页面目录列表 */
    private List<CopilotPageCatalogDto> pageCatalog;

    /** 定位引用 */
    private List<CopilotLocatorReferenceDto> references;

    /** 前端用户 ID（可选） */
    private String userId;

    /** 组织 ID */
    private Long orgId;

    /** 操作人 ID */
    private Long operatorId;
}
