/*
 * A points package offered for sale by the platform's billing service.
 */
package com.telletro.infra.harness.adapter.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PointPackageDto {
    private Long id;
    private String name;
    private BigDecimal points;
    private BigDecimal price;
}
