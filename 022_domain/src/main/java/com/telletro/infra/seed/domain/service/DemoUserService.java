/*
 * Spring service that turns a caller's id and name into a DemoUserDto.
 */
package com.telletro.infra.seed.domain.service;

import com.telletro.infra.seed.facade.dto.DemoUserDto;

import org.springframework.stereotype.Service;

/**
 * 业务服务层（BLL）。
 *
 * 位于 harness-domain 中，仅依赖 facade 层的 Dto。
 */
@Service
public class DemoUserService {

    public DemoUserDto greet(Long id, String name) {
        // Arguments pass to the constructor unchanged, nulls included; only the message is fixed.
        return new DemoUserDto(id, name, "来自 harness-domain 的业务处理结果");
    }
}
