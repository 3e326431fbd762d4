/*
 * Describes the JSON body of an OpenAI-style model list: a top-level object tag plus a list of
 * model entries. Lombok supplies accessors and builders, and null fields are left out when
 * serialized.
 */
package com.telletro.infra.harness.llm.dto.openai;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI 模型列表响应
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelListResponse {

    private String object;
    private List<ModelInfo> data;

    /**
     * Each entry has its own NON_NULL rule, so an unset displayName or supportMultimodal is
     * dropped for that model rather than written as null.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ModelInfo {
        private String id;
        private String object;
        private Long created;
        private String ownedBy;
        private String displayName;
        private Integer supportMultimodal;
    }
}
