/*
 * Encrypts connector credentials with AES-GCM, using one key derived at startup from the
 * configured secret or a built-in fallback. init runs through @PostConstruct and must finish
 * before encrypt or decrypt, because both read the volatile secretKey it sets. encrypt returns
 * PREFIX followed by the Base64 of the random IV, the ciphertext and the tag. decrypt reverses
 * that layout and returns any value without the prefix unchanged.
 */
package com.telletro.infra.harness.connector.crypto;

import com.telletro.infra.harness.connector.config.ConnectorProperties;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 连接器凭据加解密器：AES-256/GCM，每次加密独立 IV，密文存储格式为 {@code enc:v1:<base64(iv||ct||tag)>}。
 *
 * <p>密钥来源：{@link ConnectorProperties} 中的密钥，任意长度经 SHA-256 派生为 256 位密钥；
 * 未配置时回退内置默认口令，生产环境请务必显式配置。
 */
@Slf4j
@Component
public class ConnectorSecretCipher {

    /** 密文前缀（含版本号） */
    public static final String PREFIX = "enc:v1:";

    /** 未配置密钥时的兜底口令（密文仍是密文，但任何能读到源码的人都能解密——仅开发期可接受） */
    private static final String DEFAULT_PASSPHRASE = "<default-connector-passphrase>";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt uses these constants to split the packed bytes, so changing the IV length or tag
     * size makes existing ciphertext unreadable.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    @Autowired
    private ConnectorProperties properties;

    private final SecureRandom secureRandom = new SecureRandom();

    private volatile SecretKey secretKey;

    @PostConstruct
    void init() {
        String raw = properties.getSecretKey();
        if (raw == null || raw.isBlank()) {
            raw = DEFAULT_PASSPHRASE;
            log.warn("未配置凭据加密密钥（环境变量 CONNECTOR_SECRET_KEY 或配置 telletro.connector.secret-key），"
                    + "已回退到内置默认口令：凭据仍是密文落库，但任何能读到本工程源码的人都能解密存量凭据，生产环境请显式配置；"
                    + "注意口令一旦有存量密文不可再变更，改了旧凭据就解不开。");
        } else {
            log.info("连接器凭据加密已就绪（AES-256/GCM），密钥来源 telletro.connector.secret-key");
        }
        // The key stays fixed for the life of the bean. A changed secret takes effect only after a
        // restart, and ciphertext written under the old key then fails to decrypt.
        this.secretKey = deriveKey(raw);
    }

    /**
     * 明文加密为落库密文。空串/空值原样返回（不加密）。
     */
    public String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call means the same text encrypts to a different string
            // each time, so two stored values cannot be compared for equality.
            secureRandom.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // In GCM with NoPadding, doFinal returns ciphertext as long as the UTF-8 input, with
            // the 16-byte tag appended. For example, an 8-byte password packs to 12 + 8 + 16 = 36
            // bytes, which is 48 Base64 characters after the prefix.
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            byte[] packed = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(cipherText, 0, packed, iv.length, cipherText.length);
            return PREFIX + Base64.getEncoder().encodeToString(packed);
        } catch (Exception e) {
            throw new IllegalStateException("连接器凭据加密失败", e);
        }
    }

    /**
     * 落库密文解密为明文。不带密文前缀的值按明文原样返回（记录告警日志便于排查），
     * 密钥错误或密文损坏抛出清晰异常。
     */
    public String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        if (!stored.startsWith(PREFIX)) {
            log.warn("连接器配置不是 enc:v1 密文，按明文处理。请确认该行数据是否由运维直接写入，并尽快改写为密文");
            return stored;
        }
        try {
            byte[] packed = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            // A payload no longer than the IV cannot contain any ciphertext or tag. Base64 errors,
            // a short tag and tag mismatches all end up in the catch below.
            if (packed.length <= IV_LENGTH) {
                throw new IllegalArgumentException("密文长度异常");
            }
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(packed, 0, iv, 0, IV_LENGTH);
            byte[] cipherText = new byte[packed.length - IV_LENGTH];
            System.arraycopy(packed, IV_LENGTH, cipherText, 0, cipherText.length);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // doFinal checks the tag before it returns anything, so a wrong key or altered bytes
            // throw AEADBadTagException instead of producing wrong plaintext.
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("连接器凭据解密失败：CONNECTOR_SECRET_KEY 可能已变更或与存量密文不匹配，请在管理页重新保存该连接器的凭据", e);
        }
    }

    /** 任意口令经 SHA-256 派生为 AES-256 密钥 */
    static SecretKey deriveKey(String rawSecret) {
        try {
            // SHA-256 always gives 32 bytes, which is why a passphrase of any length yields an
            // AES-256 key. The derivation is deterministic, so the same passphrase gives the same
            // key on every restart and instance, which is what lets stored ciphertext be read
            // back.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(rawSecret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new IllegalStateException("连接器加密密钥派生失败", e);
        }
    }
}
