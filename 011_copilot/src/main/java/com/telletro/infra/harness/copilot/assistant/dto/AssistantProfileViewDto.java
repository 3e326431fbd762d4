/*
 * Builds a read-only, serializable view of an assistant profile by copying an
 * AssistantProfileEntity field by field in the static from factory. Lombok generates the getters,
 * setters and the no-argument constructor that from relies on. Every field except the id keeps the
 * entity's type and value.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 助手档案只读视图模型。
 */
@Data
@NoArgsConstructor
public class AssistantProfileViewDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String assistantId;

    private String assistantName;

    private String avatarKey;

    private String avatarUrl;

    /**
     * Kept as a nullable Integer exactly as the entity holds it, so an unset flag stays null
     * rather than becoming 0.
     */
    private Integer enabled;

    private String personaPrompt;

    private String configJson;

    private String quietHours;

    private Date addTime;

    private Date updateTime;

    /**
     * 从助手档案实体转换为只读视图模型。
     *
     * @param entity 助手档案实体
     * @return 视图模型，入参为 null 时返回 null
     */
    public static AssistantProfileViewDto from(AssistantProfileEntity entity) {
        // A null entity yields a null view, so callers can map lookups that found nothing without
        // checking first.
        if (entity == null) {
            return null;
        }
        AssistantProfileViewDto dto = new AssistantProfileViewDto();
        // The id is turned into text with String.valueOf, so an entity id of 42 becomes "42"; the
        // null check stops a missing id from turning into the literal text "null".
        dto.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
        dto.setAssistantId(entity.getAssistantId());
        dto.setAssistantName(entity.getAssistantName());
        dto.setAvatarKey(entity.getAvatarKey());
        dto.setAvatarUrl(entity.getAvatarUrl());
        dto.setEnabled(entity.getEnabled());
        dto.setPersonaPrompt(entity.getPersonaPrompt());
        dto.setConfigJson(entity.getConfigJson());
        dto.setQuietHours(entity.getQuietHours());
        dto.setAddTime(entity.getAddTime());
        dto.setUpdateTime(entity.getUpdateTime());
        return dto;
    }

}
