/*
 * Sets up the harness module's Spring context, whether it is pulled in by the enabling annotation
 * or loaded as an auto-configuration. It scans the harness package for components and for MyBatis
 * mappers. It switches on the shared SSO, data scope, Actable and file storage features, along
 * with scheduling and async execution. It also finds Forest HTTP client interfaces in two
 * packages.
 */
package com.telletro.infra.harness.autoconfigure;

import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.web.adapter.login.interceptor.RolePermissionInterceptor;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;
import com.telletro.infra.common.web.log.aspect.LogAspect;
import com.dtflys.forest.springboot.annotation.ForestScan;

import org.apache.ibatis.annotations.Mapper;
import org.dromara.x.file.storage.spring.EnableFileStorage;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.annotation.MapperScans;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The exclude filter stops scanning from registering auto-configuration classes found under this
 * package, this class included, a second time.
 */
@ComponentScan(
        basePackages = {
                "com.telletro.infra.harness"
        },
        excludeFilters = @ComponentScan.Filter(
                type = FilterType.CUSTOM,
                classes = {AutoConfigurationExcludeFilter.class}
        )
)
@MapperScans(value= {
        @MapperScan(basePackages = {"com.telletro.infra.harness"} , markerInterface = IBaseMapper.class),
        @MapperScan(value = {"com.telletro.infra.harness"}, annotationClass = Mapper.class)
})
@EnableInfraSsoApi
@EnableInfraDataScope
@EnableActable
@EnableFileStorage
@EnableScheduling // 开启定时任务
@EnableAsync
@ForestScan(basePackages = {"com.telletro.infra.common.web.adapter.base.consumer" , "com.telletro.infra.harness"})
@AutoConfiguration
public class HarnessAutoConfiguration {

    // Declared here because component scanning covers only the harness package, not the
    // interceptor's own package.
    @Bean
    public RolePermissionInterceptor getRolePermissionInterceptor(){
        return new RolePermissionInterceptor() ;
    }

    // Registering the aspect as a bean lets Spring AOP apply it, since scanning never reaches its
    // package.
    @Bean
    public LogAspect getLogAspect(){
        return new LogAspect() ;
    }

}
