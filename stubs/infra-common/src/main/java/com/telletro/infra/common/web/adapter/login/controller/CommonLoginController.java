// Stand-in for the platform library (infra-common): the platform's /getInfo and /getRouters for the signed-in account.
package com.telletro.infra.common.web.adapter.login.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;

import cn.dev33.satoken.stp.StpUtil;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CommonLoginController {

    @GetMapping("/getInfo")
    public AjaxResult getInfo() {
        ManagerAccountDto account = CurrentAccountJwt.get();
        if (account == null) {
            return AjaxResult.error(401, "未登录");
        }
        return AjaxResult.success()
                .put("user", account)
                .put("roles", StpUtil.getRoleList())
                .put("permissions", StpUtil.getPermissionList());
    }

    @GetMapping("/getRouters")
    public AjaxResult getRouters() {
        return AjaxResult.success(List.of());
    }
}
