/*
 * Publishes two built-in skill tools and routes calls to them by fixed string ID. getSkillTool
 * builds one ToolEntity per tool, each carrying a JSON description made by Tool.toJson from the
 * tool name and its single parameter. executeSkill and executeSkillReference compare the incoming
 * ID with the same literals the builders assign, create a fresh tool, hand it the parameter map
 * and return its execute result. Unknown IDs never throw: they come back as a formatted error
 * string, so callers must inspect the text.
 */
package com.telletro.infra.harness.llm.tools;

import com.telletro.infra.harness.annotation.ParamInfo;
import com.telletro.infra.harness.annotation.ToolInfo;
import com.telletro.infra.harness.llm.entity.ToolEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

/**
 * 获取Skill工具实现类
 */
@Slf4j
@Service
@NoArgsConstructor
public class HandleSkillToolServiceImpl implements HandleSkillToolService {

    @Override
    public List<ToolEntity> getSkillTool() {
        // The order is fixed, skill tool first and then reference tool, and both entities are
        // rebuilt on every call.
        List<ToolEntity> toolList = new ArrayList<>() ;
        toolList.add(buildInvokeAgentSkillTool()) ;
        toolList.add(buildInvokeAgentSkillReferenceTool()) ;

        return toolList ;
    }

    @Override
    public String executeSkill(String toolId , Map<String, String> paramsMap) {
        // This literal must equal the ID set in buildInvokeAgentSkillTool, or a listed tool could
        // not be run; a new instance per call keeps parameters from carrying over between calls.
        if("9527001".equals(toolId)){
            InvokeAgentSkillTool invokeAgentSkillTool = new InvokeAgentSkillTool();
            invokeAgentSkillTool.setParams(paramsMap);

            return invokeAgentSkillTool.execute() ;
        }else if("9527002".equals(toolId)){
            // Both entry points reach the reference tool; executeSkillReference checks the ID
            // again.
            return executeSkillReference(toolId , paramsMap) ;
        }

        // For toolId "123" the caller gets "ID[123]号不存在"; a null toolId matches neither branch and
        // gives "ID[null]号不存在".
        String errorMessage = String.format("ID[%s]号不存在" , toolId);
        return errorMessage ;
    }

    @Override
    public String executeSkillReference(String toolId, Map<String, String> paramsMap) {

        if("9527002".equals(toolId)){
            InvokeAgentSkillReferenceTool invokeAgentSkillReferenceTool = new InvokeAgentSkillReferenceTool();
            invokeAgentSkillReferenceTool.setParams(paramsMap);

            return invokeAgentSkillReferenceTool.execute() ;
        }

        String errorMessage = String.format("SkillReferenceID[%s]号不存在" , toolId);

        return errorMessage ;
    }

    @NotNull
    private static ToolEntity buildInvokeAgentSkillTool() {
        // Skill使用InvokeAgentSkillTool工具
        ToolInfo toolInfo = new ToolInfo() ;
        toolInfo.setName("@skill/skill") ;
        toolInfo.setDescription("获取并返回Skill技能的相关信息，主要包括技能的描述、功能、还有规范、能使用的工具等。") ;

        InvokeAgentSkillTool invokeAgentSkillTool = new InvokeAgentSkillTool() ;
        invokeAgentSkillTool.setToolInfo(toolInfo) ;
        invokeAgentSkillTool.setParamInfoList(invokeAgentSkillTool.getParamInfoList());

        List<ParamInfo> paramInfoList = new ArrayList<>() ; // 参数集合
        paramInfoList.add(new ParamInfo("skillId", "获取到Skill的唯一标识号"));
        // This list replaces the one set above, so the published JSON describes only skillId.
        invokeAgentSkillTool.setParamInfoList(paramInfoList);

        String toolInfoJson = invokeAgentSkillTool.toJson("@skill/skill") ;

        ToolEntity toolEntity = new ToolEntity();
        // Parses the same literal that executeSkill compares against, keeping listing and dispatch
        // in step.
        toolEntity.setId(Long.valueOf("9527001"));
        toolEntity.setToolInfo(toolInfoJson) ;
        toolEntity.setName("调用智能助手技能工具类,发起Skill技能调用") ;
        toolEntity.setDescription("获取并返回Skill技能的相关信息，主要包括技能的描述、功能、还有规范、能使用的工具等。") ;

        return toolEntity ;
    }

    @NotNull
    private static ToolEntity buildInvokeAgentSkillReferenceTool() {
        // SKILL引用工具
        ToolInfo toolInfo = new ToolInfo() ;
        toolInfo.setName("@skill/reference") ;
        toolInfo.setDescription("用于获取调用AgentSkill技能时所需的参考文档信息，可通过refId参数获取Skill所参考引用的唯一标识号") ;

        InvokeAgentSkillReferenceTool invokeAgentSkillReferenceTool = new InvokeAgentSkillReferenceTool() ;
        invokeAgentSkillReferenceTool.setToolInfo(toolInfo) ;
        invokeAgentSkillReferenceTool.setParamInfoList(invokeAgentSkillReferenceTool.getParamInfoList());

        List<ParamInfo> paramInfoList = new ArrayList<>() ; // 参数集合
        paramInfoList.add(new ParamInfo("refId", "获取到Skill参考引用的唯一标识号"));

        invokeAgentSkillReferenceTool.setParamInfoList(paramInfoList);
        // toJson runs after the parameter list is set, so refId appears in paramDescription.
        String toolInfoJson = invokeAgentSkillReferenceTool.toJson("@skill/reference") ;

        ToolEntity toolEntity = new ToolEntity();
        toolEntity.setId(Long.valueOf("9527002"));
        toolEntity.setToolInfo(toolInfoJson) ;
        toolEntity.setName("调用技能参考文档工具") ;
        toolEntity.setDescription("用于获取调用AgentSkill技能时所需的参考文档信息，可通过refId参数获取Skill所参考引用的唯一标识号") ;

        return toolEntity ;
    }

}
