package com.telletro.infra.harness.business;

import com.dtflys.forest.springboot.annotation.ForestScan;
import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The business part, the settings and the specs it exports, with the platform pieces they run on. */
@SpringBootApplication(scanBasePackages = {"com.telletro.infra.harness.business", "com.telletro.infra.harness.controller",
        "com.telletro.infra.harness.service", "com.telletro.infra.harness.spec", "com.telletro.infra.harness.adapter.config"})
@MapperScan(basePackages = {"com.telletro.infra.harness.business.mapper", "com.telletro.infra.harness.mapper",
        "com.telletro.infra.harness.spec.mapper"}, markerInterface = IBaseMapper.class)
@ForestScan(basePackages = "com.telletro.infra.harness.adapter.service")
@EnableActable
@EnableInfraDataScope
@EnableInfraSsoApi
public class BusinessTestApp {
}
