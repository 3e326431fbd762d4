// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): runs the table creator once, as soon as the DataSource bean is ready.
package com.gitee.quavorix.mybatis.actable.manager;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/** Packages come from {@code actable.scan-packages} (comma separated, default {@code com.telletro.infra}). */
public class ActableAutoCreate implements BeanPostProcessor, EnvironmentAware {

    private Environment environment;
    private boolean done;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof DataSource ds && !done) {
            done = true;
            String packages = environment.getProperty("actable.scan-packages", "com.telletro.infra");
            try {
                new ActableTableCreator(ds).createMissingTables(ActableTableCreator.scan(packages.split(",")));
            } catch (Exception e) {
                throw new BeanCreationException(beanName, "actable: creating missing tables failed", e);
            }
        }
        return bean;
    }
}
