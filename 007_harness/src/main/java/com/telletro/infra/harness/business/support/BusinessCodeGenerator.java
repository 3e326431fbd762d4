/*
 * Produces machine-readable codes for business groups and functions. A code the user typed is used
 * as given. Otherwise a lowercase ASCII slug is built from the name. If that fails, up to five
 * prefixed snowflake IDs are tried. Uniqueness rests entirely on the caller's taken predicate, so
 * a result is only as unique as that check at the moment of the call.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import java.util.function.Predicate;

/**
 * 机器可读编码（业务分组编码 / 功能编码）的自动生成。
 *
 * <h3>生成策略</h3>
 * 按以下优先级顺序派生：
 * <ol>
 *   <li>用户手工填了 → <b>有效值优先</b>，原样用；</li>
 *   <li>用名称派生：英文字母转小写、数字保留，其它字符当分隔符（<code>images</code> → {@code "images"}）；</li>
 *   <li>派生结果已被<b>占用</b>（或名称里可用字符太少）→ 前缀加雪花 ID 兜底。</li>
 * </ol>
 *
 * <h3>兜底前缀</h3>
 * 兜底随机 ID 用不同前缀（{@link #FUNCTION_PREFIX} / {@link #GROUP_PREFIX}），
 * 让两类自动生成的编码彼此区分。
 */
public final class BusinessCodeGenerator {

    /** 功能自动生成编码前缀。 */
    public static final String FUNCTION_PREFIX = "fn_";

    /** 业务分组自动生成编码前缀。 */
    public static final String GROUP_PREFIX = "grp_";

    /** slug 长度上限。 */
    private static final int SLUG_MAX = 40;

    private BusinessCodeGenerator() {
        // 静态工具类，禁止实例化
    }

    /**
     * 生成唯一编码。
     *
     * @param explicitCode 用户手工填的编码；<b>有效值优先</b>，原样返回（不改写、不做合法性挑剔）
     * @param name         用于派生的名称（按钮名 / 分组名）
     * @param prefix       兜底随机 ID 的命名空间前缀（{@link #FUNCTION_PREFIX} / {@link #GROUP_PREFIX}）
     * @param taken        判重谓词——true 表示该编码在目标命名空间已占用
     * @return 唯一编码
     */
    public static String derive(String explicitCode, String name, String prefix, Predicate<String> taken) {
        // A blank or whitespace-only explicit code counts as absent. A non-blank one comes back
        // trimmed and is never checked against taken.
        String typed = StrUtil.trimToNull(explicitCode);
        if (typed != null) {
            return typed;
        }
        String slug = slugify(name);
        // Example: "Product Images" slugifies to "product_images". If taken reports it as used,
        // control falls through to the random fallback below.
        if (slug != null && !taken.test(slug)) {
            return slug;
        }
        // Each attempt is the namespace prefix followed by a fresh snowflake string, so function
        // and group fallbacks never collide with each other by prefix.
        for (int i = 0; i < 5; i++) {
            String candidate = prefix + IdUtil.getSnowflakeNextIdStr();
            if (!taken.test(candidate)) {
                return candidate;
            }
        }
        // 雪花 ID 5 次撞满几乎不可能：显式异常优于静默写脏编码
        throw new IllegalArgumentException("无法生成可用的编码，请手工填写一个编码");
    }

    /**
     * 名称 → 编码 slug；无可用内容返回 null。
     *
     * <p>单遍扫描，规则：
     * <ul>
     *   <li>ASCII 字母转小写、数字保留、其它字符当分隔符；</li>
     *   <li>连续分隔符折叠成单个 <code>_</code>；<b>首字符必须是字母</b>；</li>
     *   <li>末尾多余 <code>_</code> 去掉；去完不足 2 字符视同无内容（让调用方走随机兜底）。</li>
     * </ul>
     */
    static String slugify(String name) {
        String text = StrUtil.trimToNull(name);
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean pendingSeparator = false;
        // Input is read only while the builder is under SLUG_MAX, so long names are cut short
        // rather than rejected.
        for (int i = 0; i < text.length() && sb.length() < SLUG_MAX; i++) {
            char c = text.charAt(i);
            // ASCII 字母转小写 / 数字保留
            if (c >= 'A' && c <= 'Z') {
                c = (char) (c - 'A' + 'a');
            }
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                // 分隔符折叠为单个 _，前导分隔符忽略（首字符必须是字母由下方兜底判）
                if (pendingSeparator && !sb.isEmpty()) {
                    sb.append('_');
                }
                sb.append(c);
                pendingSeparator = false;
                continue;
            }
            // 其它字符（空格 / 标点 / 符号 / 非 ASCII 字符）：当分隔符处理
            pendingSeparator = !sb.isEmpty();
        }
        // A slug that starts with a digit is dropped: "3d model" builds "3d_model" but returns
        // null. A name made only of non-ASCII characters builds nothing and also returns null.
        if (sb.isEmpty() || !Character.isLetter(sb.charAt(0))) {
            return null;
        }
        // 去末尾多余分隔符
        String slug = StrUtil.removeSuffix(sb.toString(), "_");
        // 去掉尾随分隔符后不足 2 字符视同无内容，避免产生 "a" 这种单字母编码
        return slug.length() < 2 ? null : slug;
    }

}
