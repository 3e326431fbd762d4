package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.harness.copilot.dto.CopilotAnswerDto;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotFollowUpDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerAuditDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerResult;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.CopilotTaskPageDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;

import java.util.List;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 智能构造任务服务：创建、执行、干预任务并通过 SSE 推送事件。
 */
public interface ICopilotTaskService {

    /** 创建一个任务，返回任务快照 */
    CopilotTaskStatusDto createTask(CopilotCreateTaskDto dto);

    /** 向任务投递一条新指令（续聊） */
    boolean sendFollowUp(String taskId, CopilotFollowUpDto dto);

    /** 终止一个任务 */
    void abortTask(String taskId, Long operatorId);

    /** 提交用户端的交互结果 */
    void submitAnswer(String taskId, CopilotAnswerDto answer, Long operatorId);

    /** 转向一个任务 */
    CopilotSteerResult steerTask(String taskId, CopilotSteerDto dto);

    /** 列出任务的转向审计记录 */
    List<CopilotSteerAuditDto> listSteerAudit(String taskId);

    /** 订阅任务事件流（SSE） */
    SseEmitter subscribeEvents(String taskId);

    /** 查询单个任务状态快照 */
    CopilotTaskStatusDto getTaskStatus(String taskId);

    /** 查询任务归属 */
    CopilotTaskOwner findOwner(String taskId);

    /** 列出任务列表 */
    List<CopilotTaskStatusDto> listTasks(CopilotTaskQueryDto query);

    /** 分页列出任务 */
    CopilotTaskPageDto listTasksPage(CopilotTaskQueryDto query);

    /** 获取任务待处理的交互状态快照 */
    Object getPendingInteraction(String taskId);

    /** 删除任务 */
    boolean deleteTask(String taskId);

    /** 若任务不是运行状态，则释放其沙箱会话 */
    boolean releaseSandboxSessionIfNotRunning(String taskId);

    /**
     * 触发会话上下文压缩。
     *
     * @return 上下文用量快照
     */
    CopilotEventDto.ContextUsageData compressContext(String taskId);
}
