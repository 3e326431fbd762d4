/*
 * Input of the expert suite create and update calls; skillIds is stored as a JSON array in
 * expert_suite.skill_ids.
 */
package com.telletro.infra.harness.skill.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ExpertSuiteDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String suiteName;
    private String suiteCode;
    private String description;
    private String fullDescription;
    private String icon;
    private String imageUrl;
    private List<String> skillIds;
    private String tags;
    private String author;
}
