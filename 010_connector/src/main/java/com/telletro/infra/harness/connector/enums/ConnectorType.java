/*
 * Enumerates the supported connector kinds. Each kind carries a lowercase code, a display label,
 * an icon class, a default port, a card description and a hint naming its built-in tools. Callers
 * resolve a code with of(), group kinds with isJdbc and isRestBased, and get the list of valid
 * codes from allCodes.
 */
package com.telletro.infra.harness.connector.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 数据连接器类型。
 * <p>
 * 每个类型带展示名、图标、默认端口、描述，以及对应内置工具的提示文本。
 * </p>
 */
@Getter
@AllArgsConstructor
public enum ConnectorType {

    /**
     * Constructor arguments follow the field order: code, label, icon, defaultPort, description,
     * toolHint. MYSQL and POSTGRESQL share the same hint, so both kinds name the same connector_db
     * tools.
     */
    SSH("ssh", "SSH 服务器", "fa-solid fa-terminal", 22,
            "远程登录服务器，执行命令与管理文件",
            "connector_ssh_exec（单条命令，高危需确认）/ connector_ssh_run_script（多行脚本，高危需确认）/ connector_ssh_read_file（读文件，低危）"),

    MYSQL("mysql", "MySQL", "fa-solid fa-database", 3306,
            "连接 MySQL 数据库，查询与操作数据",
            "connector_db_query（仅 SELECT）/ connector_db_list_tables / connector_db_execute（DML，高危需确认）"),

    POSTGRESQL("postgresql", "PostgreSQL", "fa-solid fa-database", 5432,
            "连接 PostgreSQL 数据库，支持高级 SQL",
            "connector_db_query（仅 SELECT）/ connector_db_list_tables / connector_db_execute（DML，高危需确认）"),

    EMAIL("email", "邮箱", "fa-solid fa-envelope", 993,
            "连接邮箱服务，收发邮件与通知推送",
            "connector_email_list_folders / list_messages / read_message / search（低危）、"
            + "download_attachment（中危，落工作目录只回路径）、send（高危需确认）"),

    GITLAB("gitlab", "GitLab", "fa-brands fa-gitlab", 443,
            "对接 GitLab 仓库，代码管理与 CI/CD",
            "connector_gitlab_read（仅 GET，适配器内拒绝其他动词）/ connector_gitlab_write（高危需确认）"),

    K8S("k8s", "Kubernetes", "fa-solid fa-dharmachakra", 6443,
            "连接 K8s 集群，管理容器与部署",
            "connector_k8s_get（仅 GET）/ connector_k8s_mutate（POST/PUT/PATCH/DELETE，高危需确认）"),

    OSS("oss", "OSS 对象存储", "fa-solid fa-cloud-arrow-up", 443,
            "兼容 S3 协议的对象存储（AWS / 七牛 / 阿里 / 腾讯 / MinIO）",
            "connector_oss_read（GET/HEAD）/ connector_oss_write（PUT/DELETE，高危需确认）");

    /** 类型标识，全小写 */
    private final String code;
    /** 展示名 */
    private final String label;
    /** 卡片图标 */
    private final String icon;
    /** 默认端口 */
    private final int defaultPort;
    /** 卡片描述 */
    private final String description;
    /** 卡片工具提示 */
    private final String toolHint;

    public static ConnectorType of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // Input is trimmed and lowercased before comparison, so "MySQL " resolves to MYSQL. A
        // null, blank or unrecognised code yields null, so callers must check the result.
        String normalized = code.trim().toLowerCase();
        for (ConnectorType type : values()) {
            if (type.code.equals(normalized)) {
                return type;
            }
        }
        return null;
    }

    /** 是否为数据库类（MySQL / PostgreSQL） */
    public boolean isJdbc() {
        // SSH and EMAIL fall under neither this predicate nor isRestBased, so checking these two
        // alone does not cover every kind.
        return this == MYSQL || this == POSTGRESQL;
    }

    /** 是否为 REST 类（GitLab / K8s / OSS） */
    public boolean isRestBased() {
        return this == GITLAB || this == K8S || this == OSS;
    }

    /** 所有合法类型代码，以逗号分隔 */
    public static String allCodes() {
        StringBuilder sb = new StringBuilder();
        for (ConnectorType type : values()) {
            // The separator is added only before items after the first, giving "ssh, mysql,
            // postgresql, email, gitlab, k8s, oss" in declaration order.
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(type.code);
        }
        return sb.toString();
    }
}
