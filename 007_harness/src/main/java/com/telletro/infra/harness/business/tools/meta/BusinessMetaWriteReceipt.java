/*
 * Builds the user-facing receipt text for the business-metadata write tools. The changes and
 * fieldChanges methods compare a stored entity with its incoming DTO one column at a time through
 * addChange, which emits "- label：old → new" lines only for real differences. Those lines are then
 * rendered by changeText as a capped list, or by fieldUpdateSummary as one joined line, and both
 * fall back to noChangeText when the list is empty. The three batch-stopped wrappers all delegate
 * to batchStoppedText and differ only in unit, action word and retry-cost sentence. Everything is
 * static and stateless, so call order does not matter.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.support.BusinessIdCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务元数据写入工具的用户侧回执文案：逐项的改动汇报、批量中途停下时的「已写好 / 停在哪条 / 还差什么」说明、
 * 停位字段的旁注，以及把工具入参渲染成用户看得懂的短描述。
 */
final class BusinessMetaWriteReceipt {

    /** 改动汇报最多逐条列出的栏数。 */
    private static final int CHANGE_MAX_LINES = 12;

    /** 尚未写入任何内容时的说明。 */
    static final String NOTHING_WRITTEN = "（此刻还没有写入任何东西。）";

    /** 新建批量：已建好的条目重发时的代价。 */
    static final String RESEND_SUBMIT_COST = "重发整批会把它们重复提交一次。";

    /** 改字段批量：已改好的条目重发时的代价。 */
    static final String RESEND_UPDATE_COST = "上面那几条已经改好的会被再覆盖写一遍：同样的值不会把定义改坏，但其中<em>关掉搜索</em>那一条让出的槽位列，存量检索值已经被清掉，重发不会把它找回来（要重新搜得到，得让那些记录再保存一次）。";

    /** 发布批量：已发布的条目重发时的代价。 */
    static final String RESEND_PUBLISH_COST = "发布是幂等的：已发好的那几条再发一次不会多出行、也不会改坏定义，但它们会在那张确认卡上再出现一遍，而用户批的是「把没发的那几条发出去」。";

    /** 顶级分组的 parentId。 */
    private static final String ROOT_PARENT_ID = "0";

    /**
     * Only static helpers and constants live here, so instances are never created.
     */
    private BusinessMetaWriteReceipt() {
    }

    /**
     * 把修改项渲染成用户看得懂的短描述：序号与字段名，后附给出的定位键（functionId / fieldId）。
     */
    static String describeUpdateItem(int index, BusinessFieldUpdateParam item) {
        // A null item still gets a positional label, the same as an item with no name.
        if (item == null) {
            return describeItem(index, null);
        }
        StringBuilder sb = new StringBuilder(describeItem(index, item.getFieldName()));
        // Only non-blank ids are listed, trimmed; for example, index 0 with fieldId " f1 " gives
        // the name label followed by "（fieldId=f1）", and with no ids nothing is appended.
        List<String> keys = new ArrayList<>(2);
        if (StrUtil.isNotBlank(item.getFunctionId())) {
            keys.add("functionId=" + item.getFunctionId().trim());
        }
        if (StrUtil.isNotBlank(item.getFieldId())) {
            keys.add("fieldId=" + item.getFieldId().trim());
        }
        return keys.isEmpty() ? sb.toString() : sb.append("（").append(String.join(" · ", keys)).append("）").toString();
    }

    /**
     * 把改动逐栏压成一行汇报；没有改动时给出无变化说明。
     */
    static String fieldUpdateSummary(List<String> changes, int given) {
        if (changes == null || changes.isEmpty()) {
            return noChangeText(given);
        }
        List<String> flat = new ArrayList<>(changes.size());
        for (String line : changes) {
            // Strips the "- " bullet that addChange puts on each line, so the joined sentence
            // reads "改了 2 栏：名称：A → B；图标：（空） → x"; unlike changeText, every line is included, with
            // no cap.
            flat.add(line.startsWith("- ") ? line.substring(2) : line);
        }
        return "改了 " + changes.size() + " 栏：" + String.join("；", flat);
    }

