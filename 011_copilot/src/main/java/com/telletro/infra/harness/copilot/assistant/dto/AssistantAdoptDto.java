/*
 * Adopting one suggested plan item: the item id and the user's optional adjustment text.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import lombok.Data;

@Data
public class AssistantAdoptDto {

    private String id;

    private String params;
}
