/*
 * Value holder for one file produced in a round, with its storage id, name, size, MIME type,
 * download link and the id of the block it is grouped under.
 */
package com.telletro.infra.harness.copilot.round;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 本轮产出制品。 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoundArtifact {
    private String storageId;
    private String fileName;
    private long fileSize;
    private String mimeType;
    private String downloadUrl;
    /** 所属分组 blockId。 */
    private String blockId;
}