    /** 第 index 条的短描述：有名字时附上截短的名字，没写名就只给序号。 */
    static String describeItem(int index, String name) {
        // The index is zero-based and is shown plus one, so index 2 becomes "第 3 条"; a blank name
        // counts as no name, and a present name is shortened by BusinessMetaTools.brief to 20.
        String label = StrUtil.trimToNull(name);
        return "第 " + (index + 1) + " 条" + (label == null ? "" : "「" + BusinessMetaTools.brief(label, 20) + "」");
    }

    /** 新建批量在某条停下时的说明。 */
    static String submitBatchStoppedText(String unit, String thisTool, String singleTool,
                                         List<String> done, String failedLabel, int pendingCount, String reason) {
        // Each wrapper fixes the action word and the matching RESEND_* cost sentence; the publish
        // variant also fixes the unit to "功能".
        return batchStoppedText(unit, "建", thisTool, singleTool, done, failedLabel, pendingCount, reason,
                RESEND_SUBMIT_COST);
    }

    /** 改字段批量在某条停下时的说明（重发代价是覆盖写）。 */
    static String updateBatchStoppedText(String unit, String thisTool, String singleTool,
                                         List<String> done, String failedLabel, int pendingCount, String reason) {
        return batchStoppedText(unit, "改", thisTool, singleTool, done, failedLabel, pendingCount, reason,
                RESEND_UPDATE_COST);
    }

    /** 发布批量在某条停下时的说明（重发代价是幂等重发）。 */
    static String publishBatchStoppedText(String thisTool, String singleTool,
                                          List<String> done, String failedLabel, int pendingCount, String reason) {
        return batchStoppedText("功能", "发布", thisTool, singleTool, done, failedLabel, pendingCount, reason,
                RESEND_PUBLISH_COST);
    }

    /**
     * 批量写入在某条停下时的标准说明：已写好的条目、停住的那一条，以及排在它后面却没试过的条目分开说明，
     * 并提示不要整批重发。
     *
     * @param unit            单位词（如「字段」「功能」）
     * @param actionWord      动作词（「建」「改」「发布」）
     * @param thisTool        本批次的批量工具名（写进「不要重跑」）
     * @param singleTool      逐条处理的工具名
     * @param done            已写好的条目描述
     * @param failedLabel     停住的那一条的描述
     * @param pendingCount    排在停住那条后面、尚未尝试的条数
     * @param reason          停下的原因
     * @param retryCost       已写好的那几条重发时会发生什么
     */
    static String batchStoppedText(String unit, String actionWord, String thisTool, String singleTool,
                                 List<String> done, String failedLabel, int pendingCount, String reason, String retryCost) {
        StringBuilder sb = new StringBuilder();
        // The stop position is derived as done.size() + 1, which assumes items run in order and
        // stop at the first failure; with 3 done the text reads "到第 4 条时停了". The done list must
        // not be null.
        sb.append(unit).append(actionWord).append("到第 ").append(done.size() + 1).append(" 条时停了：")
                .append(failedLabel).append(" —— ").append(reason);
        sb.append("\n已").append(actionWord).append("好的 ").append(done.size()).append(" 个：");
        // The "不要重跑" warning and the retry-cost sentence appear only when at least one item was
        // already written.
        if (done.isEmpty()) {
            sb.append("（一个都没有）");
        } else {
            sb.append('\n').append(String.join("\n", done))
                    .append("\n<b>不要重跑 ").append(thisTool).append("</b>：上面这 ").append(done.size())
                    .append(" 个已经在库里了，").append(retryCost);
        }
        // When untried items remain, the text asks the caller to resend the remainder, including
        // the failed one. Otherwise it tells them that only the stopped item is left.
        if (pendingCount > 0) {
            sb.append("\n排在它后面的 ").append(pendingCount)
                    .append(" 条这次<em>根本没被试过</em>。")
                    .append("请把已").append(actionWord).append("好的那几条去掉，只把剩下的（含停住的那一条）再发一次，")
                    .append("或者逐条走 ").append(singleTool).append("。");
        } else {
            sb.append("\n它后面没有别的条目了，这一批就差这一条：改好后单发这一条即可（或走 ")
                    .append(singleTool).append("）。");
        }
        return sb.toString();
    }

