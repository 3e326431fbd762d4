/*
 * A file held by the platform's cloud storage, as its list call describes it. The local file is
 * set by callers after download, for the attachment reader.
 */
package com.telletro.infra.harness.adapter.dto;

import java.io.File;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

@Data
public class FileAttachmentDto {
    private Long id;
    private String originalFilename;
    private String ext;
    private String contentType;
    private Long size;
    private String url;
    @JsonIgnore
    private File file;
}
