// Stand-in for the platform library (infra-common): MyBatis-Plus paging interceptor, meta-object handler and data-permission aspect.
package com.telletro.infra.common.extend.datasource.enable;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.telletro.infra.common.extend.datasource.page.PageInnerInterceptor;
import com.telletro.infra.common.extend.datasource.scope.DataPermissionAspect;
import com.telletro.infra.common.extend.datasource.scope.InfraMetaObjectHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class InfraDataScopeConfiguration {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PageInnerInterceptor());
        return interceptor;
    }

    @Bean
    public InfraMetaObjectHandler infraMetaObjectHandler() {
        return new InfraMetaObjectHandler();
    }

    @Bean
    public DataPermissionAspect dataPermissionAspect() {
        return new DataPermissionAspect();
    }
}
