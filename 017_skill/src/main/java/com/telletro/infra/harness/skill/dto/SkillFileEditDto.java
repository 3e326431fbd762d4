/*
 * Carries the skill id, file name and Markdown content of one skill file edit as a serializable
 * object.
 */
package com.telletro.infra.harness.skill.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class SkillFileEditDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String skillId;
    private String markdownContent;
    private String fileName;
}
