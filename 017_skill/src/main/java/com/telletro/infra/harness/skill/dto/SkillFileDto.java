/*
 * One file of a skill package: its path relative to the skill folder, its text and its size in
 * UTF-8 bytes.
 */
package com.telletro.infra.harness.skill.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillFileDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private String content;
    private Long size;
}
