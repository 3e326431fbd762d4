/*
 * Static helpers shared by the business metadata tools. They hold no state, and the private
 * constructor keeps the class from being instantiated. The identity lookups pass straight through
 * to BusinessToolIdentity. The formatters turn nullable values into short display text, using "-"
 * for a missing value. givenColumnCount uses reflection to count how many fields of a request bean
 * actually carry a value, so a caller can tell whether anything beyond the locator keys was
 * supplied.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.tools.BusinessToolIdentity;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 业务元数据工具共用的身份与文本格式化帮手。 */
final class BusinessMetaTools {

    private BusinessMetaTools() {
    }

    /** 租户 ID，取自 {@link BusinessToolIdentity}。 */
    static String accountId(CopilotToolContext context) {
        return BusinessToolIdentity.accountId(context);
    }

    /** 身份校验问题描述，交由 {@link BusinessToolIdentity} 判定。 */
    static String identityProblem(CopilotToolContext context) {
        return BusinessToolIdentity.identityProblem(context);
    }

    /** 同 {@link #identityProblem}，布尔形态。 */
    static boolean identityReady(Object context) {
        return BusinessToolIdentity.ready(context);
    }

    /**
     * Collapses every whitespace run, including newlines, into one space and escapes "|", so the
     * value cannot break a pipe-delimited table row. For example, "a\n| b" becomes "a \| b". A
     * null or blank value yields "-".
     */
    static String cell(String value) {
        if (StrUtil.isBlank(value)) {
            return "-";
        }
        return value.replaceAll("\\s+", " ").replace("|", "\\|").trim();
    }

    /**
     * Flattens whitespace first, then cuts to max characters and appends "…". For example, "a  b
     * c" with max 3 gives "a b…". max must not be negative, because substring(0, max) throws in
     * that case.
     */
    static String brief(String text, int max) {
        if (StrUtil.isBlank(text)) {
            return "-";
        }
        String flat = text.replaceAll("\\s+", " ").trim();
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }

    /**
     * Only a value exactly equal to 1 shows 是. Null, 0, 2 and any other value all show 否.
     */
    static String yesNo(Integer flag) {
        return Integer.valueOf(1).equals(flag) ? "是" : "否";
    }

    static int count(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Null, zero and negative limits are all shown as unlimited.
     */
    static String limitText(Integer limit) {
        return limit != null && limit > 0 ? String.valueOf(limit) : "不限制";
    }

    static String at(String time) {
        return StrUtil.isBlank(time) ? "-" : time;
    }

    /**
     * 数出 {@code request}（含父类）中非静态、非合成字段里带值的个数：null、空集合、空 Map 不计，
     * 寻址字段与 purpose 字段排除在外。
     *
     * @param request     对应工具的参数 Bean
     * @param locatorKeys 只用于寻址的字段名（如 {@code functionId}）
     * @return 带值字段计数；-1 表示反射读取失败
     */
    static int givenColumnCount(Object request, String... locatorKeys) {
        // A null request counts as nothing given, which is 0 and not the -1 failure value.
        if (request == null) {
            return 0;
        }
        // purpose is always excluded along with whatever locator keys the caller passes.
        Set<String> skipped = new HashSet<>(Arrays.asList(locatorKeys));
        skipped.add(PURPOSE_KEY);
        int given = 0;
        // The loop climbs to just below Object, so inherited fields are counted. A name declared
        // in both a subclass and its superclass is counted once for each declaration.
        for (Class<?> c = request.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()
                        || skipped.contains(f.getName())) {
                    continue;
                }
                Object value;
                try {
                    f.setAccessible(true);
                    value = f.get(request);
                } catch (IllegalAccessException | RuntimeException e) {
                    return -1;
                }
                if (value == null) {
                    continue;
                }
                // Empty collections and maps count as absent. An empty String is still counted,
                // because only null is skipped for non-container values.
                if (value instanceof Collection<?> list && list.isEmpty()) {
                    continue;
                }
                if (value instanceof Map<?, ?> map && map.isEmpty()) {
                    continue;
                }
                given++;
            }
        }
        return given;
    }

    private static final String PURPOSE_KEY = "purpose";

}
