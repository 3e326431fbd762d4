package com.telletro.infra.harness.skill;

import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The skill part with the platform pieces it runs on, for the tests. */
@SpringBootApplication
@EnableActable
@EnableInfraDataScope
@EnableInfraSsoApi
public class SkillTestApplication {
}
