/*
 * Exposes three read-only Copilot tools over published business specs: a per-domain title index, a
 * keyword search and a full-text fetch by spec code. Each tool formats its results as plain text
 * for the model and ends with a pointer to spec_get, since titles and snippets are not the spec
 * wording. When no domain is given, index and search fall back to the categories ticked for this
 * turn, read from the context attribute specDomainCodes. The enabled flag and limits come from
 * SpecProperties. supports hides the whole group unless the service and properties are present,
 * specs are enabled and the context carries an org.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.service.ISpecItemService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/** 规范查询工具组：按域索引 / 跨域检索 / 取完整口径。 */
@Slf4j
@CopilotToolProvider(
        category = "spec",
        categoryLabel = "规范域",
        categoryDesc = "业务规范（口径/术语/字段/流程/禁做事项/验收标准）的检索与沉淀。"
                + "适用：需要确认某条业务口径时检索已发布规范；当用户说明了我原先不知道的口径、术语、字段含义、"
                + "流程或硬性禁止时，把该规范陈述提交为候选条目")
public class SpecQueryToolProvider implements CopilotToolSupport {

    /**
     * Optional bean; the tool methods call it without a null check, so they assume supports has
     * already returned true.
     */
    @Autowired(required = false)
    private ISpecItemService specItemService;

    /**
     * Supplies the enabled flag plus the per-category and per-search limits that every tool reads
     * directly.
     */
    @Autowired(required = false)
    private SpecProperties specProperties;

    @Override
    public boolean supports(Object context) {
        if (specItemService == null || specProperties == null || !specProperties.isEnabled()) {
            return false;
        }
        // The cast is unconditional, so callers must pass a CopilotToolContext; the org check
        // keeps every query scoped to ctx.getOrgId().
        return OrgIsolationSupport.hasOrg(((CopilotToolContext) context).getOrgId());
    }

    @CopilotTool(displayName = "按域看规范清单",
            parallelSafe = "true",
            description = """
                    列出某个业务域（规范分类）下全部【已发布】规范的「规范码 + 标题 + 强度」，不含正文。
                    适用：分类地图每类只露了几行完整标题，需要看某个域的全量点位时用本工具展开。
                    返回的是标题而不是口径——拿到 specCode 后须用 spec_get 取完整陈述，切勿直接引用标题作答。
                    域编码是规范的分类编码（小写，如 finance）。
                    不传 domain 时：本轮勾选了规范分类就按那几类依次展开，一类都没勾则 domain 必填。""")
    public ToolCallResult spec_index(CopilotToolContext ctx,
                           @ToolParam(name = "domain", required = false,
                                   value = "业务域编码（= 规范分类编码，小写，如 finance）；不传则按本轮勾选的分类依次展开")
                           String domain) {
        // Computed up front but only consulted when no explicit domain is given; an explicit
        // domain always wins over the ticked scope.
        List<String> scope = scopeDomains(ctx);
        if (domain != null && !domain.isBlank()) {
            // Caps how many rows are listed for a single domain; the same cap applies per domain
            // in indexWithinScope.
            int limit = specProperties.getItem().getMaxPerCategory();
            String code = domain.trim();
            List<SpecItemEntity> items = specItemService.listPublishedByDomain(ctx.getOrgId(), code, limit);
            // An empty domain is a success carrying guidance, not a failure, so the model can
            // change domains and try again.
            if (items.isEmpty()) {
                return ToolCallResult.success(indexEmptyNotice(code));
            }
            StringBuilder sb = new StringBuilder("业务域「").append(code)
                    .append("」共 ").append(items.size()).append(" 条已发布规范：\n");
            for (SpecItemEntity item : items) {
                appendIndexRow(sb, item);
            }
            sb.append("\n取某条完整口径请用 spec_get({ spec_code: \"上面的规范码\" })。");
            return ToolCallResult.success(sb.toString());
        }
        // Reached only with a blank domain; with nothing ticked there is no domain to expand, so
        // the call is rejected.
        if (scope.isEmpty()) {
            return ToolCallResult.failure("domain 不能为空：本轮没有勾选规范分类，请指定要展开的业务域编码"
                    + "（编码见分类地图各分类头下面的导航行）");
        }
        return indexWithinScope(ctx, scope);
    }