    /**
     * 停位字段的可读短描述：显示名优先，缺名时用编码与类型补充。
     */
    static String describePending(BusinessFieldParam field) {
        // A null entry still needs a label, because it can be the item the batch stopped on.
        if (field == null) {
            return "（空的一项）";
        }
        String name = StrUtil.trimToNull(field.getFieldName());
        String code = StrUtil.trimToNull(field.getFieldCode());
        String type = StrUtil.trimToNull(field.getFieldType());
        StringBuilder sb = new StringBuilder(name == null ? "一个没写显示名的字段" : "「" + name + "」");
        // The parenthetical appears only if a code or a type exists, with a placeholder for a
        // missing code; for example, no name, no code and type "text" gives "一个没写显示名的字段（没给编码 ·
        // text）".
        if (code != null || type != null) {
            sb.append("（").append(code == null ? "没给编码" : code);
            if (type != null) {
                sb.append(" · ").append(type);
            }
            sb.append("）");
        }
        return sb.toString();
    }

    /* ------------------------------------------- 改动汇报：只列出相对现行定义真正改了值的栏 ----------- */

    static List<String> changes(BusinessGroupEntity current, BusinessGroupDto dto) {
        // Code and parent go through effectiveCode, so a blank request keeps the current value and
        // is not reported. Name, description, icon and color are compared as given, so a blank DTO
        // value against a stored one reports a change to （空）.
        List<String> lines = new ArrayList<>();
        addChange(lines, "名称", current.getGroupName(), dto.getGroupName());
        addChange(lines, "编码", current.getGroupCode(), effectiveCode(dto.getGroupCode(), current.getGroupCode()));
        // Both a blank parent id and "0" render as "顶级", so moving between them is not reported as
        // a change.
        addChange(lines, "父分组", parentText(current.getParentId()),
                parentText(effectiveCode(dto.getParentId(), current.getParentId())));
        addChange(lines, "说明", current.getDescription(), dto.getDescription());
        addChange(lines, "图标", current.getIcon(), dto.getIcon());
        addChange(lines, "主题色", current.getColor(), dto.getColor());
        // numText keeps null as null, so a missing DTO sort order against a stored 5 reports "5 →
        // （空）".
        addChange(lines, "展示序", numText(current.getSortOrder()), numText(dto.getSortOrder()));
        return lines;
    }

    /** 与 {@link #changes(BusinessGroupEntity, BusinessGroupDto)} 同口径：只列相对现行定义真正改了值的栏。 */
    static List<String> changes(BusinessFunctionEntity current, BusinessFunctionDto dto) {
        List<String> lines = new ArrayList<>();
        addChange(lines, "名称", current.getFunctionName(), dto.getFunctionName());
        addChange(lines, "编码", current.getFunctionCode(), effectiveCode(dto.getFunctionCode(), current.getFunctionCode()));
        // The stored group id is turned into text with BusinessIdCodec.toText, so both sides are
        // compared as strings, and a blank request falls back to it.
        addChange(lines, "所属分组", BusinessIdCodec.toText(current.getGroupId()),
                effectiveCode(dto.getGroupId(), BusinessIdCodec.toText(current.getGroupId())));
        addChange(lines, "载体", current.getContentMode(), dto.getContentMode());
        addChange(lines, "说明", current.getDescription(), dto.getDescription());
        addChange(lines, "图标", current.getIcon(), dto.getIcon());
        addChange(lines, "能力说明", current.getAgentDesc(), dto.getAgentDesc());
        // Both limits are rendered through BusinessMetaTools.limitText, so the comparison is made
        // on the displayed text rather than on the raw numbers.
        addChange(lines, "记录上限", BusinessMetaTools.limitText(current.getRecordLimit()),
                BusinessMetaTools.limitText(dto.getRecordLimit()));
        addChange(lines, "展示序", numText(current.getSortOrder()), numText(dto.getSortOrder()));
        return lines;
    }

