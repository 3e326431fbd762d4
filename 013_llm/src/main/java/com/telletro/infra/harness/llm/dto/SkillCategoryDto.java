/*
 * One skill technical category as the category endpoints list it.
 */
package com.telletro.infra.harness.llm.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SkillCategoryDto {
    private String code;
    private String name;
    private String icon;
    private String color;
    private String enumName;
    private int sort;
    /**
     * Boxed so it can be null; it comes last, so the all-args constructor takes it as the seventh
     * argument.
     */
    private Long id;

    /**
     * Leaves id null, for a category built without a stored id.
     */
    public SkillCategoryDto(String code, String name, String icon, String color, String enumName, int sort) {
        this(code, name, icon, color, enumName, sort, null);
    }
}
