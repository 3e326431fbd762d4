/*
 * Stateless helpers that tie a configured page catalog to the model's two navigation tools.
 * buildCatalogPrompt describes the catalog to the model. resolve maps a path, title or alias the
 * model gives back to a catalog entry. resolveInteractionUrl runs the same lookup on a URL and
 * then builds an embed URL from the matched entry. Every lookup must land on a catalog entry, so
 * the model can never open a path that is not in the catalog.
 */
package com.telletro.infra.harness.copilot.service.impl;

import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.dto.CopilotPageCatalogDto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Copilot 页面导航辅助（引擎间共享的纯函数工具）。
 *
 * <p>负责"页面目录 → 大模型导航提示"、"open_page/open_interaction_page 路径合法性校验 +
 * 别名解析"、"把交互页 path 拼成 iframe 可用的 embed URL"三件事。</p>
 *
 * <p>纯静态工具类，不持有实例状态。</p>
 */
public final class CopilotPageNavSupport {

    private CopilotPageNavSupport() {}

    /** 目录可用（引擎据此决定是否把导航工具装进工具集/提示）。 */
    public static boolean hasCatalog(List<CopilotPageCatalogDto> catalog) {
        // Single empty check shared by every entry point, so null and empty catalogs behave the
        // same everywhere.
        return catalog != null && !catalog.isEmpty();
    }

    /**
     * 拼可跳转页面目录（喂给大模型的导航契约提示）。未配置页面目录时返回 null（调用方
     * 据此跳过拼接——不向大模型宣称无效的导航能力）。
     */
    public static String buildCatalogPrompt(List<CopilotPageCatalogDto> catalog) {
        if (!hasCatalog(catalog)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("## 界面导航能力\n");
        sb.append("当用户要求打开、跳转、带我去、切换到平台内的某个功能界面时，");
        sb.append("调用 open_page 工具为用户导航。path 参数只能从以下界面目录中选取，禁止编造不存在的路径；");
        sb.append("用户说法可能与标题不完全一致（如简称、别名、口语化描述），请按语义匹配最接近的界面。");
        sb.append("若目录中确实没有匹配的界面，直接用文字告知用户并推荐相近的界面，不要调用 open_page。\n");
        sb.append("分工：仅需把用户带到某界面（用户自己看/操作，你不需要知道结果）用 open_page；\n");
        sb.append("需要用户在页面上动手完成填写、上传、审批、打卡等动作且你要拿到操作结果时，\n");
        sb.append("改用 open_interaction_page（它会打开页面并等待用户回执，url 同样只能取自下述目录）。\n");
        sb.append("可跳转界面目录：\n");
        for (CopilotPageCatalogDto p : catalog) {
            // Each line shows the title with the path in brackets, because the path is the value
            // the model must copy back into open_page.
            sb.append("- ").append(p.getTitle()).append("（").append(p.getPath()).append("）");
            if (p.getTab() != null && !p.getTab().isBlank()) {
                sb.append("，页内 tab：").append(p.getTab());
            }
            if (p.getAliases() != null && !p.getAliases().isEmpty()) {
                sb.append("，别名：").append(String.join("、", p.getAliases()));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 校验并定位 open_page 目标：大模型给出的 path 必须命中配置目录。
     * 返回命中的目录项（其中带 tab），不合法或目录未配置返回 null。
     */
    public static CopilotPageCatalogDto resolve(List<CopilotPageCatalogDto> catalog, String pathOrName) {
        // Matching is tried in four passes of falling strictness; within each pass the first
        // catalog entry in list order wins.
        if (!hasCatalog(catalog) || pathOrName == null || pathOrName.isBlank()) {
            return null;
        }
        String p = pathOrName.trim();
        for (CopilotPageCatalogDto entry : catalog) {
            // Exact path match is checked first, so a path always beats a title or alias that
            // happens to share its text.
            if (p.equals(entry.getPath())) {
                return entry;
            }
        }
        // 容错：按 title/别名再匹配一次
        for (CopilotPageCatalogDto entry : catalog) {
            if (p.equals(entry.getTitle())) {
                return entry;
            }
        }
        for (CopilotPageCatalogDto entry : catalog) {
            // Alias match is exact and case-sensitive via List.contains.
            if (entry.getAliases() != null && entry.getAliases().contains(p)) {
                return entry;
            }
        }
        // 容错：title 与目标互相包含时做模糊匹配，仍要求落回目录
        for (CopilotPageCatalogDto entry : catalog) {
            // Containment works both ways: "Leave" matches the title "Leave Request", and "Open
            // Leave Request" matches it too.
            if (entry.getTitle() != null && (entry.getTitle().contains(p) || p.contains(entry.getTitle()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 把大模型给出的 open_interaction_page 目标 url 解析成带 embed 标记的 iframe 地址；
     * path 须命中同一份目录。非法返回 null。
     */
    public static String resolveInteractionUrl(
            List<CopilotPageCatalogDto> catalog, String url, Map<String, Object> urlParams) {
        if (!hasCatalog(catalog) || url == null || url.isBlank()) {
            return null;
        }
        // An exact match on the whole trimmed url is tried first; otherwise query and fragment
        // are dropped before lookup. The model's own query text is not carried over, only
        // urlParams are added later.
        String path = cutQueryAndFragment(url);
        CopilotPageCatalogDto hit = catalog.stream()
                .filter(e -> url.trim().equals(e.getPath())).findFirst().orElse(null);
        if (hit == null) {
            hit = resolve(catalog, path);
        }
        if (hit == null) {
            return null;
        }
        return buildEmbedUrl(hit, urlParams);
    }

    /** 把目录项 + 大模型给出的 query 参数拼成 iframe embed URL。 */
    private static String buildEmbedUrl(CopilotPageCatalogDto hit, Map<String, Object> urlParams) {
        StringBuilder sb = new StringBuilder(hit.getPath());
        // Picks the separator from the catalog path itself: "/hr/leave" becomes
        // "/hr/leave?embed=1", while "/hr?x=1" becomes "/hr?x=1&embed=1".
        sb.append(hit.getPath().contains("?") ? "&" : "?").append("embed=1");
        if (hit.getTab() != null && !hit.getTab().isBlank()) {
            sb.append("&tab=").append(encode(hit.getTab()));
        }
        if (urlParams != null) {
            for (Map.Entry<String, Object> e : urlParams.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k == null || k.isBlank() || v == null) {
                    continue;
                }
                // embed/tab 由目录决定，大模型同名参数不覆盖
                if ("embed".equals(k) || "tab".equals(k)) {
                    continue;
                }
                // 复合对象（Map/List）按 JSON 传
                String val = (v instanceof Map || v instanceof java.util.List)
                        ? JSONUtil.toJsonStr(v)
                        : String.valueOf(v);
                // Both key and value are URL-encoded, so params {days=3} on tab "apply" give
                // "...?embed=1&tab=apply&days=3".
                sb.append('&').append(encode(k)).append('=').append(encode(val));
            }
        }
        return sb.toString();
    }

    /** 截掉 url 中的 query 与 fragment，只保留 path 用于目录比对。 */
    private static String cutQueryAndFragment(String url) {
        String s = url.trim();
        int q = s.indexOf('?');
        int h = s.indexOf('#');
        // The cut point is the earlier of '?' and '#', whichever is present; "/a/b?x=1#y" gives
        // "/a/b", and with neither present the trimmed URL comes back whole.
        int cut = q < 0 ? h : (h < 0 ? q : Math.min(q, h));
        return cut < 0 ? s : s.substring(0, cut);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
