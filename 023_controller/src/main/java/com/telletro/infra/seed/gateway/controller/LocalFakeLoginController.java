/*
 * Provides a local-only login for the seed gateway, registered only when harness.seed.login-mode
 * is local or unset. fakeLogin can check the request body against configured credentials. It then
 * opens a Sa-Token login for the configured loginId and stores an admin ManagerAccountDto
 * snapshot, plus role and permission lists, in the session. fakeInfo reports an account only after
 * fakeLogin has filled that session, and fakeLogout ends the login. LocalAccountController's
 * getInfo reads the snapshot through the same session key.
 */
package com.telletro.infra.seed.gateway.controller;

import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.stp.StpUtil;

import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本地模式假登录端点（login-mode=local）：
 * 本类不连接/调用任何真实登录平台，Web 层只做参数透传 + 返回封装。
 * <p>
 * 配置了 credentials.username 时强校验：
 * - 请求体缺失、username 不符，或配置了 password 而 password 不符 -> 返回错误响应（code=500, msg="账号或密码错误"），不登录。
 * - 未配置 credentials.username 时：直接假登录。
 * <p>
 * 未登录访问 fake-info 时返回 {code:401, msg:"未登录…"} JSON，不调用 {@code StpUtil.checkLogin()}。
 */
@RestController
@RequestMapping("/seed")
@ConditionalOnProperty(name = "harness.seed.login-mode", havingValue = "local", matchIfMissing = true)
public class LocalFakeLoginController {

    private static final Logger log = LoggerFactory.getLogger(LocalFakeLoginController.class);

    /**
     * CURRENT_ACCOUNT_DTO is also read by LocalAccountController, so renaming it here breaks that
     * controller's nickname lookup.
     */
    private static final String CURRENT_ACCOUNT_DTO = "CURRENT_ACCOUNT_DTO";
    private static final String SA_ROLES = "SA_ROLES";
    private static final String SA_PERMISSIONS = "SA_PERMISSIONS";

    /**
     * Every successful fake login uses this same id.
     */
    @Value("${harness.seed.login-id:9000000000000001}")
    private long loginId;

    @Value("${harness.seed.org-id:88888888}")
    private long orgId;

    @Value("${harness.seed.user-id:1}")
    private String userId;

    @Value("${harness.seed.name:演示用户}")
    private String displayName;

    /** 脚手架 dev 登录凭证（可选，留空=不校验）；配置后 /seed/fake-login 强校验 */
    @Value("${harness.seed.credentials.username:}")
    private String credentialsUsername;

    @Value("${harness.seed.credentials.password:}")
    private String credentialsPassword;

    /** 登录名：已配置 credentials 时与之同源，未配置回退 demo */
    private String effectiveLoginName() {
        return StringUtils.hasText(credentialsUsername) ? credentialsUsername : "demo";
    }

    /**
     * 假登录：接受（可选）请求体，若配置了 credentials 则强校验账号密码；
     * 校验通过后在 SaToken Session 中写入 ManagerAccountDto 快照及角色、权限。
     * 全程不连接/调用任何真实登录平台（脚手架纯本地假登录）。
     */
    @PostMapping("/fake-login")
    public Map<String, Object> fakeLogin(@RequestBody(required = false) Map<String, Object> body) {
        // 已配置 dev 登录凭证 -> 强校验账号密码（fail-closed）
        if (StringUtils.hasText(credentialsUsername)) {
            // A missing body or missing key yields null. Other values go through String.valueOf,
            // so a JSON number 123 matches a configured username "123".
            String username = (body != null && body.get("username") != null) ? String.valueOf(body.get("username")) : null;
            String password = (body != null && body.get("password") != null) ? String.valueOf(body.get("password")) : null;
            // Calling equals on the configured value turns a null username into false.
            boolean accountOk = credentialsUsername.equals(username);
            // A blank configured password skips the password check, leaving only the username to
            // match. With user u1 and password pw1 configured, a body of {username: u1} fails
            // because null does not equal pw1.
            boolean passwordOk = !StringUtils.hasText(credentialsPassword) || credentialsPassword.equals(password);
            if (!accountOk || !passwordOk) {
                // Only the username is logged, never the supplied password.
                log.warn("[harness-gateway] 本地登录失败（账号或密码错误）：username={}", username);
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", 500);
                error.put("msg", "账号或密码错误");
                return error;
            }
        }

        // 写入 SaToken 登录态（仅脚手架本地会话，不触碰任何真实平台）
        StpUtil.login(loginId, "pc");

        // getSession is called after login because it needs the logged-in id; the token value and
        // timeout copied below come from this same login.
        SaSession session = StpUtil.getSession();
        ManagerAccountDto account = new ManagerAccountDto();
        account.setId(loginId);
        account.setOperatorId(loginId);
        account.setUserId(userId);
        account.setOrgId(orgId);
        account.setApplicationId(0L);
        account.setDepartmentId(0L);
        // 配置了 credentials 时与之同源，未配置回退 demo
        account.setLoginName(effectiveLoginName());
        account.setName(displayName);
        account.setRolePower("9");
        account.setRole(new HashSet<>(List.of("admin")));
        account.setPermission(new HashSet<>(List.of("*:*:*")));
        account.setDevice("pc");
        account.setToken(StpUtil.getTokenValue());
        account.setRemainingTime(StpUtil.getTokenTimeout());

        // Roles and permissions are stored both inside the DTO and as separate session entries
        // under SA_ROLES and SA_PERMISSIONS.
        session.set(CURRENT_ACCOUNT_DTO, account);
        session.set(SA_ROLES, List.of("admin"));
        session.set(SA_PERMISSIONS, List.of("*:*:*"));

        log.info("[harness-gateway] 假登录成功（未连接任何真实平台）：loginId={}, orgId={}", loginId, orgId);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "假登录成功（脚手架本地登录，未连接真实平台）");
        // This token is what fakeInfo expects back in the Authorization header, as its 401 message
        // says.
        result.put("token", StpUtil.getTokenValue());
        return result;
    }

    /**
     * 探测端点：返回当前会话登录态与可识别的操作者账户信息（脚手架本地校验用，不解析任何真实平台返回）。
     */
    @GetMapping("/fake-info")
    public Map<String, Object> fakeInfo() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!StpUtil.isLogin()) {
            result.put("code", 401);
            result.put("msg", "未登录：请先调用 POST /seed/fake-login 获取令牌，并以 Authorization: Bearer <token> 访问");
            return result;
        }
        Object snapshot = StpUtil.getSession().get(CURRENT_ACCOUNT_DTO);
        result.put("code", 200);
        result.put("loginId", StpUtil.getLoginId());
        // accountRecognized is false when the session has no ManagerAccountDto under that key, and
        // the user map is then left out entirely.
        result.put("accountRecognized", snapshot instanceof ManagerAccountDto);
        if (snapshot instanceof ManagerAccountDto account) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", account.getUserId());
            user.put("loginName", account.getLoginName());
            user.put("name", account.getName());
            user.put("orgId", account.getOrgId());
            user.put("rolePower", account.getRolePower());
            result.put("user", user);
        }
        return result;
    }

    /**
     * 退出登录：清理脚手架本地会话。
     */
    @PostMapping("/fake-logout")
    public Map<String, Object> fakeLogout() {
        // Ends the login bound to the current request's token; the reply carries no token or
        // account data.
        StpUtil.logout();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "已退出登录");
        return result;
    }
}