    /**
     * Every column here is compared as given, with no effectiveCode fallback, so any DTO column
     * left null shows up as cleared to （空）.
     */
    static List<String> fieldChanges(BusinessFieldEntity current, BusinessFieldDto dto) {
        List<String> lines = new ArrayList<>();
        addChange(lines, "编码", current.getFieldCode(), dto.getFieldCode());
        addChange(lines, "显示名", current.getFieldName(), dto.getFieldName());
        addChange(lines, "类型", current.getFieldType(), dto.getFieldType());
        // The flags are compared after rendering through BusinessMetaTools.yesNo, so two values
        // that render the same count as unchanged.
        addChange(lines, "必填", BusinessMetaTools.yesNo(current.getRequired()), BusinessMetaTools.yesNo(dto.getRequired()));
        addChange(lines, "列表显示", BusinessMetaTools.yesNo(current.getListVisible()), BusinessMetaTools.yesNo(dto.getListVisible()));
        addChange(lines, "可搜索", BusinessMetaTools.yesNo(current.getQueryable()), BusinessMetaTools.yesNo(dto.getQueryable()));
        addChange(lines, "名称字段", BusinessMetaTools.yesNo(current.getIsTitle()), BusinessMetaTools.yesNo(dto.getIsTitle()));
        // 选项以可读的「value=label」形式汇报，而不是原样回显 JSON。
        addChange(lines, "选项", optionValuesText(current.getOptionsJson()), optionValuesText(dto.getOptionsJson()));
        addChange(lines, "校验正则", current.getPattern(), dto.getPattern());
        addChange(lines, "长度上限", numText(current.getMaxLength()), numText(dto.getMaxLength()));
        addChange(lines, "默认值", current.getDefaultValue(), dto.getDefaultValue());
        addChange(lines, "表单项顺序", numText(current.getSortOrder()), numText(dto.getSortOrder()));
        return lines;
    }

    /** 值（去掉首尾空白后）有变化时追加一行「栏：旧 → 新」。 */
    static void addChange(List<String> lines, String label, String before, String after) {
        // Trimming makes null, empty and whitespace-only values equal, and hides differences that
        // are only leading or trailing spaces.
        String b = StrUtil.trimToEmpty(before);
        String a = StrUtil.trimToEmpty(after);
        if (a.equals(b)) {
            return;
        }
        // Each side is shortened with brief to 40, and an empty side shows as （空）. The "- " prefix
        // is what fieldUpdateSummary later strips.
        lines.add("- " + label + "：" + (b.isEmpty() ? "（空）" : BusinessMetaTools.brief(b, 40))
                + " → " + (a.isEmpty() ? "（空）" : BusinessMetaTools.brief(a, 40)));
    }

    /** 改动汇报段：逐栏列出，超过上限的栏只给个数；没有改动时给出无变化说明。 */
    static String changeText(List<String> changes, int given) {
        if (changes == null || changes.isEmpty()) {
            return noChangeText(given);
        }
        StringBuilder sb = new StringBuilder("实际改动的栏：\n");
        // At most CHANGE_MAX_LINES lines are listed; with 15 changes, 12 are shown and then "另有 3
        // 栏".
        int shown = Math.min(changes.size(), CHANGE_MAX_LINES);
        for (int i = 0; i < shown; i++) {
            sb.append(changes.get(i)).append('\n');
        }
        if (changes.size() > shown) {
            sb.append("- …另有 ").append(changes.size() - shown).append(" 栏一并改动\n");
        }
        sb.append("没提到的栏都还是原来的值。");
        return sb.toString();
    }

