/*
 * Serves /getInfo and /getRouters only when harness.seed.login-mode is local or unset. getInfo
 * checks the Sa-Token login state and reads the account snapshot that LocalFakeLoginController
 * stores under the same session key. It merges that snapshot with configured defaults into a fixed
 * admin profile. getRouters returns an empty menu whether or not anyone is logged in. Apart from
 * injected configuration, nothing is kept between requests.
 */
package com.telletro.infra.seed.gateway.controller;

import cn.dev33.satoken.stp.StpUtil;

import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本地登录模式（login-mode=local，未连接真实平台）专用：{@code /getInfo}、{@code /getRouters}。
 * <p>
 * 本类用 {@code @ConditionalOnProperty} 限定只在 login-mode=local（含未配置，matchIfMissing）下生效，
 * 其他登录模式下不会注册。
 * <p>
 * getInfo 未登录则返回 401 JSON（不抛异常、不调 checkLogin）。
 */
@RestController
@ConditionalOnProperty(name = "harness.seed.login-mode", havingValue = "local", matchIfMissing = true)
public class LocalAccountController {

    /**
     * Must match the key LocalFakeLoginController writes the snapshot under; with any other value
     * getInfo falls back to the configured display name.
     */
    private static final String CURRENT_ACCOUNT_DTO = "CURRENT_ACCOUNT_DTO";

    @Value("${harness.seed.org-id:88888888}")
    private long orgId;

    @Value("${harness.seed.user-id:1}")
    private String userId;

    /** 配置了 credentials 时，getInfo 返回的用户名与登录校验同源；为空时回退 demo。 */
    @Value("${harness.seed.credentials.username:}")
    private String credentialsUsername;

    @Value("${harness.seed.name:演示用户}")
    private String displayName;

    @Value("${harness.seed.org-name:演示组织}")
    private String orgName;

    /**
     * getInfo：未登录返回 401 JSON，已登录返回用户信息(mock)。
     */
    @GetMapping("/getInfo")
    public Map<String, Object> getInfo() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!StpUtil.isLogin()) {
            result.put("code", 401);
            result.put("msg", "未登录：本地模式请先调用 POST /seed/fake-login");
            return result;
        }
        // The snapshot's name replaces harness.seed.name only when the session holds a
        // ManagerAccountDto whose name is non-null. Otherwise nickName keeps the configured value,
        // 演示用户 by default.
        Object snapshot = StpUtil.getSession().get(CURRENT_ACCOUNT_DTO);
        String nickName = displayName;
        if (snapshot instanceof ManagerAccountDto account && account.getName() != null) {
            nickName = account.getName();
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", userId);
        // A blank or missing credentials.username falls back to demo, the same rule the fake-login
        // controller uses for the stored login name.
        user.put("userName", StringUtils.hasText(credentialsUsername) ? credentialsUsername : "demo");
        user.put("nickName", nickName);
        user.put("avatar", "");
        // 组织信息
        user.put("dept", Map.of("deptId", 0L, "deptName", orgName, "name", orgName));
        user.put("org", Map.of("id", orgId, "name", orgName));

        result.put("code", 200);
        result.put("msg", "操作成功");
        result.put("user", user);
        // Roles and permissions are fixed here rather than read from the session.
        result.put("roles", List.of("admin"));
        result.put("permissions", List.of("*:*:*"));
        return result;
    }

    /**
     * getRouters：返回空菜单（code=200，data 为空数组），不抛异常、不调 checkLogin。
     */
    @GetMapping("/getRouters")
    public Map<String, Object> getRouters() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "操作成功");
        result.put("data", new ArrayList<>());
        return result;
    }
}
