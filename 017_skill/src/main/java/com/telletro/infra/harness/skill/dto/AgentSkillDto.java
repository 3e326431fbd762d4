/*
 * Input of the skill create and update calls; id is needed for update only.
 */
package com.telletro.infra.harness.skill.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class AgentSkillDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String skillName;
    private String skillCode;
    private String description;
    private String markdownContent;
    private String version;
    private String author;
    private String icon;
    private String tags;
}
