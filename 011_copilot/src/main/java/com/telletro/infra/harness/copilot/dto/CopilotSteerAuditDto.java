/*
 * Builds an audit row for one steering submission from its event, then marks it applied when the
 * event that consumed it is passed to applyFrom. The two steps fill disjoint fields, so applyFrom
 * never overwrites submission data.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.Map;

import lombok.Data;

/**
 * 转向审计：提交记录 + 是否已被循环读取。
 */
@Data
public class CopilotSteerAuditDto {
    private long seq;
    private String clientMsgId;
    private String text;
    private String source;
    private long submittedAt;
    private boolean applied;
    private Integer appliedIteration;
    private String appliedPhase;
    private Long appliedAt;
    private Long appliedSeq;

    /**
     * Seq and timestamp are always copied. Text, clientMsgId and source are read only when the
     * event data is a Map, and otherwise stay null.
     */
    public static CopilotSteerAuditDto fromSteerEvent(CopilotEventDto e) {
        CopilotSteerAuditDto dto = new CopilotSteerAuditDto();
        dto.setSeq(e.getSeq());
        dto.setSubmittedAt(e.getTimestamp());
        if (e.getData() instanceof Map<?, ?> m) {
            dto.setText(asText(m.get("text")));
            dto.setClientMsgId(asText(m.get("clientMsgId")));
            dto.setSource(asText(m.get("source")));
        }
        return dto;
    }

    /**
     * Applied, time and seq are set unconditionally. Iteration is kept only when it is numeric, so
     * 3.0 becomes 3. Phase is stringified when present, so missing keys leave earlier values in
     * place.
     */
    public void applyFrom(CopilotEventDto appliedEvent) {
        this.applied = true;
        this.appliedAt = appliedEvent.getTimestamp();
        this.appliedSeq = appliedEvent.getSeq();
        if (appliedEvent.getData() instanceof Map<?, ?> m) {
            Object it = m.get("iteration");
            if (it instanceof Number n) {
                this.appliedIteration = n.intValue();
            }
            Object ph = m.get("phase");
            if (ph != null) {
                this.appliedPhase = String.valueOf(ph);
            }
        }
    }

    private static String asText(Object v) {
        return v != null ? String.valueOf(v) : null;
    }
}
