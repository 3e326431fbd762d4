package com.telletro.infra.harness.spec;

import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The spec part with the platform pieces it runs on, for the tests. */
@SpringBootApplication(scanBasePackages = {"com.telletro.infra.harness.spec", "com.telletro.infra.harness.adapter.config"})
@EnableActable
@EnableInfraDataScope
@EnableInfraSsoApi
public class SpecTestApplication {
}
