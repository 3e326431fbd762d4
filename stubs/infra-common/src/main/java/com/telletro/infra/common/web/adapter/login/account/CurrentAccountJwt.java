// Stand-in for the platform library (infra-common): the signed-in account, read from the Sa-Token session (key CURRENT_ACCOUNT_DTO).
package com.telletro.infra.common.web.adapter.login.account;

import cn.dev33.satoken.exception.SaTokenException;
import cn.dev33.satoken.stp.StpUtil;
import cn.hutool.core.bean.BeanUtil;

import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;

import java.util.Map;

public final class CurrentAccountJwt {

    public static final String CURRENT_ACCOUNT_DTO = "CURRENT_ACCOUNT_DTO";

    private CurrentAccountJwt() {
    }

    /** The account of the current request, or null when nobody is signed in or there is no request. */
    public static ManagerAccountDto get() {
        try {
            if (!StpUtil.isLogin()) {
                return null;
            }
            Object value = StpUtil.getSession().get(CURRENT_ACCOUNT_DTO);
            if (value instanceof ManagerAccountDto account) {
                return account;
            }
            return value instanceof Map<?, ?> map ? BeanUtil.toBean(map, ManagerAccountDto.class) : null;
        } catch (SaTokenException e) {
            return null;
        }
    }

    /** The Sa-Token login id; throws NotLoginException when nobody is signed in. */
    public static Long getUserId() {
        return StpUtil.getLoginIdAsLong();
    }
}
