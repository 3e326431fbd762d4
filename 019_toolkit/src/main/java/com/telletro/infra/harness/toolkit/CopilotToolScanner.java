/*
 * Discovers Spring beans annotated with @CopilotToolProvider and filters them by domain, by
 * category and by an optional CopilotToolSupport precondition. Each public @CopilotTool method
 * that passes becomes a ToolDefinition paired with a MethodToolHandler bound to the bean. A
 * parameter JSON Schema comes either from a named no-arg schemaProvider method on the bean, or
 * from reflection over the method signature, which flattens DTO fields and recurses into nested
 * POJOs up to a depth limit. Reflected schemas are cached per Method in a static map. registerTo
 * and registerWhere set the registry context and then push scan results into a ToolRegistry, while
 * validate walks the same providers and the same schema path to produce readable problem lines at
 * assembly time.
 */
package com.telletro.infra.harness.toolkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * A singleton bean whose only instance state is the per-domain description cache and the context.
 * The reflected-schema cache is static, so it is shared by every scan and validation in the JVM.
 */
@Component
@Slf4j
public class CopilotToolScanner {

    /**
     * 工具方法 -> 反射生成的 Schema 缓存。
     * <p>
     * 未声明 {@link CopilotTool#schemaProvider()} 的方法首次生成后跨请求复用，避免每次装载工具都重新跑反射；
     * 声明了 schemaProvider 的方法每次现调，不进此缓存。
     */
    private static final Map<Method, Map<String, Object>> SCHEMA_CACHE = new ConcurrentHashMap<>();

    /**
     * 分组介绍缓存：域 -> (分组 -> 介绍)。
     * <p>
     * 域内提供者集合在进程生命周期内是固定的，聚合结果无需重算。
     */
    private final Map<String, Map<String, String>> categoryDescCache = new ConcurrentHashMap<>();

    /**
     * Feeds two lookups: bean names with findAnnotationOnBean for category descriptions, and bean
     * instances via getBeansWithAnnotation for scanning and validation.
     */
    private final ApplicationContext applicationContext;

    /** 追加到 hitl 工具描述末尾的确认提示。 */
    private static final String HITL_CONFIRM_HINT = "\u26a0\ufe0f \u6b64\u4e3a\u654f\u611f\u64cd\u4f5c\uff1a\u8c03\u7528\u672c\u5de5\u5177\u65f6\u7cfb\u7edf\u4f1a\u5148\u5411\u7528\u6237\u5f39\u51fa\u786e\u8ba4\u5361\uff08\u5185\u5bb9\u53d6\u670d\u52a1\u7aef\u6ce8\u518c\u4fe1\u606f\u4e0e\u672c\u6b21\u53c2\u6570\uff09\uff0c\u7528\u6237\u786e\u8ba4\u540e\u624d\u771f\u6b63\u6267\u884c\uff1b\u82e5\u7528\u6237\u62d2\u7edd\u6216\u8d85\u65f6\uff0c\u56de\u6267\u539f\u6587\u4f1a\u4f5c\u4e3a\u5de5\u5177\u7ed3\u679c\u8fd4\u56de\uff0c\u6b64\u65f6\u8bf7\u52ff\u91cd\u8bd5\u5e76\u5411\u7528\u6237\u8bf4\u660e\u5df2\u53d6\u6d88\u3002";

