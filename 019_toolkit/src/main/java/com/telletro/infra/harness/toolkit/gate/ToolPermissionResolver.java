package com.telletro.infra.harness.toolkit.gate;

import java.util.List;

/**
 * 权限判定钩子（业务域注入）。
 */
public interface ToolPermissionResolver {

    /**
     * 判定当前操作者是否具备执行该工具的权限。
     *
     * @param context             执行上下文
     * @param toolName            工具名
     * @param requiredPermissions 该工具声明的所需权限集合
     * @return true=允许执行；false=拒绝
     */
    boolean isGranted(Object context, String toolName, List<String> requiredPermissions);
}
