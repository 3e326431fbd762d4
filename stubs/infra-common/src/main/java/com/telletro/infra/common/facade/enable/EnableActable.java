// Stand-in for the platform library (infra-common): switches on actable's creator of entity tables.
package com.telletro.infra.common.facade.enable;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusPropertiesCustomizer;
import com.gitee.sunchenbin.mybatis.actable.dao.system.CreateMysqlTablesMapper;

import java.lang.annotation.*;
import java.util.Arrays;
import java.util.stream.Stream;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Settings: {@code actable.table.auto} (none, add, update or create) and {@code actable.model.pack}. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableActable.ActableConfiguration.class)
public @interface EnableActable {

    @Configuration(proxyBeanMethods = false)
    @ComponentScan({"com.gitee.sunchenbin.mybatis.actable.manager.handler",
            "com.gitee.sunchenbin.mybatis.actable.manager.system",
            "com.gitee.sunchenbin.mybatis.actable.manager.util"})
    class ActableConfiguration {

        static final String MAPPER_XML = "classpath*:com/gitee/sunchenbin/mybatis/actable/mapping/system/*.xml";

        @Bean
        MybatisPlusPropertiesCustomizer actableMapperLocations() {
            return properties -> {
                String[] locations = properties.getMapperLocations();
                properties.setMapperLocations(Stream.concat(
                        locations == null ? Stream.empty() : Arrays.stream(locations), Stream.of(MAPPER_XML))
                        .distinct().toArray(String[]::new));
            };
        }

        /** Taken from the session rather than by a mapper scan, which would switch off the application's own. */
        @Bean
        CreateMysqlTablesMapper createMysqlTablesMapper(SqlSessionTemplate sqlSessionTemplate) {
            return sqlSessionTemplate.getMapper(CreateMysqlTablesMapper.class);
        }
    }
}