    /**
     * Nothing is scanned here. Tools are discovered on every scan/register call from whatever
     * annotated beans the context returns at that moment.
     */
    public CopilotToolScanner(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * 扫描到的单个工具：定义 + 绑定好的可调用句柄。
     */
    public record ScannedTool(ToolDefinition definition, MethodToolHandler handler) {
    }

    /**
     * 取指定域内各分组的「介绍 + 功能」，聚合口径见 {@link #resolveCategoryDescriptions(String)}。
     * <p>
     * 结果按域缓存。
     */
    public Map<String, String> categoryDescriptions(String domain) {
        // The first call for a domain fixes that domain's map for the life of this bean, so a
        // provider skipped by a failed annotation read stays missing afterwards. The domain must
        // be non-null because ConcurrentHashMap rejects null keys.
        return categoryDescCache.computeIfAbsent(domain, this::resolveCategoryDescriptions);
    }

    /**
     * 聚合指定域内各分组的「介绍 + 功能」。
     * <p>
     * 以提供者级 {@link CopilotToolProvider#categoryDesc()} 为准：同一分组取第一个同时声明了
     * 分组与非空介绍的提供者（先到先得）。单个 Bean 的注解读取失败记录告警后跳过。
     */
    private Map<String, String> resolveCategoryDescriptions(String domain) {
        // The LinkedHashMap keeps categories in first-seen order, which follows
        // getBeanNamesForAnnotation order.
        Map<String, String> descriptions = new LinkedHashMap<>();
        for (String beanName : applicationContext.getBeanNamesForAnnotation(CopilotToolProvider.class)) {
            try {
                CopilotToolProvider ann = applicationContext.findAnnotationOnBean(beanName, CopilotToolProvider.class);
                // Only providers that declare both a non-blank category and a non-blank
                // categoryDesc contribute. Base providers with a blank category never appear in
                // the result.
                if (ann != null && domain.equals(ann.domain())
                        && !ann.category().isBlank() && !ann.categoryDesc().isBlank()) {
                    // First provider wins. Example: beans A then B both declare category "x" with
                    // descriptions "d1" and "d2", giving x -> d1. validate reports the mismatch as
                    // a problem line.
                    descriptions.putIfAbsent(ann.category(), ann.categoryDesc());
                }
            } catch (Exception e) {
                // 仅影响分组介绍的聚合完整度，不影响工具装配（工具扫描走独立路径），记录后跳过即可。
                log.warn("[ToolScanner] 分组介绍聚合失败，已跳过: bean={}", beanName, e);
            }
        }
        // Map.copyOf returns an unmodifiable map, so the cached value cannot be altered by
        // callers. Its iteration order is unspecified, so callers must not rely on category order.
        return Map.copyOf(descriptions);
    }


    /**
     * 扫描指定域内分组满足 {@code includeCategory} 的工具（常驻基础分组以空字符串参与判定）。
     * <p>
     * 个别提供者扫描失败只记录告警并跳过；单个方法 Schema 生成失败记录错误并跳过该工具。
     *
     * @param domain          业务域规约名
     * @param ctx             框架传入的上下文对象
     * @param contextType     Schema 剔除标记类型
     * @param includeCategory 分组 -> 是否收录
     */
    public List<ScannedTool> scan(String domain, Object ctx, Class<?> contextType, Predicate<String> includeCategory) {
        // Result order follows the bean map order, then the order of getMethods, which the JDK
        // does not specify.
        List<ScannedTool> scanned = new ArrayList<>();
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(CopilotToolProvider.class);
        for (Object bean : beans.values()) {
            try {
                // scanProvider appends straight into this list. If a provider throws after adding
                // some of its tools, those tools stay in the result.
                scanProvider(bean, domain, ctx, contextType, includeCategory, scanned);
            } catch (Exception e) {
                log.warn("[ToolScanner] 工具提供者扫描失败: {}", bean.getClass().getName(), e);
            }
        }
        // A fresh mutable list on every call. Nothing from a scan is cached except the reflected
        // schemas.
        return scanned;
    }

    /**
     * 便捷方法：把指定域的全量工具扫描并注册到目标域的 ToolRegistry，由 {@code activateByCategory} 决定各组默认激活状态。
     *
     * @param domain             业务域规约名
     * @param registry           目标域的工具注册表
     * @param ctx                框架传入的上下文对象
     * @param contextType        Schema 剔除标记类型
     * @param activateByCategory 分组 -> 是否默认激活（无分组的工具始终激活）
     */
    public void registerTo(String domain, ToolRegistry registry, Object ctx,
                           Class<?> contextType, Predicate<String> activateByCategory) {
        // An include predicate that always returns true keeps every category, including base
        // tools, which are tested as the empty string.
        registerTo(domain, registry, ctx, contextType, category -> true, activateByCategory);
    }

    /**
     * 分组过滤版本。
     */
    public void registerTo(String domain, ToolRegistry registry, Object ctx,
                           Class<?> contextType, Predicate<String> includeCategory,
                           Predicate<String> activateByCategory) {
        // The context is set before any tool is registered. It is the same object passed to scan
        // for the supports(ctx) precondition.
        registry.setContext(ctx);
        for (ScannedTool tool : scan(domain, ctx, contextType, includeCategory)) {
            String category = tool.definition().getCategory();
            // A null category marks a base provider, so its tools are always active whatever the
            // predicate says. Example: with c -> c.equals("report"), "report" tools are active,
            // "mail" tools are registered but inactive, and base tools are active.
            boolean activate = category == null || activateByCategory.test(category);
            // Tools are registered in scan order. For duplicate names, validate's message says the
            // later registration replaces the earlier one.
            registry.register(tool.definition(), tool.handler(), activate);
        }
    }

    /**
     * 类型过滤版本：按 ScannedTool 选择本次注册哪些工具（扫描时不做分组过滤）。
     */
    public void registerWhere(String domain, ToolRegistry registry, Object ctx,
                              Class<?> contextType, Predicate<ScannedTool> includeTool,
                              Predicate<String> activateByCategory) {
        registry.setContext(ctx);
        // Scanning with an include-all predicate lets includeTool see every tool of the domain,
        // base tools included, before anything is registered.
        for (ScannedTool tool : scan(domain, ctx, contextType, category -> true)) {
            // The predicate receives the whole ScannedTool, so it can filter on name, category,
            // trust, permissions or the handler.
            if (!includeTool.test(tool)) {
                continue;
            }
            String category = tool.definition().getCategory();
            boolean activate = category == null || activateByCategory.test(category);
            registry.register(tool.definition(), tool.handler(), activate);
        }
    }

    private void scanProvider(Object bean, String domain, Object ctx, Class<?> contextType,
                              Predicate<String> includeCategory, Collection<ScannedTool> out) {
        // On AOP proxies the annotations live on the target class. Methods are therefore read from
        // the unwrapped class, while the handler and the schemaProvider call still use the bean
        // itself.
        Class<?> targetClass = AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass();
        // Spring's findAnnotation also searches superclasses, interfaces and meta-annotations. A
        // bean that yields no annotation here is skipped silently.
        CopilotToolProvider providerAnn = AnnotationUtils.findAnnotation(targetClass, CopilotToolProvider.class);
        if (providerAnn == null) {
            return;
        }
        // 1. 业务域隔离
        if (!domain.equals(providerAnn.domain())) {
            return;
        }
        // 2. 分组过滤；空字符串为常驻基础。
        String category = providerAnn.category().isBlank() ? null : providerAnn.category();
        // Example: the predicate Set.of("", "report")::contains keeps base providers plus "report"
        // and drops every other category.
        if (!includeCategory.test(category != null ? category : "")) {
            return;
        }
        // 3. 提供者前置条件评估
        if (bean instanceof CopilotToolSupport support && !support.supports(ctx)) {
            log.debug("[ToolScanner] 提供者条件不满足，跳过: {}", targetClass.getSimpleName());
            return;
        }
        // 4. 扫描并解析所有标注了 @CopilotTool 的方法
        int count = 0;
        // getMethods returns only public methods, inherited ones included, so an annotated
        // non-public method is never exposed as a tool.
        for (Method method : targetClass.getMethods()) {
            CopilotTool ann = AnnotationUtils.findAnnotation(method, CopilotTool.class);
            if (ann == null) {
                continue;
            }
            // A blank name falls back to the Java method name. Two annotated overloads without
            // explicit names therefore share one tool name, which validate reports.
            String name = ann.name().isBlank() ? method.getName() : ann.name();
            Map<String, Object> schema;
            try {
                // The bean is passed so a declared schemaProvider can be invoked on it. Otherwise
                // the reflected schema is built or fetched from the cache.
                schema = resolveSchema(bean, targetClass, method, ann, contextType);
            } catch (Exception e) {
                // Schema 生成失败：记录错误并跳过该工具，不影响同一提供者的其它工具
                log.error("[ToolScanner] 工具 {} 的 Schema 生成失败，本次不注册该工具: {}#{}",
                        name, targetClass.getSimpleName(), method.getName(), e);
                // The skipped tool is not counted, so the debug log's tool count reflects only the
                // tools actually added.
                continue;
            }
            // categoryLabel is kept only when the provider has a category, so base tools never
            // carry a label. trust, parallelSafe and permissions each resolve method level first,
            // then provider level.
            ToolDefinition definition = ToolDefinition.builder()
                    .name(name)
                    .displayName(ann.displayName().isBlank() ? null : ann.displayName())
                    .description(applyHitlHint(ann.description(), ann.hitl()))
                    .parameters(schema)
                    .category(category)
                    .categoryLabel(category != null && !providerAnn.categoryLabel().isBlank()
                            ? providerAnn.categoryLabel() : null)
                    .trust(resolveTrust(ann, providerAnn))
                    .parallelSafe(resolveParallelSafe(ann, providerAnn))
                    .permissions(resolvePermissions(ann, providerAnn))
                    .build();
            // The handler binds the bean and the Method from the target class together with
            // contextType.
            out.add(new ScannedTool(definition,
                    new MethodToolHandler(bean, method, contextType)));
            count++;
        }
        // "core" appears only in this log line. The definitions themselves keep a null category.
        log.debug("[ToolScanner] 收录提供者: {}（域={}, 分组={}, 工具数={}）",
                targetClass.getSimpleName(), domain, category != null ? category : "core", count);
    }

    /**
     * hitl 工具在描述末尾追加确认提示；描述已提到「确认卡」时不重复追加，空描述时只返回提示本身。
     */
    static String applyHitlHint(String description, boolean hitl) {
        // Non-hitl tools get their description back untouched, even when it is null or unstripped.
        if (!hitl) {
            return description;
        }
        // Null is treated as empty, and surrounding whitespace is stripped only on the hitl path.
        String base = description == null ? "" : description.strip();
        // A description that already contains the literal 确认卡 is returned stripped, with no hint
        // appended.
        if (base.contains("确认卡")) {
            return base;
        }
        // Example: "Delete file" becomes "Delete file" + "\n" + HITL_CONFIRM_HINT, and a blank
        // description becomes HITL_CONFIRM_HINT alone.
        return base.isEmpty() ? HITL_CONFIRM_HINT : base + "\n" + HITL_CONFIRM_HINT;
    }

    /** 工具声明的执行信任级别；方法级显式值优先，未填或空白时沿用提供者级默认值。 */
    private static String resolveTrust(CopilotTool ann, CopilotToolProvider providerAnn) {
        // The provider-level value is returned as-is, so a result can still be blank when neither
        // level sets trust.
        return ann.trust().isBlank() ? providerAnn.trust() : ann.trust();
    }

    /**
     * 解析暴露给调用方的工具权限码：方法级显式 {@link CopilotTool#permissions()} 整体覆盖类级
     * {@link CopilotToolProvider#permissions()}，未填沿用类级；空白项过滤、结果不可变。
     */
    static List<String> resolvePermissions(CopilotTool ann, CopilotToolProvider providerAnn) {
        // The method-level array replaces the provider array rather than merging with it. Example:
        // method {"a"} with provider {"b","c"} gives ["a"]. An empty method array always falls
        // back to the provider array.
        String[] raw = ann.permissions().length > 0 ? ann.permissions() : providerAnn.permissions();
        List<String> permissions = new ArrayList<>(raw.length);
        for (String code : raw) {
            // Blank codes are dropped and the rest are stripped. Example: {" read ", "", "write"}
            // gives ["read", "write"].
            if (code != null && !code.isBlank()) {
                permissions.add(code.strip());
            }
        }
        // List.copyOf makes the list unmodifiable, so a definition's permission list cannot be
        // altered later.
        return List.copyOf(permissions);
    }

    /**
     * 解析 parallelSafe 字符串：{@code "true"}/{@code "false"} 转 Boolean（大小写不敏感），
     * {@code null} / 空白 / 非法取值返回 {@code null}（表示「未显式声明」）。
     * 非法取值不在此处告警——它由 {@link #validate} 经 {@link #parallelValueProblem} 报出。
     */
    private static Boolean parseParallelSafe(String raw) {
        // Null or blank means "not declared". Callers use this to fall back to the provider level
        // or to report nothing.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String v = raw.strip();
        // The comparison ignores case and surrounding whitespace. Example: " TRUE " gives
        // Boolean.TRUE.
        if ("true".equalsIgnoreCase(v)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(v)) {
            return Boolean.FALSE;
        }
        // Any other text, such as "yes", is indistinguishable from "not declared" here.
        // parallelValueProblem is what tells the two apart.
        return null;
    }

    /**
     * 解析工具是否允许 LLM 并发执行：方法级显式 {@link CopilotTool#parallelSafe()} 优先，
     * 未填时沿用类级 {@link CopilotToolProvider#parallelSafe()}；两级都未声明或取值非法，
     * 结论为不并发 —— 并发期望必须显式给出。
     */
    static boolean resolveParallelSafe(CopilotTool ann, CopilotToolProvider providerAnn) {
        return resolveParallelSafe(ann.parallelSafe(), providerAnn.parallelSafe());
    }

    /**
     * 字符串入参版：与注解版的判定语义相同，注解版即委托本方法，避免两套实现漂移。
     */
    public static boolean resolveParallelSafe(String methodRaw, String classRaw) {
        // Fallback happens only when the method value is blank. A non-blank but invalid method
        // value does not fall back. Examples: ("", "true") gives true, ("false", "true") gives
        // false, ("yes", "true") gives false.
        String effective = (methodRaw == null || methodRaw.isBlank()) ? classRaw : methodRaw;
        // Boolean.TRUE.equals absorbs the null from parseParallelSafe, so anything except an
        // explicit true resolves to false.
        return Boolean.TRUE.equals(parseParallelSafe(effective));
    }

    /**
     * 解析单个工具的参数 Schema。
     * <p>
     * 声明了方法级 schemaProvider 时每次调用它取 Schema；否则由方法签名反射生成并按方法缓存。
     * schemaProvider 自身的反射/解析失败必须抛出，不静默降级为反射 Schema。
     */
    private Map<String, Object> resolveSchema(Object bean, Class<?> targetClass, Method method,
                                              CopilotTool ann, Class<?> contextType) {
        // A declared schemaProvider is called on every resolution, so its result never enters
        // SCHEMA_CACHE and may differ between scans.
        if (!ann.schemaProvider().isBlank()) {
            // 方法级 schemaProvider：声明了却解析不出、或结果不是 Map，即是装配期编程错误，直接失败暴露。
            String where = targetClass.getSimpleName() + "." + ann.schemaProvider() + "()";
            try {
                // The provider must be a public no-arg method reachable through getMethod,
                // possibly inherited. Overloads that take arguments are not found.
                Method provider = targetClass.getMethod(ann.schemaProvider());
                Object schema = provider.invoke(bean);
                // A null return also fails this instanceof check and is rejected like any other
                // non-Map result.
                if (!(schema instanceof Map)) {
                    throw new IllegalStateException("schemaProvider 返回值不是 Map: " + where);
                }
                // The cast is unchecked, so keys and values are not verified to be String and
                // schema fragments.
                @SuppressWarnings("unchecked")
                Map<String, Object> schemaMap = (Map<String, Object>) schema;
                return schemaMap;
            } catch (RuntimeException e) {
                // Every failure, including the non-Map IllegalStateException above and reflective
                // exceptions, is rewrapped with the provider location. validate's rootMessage digs
                // back to the innermost cause.
                throw new IllegalStateException("schemaProvider 解析失败: " + where + " -> " + e.getMessage(), e);
            } catch (Exception e) {
                throw new IllegalStateException("schemaProvider 解析失败: " + where + " -> " + e.getMessage(), e);
            }
        }
        // The cache key is the Method alone, so the schema built with the first caller's
        // contextType is returned for every later call. All definitions for that method share the
        // same map instance.
        return SCHEMA_CACHE.computeIfAbsent(method, m -> buildSchema(m, contextType));
    }

    /**
     * 装配期校验（复用同一 Schema 解析路径）。
     * <p>
     * 校验对象：目标域下所有 {@link CopilotTool} 工具与其提供者的分组声明，返回问题行列表。
     * 覆盖 parallelSafe 取值、分组短名/介绍一致性与缺失、工具名重复、displayName 缺失、
     * Schema 生成失败、「有业务入参但 properties 为空」、DTO 字段改名、平铺重名与目的参数声明。
     * 描述含写动作却声明 parallelSafe 的工具只以告警日志提示人工复核。
     */
    public List<String> validate(String domain, Class<?> contextType) {
        // problems collects reportable lines. parallelReview collects heuristic warnings that are
        // only logged.
        List<String> problems = new ArrayList<>();
        List<String> parallelReview = new ArrayList<>();
        // Tool names are checked across the whole domain, not per provider.
        Set<String> names = new HashSet<>();
        // 以某个分组的首个声明者为基准，其余与之对比；categoryDeclarers 只保留先到者，
        // 让错误信息指得出「跟谁不一致」。
        Map<String, String> categoryDeclarers = new LinkedHashMap<>();
        Map<String, String> categoryLabels = new LinkedHashMap<>();
        Map<String, String> categoryDescs = new LinkedHashMap<>();
        // categoryProviders and categoryUnlabeled are compared after the loop to tell "no provider
        // labelled this category" from "some providers did not".
        Map<String, List<String>> categoryProviders = new LinkedHashMap<>();
        Map<String, List<String>> categoryUnlabeled = new LinkedHashMap<>();
        // A reverse map from label to category, used to catch two category names that share one
        // label.
        Map<String, String> categoryByLabel = new LinkedHashMap<>();
        // Unlike scan, there is no category filter and no supports(ctx) check, so every provider
        // in the domain is validated.
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(CopilotToolProvider.class);
        for (Map.Entry<String, Object> e : beans.entrySet()) {
            Object bean = e.getValue();
            Class<?> targetClass = AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass();
            CopilotToolProvider providerAnn = AnnotationUtils.findAnnotation(targetClass, CopilotToolProvider.class);
            if (providerAnn == null || !domain.equals(providerAnn.domain())) {
                continue;
            }
            // 类级 parallelSafe 是其下未显式声明工具的默认值（见 resolveParallelSafe），取值非法同样报出。
            String providerParallelProblem = parallelValueProblem(providerAnn.parallelSafe(),
                    "@CopilotToolProvider(parallelSafe)");
            if (providerParallelProblem != null) {
                problems.add("[" + domain + "] " + targetClass.getSimpleName() + " " + providerParallelProblem);
            }
            // 提供者级分组一致性：category 非空视作「声明了分组归属」（与 scanProvider 的判定口径一致）。
            String providerCategory = providerAnn.category();
            // Providers with a blank category are base providers and take no part in any category
            // label or description check.
            if (!providerCategory.isBlank()) {
                categoryDeclarers.putIfAbsent(providerCategory, targetClass.getSimpleName());
                categoryProviders.computeIfAbsent(providerCategory, k -> new ArrayList<>())
                        .add(targetClass.getSimpleName());
                // 短名：同一分组的工具在界面上共享分组标题，同组在不同提供者里写出两个短名会各自成组。
                String label = providerAnn.categoryLabel();
                if (label.isBlank()) {
                    categoryUnlabeled.computeIfAbsent(providerCategory, k -> new ArrayList<>())
                            .add(targetClass.getSimpleName());
                } else {
                    // putIfAbsent returns the earlier label. Example: A declares "Reports" and B
                    // then declares "Report", giving one problem that names A as the baseline.
                    String knownLabel = categoryLabels.putIfAbsent(providerCategory, label);
                    if (knownLabel != null && !knownLabel.equals(label)) {
                        problems.add("[" + domain + "] 分组 " + providerCategory
                                + " 的短名不一致：已按 " + categoryDeclarers.get(providerCategory) + " 定为「"
                                + knownLabel + "」，" + targetClass.getSimpleName() + " 又声明为「" + label
                                + "」：同一分组的工具会在界面上出现两个分组名（同一分组的短名请取一致，或只由一个提供者声明）");
                    }
                    // 同一短名挂在两个分组上：通常是 category 拼写出错。
                    String otherCategory = categoryByLabel.putIfAbsent(label, providerCategory);
                    // Example: categories "report" and "reprot" both labelled "Reports" produce
                    // this line, pointing at the likely misspelled category.
                    if (otherCategory != null && !otherCategory.equals(providerCategory)) {
                        problems.add("[" + domain + "] 短名「" + label + "」被分组 " + otherCategory
                                + " 与 " + providerCategory + " 同时声明（后者由 " + targetClass.getSimpleName()
                                + " 引入）：分组名是就地字面量，多出个同名分组通常是 category 拼写错误");
                    }
                }
                String desc = providerAnn.categoryDesc();
                if (!desc.isBlank()) {
                    // Only non-blank descriptions are recorded, mirroring
                    // resolveCategoryDescriptions. That is also why the later missing-description
                    // check can rely on containsKey.
                    String knownDesc = categoryDescs.putIfAbsent(providerCategory, desc);
                    if (knownDesc != null && !knownDesc.equals(desc)) {
                        problems.add("[" + domain + "] 分组 " + providerCategory + " 的介绍不一致：" + targetClass.getSimpleName()
                                + " 又声明了一份：聚合时首个非空白值生效，模型拿到哪一份取决于 Bean 注册顺序（同一分组的介绍请只由一个提供者声明）");
                    }
                }
            }
            // Method discovery mirrors scanProvider, so validation sees exactly the tools a scan
            // would build for this domain.
            for (Method method : targetClass.getMethods()) {
                CopilotTool ann = AnnotationUtils.findAnnotation(method, CopilotTool.class);
                if (ann == null) {
                    continue;
                }
                String name = ann.name().isBlank() ? method.getName() : ann.name();
                String where = targetClass.getSimpleName() + "#" + method.getName() + "（工具 " + name + "）";
                // Set.add returns false on a repeat, so only the second and later occurrences of a
                // name are reported.
                if (!names.add(name)) {
                    problems.add("[" + domain + "] " + where + " 工具名在同域内重复，注册时后者会覆盖前者");
                }
                if (ann.displayName().isBlank()) {
                    problems.add("[" + domain + "] " + where + " 缺少 @CopilotTool(displayName = \"…\")："
                            + "工具在会话面板无中文名可显示（会直接露出英文方法名），请补上面向用户的短标签");
                }
                String methodParallelProblem = parallelValueProblem(ann.parallelSafe(), "@CopilotTool(parallelSafe)");
                if (methodParallelProblem != null) {
                    problems.add("[" + domain + "] " + where + " " + methodParallelProblem);
                }
                // Both this check and the review line use the effective parallelSafe, so a
                // class-level "true" counts against every hitl method under it.
                String parallelConflict = parallelHitlConflict(ann, providerAnn, where);
                if (parallelConflict != null) {
                    problems.add("[" + domain + "] " + parallelConflict);
                }
                String parallelWarn = parallelReviewLine(ann, providerAnn, where);
                if (parallelWarn != null) {
                    parallelReview.add(parallelWarn);
                }
                Map<String, Object> schema;
                try {
                    // This goes through the same path as scanning. It invokes schemaProviders and
                    // fills SCHEMA_CACHE, so a validation run also warms the cache for later
                    // scans.
                    schema = resolveSchema(bean, targetClass, method, ann, contextType);
                } catch (Exception ex) {
                    problems.add("[" + domain + "] " + where + " Schema 生成失败：" + rootMessage(ex));
                    // When the schema fails, the remaining checks for that method are skipped
                    // because they need the schema.
                    continue;
                }
                int businessParams = countBusinessParams(method, contextType);
                // Example: a sole DTO parameter whose fields carry no @ToolParam counts as one
                // business parameter but yields empty properties, so it is reported.
                if (propertiesSize(schema) == 0 && businessParams > 0) {
                    problems.add("[" + domain + "] " + where + " 方法有 " + businessParams
                            + " 个业务入参，但生成的 Schema 无任何属性（模型看不到参数，请检查 @ToolParam 标注）");
                }
                // DTO 字段上 @ToolParam(name=) 与字段名不一致：按字段名反序列化时改名后的参数落不进字段。
                for (String alias : mismatchedDtoFieldAliases(method)) {
                    problems.add("[" + domain + "] " + where + " " + alias);
                }
                for (String dup : duplicateFlatNames(method, contextType)) {
                    problems.add("[" + domain + "] " + where + " 入参字段名 " + dup + " 重复："
                            + "DTO 字段会平铺到同一层 properties，同名时后者覆盖前者，模型看到的参数比方法实际接收的少"
                            + "（请重命名其一，或合并为一个 DTO 字段）");
                }
                // 目的参数 purpose：声明了就必须进 required，且描述须含「目的」。
                String purposeProblem = purposeDeclarationProblem(schema);
                if (purposeProblem != null) {
                    problems.add("[" + domain + "] " + where + " " + purposeProblem);
                }
            }
        }
        // 按分组检查短名与介绍的缺失。
        for (Map.Entry<String, String> declarer : categoryDeclarers.entrySet()) {
            String category = declarer.getKey();
            String from = "分组 " + category + "（由 " + declarer.getValue() + " 声明）";
            List<String> unlabeled = categoryUnlabeled.getOrDefault(category, List.of());
            // Equal sizes mean every provider of the category lacks a label. Example: providers
            // [A, B] with unlabeled [A, B] gives "missing". Unlabeled [B] gives the partial-label
            // line.
            if (unlabeled.size() == categoryProviders.getOrDefault(category, List.of()).size()) {
                problems.add("[" + domain + "] " + from + " 缺少 @CopilotToolProvider(categoryLabel = \"…\")："
                        + "会话面板的「分组 | 工具」标题会退回英文分组名，请补一个面向人的短标签");
            } else if (!unlabeled.isEmpty()) {
                problems.add("[" + domain + "] " + from + " 里的 " + String.join("、", unlabeled)
                        + " 未声明 @CopilotToolProvider(categoryLabel = \"…\")：短名随各自工具定义下发，"
                        + "同组工具在界面上会一半有中文格、一半退回英文分组名");
            }
            if (!categoryDescs.containsKey(category)) {
                problems.add("[" + domain + "] " + from + " 缺少 @CopilotToolProvider(categoryDesc = \"…\")："
                        + "模型在 load_tools 的分组候选里看不到该分组的职责说明，只能靠分组名猜，请补「职责 + 典型触发场景」");
            }
        }
        // Write verbs are only a textual signal, so these lines go to the log and do not make
        // validation fail.
        if (!parallelReview.isEmpty()) {
            // 复核告警而非问题行：描述含写动作词只是机械信号。
            log.warn("[ToolScanner] {} 域有 {} 个工具声明了 parallelSafe 但描述含写动作，请逐条人工复核：\n  {}",
                    domain, parallelReview.size(), String.join("\n  ", parallelReview));
        }
        // An empty list means the domain passed every check.
        return problems;
    }

    /**
     * 目的参数声明检查：schema 的 properties 里有 {@code purpose} 时，它必须进 required，
     * 且其描述须含「目的」二字。没有 purpose 或无问题时返回 null。
     */
    public static String purposeDeclarationProblem(Map<String, Object> schema) {
        // A null schema, a missing or non-Map properties, or no purpose property all count as
        // "nothing to check".
        if (schema == null || !(schema.get("properties") instanceof Map<?, ?> properties)
                || !properties.containsKey("purpose")) {
            return null;
        }
        // requiredNames accepts both Collection and array forms, so hand-written schemas using
        // either form are judged the same way.
        if (!requiredNames(schema).contains("purpose")) {
            return "目的参数 purpose 已声明但未进 schema 的 required：模型可以整条不填它，会话面板上这一行"
                    + "就退回只显示动作（简参请写 @ToolParam(value = ToolPurpose.DESCRIPTION, required = true)，"
                    + "手写 schema 请把 \"purpose\" 加进 required 数组）";
        }
        // Only a String description is inspected. A purpose property with no description passes
        // this check.
        if (properties.get("purpose") instanceof Map<?, ?> prop
                && prop.get("description") instanceof String text && !text.contains("目的")) {
            return "目的参数 purpose 的描述不含「目的」：模型会把它当成又一个普通参数填写，"
                    + "请统一引用 ToolPurpose.DESCRIPTION";
        }
        return null;
    }

    /** 读出 schema 的 required 名单（元素统一 String.valueOf；容忍 Collection/数组两种形态）。 */
    public static List<String> requiredNames(Map<String, Object> schema) {
        if (schema == null) {
            return List.of();
        }
        Object required = schema.get("required");
        // Every element goes through String.valueOf. Example: ["a", 1] gives ["a", "1"]. A missing
        // required entry or any other type gives an empty list.
        if (required instanceof Collection<?> collection) {
            return collection.stream().map(String::valueOf).toList();
        }
        if (required instanceof Object[] array) {
            return Arrays.stream(array).map(String::valueOf).toList();
        }
        return List.of();
    }

    /**
     * 校验工具 parallelSafe 字符串值：合法取值为空（未显式声明、沿用上级）/ "true" / "false"（大小写不敏感），
     * 其余（如 "yes"/拼写错）会按未声明处理，与声明者的本意不符。
     * 返回 null 表示合法；非法给出含位置与取值的问题行。
     */
    static String parallelValueProblem(String raw, String site) {
        // Blank values and anything parseable as true or false are valid. Everything else is a
        // problem line.
        if (raw == null || raw.isBlank() || parseParallelSafe(raw) != null) {
            return null;
        }
        // site already holds the opening parenthesis, so the line reads like
        // @CopilotTool(parallelSafe = "yes") followed by the explanation.
        return site + " = \"" + raw + "\") 取值非法：只允许 \"true\" / \"false\"（留空表示沿用上级声明），"
                + "已按未声明处理——宁可不并发，也不能把一个拼错的字符串当成开了并发";
    }

    /**
     * HITL × 并发矛盾检测：{@code hitl = true} 的工具又经 {@link #resolveParallelSafe} 得出允许并发时，
     * 两个声明互相矛盾。返回问题行，否则 null。
     */
    static String parallelHitlConflict(CopilotTool ann, CopilotToolProvider providerAnn, String where) {
        // Returns null unless both hitl is set and the resolved parallelSafe is true.
        if (!ann.hitl() || !resolveParallelSafe(ann, providerAnn)) {
            return null;
        }
        return where + " 同时声明了 hitl = true 与并发许可（parallelSafe）：HITL 工具由引擎接管执行"
                + "并阻塞等用户确认，永不进并发段，两个声明矛盾，请去掉其一";
    }

    /**
     * 复核告警行：描述含写动作动词却被 parallelSafe 放行。区分来源便于定位——类级默认放行，
     * 还是逐个方法声明。
     */
    static String parallelReviewLine(CopilotTool ann, CopilotToolProvider providerAnn, String where) {
        // Tools that do not resolve to parallel-safe are never reviewed, whatever their
        // description says.
        if (!resolveParallelSafe(ann, providerAnn)) {
            return null;
        }
        String verb = firstWriteVerb(ann.description());
        if (verb == null) {
            return null;
        }
        return where + " 描述含写动词「" + verb + "」："
                + (ann.parallelSafe() == null || ann.parallelSafe().isBlank()
                        ? "由类级默认放行" : "逐个方法声明")
                + "，请确认它真的不改状态";
    }

    /** 中文工具描述里表征「写/执行」的高频动词（启发式，命中仅触发复核而非报错）。 */
    private static final String[] WRITE_VERB_HINTS = {
            "创建", "新增", "添加", "更新", "修改", "删除", "写入", "发送", "执行", "变更",
            "发布", "上传", "下载", "保存", "回写", "提交", "部署", "触发"};

    /** 嵌套 POJO 的最大展开深度。 */
    private static final int MAX_NEST_DEPTH = 5;

    /** 命中的首个写动作词，未命中返回 null。 */
    private static String firstWriteVerb(String description) {
        if (description == null || description.isBlank()) {
            return null;
        }
        // Array order decides which verb is returned, not position in the text. Example: a
        // description containing both 删除 and 创建 returns 创建, which comes first in WRITE_VERB_HINTS.
        for (String verb : WRITE_VERB_HINTS) {
            if (description.contains(verb)) {
                return verb;
            }
        }
        return null;
    }

    /**
     * 入参 DTO（POJO）里 {@code @ToolParam(name=)} 与字段名不一致的检测。
     * <p>
     * DTO 入参按字段名整体反序列化，字段上改名后模型按新名字传的参数落不进字段。
     * 简单参数与 Map 入参不在检查范围内。
     */
    private static List<String> mismatchedDtoFieldAliases(Method method) {
        List<String> problems = new ArrayList<>();
        for (var p : method.getParameters()) {
            // Simple and Map parameters are not bound field by field, so only DTO-like parameters
            // are inspected.
            if (MethodToolHandler.isSimpleType(p.getType()) || Map.class.isAssignableFrom(p.getType())) {
                continue;
            }
            // Walks from the DTO class up to, but excluding, Object, so inherited fields are
            // checked as well.
            for (Class<?> c = p.getType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (var f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    var fp = f.getAnnotation(ToolParam.class);
                    // Only fields whose @ToolParam name is non-blank and differs from the Java
                    // field name are reported. Transient fields are not excluded here.
                    if (fp != null && !fp.name().isBlank() && !fp.name().equals(f.getName())) {
                        problems.add("DTO " + p.getType().getSimpleName() + "." + f.getName()
                                + " 上的 @ToolParam(name=\"" + fp.name() + "\") 与字段名不一致："
                                + "DTO 入参按字段名整体反序列化，改名会让模型传的参数落不进字段");
                    }
                }
            }
        }
        return problems;
    }

    /**
     * 平铺到同一 properties 层后重名的属性名列表。
     * <p>
     * {@link #buildSchema} 把简单参数与 DTO 字段一律铺平到同一层 properties，同名时
     * {@link #putProperty} 以后者覆盖前者，模型看到的参数比方法实际接收的少。
     */
    private static List<String> duplicateFlatNames(Method method, Class<?> contextType) {
        List<String> dups = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (var p : method.getParameters()) {
            // The skip rules mirror buildSchema, so the names collected are exactly the property
            // keys it will generate.
            if (contextType != null && contextType.isAssignableFrom(p.getType())) {
                continue;
            }
            ToolParam tp = p.getAnnotation(ToolParam.class);
            if (tp == null && Map.class.isAssignableFrom(p.getType())) {
                continue;
            }
            if (MethodToolHandler.isSimpleType(p.getType())) {
                // Without an explicit name, the reflected parameter name is used. Java reflection
                // synthesizes argN names when the class file has no parameter names.
                String name = tp != null && !tp.name().isBlank() ? tp.name() : p.getName();
                if (!seen.add(name)) {
                    dups.add(name);
                }
            } else {
                // Only direct annotated fields of the DTO hierarchy are counted. Nested POJO
                // fields become nested objects and do not collide at this level.
                for (Class<?> c = p.getType(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (var f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()
                                || Modifier.isTransient(f.getModifiers())
                                || f.getAnnotation(ToolParam.class) == null) {
                            continue;
                        }
                        // Example: (String id, OrderDto dto) where OrderDto has an annotated field
                        // id reports "id".
                        if (!seen.add(f.getName())) {
                            dups.add(f.getName());
                        }
                    }
                }
            }
        }
        return dups;
    }

    /**
     * 业务入参个数：排除上下文参数；以 {@link ToolParam} 标注、或非 Map 类型视为业务入参。
     * 用于「有入参却无 Schema 属性」的判定。
     */
    private static int countBusinessParams(Method method, Class<?> contextType) {
        int count = 0;
        for (var p : method.getParameters()) {
            // Example: (ctx, Map m, @ToolParam Map filter, OrderDto dto) counts 2, namely the
            // annotated Map and the DTO.
            if ((contextType == null || !contextType.isAssignableFrom(p.getType()))
                    && (p.getAnnotation(ToolParam.class) != null || !Map.class.isAssignableFrom(p.getType()))) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static int propertiesSize(Map<String, Object> schema) {
        if (schema == null) {
            return 0;
        }
        Object props = schema.get("properties");
        // A missing or non-Map properties entry counts as zero properties.
        return props instanceof Map ? ((Map<String, Object>) props).size() : 0;
    }

    /** 取异常根因消息，便于在校验报错中直接点出 Schema 生成失败的真实原因。 */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        // Follows the cause chain to the innermost exception, stopping at a self-referencing
        // cause. The message returned can be null.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage();
    }

    /**
     * 由方法签名反射构建 JSON Schema。
     * <ul>
     *   <li>跳过 {@code contextType} 类型参数（上下文由框架传入，不向模型展示）；</li>
     *   <li>{@code Map} 且无 @ToolParam 的参数视为自由参数包，跳过；</li>
     *   <li>带 {@link ToolParam} 的简单类型参数：必填当且仅当 {@code required = true}；</li>
     *   <li>无 {@link ToolParam} 的简单类型参数：以参数名兜底生成、视为可选，并告警；</li>
     *   <li>DTO 字段：自动展开，嵌套 POJO / List&lt;POJO&gt; 递归生成内层 Schema（见 {@link #expandDtoFields}）。</li>
     * </ul>
     */
    private static Map<String, Object> buildSchema(Method method, Class<?> contextType) {
        Map<String, Object> properties = new LinkedHashMap<>();
        Set<String> required = new LinkedHashSet<>();
        // The location string is used only in warning logs, for example for a missing @ToolParam
        // or a duplicate property.
        String where = method.getDeclaringClass().getSimpleName() + "." + method.getName();

        for (var p : method.getParameters()) {
            // 跳过框架注入的上下文参数
            if (contextType != null && contextType.isAssignableFrom(p.getType())) {
                continue;
            }
            ToolParam tp = p.getAnnotation(ToolParam.class);
            // 裸 Map 入参（无 ToolParam）：自由参数包，无法描述键/值结构，跳过避免生成坏 Schema。
            if (tp == null && java.util.Map.class.isAssignableFrom(p.getType())) {
                continue;
            }
            // isSimpleType decides between one property per parameter and flattening the
            // parameter's fields.
            if (MethodToolHandler.isSimpleType(p.getType())) {
                String name = tp != null && !tp.name().isBlank() ? tp.name() : p.getName();
                if (tp == null) {
                    // 漏标：按参数名兜底描述、视为可选，并告警提示补标注
                    log.warn("[ToolScanner] 工具方法 {} 的简单参数 {} 缺少 @ToolParam，"
                            + "已按参数名兜底推导（建议补上描述）", where, p.getName());
                    // A parameter without @ToolParam is never required and gets no description,
                    // only a type.
                    putProperty(properties, required, name,
                            propertySchema(p.getType(), p.getParameterizedType(), null,
                                    new LinkedHashSet<>(), 0),
                            false, where);
                } else {
                    // 必填当且仅当标注里写了 required = true
                    putProperty(properties, required, name,
                            propertySchema(p.getType(), p.getParameterizedType(), tp, new LinkedHashSet<>(), 0),
                            tp.required(), where);
                }
            } else {
                // 复杂类型：将 POJO 的字段平铺展开（带递归展开防护），
                // 嵌套 POJO / List<POJO> 在字段层递归生成内层 Schema（见 propertySchema/nestedObjectSchema）。
                expandDtoFields(p.getType(), properties, required, where, new LinkedHashSet<>(), 0);
            }
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // required 始终显式给出（无必填项时为空数组）。
        schema.put("required", new ArrayList<>(required));
        return schema;
    }

    /**
     * DTO（POJO）字段平铺展开：沿类层级（含父类）收集字段的名称 / 类型 / @ToolParam，
     * 跳过 {@code static} / 合成 / {@code transient} 字段；无 {@code @ToolParam} 的字段不暴露给模型。
     * 嵌套 POJO / List&lt;POJO&gt; 在 {@link #propertySchema} 内递归展开。共用于平铺参数的 POJO 与嵌套子对象。
     */
    private static void expandDtoFields(Class<?> dtoType, Map<String, Object> properties, Set<String> required,
                                        String where, Set<Class<?>> visiting, int depth) {
        // A top-level parameter of a rejected type, such as one from a java.* package, contributes
        // no properties at all.
        if (!expandable(dtoType, visiting, depth, "DTO " + dtoType.getSimpleName())) {
            return;
        }
        // visiting works like a stack. A type is blocked only while one of its ancestors is being
        // expanded, so the same type may appear in sibling fields.
        visiting.add(dtoType);
        // Subclass fields are visited before superclass fields, so on a name clash the superclass
        // definition is written last and wins.
        for (Class<?> c = dtoType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (var f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || Modifier.isTransient(f.getModifiers())) {
                    continue;
                }
                ToolParam fp = f.getAnnotation(ToolParam.class);
                if (fp == null) {
                    log.debug("[ToolScanner] DTO {}.{} 无 @ToolParam，不暴露给模型",
                            c.getSimpleName(), f.getName());
                    continue;
                }
                // The property key is always the Java field name. A field-level @ToolParam name is
                // not applied here, which validate reports separately.
                putProperty(properties, required, f.getName(),
                        propertySchema(f.getType(), f.getGenericType(), fp, visiting, depth),
                        fp.required(), where);
            }
        }
        visiting.remove(dtoType);
    }

    /**
     * 判断一个类型是否可展开为嵌套 POJO（递归防护）：
     * 跳过枚举 / 接口 / 基本类型 / 数组、{@code java.*} / {@code javax.*} / {@code jakarta.*} 类型、Map / Collection，
     * 并以 {@code visiting} 阻断已在栈中的类型（循环引用），以 {@code depth} 限制最大展开深度——
     * 任一不满足即返回 false。
     */
    private static boolean expandable(Class<?> type, Set<Class<?>> visiting, int depth, String where) {
        String pkg;
        // pkg is assigned inside the condition. Short-circuiting guarantees type is non-null and
        // not primitive or array before getPackageName runs.
        if (type == null || type.isEnum() || type.isInterface() || type.isPrimitive() || type.isArray()
                || (pkg = type.getPackageName()).startsWith("java.") || pkg.startsWith("javax.")
                || pkg.startsWith("jakarta.") || java.util.Map.class.isAssignableFrom(type)
                || java.util.Collection.class.isAssignableFrom(type)) {
            return false;
        }
        // Example: top DTO (0) > B (1) > C (2) > D (3) > E (4) all expand. A POJO field of E
        // reaches depth 5 and stays as a bare {"type":"object"}. A List element costs one extra
        // level.
        if (depth >= MAX_NEST_DEPTH) {
            log.warn("[ToolScanner] {} 嵌套超过最大展开深度 {}，子字段不再展开", where, MAX_NEST_DEPTH);
            return false;
        }
        // Example: Node with a Node child field. The child finds Node already in visiting, so it
        // becomes {"type":"object"} and recursion stops.
        if (visiting.contains(type)) {
            log.warn("[ToolScanner] {} 存在循环引用，停止展开", where);
            return false;
        }
        return true;
    }

    /** 写入一个属性；同名时以后者为准并告警，避免静默覆盖致模型看到的 Schema 与方法签名分裂。 */
    private static void putProperty(Map<String, Object> properties, Set<String> required, String name,
                                    Map<String, Object> schema, boolean req, String where) {
        if (properties.containsKey(name)) {
            log.warn("[ToolScanner] 工具方法 {} 的参数属性 {} 重复定义，后者覆盖前者"
                    + "（同名字段会被模型误以是同一个参数）", where, name);
        }
        // The later schema replaces the earlier one. The required set is only ever added to, so a
        // name stays required if any definition marked it required.
        properties.put(name, schema);
        if (req) {
            required.add(name);
        }
    }

    /** 单个属性的 Schema：类型 + 描述/示例/枚举 + 数组 items，支持嵌套对象（嵌套子对象与数组元素）。 */
    private static Map<String, Object> propertySchema(Class<?> type, java.lang.reflect.Type generic, ToolParam tp,
                                                     Set<Class<?>> visiting, int depth) {
        Map<String, Object> prop = new LinkedHashMap<>();
        // The type is always set first. Array items and nested object properties are then merged
        // into the same map.
        String jsonType = jsonType(type);
        prop.put("type", jsonType);
        if ("array".equals(jsonType)) {
            prop.put("items", itemSchema(generic, type, visiting, depth));
        } else if ("object".equals(jsonType) && expandable(type, visiting, depth, type.getSimpleName())) {
            // 嵌套子对象：递归展开字段（含必填/描述），避免子对象退化为「无结构对象」
            prop.putAll(nestedObjectSchema(type, visiting, depth));
        }
        // Array items and simple parameters without @ToolParam pass null, so they carry no
        // description, example or enum.
        if (tp != null) {
            prop.put("description", tp.value());
            if (!tp.example().isBlank()) {
                prop.put("example", tp.example());
            }
            // Enum values come only from the annotation. A Java enum type gets "string" but no
            // automatic enum list.
            if (tp.enumValues().length > 0) {
                prop.put("enum", List.of(tp.enumValues()));
            }
        }
        return prop;
    }

    /** 数组元素 Schema：取不到元素类型时按 string 处理；否则走统一递归，POJO 元素展开内层结构。 */
    private static Map<String, Object> itemSchema(java.lang.reflect.Type generic, Class<?> raw,
                                                  Set<Class<?>> visiting, int depth) {
        Class<?> elem = elementType(generic, raw);
        if (elem == null) {
            // A raw collection or an unresolvable type variable falls back to string items.
            // Example: a raw List gives items {type string}.
            return java.util.Map.of("type", "string");
        }
        // 元素走统一递归：简单类型落到 jsonType 基本类型分支，POJO 触发 nestedObjectSchema 展开
        return propertySchema(elem, elementGeneric(generic), null, visiting, depth + 1);
    }

    /** 解析数组 / Collection 的元素类型（数组取组件类型；泛型 Collection 取 <T>；裸类型返回 null）。 */
    private static Class<?> elementType(java.lang.reflect.Type generic, Class<?> raw) {
        // Array component types are taken from the raw class first. For List<String>[] this yields
        // List, whose items then come from the generic component type.
        if (raw != null && raw.isArray()) {
            return raw.getComponentType();
        }
        java.lang.reflect.Type arg = elementGeneric(generic);
        if (arg instanceof Class<?> c) {
            return c;
        }
        // Example: List<List<String>> resolves to List, so the element becomes an array of
        // strings.
        if (arg instanceof java.lang.reflect.ParameterizedType pt && pt.getRawType() instanceof Class<?> rawClass) {
            return rawClass;
        }
        return null;
    }

    /** 取泛型元素类型（Collection 的 <T> 或泛型数组的组件类型）；无法取得返回 null。 */
    private static java.lang.reflect.Type elementGeneric(java.lang.reflect.Type generic) {
        if (generic instanceof java.lang.reflect.ParameterizedType pt
                && pt.getActualTypeArguments().length > 0) {
            java.lang.reflect.Type arg = pt.getActualTypeArguments()[0];
            // Example: List<? extends Foo> yields Foo. List<?> yields Object, which jsonType maps
            // to "object" and expandable then rejects.
            if (arg instanceof java.lang.reflect.WildcardType wt && wt.getUpperBounds().length > 0) {
                return wt.getUpperBounds()[0];
            }
            if (arg instanceof java.lang.reflect.WildcardType wt && wt.getLowerBounds().length > 0) {
                return wt.getLowerBounds()[0];
            }
            return arg;
        }
        // Generic arrays such as T[] or List<String>[] expose their element type through
        // getGenericComponentType.
        if (generic instanceof java.lang.reflect.GenericArrayType ga) {
            return ga.getGenericComponentType();
        }
        return null;
    }

    /** 嵌套 POJO 对应的内层 object Schema（不含顶层参数的描述/示例）；无可展开字段时返回空 Map。 */
    private static Map<String, Object> nestedObjectSchema(Class<?> type, Set<Class<?>> visiting, int depth) {
        Map<String, Object> properties = new LinkedHashMap<>();
        Set<String> required = new LinkedHashSet<>();
        // depth + 1 makes each nested level count toward MAX_NEST_DEPTH. The same visiting set
        // carries the cycle guard across levels.
        expandDtoFields(type, properties, required, type.getSimpleName(), visiting, depth + 1);
        Map<String, Object> schema = new LinkedHashMap<>();
        // An empty map means the caller's putAll adds nothing and the property stays
        // {"type":"object"}.
        if (properties.isEmpty()) {
            // 递归防护 / 无可展开字段：不附加 properties，外层只保留 type
            return schema;
        }
        schema.put("properties", properties);
        schema.put("required", new ArrayList<>(required));
        return schema;
    }

    /** Java 类型 -> JSON Schema 类型名。 */
    private static String jsonType(Class<?> type) {
        // Enums and chars map to "string", so enum constants are passed as their text.
        if (type == String.class || type.isEnum() || type == Character.class || type == char.class) {
            return "string";
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
            return "integer";
        }
        // This branch catches every other Number subclass. Example: BigDecimal and BigInteger both
        // map to "number", not "integer".
        if (Number.class.isAssignableFrom(type) || type == Float.class || type == float.class
                || type == Double.class || type == double.class) {
            return "number";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        if (type.isArray() || java.util.Collection.class.isAssignableFrom(type)) {
            return "array";
        }
        // Everything else, including Map, Object and date types, maps to "object". Only POJOs that
        // pass expandable get properties.
        return "object";
    }

}
