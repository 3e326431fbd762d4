/*
 * Returns a skill's Markdown for a skillId parameter, prefixed with a header naming the ID. It
 * loads the skill through a service bean taken from the Spring context and increments its usage
 * count. A missing parameter, unknown ID, empty content or any exception comes back as an "error:"
 * or "warning:" string rather than being thrown.
 */
package com.telletro.infra.harness.llm.tools;

import com.telletro.infra.common.web.log.utils.SpringUtils;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;
import com.telletro.infra.harness.llm.service.ISkillInfoService;
import com.telletro.infra.harness.llm.service.impl.SkillInfoServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 该工具是用于调用 Skill 的工具
 */
@Slf4j
@Component("@skill/skill")
public class InvokeAgentSkillTool extends Tool  {

    @Override
    public String execute() {

        String skillId = getParam("skillId") ;
        if (skillId == null || skillId.trim().isEmpty()) {
            log.warn("调用Agent Skill时，skillId参数为空");
            return "error: 技能ID(skillId)不能为空";
        }

        try {
            ISkillInfoService skillInfoService = SpringUtils.getBean(SkillInfoServiceImpl.class);
            SkillInfoEntity skillInfoEntity = skillInfoService.getById(skillId);
            if (skillInfoEntity == null) {
                log.warn("根据skillId:{}未查询到对应的技能信息",skillId);
                return "error: 未找到ID为[" + skillId + "]的技能信息";
            }

            // 直接更新使用次数
            skillInfoService.updateSkillUsageCount(skillInfoEntity);

            String skillMd = skillInfoEntity.getSkillMdContent();
            if (skillMd == null || skillMd.trim().isEmpty()) {
                log.info("技能ID:{}的Markdown内容为空", skillId);
                return "warning: 技能ID[" + skillId + "]的内容为空";
            }

            // For skillId "5" the output is "【技能ID:5】", a line separator, then the Markdown.
            return String.format("【技能ID:%s】%n%s", skillId, skillMd);
        } catch (Exception e) {
            log.error("调用Agent Skill时发生异常，skillId:{}", skillId, e);
            return "error: 调用技能ID[" + skillId + "]时发生异常，详情请查看日志";
        }
    }
}
