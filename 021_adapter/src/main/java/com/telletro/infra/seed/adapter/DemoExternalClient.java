/*
 * Builds a canned DemoUserDto from the given id and name plus a fixed note, without contacting any
 * external system.
 */
package com.telletro.infra.seed.adapter;

import com.telletro.infra.seed.facade.dto.DemoUserDto;

import org.springframework.stereotype.Component;

/**
 * 对外远程客户端示例（adapter 层，返回模拟数据，未发起真实调用）。
 */
@Component
public class DemoExternalClient {

    public DemoUserDto fetchRemote(Long id, String name) {
        // Id and name pass through unchanged, null included; only the note text is fixed.
        return new DemoUserDto(
                id,
                name,
                "模拟来自外部系统的返回（adapter 层，未发起真实调用）");
    }
}