    @CopilotTool(displayName = "检索规范",
            parallelSafe = "true",
            description = """
                    跨业务域按关键词检索【已发布】规范（匹配 标题 / 陈述 / payload），返回前 N 条命中并给出命中总数。
                    适用：问题里已有具体关键词、或分类地图里没有对应业务域时，不经过地图直接搜。
                    命中总数大于返回条数时，请收窄关键词或用 domain 限定业务域再看，别把「已返 20 条」当成「库里就 20 条」。
                    每条只给一句陈述片段，完整口径同样要用 spec_get 取。
                    不传 domain 时：本轮勾选了规范分类就在这几类里检索，一类都没勾则跨全部已发布检索。""")
    public ToolCallResult spec_search(CopilotToolContext ctx,
                            @ToolParam(name = "keyword", value = "检索关键词") String keyword,
                            @ToolParam(name = "domain", required = false,
                                    value = "限定业务域编码（可选，小写；不传则取本轮勾选的分类，一个都没勾时跨全部已发布检索）")
                            String domain) {
        if (keyword == null || keyword.isBlank()) {
            return ToolCallResult.failure("keyword 不能为空");
        }
        // The same limit is reused per domain in searchWithinScope and again as the cap on the
        // merged list.
        int limit = specProperties.getSearch().getMaxItems();
        // Scope applies only when domain is blank; with an empty scope, control falls through and
        // passes the blank or null domain to searchPublished as is, which the tool description
        // presents as searching across all published specs.
        if (domain == null || domain.isBlank()) {
            List<String> scope = scopeDomains(ctx);
            if (!scope.isEmpty()) {
                return searchWithinScope(ctx, keyword.trim(), scope, limit);
            }
        }
        ISpecItemService.SpecSearchResult result = specItemService.searchPublished(
                ctx.getOrgId(), keyword.trim(), domain, limit);
        if (result.total() == 0) {
            // Echoes the keyword untrimmed, exactly as the model sent it.
            return ToolCallResult.success("未检索到与「" + keyword + "」相关的已发布规范。"
                    + "建议：换更短或更通用的关键词；或用 spec_index 按业务域逐条看；"
                    + "若这个口径确实还没沉淀下来、且是用户刚说定的，可用 spec_propose 提交为候选。");
        }
        StringBuilder sb = new StringBuilder();
        // Truncation is detected by comparing counts: for example total 35 with 20 items returned
        // prints the "first 20 of 35" header and asks for a narrower query.
        if (result.total() > result.items().size()) {
            sb.append("命中 ").append(result.total()).append(" 条，已返回前 ")
                    .append(result.items().size()).append(" 条（请收窄关键词或指定 domain）：\n");
        } else {
            sb.append("命中 ").append(result.total()).append(" 条已发布规范：\n");
        }
        for (SpecItemEntity item : result.items()) {
            appendSearchHit(sb, item);
        }
        sb.append("\n需要完整陈述与结构化 payload 时用 spec_get({ spec_code: \"规范码\" })。");
        return ToolCallResult.success(sb.toString());
    }

