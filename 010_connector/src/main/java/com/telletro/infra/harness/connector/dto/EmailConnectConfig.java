/*
 * Holds IMAP and SMTP login settings and resolves the ports to use. A valid explicit port wins;
 * otherwise the SSL flag picks the default.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * 邮箱连接配置。
 */
@Data
public class EmailConnectConfig {

    /** IMAP 服务器地址，如 imap.qq.com */
    private String imapHost;

    /** IMAP 端口，为空或超出 1-65535 时按 SSL 开关推断（SSL 993 / 非 SSL 143） */
    private Integer imapPort;

    /** SMTP 服务器地址，如 smtp.qq.com */
    private String smtpHost;

    /** SMTP 端口，为空或超出 1-65535 时按 SSL 开关推断（SSL 465 / 非 SSL 587） */
    private Integer smtpPort;

    /** 邮箱账号 */
    private String username;

    /** 授权码 / 密码 */
    private String password;

    /** 是否启用 SSL（null 视为启用） */
    private Boolean useSSL;

    /**
     * 有效 IMAP 端口：显式配置优先，否则按 SSL 开关推断。
     */
    public int effectiveImapPort() {
        // Zero, negative or over-65535 values fall through to the default, so imapPort 70000 with
        // useSSL null gives 993.
        if (imapPort != null && imapPort > 0 && imapPort <= 65535) {
            return imapPort;
        }
        return sslEnabled() ? 993 : 143;
    }

    /**
     * 有效 SMTP 端口：显式配置优先，否则按 SSL 开关推断。
     */
    public int effectiveSmtpPort() {
        if (smtpPort != null && smtpPort > 0 && smtpPort <= 65535) {
            return smtpPort;
        }
        return sslEnabled() ? 465 : 587;
    }

    public boolean sslEnabled() {
        // A null flag counts as enabled, so only an explicit false selects 143 and 587.
        return useSSL == null || Boolean.TRUE.equals(useSSL);
    }

}
