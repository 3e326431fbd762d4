/*
 * Carries a demo user's id, name and remark, with Lombok accessors and both an empty and an
 * all-fields constructor.
 */
package com.telletro.infra.seed.facade.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 演示用户 Dto（facade 层）：adapter 与 domain 共用。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DemoUserDto {

    private Long id;

    private String name;

    private String remark;
}
