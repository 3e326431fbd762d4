/*
 * A material file as the material list shows it: ids as strings, name, extension, size, business
 * tag and upload time.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.Date;

import lombok.Data;

@Data
public class MaterialFileDto {

    private String id;

    private String storageId;

    private String fileName;

    private String fileExt;

    private Long fileSize;

    private String bizTag;

    private Date uploadTime;
}
