// Stand-in for the platform library (infra-common): roles/permissions from the session, the /api interceptor, SpringUtils.
package com.telletro.infra.common.web.adapter.sso.enable;

import cn.dev33.satoken.stp.StpInterface;
import cn.dev33.satoken.stp.StpUtil;

import com.telletro.infra.common.web.adapter.login.interceptor.RolePermissionInterceptor;
import com.telletro.infra.common.web.log.utils.SpringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration(proxyBeanMethods = false)
public class InfraSsoConfiguration {

    public static final String SA_ROLES = "SA_ROLES";
    public static final String SA_PERMISSIONS = "SA_PERMISSIONS";

    @Bean
    static SpringUtils springUtils() {
        return new SpringUtils();
    }

    /** Roles and permissions that the sign-in wrote into the account's session. */
    @Bean
    public StpInterface sessionStpInterface() {
        return new StpInterface() {
            @Override
            public List<String> getPermissionList(Object loginId, String loginType) {
                return read(loginId, SA_PERMISSIONS);
            }

            @Override
            public List<String> getRoleList(Object loginId, String loginType) {
                return read(loginId, SA_ROLES);
            }
        };
    }

    private static List<String> read(Object loginId, String key) {
        List<String> out = new ArrayList<>();
        var session = StpUtil.getSessionByLoginId(loginId, false);
        if (session != null && session.get(key) instanceof Collection<?> values) {
            values.forEach(v -> out.add(String.valueOf(v)));
        }
        return out;
    }

    @Bean
    public WebMvcConfigurer infraSsoWebMvcConfigurer(ObjectProvider<RolePermissionInterceptor> interceptor) {
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                registry.addInterceptor(interceptor.getIfAvailable(RolePermissionInterceptor::new)).addPathPatterns("/api/**");
            }
        };
    }
}
