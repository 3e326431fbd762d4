/*
 * Serializable Lombok bean reporting, for each business kind, how many slots exist and how many
 * are used.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 各形态业务槽位使用量
 */
@Data
public class BusinessSlotUsageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String kind;
    private String kindLabel;
    private Integer capacity;
    private Integer used;

}
