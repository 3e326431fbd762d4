/*
 * Idempotency fingerprint of a spec item: SHA-256 (64 hex chars, the width of spec_item.fingerprint)
 * over organisation, domain code, item type and statement, each trimmed.
 */
package com.telletro.infra.harness.spec.support;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * 规范条目幂等指纹。
 */
public final class SpecFingerprint {

    private SpecFingerprint() {
    }

    public static String of(Long orgId, String domainCode, String itemType, String statement) {
        String text = String.valueOf(orgId) + '\n' + norm(domainCode) + '\n' + norm(itemType) + '\n'
                + norm(statement);
        return DigestUtil.sha256Hex(text);
    }

    private static String norm(String value) {
        return value == null ? "" : value.trim();
    }
}
