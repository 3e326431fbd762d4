/*
 * Finds beans marked with BusinessToolComponent by the name in the annotation's value. Each call
 * asks the Spring ApplicationContext again, and nothing is cached. The typed getBean builds on the
 * untyped one and adds an instance check. listToolNames and listTools scan the same bean set to
 * report names or name-to-bean pairs.
 */
package com.telletro.infra.harness.agent.utils;

import com.telletro.infra.harness.agent.annotation.BusinessToolComponent;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 业务工具组件注册表，用于通过名称获取被 @BusinessToolComponent 注解标记的业务 Bean。
 */
@Slf4j
@Component
public class BusinessToolComponentRegistry {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 根据名称获取业务工具 Bean
     * @param name 工具名称（注解 value）
     * @return 业务 Bean 实例，未找到返回 null
     */
    public Object getBean(String name) {
        // Null or blank names return null at once, without the warning that is logged for unknown
        // names.
        if (name == null || name.isBlank()) return null;
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(BusinessToolComponent.class);
        for (Object bean : beans.values()) {
            // The annotation is read from the bean's runtime class, so a null result is possible;
            // such a bean is skipped rather than matched.
            BusinessToolComponent anno = bean.getClass().getAnnotation(BusinessToolComponent.class);
            // If two beans share a value, the first one in the context's map wins.
            if (anno != null && name.equals(anno.value())) {
                return bean;
            }
        }
        log.warn("未找到业务工具: {}", name);
        return null;
    }

    /**
     * 根据名称获取指定类型的业务工具 Bean
     * @param name 工具名称
     * @param type 目标类型
     * @return 业务 Bean，若未找到或类型不匹配则返回 null
     */
    public <T> T getBean(String name, Class<T> type) {
        Object bean = getBean(name);
        if (bean == null) return null;
        // A bean that exists but has the wrong type is logged and turned into null, the same
        // result as an unknown name.
        if (!type.isInstance(bean)) {
            log.warn("业务工具[{}] 类型不匹配, 期望={}, 实际={}", name, type.getName(), bean.getClass().getName());
            return null;
        }
        return type.cast(bean);
    }

    /**
     * 返回所有已注册的业务工具名称
     */
    public Set<String> listToolNames() {
        // A set is used, so duplicate values appear once, in the order the context yields the
        // beans.
        Set<String> names = new LinkedHashSet<>();
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(BusinessToolComponent.class);
        for (Object bean : beans.values()) {
            BusinessToolComponent anno = bean.getClass().getAnnotation(BusinessToolComponent.class);
            if (anno != null) {
                names.add(anno.value());
            }
        }
        return names;
    }

    /**
     * 返回所有已注册的业务工具 Map（名称 -> Bean 实例）
     */
    public Map<String, Object> listTools() {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(BusinessToolComponent.class);
        for (Object bean : beans.values()) {
            BusinessToolComponent anno = bean.getClass().getAnnotation(BusinessToolComponent.class);
            if (anno != null) {
                // With duplicate values the later bean overwrites the earlier one here, whereas
                // getBean(String) returns the first.
                result.put(anno.value(), bean);
            }
        }
        return result;
    }

    /**
     * True when Object declares a public method with the same name and parameter types, e.g.
     * toString() or equals(Object). Any other method throws NoSuchMethodException and yields
     * false.
     */
    private boolean isObjectMethod(Method m) {
        try {
            Object.class.getMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private String simpleName(Class<?> type) {
        return type.getSimpleName();
    }
}