    /**
     * 没有任何一栏实际变化时的说明：given 为显式给出的栏数，为 0 时提示没认出任何要改的栏，为负时只给简短说明。
     */
    static String noChangeText(int given) {
        // The given count selects the wording. A negative count gives only the short note; zero
        // means no column was recognized, only the locating id; a positive count means the given
        // values matched the stored ones.
        if (given < 0) {
            return "本次没有一栏实际发生变化，定义保持原样。";
        }
        if (given == 0) {
            return "本次没有一栏实际发生变化：这次请求里没认出任何一栏要修改的内容（只拿到定位用的 id），于是每一栏都按现行定义回填、原样写回。\n"
                    + "不要把这句读成「这些栏改不动」：没被认出来的参数等于<b>没传</b>，不等于被拒；请对照工具参数名把要改的那几栏重发一次。";
        }
        return "本次没有一栏实际发生变化：显式给出的 " + given + " 栏取值与现行定义相同，定义保持原样。\n"
                + "这一句只说明「这次没改到东西」；要是其中某一栏你确实想改成别的值，先确认那个键名在工具参数里存在（回执里若有「参数核对」那一段，问题就出在那几个键上）。";
    }

    /** 「[{label,value}]」JSON → 「value=label,…」的可读短形态；解析不了时原样返回。 */
    static String optionValuesText(String optionsJson) {
        // A blank input returns null, which addChange then treats as empty.
        String raw = StrUtil.trimToNull(optionsJson);
        if (raw == null) {
            return null;
        }
        try {
            JSONArray array = JSONUtil.parseArray(raw);
            List<String> items = new ArrayList<>(array.size());
            for (Object element : array) {
                // Each value is trimmed, and the label is dropped when it is missing or equal to
                // the value; for example, [{"label":"红","value":"r"},{"value":"g"}] becomes
                // "r=红,g". Elements that are not objects keep their string form.
                if (element instanceof JSONObject obj) {
                    String value = StrUtil.trimToEmpty(obj.getStr("value"));
                    String label = StrUtil.trimToNull(obj.getStr("label"));
                    items.add(label == null || label.equals(value) ? value : value + "=" + label);
                } else if (element != null) {
                    items.add(StrUtil.trimToEmpty(String.valueOf(element)));
                }
            }
            // An array that yields no items returns null, so "[]" and an absent option list
            // compare as equal.
            return items.isEmpty() ? null : String.join(",", items);
        } catch (Exception e) {
            // Unparseable text is returned trimmed, so invalid JSON is still compared as plain
            // text instead of failing the receipt.
            return raw;
        }
    }

    /** 请求没给值时沿用现值，以便比较时不把「保持原样」报成改动。 */
    static String effectiveCode(String requested, String current) {
        // A blank request counts as not given, so the comparison sees the current value and
        // reports nothing.
        return StrUtil.isNotBlank(requested) ? requested : current;
    }

    static String parentText(String parentId) {
        String trimmed = StrUtil.trimToNull(parentId);
        // The value is trimmed before the root check, so " 0 " also renders as "顶级".
        return trimmed == null || ROOT_PARENT_ID.equals(trimmed) ? "顶级" : trimmed;
    }

    static String numText(Integer value) {
        // Null is kept as null rather than turned into "null", so a missing number compares as
        // empty.
        return value == null ? null : String.valueOf(value);
    }

    /** 字段占用搜索槽位时的旁注，未占用时为空串。 */
    static String slotHint(BusinessFieldEntity field) {
        // Returns an empty string rather than null, so callers can append the hint
        // unconditionally.
        return StrUtil.isBlank(field.getSlot()) ? "" : " · 占用搜索槽位 " + field.getSlot();
    }
}
