/*
 * Validates the shape of batch-write arguments for groups, functions, fields, field updates and
 * function publishing, before anything is written. Each batch method walks its whole list, appends
 * one human-readable Chinese message per problem, and then runs list-wide checks for duplicates
 * and batch size. The shared helpers findDuplicate, batchSizeProblem, optionArraysProblem and
 * missingFieldColumns feed these lists. precheckText turns a finished list into a single report,
 * or into null when the list is empty. No state is kept between calls, so the methods can be
 * called in any order.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量写入入参的结构预检 —— <b>整批入参一次收齐所有结构问题</b>。
 *
 * <p>检查的是结构问题：超批量上限、清单内重复编码/ID、必填项缺失、选项双数组不成对等。
 * 本类纯函数、无状态：一边跑一边收齐问题，返回一段逐项列出（且带名字）的预检报文 ——
 * 没问题就返回 null。
 */
final class BusinessMetaWritePrecheck {

    /** 一次批量写入的硬上限。 */
    static final int BATCH_ENTRIES_MAX = 20;

    /** 预检报文里逐项列出的问题上限，超出的只报条数。 */
    static final int PRECHECK_MAX_LINES = 6;

    private BusinessMetaWritePrecheck() {
    }

    /**
     * Returns early with a fixed message when the list is null or empty; otherwise collects every
     * problem and returns null only when there is none.
     */
    static String groupBatchProblem(List<BusinessGroupParam> groups) {
        if (groups == null || groups.isEmpty()) {
            return "groups 不能为空：批量新建至少要说清要建哪几个分组。";
        }
        List<String> problems = new ArrayList<>();
        // Here the batch size counts groups alone, because a group carries no nested items that
        // would need their own writes.
        addIfProblem(problems, batchSizeProblem(groups.size(), "分组 " + groups.size() + " 条"));
        List<String> codes = new ArrayList<>(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            BusinessGroupParam p = groups.get(i);
            if (p == null) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null) + "是一个空的项：清单里每一项都得是一个完整的分组。");
                codes.add(null);
                continue;
            }
            if (StrUtil.isBlank(p.getGroupName())) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null) + "缺 groupName：新建时不给名字就没有可建的那一行，左树上显示的就是它。");
            }
            // Blank or null codes are still collected; findDuplicate skips them, so only repeated
            // non-blank codes are reported.
            codes.add(p.getGroupCode());
        }
        addIfProblem(problems, duplicatedCodeProblem(codes, "groupCode"));
        return precheckText(problems);
    }

    /**
     * A function and each of its nested fields each count as one write, so the size check runs
     * after the loop once all fields are counted.
     */
    static String functionBatchProblem(List<BusinessFunctionParam> functions) {
        if (functions == null || functions.isEmpty()) {
            return "functions 不能为空：批量新建至少要说清要建哪几个功能。";
        }
        List<String> problems = new ArrayList<>();
        List<String> codes = new ArrayList<>(functions.size());
        int fieldCount = 0;
        for (int i = 0; i < functions.size(); i++) {
            BusinessFunctionParam p = functions.get(i);
            if (p == null) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null) + "是一个空的项：清单里每一项都得是一个完整的功能。");
                codes.add(null);
                continue;
            }
            if (StrUtil.isBlank(p.getGroupId())) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, p.getFunctionName())
                        + "缺 groupId：功能必须挂在一个启用中的分组下，服务端没有默认分组可退。");
            }
            if (StrUtil.isBlank(p.getFunctionName())) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null)
                        + "缺 functionName：卡片标题与数据页表头都用它，没有名字的功能没法用。");
            }
            codes.add(p.getFunctionCode());
            // A null field list is treated as empty, so it adds nothing to the count and produces
            // no field problems.
            List<BusinessFieldParam> fields = p.getFields() == null ? List.<BusinessFieldParam>of() : p.getFields();
            fieldCount += fields.size();
            // The prefix names the owning function, so a field problem reads as belonging to item
            // i of this batch.
            problems.addAll(fieldItemsProblem(fields,
                    BusinessMetaWriteReceipt.describeItem(i, p.getFunctionName()) + "的字段里，"));
        }
        // For example, 3 functions with 6 fields each give 3 + 18 = 21 entries, which is over the
        // limit of 20 and is rejected even though only 3 functions were listed.
        int entries = functions.size() + fieldCount;
        addIfProblem(problems, batchSizeProblem(entries,
                "功能 " + functions.size() + " 个 + 字段 " + fieldCount + " 个"));
        addIfProblem(problems, duplicatedCodeProblem(codes, "functionCode"));
        return precheckText(problems);
    }

    static String fieldBatchProblem(List<BusinessFieldParam> fields) {
        if (fields == null || fields.isEmpty()) {
            return "fields 不能为空：批量加字段至少要说清要加哪几栏。";
        }
        List<String> problems = new ArrayList<>(fieldItemsProblem(fields, "这批字段里，"));
        addIfProblem(problems, batchSizeProblem(fields.size(), "字段 " + fields.size() + " 条"));
        return precheckText(problems);
    }

    /**
     * Update items need both locating IDs, consistent option arrays, at least one real column to
     * change, at most one title field per function, and no repeated fieldId.
     */
    static String fieldUpdateBatchProblem(List<BusinessFieldUpdateParam> items) {
        if (items == null || items.isEmpty()) {
            return "fields 不能为空：批量改字段至少要说清改哪几条、各改哪几栏。";
        }
        List<String> problems = new ArrayList<>();
        List<String> ids = new ArrayList<>(items.size());
        // isTitle 标的是每个功能的"名称字段"：一个功能只能有一条为 true，
        // 同一批里给了多条时后一条会无声顶掉前一条，所以按功能计数。
        java.util.Map<String, Integer> titlesPerFunction = new java.util.LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            BusinessFieldUpdateParam p = items.get(i);
            if (p == null) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null) + "是一个空的项：清单里每一条都得是一条完整的字段修改。");
                // A null placeholder keeps ids aligned with item positions, so duplicate positions
                // match the user's numbering.
                ids.add(null);
                continue;
            }
            String label = BusinessMetaWriteReceipt.describeUpdateItem(i, p);
            // 定位：fieldId 与 functionId 缺一样都动不了手
            if (StrUtil.isBlank(p.getFieldId())) {
                problems.add(label + "缺 fieldId：修改必须先定位是哪一条字段（取自 business_function_fields 的「字段 ID」列，字段编码是可以改的，不能当稳定的把手）。");
            }
            if (StrUtil.isBlank(p.getFunctionId())) {
                problems.add(label + "缺 functionId：本工具要先按功能把这条字段的现行定义读回来，才谈得上只改你传进来的那几栏；"
                        + "而唯一带归属校验的字段读路径是按功能取的。");
            }
            String optionProblem = optionArraysProblem(p);
            if (optionProblem != null) {
                problems.add(label + "：" + optionProblem);
            }
            // The ID is trimmed here, and findDuplicate trims again, so " f1" and "f1" count as
            // the same field.
            ids.add(StrUtil.trimToNull(p.getFieldId()));
            // fieldId + functionId 只用来定位，不是要改的内容 —— 只给它们的一项一栏都不会改，在预检就拦下
            if (BusinessMetaTools.givenColumnCount(p, "functionId", "fieldId") == 0) {
                problems.add(label + "除了定位用的两个 ID 什么都没给：那一次一栏都不会改。"
                        + "未识别的参数等于没传，不等于被拒 —— 请照工具参数名说要改哪几栏，"
                        + "或者把这条从清单里去掉。");
            }
            if (Boolean.TRUE.equals(p.getIsTitle()) && StrUtil.isNotBlank(p.getFunctionId())) {
                // Only items that have a functionId are counted, and the key is trimmed so spacing
                // variants land in the same bucket.
                titlesPerFunction.merge(p.getFunctionId().trim(), 1, Integer::sum);
            }
        }
        // The map is a LinkedHashMap, so these messages come out in the order each function first
        // appeared.
        titlesPerFunction.forEach((functionId, count) -> {
            if (count > 1) {
                problems.add("功能 " + functionId + " 这一批里有 " + count + " 条把 isTitle 给了 true：名称字段每个功能恰好一个，"
                        + "服务端会拿后一条顶掉前一条，不报错也不提醒 —— 请只留一条。");
            }
        });
        addIfProblem(problems, duplicatedFieldIdProblem(ids));
        addIfProblem(problems, batchSizeProblem(items.size(), "字段修改 " + items.size() + " 条"));
        return precheckText(problems);
    }

    static String functionPublishBatchProblem(List<String> functionIds) {
        if (functionIds == null || functionIds.isEmpty()) {
            return "functionIds 不能为空：批量发布至少要说清要发哪几个功能（来自 business_function_list）。";
        }
        List<String> problems = new ArrayList<>();
        List<String> ids = new ArrayList<>(functionIds.size());
        for (int i = 0; i < functionIds.size(); i++) {
            // A blank entry becomes null but is still added, so later indices keep their positions
            // for atPair.
            String id = StrUtil.trimToNull(functionIds.get(i));
            ids.add(id);
            if (id == null) {
                problems.add(BusinessMetaWriteReceipt.describeItem(i, null) + "是一个空的 ID：发布是按 ID 落在一行上的，这一条既不会被跳过也不会被猜出来—— "
                        + "请把它从清单里去掉。");
            }
        }
        // Only the first repeated ID is reported, even when several IDs repeat.
        Duplicate hit = findDuplicate(ids);
        if (hit != null) {
            problems.add("有两条要发布同一个功能 ID「" + hit.value() + "」" + atPair(hit.first(), hit.second())
                    + "：那一行不会被发两次（发布是幂等的），但确认卡上会出现两行同样的功能，"
                    + "而用户数不出这一次到底发了几个 —— 请把清单去重。");
        }
        addIfProblem(problems, batchSizeProblem(functionIds.size(), "功能发布 " + functionIds.size() + " 条"));
        return precheckText(problems);
    }

    /**
     * 批量改字段清单的重复 fieldId 检测 —— 同一条改两遍，后一条把前一条盖掉，
     * 确认卡上两条都像是生效了。
     */
    static String duplicatedFieldIdProblem(List<String> ids) {
        // As in the other duplicate checks, at most one duplicate is reported per call.
        Duplicate hit = findDuplicate(ids);
        return hit == null ? null
                : "有两条改的是同一个字段 ID「" + hit.value() + "」" + atPair(hit.first(), hit.second())
                        + "：后一条会把前一条盖掉，而确认卡上两条都像是生效了 —— 请合成一条。";
    }

    /**
     * 清单级重复值定位：去掉首尾空白后比较，空值跳过；返回第一处重复，没有则返回 null。
     */
    static Duplicate findDuplicate(List<String> rawIds) {
        // putIfAbsent returns the index already stored for a repeated key. For example, [" a",
        // "b", "a"] stores a→0 and b→1, then hits "a" at index 2 and returns Duplicate("a", 0, 2).
        Map<String, Integer> firstAt = new LinkedHashMap<>();
        for (int i = 0; i < rawIds.size(); i++) {
            String id = StrUtil.trimToNull(rawIds.get(i));
            if (id == null) {
                continue;
            }
            Integer first = firstAt.putIfAbsent(id, i);
            if (first != null) {
                return new Duplicate(id, first, i);
            }
        }
        return null;
    }

    /** 清单级重复定位结果：重复值 + 首次/再次出现的下标。 */
    record Duplicate(String value, int first, int second) {
    }

    /** 重复项定位尾注：用 1 起序点名，与用户口中"第几条"一致。 */
    static String atPair(int first, int second) {
        // Converts 0-based indices to 1-based. For example, first=0 and second=2 yield "（第 1 条与第 3
        // 条）".
        return "（第 " + (first + 1) + " 条与第 " + (second + 1) + " 条）";
    }

    /**
     * 字段项集的结构问题：单个项 null、编码/名称/类型必填、选项双数组、项集内重复编码、
     * isTitle 多于一条 —— 一次全部列出。
     */
    static List<String> fieldItemsProblem(List<BusinessFieldParam> fields, String where) {
        // Returns a list, never null, so callers can addAll it directly; a null or empty input
        // yields an empty list.
        List<String> problems = new ArrayList<>();
        if (fields == null || fields.isEmpty()) {
            return problems;
        }
        List<String> codes = new ArrayList<>(fields.size());
        int titles = 0;
        for (BusinessFieldParam p : fields) {
            // Every item adds exactly one entry to codes, null items included, so codes.size()
            // before the add equals this item's 0-based position.
            int index = codes.size();
            if (p == null) {
                problems.add(where + BusinessMetaWriteReceipt.describeItem(index, null) + "是一个空的项。");
                codes.add(null);
                continue;
            }
            String missing = missingFieldColumns(p);
            if (missing != null) {
                problems.add(where + BusinessMetaWriteReceipt.describeItem(index, p.getFieldName()) + "：" + missing);
            }
            String optionProblem = optionArraysProblem(p);
            if (optionProblem != null) {
                problems.add(where + BusinessMetaWriteReceipt.describeItem(index, p.getFieldName()) + "：" + optionProblem);
            }
            codes.add(p.getFieldCode());
            if (Boolean.TRUE.equals(p.getIsTitle())) {
                titles++;
            }
        }
        addIfProblem(problems, duplicatedCodeProblem(codes, "fieldCode"));
        // Unlike fieldUpdateBatchProblem, titles here are counted across the whole item set,
        // because all of these fields go to one function.
        if (titles > 1) {
            problems.add(where + "有 " + titles + " 条把 isTitle 给了 true：名称字段每个功能恰好一个，"
                    + "服务端会拿后一条顶掉前一条，不报错也不提醒 —— 请只留一条（或者都不给）。");
        }
        return problems;
    }

    /**
     * 单条新建字段的必填校验：先要 {@code functionId}，再查编码/名称/类型是否齐全。
     */
    static String requiredFieldProblem(BusinessFieldSaveRequest req) {
        // The function ID is checked first and returned on its own, so missing columns are only
        // reported once it is present.
        if (StrUtil.isBlank(req.getFunctionId())) {
            return "functionId 不能为空：字段必须挂在某个功能下（来自 business_function_list），"
                    + "没有它连槽位该按哪一批字段算都不知道。";
        }
        // req is passed where a BusinessFieldParam is expected, so the same three-column check
        // applies to single saves and batch items.
        String missing = missingFieldColumns(req);
        return missing == null ? null : "新建字段" + missing;
    }

    /**
     * 单条字段定位必填（两个把手缺一不可）：{@code fieldId} 管稳定定位 —— 来自
     * {@code business_function_fields} 的「字段 ID」列，{@code functionId} 管按功能读回现行定义。
     */
    static String locateFieldProblem(BusinessFieldUpdateParam req) {
        // Checks are ordered and each returns on failure, so at most one of the two messages comes
        // back.
        if (StrUtil.isBlank(req.getFieldId())) {
            return "fieldId 不能为空：请从 business_function_fields 取「字段 ID」列"
                    + "（字段编码是可以改的，不能拿来当稳定的把手）。";
        }
        if (StrUtil.isBlank(req.getFunctionId())) {
            return "functionId 不能为空：本工具要先按功能把这条字段的现行定义读回来"
                    + "（才谈得上只改你传的那几栏），而唯一带归属判定的字段读路径是按功能取的。";
        }
        return null;
    }

    /**
     * 字段项三个必填栏的缺失点名：fieldCode（存值用的键）/ fieldName（表单里那一栏显示
     * 的名字）/ fieldType（类型）。
     *
     * @return 缺项点名文案（项是 null 时返回"空的项"文案）；三者俱全时返回 null
     */
    static String missingFieldColumns(BusinessFieldParam p) {
        // Returns null only when all three columns are non-blank; each missing column is named
        // once in a fixed order: code, name, type.
        if (p == null) {
            return "是一个空的项：清单里每一项都得是一个完整的字段。";
        }
        List<String> missing = new ArrayList<>(3);
        if (StrUtil.isBlank(p.getFieldCode())) {
            missing.add("fieldCode（存值用的键，小写字母开头、由小写字母/数字/下划线组成）");
        }
        if (StrUtil.isBlank(p.getFieldName())) {
            missing.add("fieldName（表单里那一栏显示的名字）");
        }
        if (StrUtil.isBlank(p.getFieldType())) {
            missing.add("fieldType（类型，如 TEXT / NUMBER / SELECT）");
        }
        return missing.isEmpty() ? null
                : "还缺这几栏：" + String.join("、", missing)
                        + "。服务端不会替谁猜一个编码或类型 —— 猜出来的定义之后没人知道它是怎么来的。";
    }

    /** 一批要落库的动作数超过上限时的问题文案；未超限返回 null。 */
    static String batchSizeProblem(int entries, String what) {
        // The limit is inclusive, so exactly 20 entries passes and 21 fails.
        if (entries <= BATCH_ENTRIES_MAX) {
            return null;
        }
        return "这一批要落 " + entries + " 次库（" + what
                + "），超过一次的上限 20：条目多到这张确认卡已经说不清要建什么了。"
                + "请分成几次调用（每次不超过 20 个动作），或者让用户在页面的字段设计器里配。";
    }

    /** 清单内重复编码的问题文案；没有重复返回 null。 */
    static String duplicatedCodeProblem(List<String> codes, String column) {
        // column only names the attribute inside the message; the check itself is the same
        // trimmed, blank-skipping duplicate search.
        Duplicate hit = findDuplicate(codes);
        return hit == null ? null
                : "有两条用了同一个 " + column + "「" + hit.value() + "」" + atPair(hit.first(), hit.second())
                        + "：服务端按整个组织查重，后一条一定会被拒，而那时前面那条已经写进库里了。";
    }

    /**
     * 字段选项双数组校验。
     *
     * <p>规则：optionValues 空 → optionLabels 必须也空（标签是值的呈现、单独不成选项）；
     * 非空 → optionLabels 空（界面按取值显示）或与值等长（逐位对应）。
     *
     * @return 错误文案（不带上下文前缀的消息片段）；null = 双数组合法
     */
    static String optionArraysProblem(BusinessFieldParam param) {
        // A null item is treated as having no options, because null items are reported elsewhere.
        if (param == null) {
            return null;
        }
        List<String> values = param.getOptionValues();
        List<String> labels = param.getOptionLabels();
        boolean noValues = values == null || values.isEmpty();
        boolean noLabels = labels == null || labels.isEmpty();
        // For example, values=[] with labels=["红"] is rejected, while values=[] with labels=null
        // passes.
        if (noValues) {
            return noLabels ? null
                    : "optionLabels 给了但 optionValues 是空的：选项的取值与显示名要成对给，"
                            + "光有显示名存不成一个选项。";
        }
        // Labels are optional. For example, values=["r","g"] with labels=null passes, but with
        // labels=["红"] it fails with a 2-versus-1 message.
        if (!noLabels && labels.size() != values.size()) {
            return "optionValues 有 " + values.size() + " 项，optionLabels 却有 " + labels.size()
                    + " 项：两个数组按位置一一对应，长度必须一致。某几项不想另给显示名就把"
                    + " optionLabels 整条去掉（界面会按取值显示）。";
        }
        return null;
    }

    /**
     * 拼「这一批有 N 处问题」预检报文（逐项列出、带名字）。
     *
     * @return 报文；无问题返回 null
     */
    static String precheckText(List<String> problems) {
        // The header counts every problem, including any that are cut from the list below.
        return precheckText(problems, "这批入参有 " + problems.size() + " 处问题：");
    }

    /** {@link #precheckText(List)} 的标题可覆盖版。 */
    static String precheckText(List<String> problems, String header) {
        // An empty list means the batch passed, so null, not an empty report, is what callers
        // should test for.
        if (problems.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(header).append('\n');
        // For example, 9 problems show the first 6 in order, followed by a line saying 3 more were
        // not listed.
        int shown = Math.min(problems.size(), PRECHECK_MAX_LINES);
        for (int i = 0; i < shown; i++) {
            sb.append("- ").append(problems.get(i)).append('\n');
        }
        if (problems.size() > shown) {
            sb.append("- …另有 ").append(problems.size() - shown).append(" 处同类问题没有列出\n");
        }
        sb.append("请把这些改完之后整批重发一次。");
        return sb.toString();
    }

    /**
     * Lets single-result checks, which return null for "no problem", be added without a null test
     * at each call site.
     */
    private static void addIfProblem(List<String> problems, String problem) {
        if (problem != null) {
            problems.add(problem);
        }
    }
}
