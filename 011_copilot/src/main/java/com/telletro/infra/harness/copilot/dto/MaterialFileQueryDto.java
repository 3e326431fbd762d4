/*
 * Paging and file-name keyword of the material list.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class MaterialFileQueryDto {

    private Integer pageNum;

    private Integer pageSize;

    private String keyword;
}
