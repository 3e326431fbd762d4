/*
 * A ToolHandler bound to one @CopilotTool method of a provider bean. Each call binds the method's
 * parameters from the argument map: the context parameter receives the registry context, a simple
 * parameter takes the value under its @ToolParam name (or its own name), a bare Map takes the whole
 * map, and a DTO parameter is filled from the map by field name. HITL, risk level and
 * interruptibility come from the method's @CopilotTool.
 */
package com.telletro.infra.harness.toolkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.annotation.AnnotationUtils;

public class MethodToolHandler implements ToolHandler {

    /**
     * Unknown properties are ignored so a DTO parameter can be filled from the whole argument map
     * even when it holds keys meant for other parameters; registered modules let values such as
     * java.time types convert.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Object bean;
    private final Method method;
    private final Class<?> contextType;
    private final CopilotTool annotation;

    public MethodToolHandler(Object bean, Method method, Class<?> contextType) {
        this.bean = bean;
        this.method = method;
        this.contextType = contextType;
        // Null when the method has no @CopilotTool, in which case isHitl and isInterruptible
        // answer false and hitlRiskLevel answers "medium".
        this.annotation = AnnotationUtils.findAnnotation(method, CopilotTool.class);
    }

    /** 简单类型：按单个参数取值，不做字段展开。 */
    public static boolean isSimpleType(Class<?> type) {
        // Arrays and collections count as simple here, so a List parameter is read from one key
        // rather than built from the map's fields.
        return type.isPrimitive() || type.isEnum() || type.isArray()
                || type == String.class || type == Character.class || type == Boolean.class
                || Number.class.isAssignableFrom(type) || type == BigDecimal.class || type == BigInteger.class
                || Collection.class.isAssignableFrom(type)
                || Date.class.isAssignableFrom(type) || Temporal.class.isAssignableFrom(type);
    }

    @Override
    public ToolCallResult execute(Map<String, Object> args, String toolCallId) throws Exception {
        // Passes a null context, so a parameter of the context type receives null through this
        // overload.
        return execute(args, toolCallId, null);
    }

    @Override
    public ToolCallResult execute(Map<String, Object> args, String toolCallId, Object ctx) throws Exception {
        Map<String, Object> input = args == null ? Map.of() : args;
        Parameter[] params = method.getParameters();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Parameter p = params[i];
            Class<?> type = p.getType();
            ToolParam tp = p.getAnnotation(ToolParam.class);
            // The context check comes first, so a context type that is itself a Map still receives
            // ctx rather than the argument map.
            if (contextType != null && contextType.isAssignableFrom(type)) {
                values[i] = ctx;
            } else if (tp == null && Map.class.isAssignableFrom(type)) {
                values[i] = input;
            } else if (isSimpleType(type) || Map.class.isAssignableFrom(type)) {
                String name = tp != null && !tp.name().isBlank() ? tp.name() : p.getName();
                Object raw = input.get(name);
                // A missing key gives a primitive its zero value (false for boolean, 0 converted
                // to the type otherwise, e.g. 0L for long) and any other type null; a present
                // value is converted to the full generic type, e.g. ["1","2"] for a List<Long>
                // parameter becomes [1, 2].
                values[i] = raw == null
                        ? (type.isPrimitive() ? MAPPER.convertValue(type == boolean.class ? false : 0, type) : null)
                        : MAPPER.convertValue(raw, MAPPER.constructType(p.getParameterizedType()));
            } else {
                // The whole map is converted, so each DTO field takes the top-level key of the
                // same name; several DTO parameters all read the same map.
                values[i] = MAPPER.convertValue(input, MAPPER.constructType(p.getParameterizedType()));
            }
        }
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(bean, values);
        } catch (InvocationTargetException e) {
            // Unwraps the tool method's own exception so callers see it directly; a cause that is
            // an Error stays wrapped in the InvocationTargetException.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
        if (result instanceof ToolCallResult r) {
            return r;
        }
        // A null or String result becomes a success as it stands; any other value is written as
        // JSON, e.g. a Map {n=1} becomes {"n":1}.
        if (result == null || result instanceof String) {
            return ToolCallResult.success((String) result);
        }
        return ToolCallResult.success(MAPPER.writeValueAsString(result));
    }

    @Override
    public boolean isHitl() {
        return annotation != null && annotation.hitl();
    }

    @Override
    public String hitlRiskLevel() {
        return annotation != null ? annotation.riskLevel() : "medium";
    }

    @Override
    public boolean isInterruptible() {
        return annotation != null && annotation.interruptible();
    }
}
