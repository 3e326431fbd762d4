package com.telletro.infra.harness.llm.tools;

import com.telletro.infra.harness.llm.entity.ToolEntity;

import java.util.List;
import java.util.Map;

/**
 * 获取Skill的工具类
 */
public interface HandleSkillToolService {

    /**
     * 获取Skill相关的工具列表
     */
    List<ToolEntity> getSkillTool() ;

    /**
     * 执行Skill
     */
    String executeSkill(String toolId , Map<String , String> paramsMap) ;

    /**
     * 执行Skill reference
     */
    String executeSkillReference(String toolId , Map<String , String> paramsMap) ;
}
