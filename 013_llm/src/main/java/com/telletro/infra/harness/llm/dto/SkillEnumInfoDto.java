/*
 * One constant of the skill technical category enum, with its position.
 */
package com.telletro.infra.harness.llm.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SkillEnumInfoDto {
    private String enumName;
    private String code;
    private String name;
    private String icon;
    private String color;
    private int ordinal;
}
