/*
 * Base type for callable tools: it holds the tool's metadata, the call parameters and the
 * parameter descriptions, and leaves execute to subclasses. toJson turns the metadata and
 * parameter list into the JSON description published to callers, while getParam reads from the map
 * that must be set before execute. isFinished and preExecute are defaults that subclasses may
 * override.
 */
package com.telletro.infra.harness.llm.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telletro.infra.harness.annotation.ParamInfo;
import com.telletro.infra.harness.annotation.ToolInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 工具
 */
@Slf4j
@NoArgsConstructor
@Data
public abstract class Tool {
    // 工具具备的能力
    private ToolInfo toolInfo;
    // 参数
    private Map<String, String> params;
    // 参数说明
    private List<ParamInfo> paramInfoList;
    // 密钥
    public Map<String, String> secretKey;

    /**
     * 初始化方法
     */
    public void initParams() {

    }

    /**
     * 执行工具
     */
    public abstract String execute();


    /**
     * 是否完成
     */
    public boolean isFinished() {
        return false;
    }


    public String getParam(String param) {
        // params must be set first; an absent key returns null, which subclasses check themselves.
        return params.get(param);
    }

    /**
     * 转换为json的桥接方法
     * @param toolName 工具名称
     * @return 工具的json串
     */
    public String toJson(String toolName) {

        ToolInfo toolInfo = this.getToolInfo();

        // A null or empty name falls back to the simple class name, so toJson() on
        // InvokeAgentSkillTool names it "InvokeAgentSkillTool".
        if (!StringUtils.hasLength(toolName)) {
            toolName = this.getClass().getSimpleName();
        }

        JSONObject toolJson = new JSONObject();
        toolJson.put("name", toolName);
        toolJson.put("type", "mcp");
        // toolInfo must be set before this call, since its description is read here.
        toolJson.put("description", toolInfo.getDescription());
        List<JSONObject> paramDescriptions = getObjects();
        toolJson.put("paramDescription", paramDescriptions);
        return JSON.toJSONString(toolJson);
    }

    // 转换为json
    public String toJson() {
        return toJson(null);
    }

    /**
     * 获取参数描述列表
     *
     * @return 参数描述列表
     */
    @NotNull
    protected List<JSONObject> getObjects() {
        List<JSONObject> paramDescriptions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(paramInfoList)) {
            for (ParamInfo paramInfo : paramInfoList) {
                JSONObject paramJson = new JSONObject();
                // Name and type are read with isEmpty, so both must be non-null; their values are
                // copied unchanged.
                paramJson.put("name", paramInfo.getName().isEmpty() ? "" : paramInfo.getName());
                paramJson.put("description", paramInfo.getDescription());
                paramJson.put("type", paramInfo.getType().isEmpty() ? "" : paramInfo.getType());
                paramDescriptions.add(paramJson);
            }
        }
        return paramDescriptions;
    }

    /**
     * 转换为工具名称
     */
    public String toToolName(){
        ToolInfo toolInfo = this.getToolInfo();
        // An empty tool name falls back to the simple class name; toolInfo and its name must be
        // non-null.
        return toolInfo.getName().isEmpty() ? this.getClass().getSimpleName() : toolInfo.getName();
    }

    /**
     * 获取工具的完整类名
     */
    public String getFullName(){
        return this.getClass().getName() ;
    }

    /**
     * 前置工具
     * @return 前置工具
     */
    public String preExecute() {
        return null;
    }
}