    @CopilotTool(displayName = "取规范全文",
            description = """
                    按规范业务码取【已发布】规范的完整陈述（statement）与结构化 payload。
                    适用：地图 / 索引 / 检索都只给标题，而标题不是口径——凡要依据某条规范作答，先用本工具取到它的 statement。
                    取不到就是该码不存在或尚未发布（候选与草稿不可取）。""")
    public ToolCallResult spec_get(CopilotToolContext ctx,
                         @ToolParam(name = "spec_code", value = "规范业务码（形如 spec_xxxxxxx）") String specCode) {
        if (specCode == null || specCode.isBlank()) {
            return ToolCallResult.failure("spec_code 不能为空");
        }
        // Only published items come back; candidates and drafts also yield null, so both cases
        // share one failure message.
        SpecItemEntity item = specItemService.getPublishedByCode(ctx.getOrgId(), specCode.trim());
        if (item == null) {
            return ToolCallResult.failure("规范 " + specCode + " 不存在或未发布（候选与草稿对模型不可取）");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("规范 ").append(item.getSpecCode()).append("：")
                .append(SpecToolFormatter.nullToEmpty(item.getTitle())).append("\n");
        sb.append("业务域：").append(SpecToolFormatter.nullToEmpty(item.getDomainCode()))
                .append(" | 类型：").append(SpecToolFormatter.nullToEmpty(item.getItemType()))
                .append(" | 强度：").append(SpecToolFormatter.strengthLabel(item.getStrength()))
                .append(" | 范围：").append(SpecToolFormatter.nullToEmpty(item.getScope()))
                .append("\n");
        // Optional sections are omitted entirely when blank, rather than printed with an empty
        // value.
        if (item.getAppliesTo() != null && !item.getAppliesTo().isBlank()) {
            sb.append("适用对象：").append(item.getAppliesTo().trim()).append("\n");
        }
        sb.append("\n规范陈述：\n").append(SpecToolFormatter.nullToEmpty(item.getStatement())).append("\n");
        if (item.getPayloadJson() != null && !item.getPayloadJson().isBlank()) {
            sb.append("\n结构化 payload：\n").append(item.getPayloadJson().trim()).append("\n");
        }
        return ToolCallResult.success(sb.toString());
    }

    /** 本轮勾选的规范分类编码（去空、去重）；未勾选返回空列表。 */
    private static List<String> scopeDomains(CopilotToolContext ctx) {
        // Tolerates a null context and a missing attribute; any value that is not a List is
        // treated as no scope.
        Object raw = ctx == null ? null : ctx.getAttribute("specDomainCodes");
        if (raw instanceof List<?> values && !values.isEmpty()) {
            List<String> codes = new ArrayList<>(values.size());
            for (Object value : values) {
                // Null entries become "" and are dropped, and the first occurrence order is kept:
                // [" finance", "finance", null] becomes ["finance"].
                String code = Objects.toString(value, "").trim();
                if (!code.isEmpty() && !codes.contains(code)) {
                    codes.add(code);
                }
            }
            return codes;
        }
        return List.of();
    }

    /** 无域且已勾选分类：依次按域列索引（单域上限 maxPerCategory）。 */
    private ToolCallResult indexWithinScope(CopilotToolContext ctx, List<String> scope) {
        int limit = specProperties.getItem().getMaxPerCategory();
        // Domains are expanded in scope order, each under its own [code] header.
        StringBuilder sb = new StringBuilder("本轮未指定业务域，按勾选范围依次展开 ")
                .append(scope.size()).append(" 个分类：");
        for (String code : scope) {
            sb.append("\n\n[").append(code).append("] ");
            // One service call per ticked domain, each capped at maxPerCategory.
            List<SpecItemEntity> items = specItemService.listPublishedByDomain(ctx.getOrgId(), code, limit);
            if (items.isEmpty()) {
                // An empty domain gets the same notice as the single-domain path, and the loop
                // moves on to the next domain.
                sb.append(indexEmptyNotice(code));
                continue;
            }
            sb.append("共 ").append(items.size()).append(" 条已发布规范：\n");
            for (SpecItemEntity item : items) {
                appendIndexRow(sb, item);
            }
        }
        sb.append("\n取某条完整口径请用 spec_get({ spec_code: \"上面的规范码\" })。");
        return ToolCallResult.success(sb.toString());
    }

    /** 无域且已勾选分类：按域分别检索后合并，按优先级、命中次数降序及 id 升序排序。 */
    private ToolCallResult searchWithinScope(CopilotToolContext ctx, String keyword,
                                             List<String> scope, int limit) {
        List<SpecItemEntity> merged = new ArrayList<>();
        List<String> ledger = new ArrayList<>(scope.size());
        long total = 0;
        for (String code : scope) {
            // Each domain is searched with the full limit, so merged can hold up to scope.size() ×
            // limit items (3 domains at 20 gives up to 60) before it is cut back to limit.
            ISpecItemService.SpecSearchResult one = specItemService.searchPublished(
                    ctx.getOrgId(), keyword, code, limit);
            // The total is the sum of per-domain totals, and the ledger records each domain's
            // count for the header, e.g. "finance 12 条、hr 0 条".
            total += one.total();
            merged.addAll(one.items());
            ledger.add(code + " " + one.total() + " 条");
        }
        String domains = String.join("、", ledger);
        // The zero-hit message stresses that only the ticked categories were searched and suggests
        // passing another domain explicitly.
        if (total == 0) {
            return ToolCallResult.success("本轮勾选的 " + scope.size() + " 个分类里（"
                    + domains + "）都没检索到与「" + keyword + "」相关的已发布规范。"
                    + "这几类里没有不等于全库没有：分类地图里还有别的分类，可显式传那个 domain 再搜一次；"
                    + "若这个口径确实还没沉淀下来、且是用户刚说定的，可用 spec_propose 提交为候选。");
        }
        // Orders by priority descending, then hit count descending, then id ascending, with nulls
        // read as 0: two items with priority 5 and hits 3 and 7 list the 7-hit item first.
        merged.sort(Comparator.comparingInt(SpecQueryToolProvider::priorityOf).reversed()
                .thenComparing(Comparator.comparingInt(SpecQueryToolProvider::hitOf).reversed())
                .thenComparingLong(SpecQueryToolProvider::idOf));
        // subList returns a view of the first limit items of the sorted list; no copy is needed
        // because it is only read.
        List<SpecItemEntity> shown = merged.size() > limit ? merged.subList(0, limit) : merged;
        StringBuilder sb = new StringBuilder();
        // Compares the summed total, not the merged size, so the truncation header also appears
        // when a per-domain search returned fewer items than its own total.
        if (total > shown.size()) {
            sb.append("本轮范围内命中 ").append(total).append(" 条（按分类：").append(domains)
                    .append("），已返回前 ").append(shown.size())
                    .append(" 条（请收窄关键词或指定单个 domain）：\n");
        } else {
            sb.append("本轮范围内命中 ").append(total).append(" 条已发布规范（按分类：")
                    .append(domains).append("）：\n");
        }
        for (SpecItemEntity item : shown) {
            appendSearchHit(sb, item);
        }
        sb.append("\n需要完整陈述与结构化 payload 时用 spec_get({ spec_code: \"规范码\" })。");
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Shared by the single-domain and scoped index paths so both report an empty domain with the
     * same wording.
     */
    private static String indexEmptyNotice(String domainCode) {
        return "业务域「" + domainCode + "」下暂无已发布规范。"
                + "（候选与草稿对模型不可见；要确认域编码是否正确，可看分类地图或换域再试）";
    }

    /**
     * One line per item: spec code, strength label in brackets, then title, with no statement
     * text.
     */
    private static void appendIndexRow(StringBuilder sb, SpecItemEntity item) {
        sb.append("- ").append(SpecToolFormatter.nullToEmpty(item.getSpecCode()))
                .append(" [").append(SpecToolFormatter.strengthLabel(item.getStrength())).append("] ")
                .append(SpecToolFormatter.nullToEmpty(item.getTitle())).append("\n");
    }

    /**
     * Two lines per hit: code, strength, item type and title, then an indented domain path and a
     * statement snippet produced by SpecToolFormatter.
     */
    private static void appendSearchHit(StringBuilder sb, SpecItemEntity item) {
        sb.append("- ").append(SpecToolFormatter.nullToEmpty(item.getSpecCode()))
                .append(" [").append(SpecToolFormatter.strengthLabel(item.getStrength())).append("]")
                .append(" [").append(SpecToolFormatter.nullToEmpty(item.getItemType())).append("]")
                .append(" ").append(SpecToolFormatter.nullToEmpty(item.getTitle())).append("\n");
        sb.append("    ").append(SpecToolFormatter.domainPath(item))
                .append(" 陈述片段：").append(SpecToolFormatter.snippet(item.getStatement())).append("\n");
    }

    private static int priorityOf(SpecItemEntity item) {
        // A null priority ranks as 0, level with items whose priority is explicitly 0.
        return item.getPriority() == null ? 0 : item.getPriority();
    }

    private static int hitOf(SpecItemEntity item) {
        return item.getHitCount() == null ? 0 : item.getHitCount();
    }

    /**
     * A null id is read as 0, so among items with equal priority and hits it sorts first.
     */
    private static long idOf(SpecItemEntity item) {
        return item.getId() == null ? 0L : item.getId();
    }
}
