/*
 * Implements six copilot write tools for business field definitions: create, batch create, update,
 * batch update, disable and enable. Every tool runs the same way: an identity check on the
 * context, then parameter prechecks from BusinessMetaWritePrecheck, then a call to the inherited
 * businessFieldService, then a text receipt assembled with BusinessMetaWriteReceipt and
 * fieldTableNow. Errors never propagate: each one is logged with org and ids and returned as
 * ToolCallResult.failure. Updates first read the current row through findField, which binds
 * fieldId to functionId and org, and then merge in only the supplied columns. Batch tools validate
 * the whole batch before the first write, then write item by item and stop at the first rejection,
 * reporting what is already persisted.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 智能助手写工具：业务字段的新建、批量新建、修改、批量修改、停用与启用。
 *
 * <p>每个工具都要用户确认（hitl）后才执行；{@code functionId}+{@code fieldId} 必须成对指向同一条字段，
 * 批量工具先整批预检，预检不过一条都不写。
 */
@Slf4j
@CopilotToolProvider(
        category = "business_meta",
        categoryLabel = "业务对象定义")
public class BusinessFieldWriteToolProvider extends AbstractBusinessMetaWriteToolProvider {

    /**
     * Creates one field under the request's functionId. The checks run in a fixed order: identity,
     * rejection of a supplied fieldId, required columns, option-array pairing, and only then the
     * service write. Any failure before the write leaves the database untouched.
     */
    @CopilotTool(displayName = "新建业务字段", hitl = true,
            riskLevel = "medium",
            description = "给一个业务功能加一栏采集项。functionId、fieldCode、fieldName、fieldType 都必填\n" +
                    "（后三个是新建的硬要求：服务端不会替谁猜一个编码或类型）。\n" +
                    "选项型字段（SELECT / MULTI_SELECT）必须给 optionValues，optionLabels 可空、按位置配对。\n" +
                    "queryable=true 时它会占一个同类型搜索槽位，而每类槽位个数有限\n" +
                    "（先看 business_function_fields 末尾那条占用条），占不到会当场报错。\n" +
                    "TEXTAREA、MULTI_SELECT、SWITCH 开不了搜索（没有对应的索引列）。\n" +
                    "isTitle=true 会把同功能其余字段的名称位自动让出来（名称字段恰好一个）。\n" +
                    "草稿功能也能加字段，加字段不会回溯改存量数据 —— 老记录那一栏就是空的。")
    public ToolCallResult business_field_create(CopilotToolContext ctx, BusinessFieldSaveRequest request) {
        // A non-null message means the context cannot be used for writing. It is returned verbatim
        // before any request data is looked at.
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        // A null request becomes an empty one, so the prechecks below report the missing columns
        // as text instead of failing on a null reference.
        BusinessFieldSaveRequest req = request == null ? new BusinessFieldSaveRequest() : request;
        Long orgId = ctx.getOrgId();

        // Only a non-blank fieldId is rejected; null, empty or whitespace-only values pass,
        // because isNotBlank treats them alike.
        if (StrUtil.isNotBlank(req.getFieldId())) {
            return ToolCallResult.failure(
                    "business_field_create 不接受 fieldId：给字段 ID 是要改那一条，请用 business_field_update。"
                            + "带着 ID 新建会把已有那条字段的定义覆盖掉。");
        }
        // Each precheck returns the first problem as user-facing text, or null when the request
        // passes.
        String missing = BusinessMetaWritePrecheck.requiredFieldProblem(req);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        String optionProblem = BusinessMetaWritePrecheck.optionArraysProblem(req);
        if (optionProblem != null) {
            return ToolCallResult.failure(optionProblem);
        }
        try {
            BusinessFieldDto dto = BusinessMetaWriteMerge.toFieldDto(req);
            // This is set after toFieldDto, so the trimmed value wins over whatever the conversion
            // produced; for example " 12 " becomes "12", and an all-blank id becomes null.
            dto.setFunctionId(StrUtil.trimToNull(req.getFunctionId()));
            // Service-side rejections, such as no free search slot of the field's type, surface as
            // exceptions and are turned into the failure text below.
            BusinessFieldEntity created = businessFieldService.createField(dto, orgId);
            // The function name and the field table are looked up from the created entity's stored
            // functionId rather than the raw request text, so the receipt describes what was
            // actually persisted.
            String functionName = functionNameOf(created.getFunctionId(), orgId);
            return ToolCallResult.success("已给功能「" + functionName + "」添加字段「"
                    + created.getFieldName() + "」（id=" + created.getId()
                    + " · 编码 " + created.getFieldCode() + BusinessMetaWriteReceipt.slotHint(created) + "）。\n"
                    + fieldTableNow(BusinessIdCodec.toText(created.getFunctionId()), orgId,
                    "要看最新字段定义，调 business_function_fields。"));
        } catch (Exception e) {
            // The exception is logged with its stack trace, while the caller only sees its message
            // plus a pointer to the slot occupancy line.
            log.warn("[BusinessMetaWrite] business_field_create 失败: functionId={}, fieldCode={}, orgId={}",
                    req.getFunctionId(), req.getFieldCode(), orgId, e);
            return ToolCallResult.failure("添加字段失败：" + e.getMessage()
                    + "；若提到槽位不够，请从 business_function_fields 的占用条看是哪一类满了。");
        }
    }

    /**
     * Adds several fields to one function. The batch-level functionId is mandatory, the whole list
     * is prechecked, and the function is read once, all before anything is written.
     */
    @CopilotTool(displayName = "批量新建业务字段", hitl = true,
            riskLevel = "medium",
            description = "一次给同一个功能加多栏采集项（functionId 在批次上，整批字段都落到它下面）。\n" +
                    "每一条的 fieldCode / fieldName / fieldType 都必填（服务端不会替谁猜一个编码或类型）；\n" +
                    "选项型字段逐条给 optionValues；isTitle 最多给一条（名称字段每个功能恰好一个）。\n" +
                    "<b>先整批预检，要拒就一条都不写</b>：缺那三栏、编码在本批里重了、两个选项数组对不上、\n" +
                    "给了两条 isTitle、条数超上限 —— 都会一次说完并整批拒掉；本工具还会先把这个功能读一次，\n" +
                    "好在写入之前就把「功能不存在或不属于本组织」说清楚。\n" +
                    "预检过了之后是<em>逐条落库</em>（服务端没有批量写入口）：第 k 条被拒时，前 k-1 条已经在库里，\n" +
                    "回执会列出已建好的、失败在哪一条；那种情况<em>不要重跑整批</em>，只把剩下的那几条再发一次。\n" +
                    "queryable=true 会占一个同类型搜索槽位而每类个数有限（先看 business_function_fields\n" +
                    "末尾那条占用条），占不到会当场报错。TEXTAREA、MULTI_SELECT、SWITCH 开不了搜索。")
    public ToolCallResult business_field_create_batch(CopilotToolContext ctx,
                                                      BusinessFieldBatchRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFieldBatchRequest req = request == null ? new BusinessFieldBatchRequest() : request;
        Long orgId = ctx.getOrgId();
        // Only the batch carries functionId; individual items are never consulted for it, so every
        // field in the batch lands under this one function.
        String functionId = StrUtil.trimToNull(req.getFunctionId());
        if (functionId == null) {
            return ToolCallResult.failure(
                    "functionId 不能为空：一批字段是给同一个功能加栏，没有它就不知道这些栏要落到哪一个功能上"
                            + "（也没法算它还剩几个搜索槽位）。");
        }
        // A null list is treated as empty, and fieldBatchProblem alone decides whether an empty or
        // oversized batch is acceptable.
        List<BusinessFieldParam> fields = req.getFields() == null ? List.of() : req.getFields();
        // A non-null result rejects the batch before any read or write, which is why the suffix
        // can promise that nothing has been written yet.
        String precheck = BusinessMetaWritePrecheck.fieldBatchProblem(fields);
        if (precheck != null) {
            return ToolCallResult.failure(precheck + "（此刻还没有写入任何东西。）");
        }
        // Declared final and assigned inside the try; the catch always returns, so the variable is
        // definitely assigned past this block.
        final BusinessFunctionEntity function;
        try {
            // 先读一次功能：不存在或不属于本组织时，在第一条写入之前就失败
            function = businessFunctionService.getFunctionDetail(functionId, orgId);
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_field_create_batch 取功能失败: functionId={}, orgId={}",
                    functionId, orgId, e);
            return ToolCallResult.failure("先没找到功能 " + functionId + "："
                    + e.getMessage() + "（此刻还没有写入任何东西。）"
                    + "请从 business_function_list 取功能 ID 再试（它只会列本组织自己的功能）。");
        }

        // The receipt header is built before any write, so a partial failure still begins by
        // naming the function and the total number of fields requested.
        StringBuilder sb = new StringBuilder();
        sb.append("给功能「").append(function.getFunctionName()).append("」（id=").append(functionId)
                .append("）一次加 ").append(fields.size()).append(" 个字段：");
        // appendCreatedFields writes the fields in list order, appends its lines to sb, and
        // returns how many were created. The note passed in warns against resubmitting the whole
        // batch once some rows exist.
        int built = appendCreatedFields(sb, fields, functionId, orgId, "business_field_create_batch",
                "\n功能 " + functionId + " 与上面那些字段都已经在库里了，<b>不要重跑 business_field_create_batch 整批</b>"
                        + "（那会把已经建好的那几条重复提交）；只把没建上的那几条再发一次即可（functionId="
                        + functionId + "，或逐条 business_field_create）。");
        // A count below the list size means the run stopped partway, yet earlier rows are already
        // stored. For example, with 5 fields and the third rejected, built is 2 and the failure
        // text lists those two.
        if (built < fields.size()) {
            return ToolCallResult.failure(sb.toString());
        }
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Changes one field and leaves every column not supplied at its current value. Both ids are
     * required so the read goes through the ownership-checked path.
     */
    @CopilotTool(displayName = "修改业务字段", hitl = true,
            riskLevel = "high",
            description = "改一栏字段的定义。<b>只改你传进来的那几栏，没传的栏保持原样</b>\n" +
                    "（工具会先把这条字段的现行定义读回来，再提交整张表单）。\n" +
                    "functionId 与 fieldId 都必填：fieldId 来自 business_function_fields 的「字段 ID」列\n" +
                    "（字段编码会被改，不是稳定的把手），functionId 用来走那条带归属校验的读路径；\n" +
                    "两者配不上会被拒 —— 字段不能改挂到别的功能，存量值对新功能没有任何意义。\n" +
                    "三个必须让人知道的后果，说清楚再提交：\n" +
                    "<b>改 fieldCode 不会搬存量数据</b>：它是记录里存值用的键，旧记录仍按旧键存着，\n" +
                    "界面上那一栏会显示成一个对不上号的裸键名；只想换给人看的名字请改 fieldName。\n" +
                    "<b>改 fieldType 不会转换存量值</b>：只影响之后的写入与校验，\n" +
                    "旧值按新类型解释不出来时列表与详情会显示得奇怪。\n" +
                    "把 queryable 打开会占一个搜索槽位；关掉会释放它并清掉那一列的存量检索值\n" +
                    "（记录本身的值还在，但要重新保存过一次才又搜得到）。\n" +
                    "名称字段（isTitle）设为 true 会自动把同功能其余字段的名称位清零。")
    public ToolCallResult business_field_update(CopilotToolContext ctx, BusinessFieldSaveRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFieldSaveRequest req = request == null ? new BusinessFieldSaveRequest() : request;
        Long orgId = ctx.getOrgId();

        // Ensures fieldId and functionId are present before any parsing; without this, the trim
        // call on the next step could hit a null.
        String locateProblem = BusinessMetaWritePrecheck.locateFieldProblem(req);
        if (locateProblem != null) {
            return ToolCallResult.failure(locateProblem);
        }
        String optionProblem = BusinessMetaWritePrecheck.optionArraysProblem(req);
        if (optionProblem != null) {
            return ToolCallResult.failure(optionProblem);
        }
        try {
            // The fieldId is trimmed and parsed into the codec's id form, then findField resolves
            // it together with functionId and orgId. A parse failure or an id mismatch throws and
            // ends in the catch block without writing.
            BusinessFieldEntity current = findField(BusinessIdCodec.parse(req.getFieldId().trim(), "字段 ID"),
                    req.getFunctionId(), orgId);
            // The merge starts from the current row, so only columns present in req overwrite
            // stored values.
            BusinessFieldDto dto = BusinessMetaWriteMerge.mergedFieldDto(current, req);
            BusinessFieldEntity updated = businessFieldService.updateField(dto, orgId);
            // Changes are diffed between the pre-write row and the merged dto, not the service's
            // returned entity. givenColumnCount then counts the supplied columns, excluding the
            // two ids, for changeText.
            List<String> changes = BusinessMetaWriteReceipt.fieldChanges(current, dto);
            return ToolCallResult.success("已更新字段「" + updated.getFieldName() + "」（id="
                    + updated.getId() + " · 编码 " + updated.getFieldCode()
                    + BusinessMetaWriteReceipt.slotHint(updated) + "）。\n"
                    + BusinessMetaWriteReceipt.changeText(changes,
                    BusinessMetaTools.givenColumnCount(req, "functionId", "fieldId")) + "\n"
                    + fieldTableNow(BusinessIdCodec.toText(updated.getFunctionId()), orgId,
                    "要看最新字段定义，调 business_function_fields。"));
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_field_update 失败: functionId={}, fieldId={}, orgId={}",
                    req.getFunctionId(), req.getFieldId(), orgId, e);
            return ToolCallResult.failure("修改字段「" + req.getFieldId() + "」失败：" + e.getMessage());
        }
    }

    /**
     * Updates many existing fields, possibly across functions. It runs a structural precheck, then
     * reads every current row, then writes in order, stopping at the first write failure.
     */
    @CopilotTool(displayName = "批量修改业务字段", hitl = true,
            riskLevel = "high",
            description = "一次改多条<em>已存在</em>的字段定义（典型活计：给十四个功能各把「姓名」那一条设成名称字段并开启搜索）。\n" +
                    "清单里每一条都必须同时带 functionId 与 fieldId（都来自 business_function_fields 那张表），\n" +
                    "其余栏位与 business_field_update 是同一份形状，也<em>同样只改你传进来的那几栏</em>，\n" +
                    "没传的保持原样；想把某一栏清空就给一个空字符串。\n" +
                    "一条清单可以横跨几个功能：修改的对象本来就是库里那些行，把功能 ID 收到批次上\n" +
                    "只会得到「一次只能改一个功能里的几条」。\n" +
                    "<b>先整批预检，要拒就一条都不写</b>：缺任一个 ID、两个 ID 配不上那一条字段、\n" +
                    "本批有两条改同一个 fieldId、同一个功能内给了两条 isTitle=true、\n" +
                    "某一条除了两个 ID 什么都没给（那是一次空操作）、两个选项数组对不上、条数超上限 ——\n" +
                    "都会一次说完并整批拒掉。预检还会先把每条的现行定义读一遍，读不到也整批不写。\n" +
                    "之后是<em>逐条落库</em>（服务端没有批量写入口）：第 k 条被拒时前 k-1 条已经改好，\n" +
                    "回执会列出已改的与停在哪一条。<b>那种情况不要重跑整批</b>：已经改好的那几条会被再覆盖写一遍，\n" +
                    "而其中关掉搜索（queryable=false）那一条让出的槽位列，存量检索值已经被清掉，重发不会把它找回来\n" +
                    "（要重新搜得到，得让那些记录再保存一次）。请只重发没成功的那几条，或逐条 business_field_update。\n" +
                    "名称字段（isTitle=true）每个功能恰好一个：设新的一条时，同功能原先那条的名称位会让出\n" +
                    "（只动名称位，那条的其它定义与搜索槽位都不动）。\n" +
                    "TEXTAREA、MULTI_SELECT、SWITCH 开不了搜索（没有对应的索引列）；改定义不会回溯改存量记录的值。")
    public ToolCallResult business_field_update_batch(CopilotToolContext ctx,
                                                      BusinessFieldUpdateBatchRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFieldUpdateBatchRequest req = request == null ? new BusinessFieldUpdateBatchRequest() : request;
        Long orgId = ctx.getOrgId();
        // A null list is treated as empty, and fieldUpdateBatchProblem decides whether that is
        // acceptable.
        List<BusinessFieldUpdateParam> items = req.getFields() == null ? List.of() : req.getFields();
        String precheck = BusinessMetaWritePrecheck.fieldUpdateBatchProblem(items);
        if (precheck != null) {
            return ToolCallResult.failure(precheck + "（此刻还没有写入任何东西。）");
        }
        // 写入回执要改前改后对照，现行定义先整批读完：有一条读不回来，整批不写 ——
        // 改到一半会让「哪几条已经改过」变成要靠人回忆的事
        List<BusinessFieldEntity> currents = new ArrayList<>(items.size());
        // Every unreadable item is collected rather than stopping at the first one, so a single
        // failure message lists all of them.
        List<String> unreadable = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            BusinessFieldUpdateParam item = items.get(i);
            try {
                // If an item somehow reached here with a null fieldId, the trim would throw inside
                // this try and the item would be listed as unreadable instead of aborting the
                // loop.
                currents.add(findField(BusinessIdCodec.parse(item.getFieldId().trim(), "字段 ID"),
                        item.getFunctionId(), orgId));
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] business_field_update_batch 取第 {} 条字段失败: functionId={}, fieldId={}, orgId={}",
                        i + 1, item.getFunctionId(), item.getFieldId(), orgId, e);
                unreadable.add("- " + BusinessMetaWriteReceipt.describeUpdateItem(i, item) + "：" + e.getMessage());
            }
        }
        // Any unreadable item returns here, which guarantees that currents is full and
        // index-aligned with items before the write loop uses currents.get(i).
        if (!unreadable.isEmpty()) {
            return ToolCallResult.failure("这一批里有 " + unreadable.size() + " 条字段读不回现行定义，所以整批一条都不改"
                    + "（改到一半只会让「哪几条已经改过」变成要靠人回忆的事）：\n"
                    + String.join("\n", unreadable) + "（此刻还没有写入任何东西。）\n"
                    + "functionId 与 fieldId 要配成同一条字段：这两列都在 business_function_fields"
                    + "（includeDisabled 给 true）那张表上。");
        }

        List<String> done = new ArrayList<>(items.size());
        // Counts only the items whose merged values differ from the stored row; items with no
        // difference are still written and still appear in done.
        int changedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            BusinessFieldUpdateParam item = items.get(i);
            // Starts from the row read during the pre-pass, then re-reads it just before the
            // write, so earlier items in this batch (such as a moved title position) are not undone.
            BusinessFieldEntity current = currents.get(i);
            try {
                current = findField(BusinessIdCodec.parse(item.getFieldId().trim(), "字段 ID"),
                        item.getFunctionId(), orgId);
                BusinessFieldDto dto = BusinessMetaWriteMerge.mergedFieldDto(current, item);
                BusinessFieldEntity updated = businessFieldService.updateField(dto, orgId);
                List<String> changes = BusinessMetaWriteReceipt.fieldChanges(current, dto);
                if (!changes.isEmpty()) {
                    changedCount++;
                }
                StringBuilder one = new StringBuilder();
                one.append("- 「").append(updated.getFieldName()).append("」（id=")
                        .append(updated.getId()).append(" · 功能 ").append(BusinessIdCodec.toText(updated.getFunctionId()))
                        .append(" · 编码 ").append(updated.getFieldCode())
                        .append(BusinessMetaWriteReceipt.slotHint(updated)).append("）\n  ")
                        .append(BusinessMetaWriteReceipt.fieldUpdateSummary(changes,
                                BusinessMetaTools.givenColumnCount(item, "functionId", "fieldId")));
                // The note is added only when isTitle is explicitly TRUE; null or false adds
                // nothing.
                if (Boolean.TRUE.equals(item.getIsTitle())) {
                    one.append("\n  名称字段每个功能恰好一个：这个功能原先若另有名称字段，它的名称位已让出")
                            .append("（只动名称位，那条的其它定义与搜索槽位都没变）。");
                }
                done.add(one.toString());
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] business_field_update_batch 的第 {} 条失败: functionId={}, fieldId={}, orgId={}",
                        i + 1, item.getFunctionId(), item.getFieldId(), orgId, e);
                // Stops at the first write failure. items.size() - i - 1 is the number of items
                // never attempted: with 5 items and a failure at index 2, done holds 2 entries and
                // 2 are left.
                return ToolCallResult.failure(BusinessMetaWriteReceipt.updateBatchStoppedText(
                        "字段", "business_field_update_batch", "business_field_update", done,
                        BusinessMetaWriteReceipt.describeUpdateItem(i, item), items.size() - i - 1,
                        e.getMessage()));
            }
        }
        // For example, 4 submitted and 3 changed gives "already submitted 4, actually changed 3",
        // followed by the sentence noting that the rest matched the current definition.
        return ToolCallResult.success("已一次提交 " + done.size() + " 条字段定义，其中真发生变化 "
                + changedCount + " 条" + (changedCount == done.size() ? "。" : "，其余那几条的取值与现行定义相同。")
                + "\n" + String.join("\n", done)
                + "\n要看最新定义与搜索槽位占用，按功能各调一次 business_function_fields。");
    }

    /**
     * Disables one field after reading it through findField. The pre-disable read supplies the
     * name, code, slot and function id used in the receipt.
     */
    @CopilotTool(displayName = "停用业务字段", hitl = true,
            riskLevel = "high",
            description = "停用一栏字段：表单里不再有这一栏、列表里不再有这一列，它占的搜索槽位一起让出来。\n" +
                    "<b>这不是删除</b> —— 记录里已经存过的值都还在（数据的权威副本在记录身上），\n" +
                    "详情抽屉碰到这种没有定义的键时会标成「已停用的字段」，不会把历史值抹掉。\n" +
                    "但那一列的<em>检索值会被清掉</em>：之后即使恢复这个字段，按它筛也要等那些记录\n" +
                    "被重新保存过一次才又搜得到。这一条不可逆，务必先让用户知道。\n" +
                    "名称字段（isTitle）不能直接停用：先把名称位指到别的字段（那会自动清零这一条），再停它。\n" +
                    "停用不会把功能打回草稿、也不会在这里拦着，所以停任何一个字段都请确认用户真的同意。\n" +
                    "恢复用 business_field_enable（槽位重新分配，同类槽位满了就恢复不了）。")
    public ToolCallResult business_field_disable(CopilotToolContext ctx,
                                                 @ToolParam("要停用的字段 ID（来自 business_function_fields 的「字段 ID」列）") String fieldId,
                                                 @ToolParam(value = "该字段所属的功能 ID（可选）。给了它，回执会把停用后的整张字段表回一份", required = false) String functionId,
                                                 @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        // Blank ids are rejected up front; functionId may be absent, and findField receives it as
        // given.
        if (StrUtil.isBlank(fieldId)) {
            return ToolCallResult.failure("fieldId 不能为空：请从 business_function_fields 取「字段 ID」列。");
        }
        Long orgId = ctx.getOrgId();
        try {
            // The read happens before the disable so the receipt can report the slot the field
            // held, which the disable releases.
            BusinessFieldEntity current = findField(BusinessIdCodec.parse(fieldId.trim(), "字段 ID"),
                    functionId, orgId);
            // The service takes the trimmed text id, not the parsed value used for the read.
            businessFieldService.disableField(fieldId.trim(), orgId);
            // The slot from the pre-disable row decides the note: a blank slot means there were no
            // search values to clear.
            String slotNote = StrUtil.isBlank(current.getSlot())
                    ? "（它本来不可搜索，所以没有检索值被清掉）"
                    : "，那一列（" + current.getSlot()
                    + "）里的存量检索值已清掉：记录本身的值没动，但按它筛要等记录重新保存过一次才又会有结果";
            // The field table is requested with the function id from the stored row, so it is
            // produced even when the caller omitted functionId.
            return ToolCallResult.success("已停用字段「" + current.getFieldName() + "」（编码 "
                    + current.getFieldCode() + "）。表单与列表都不再有这一栏；存量记录里这一栏的值还在，但它占的搜索列已让出"
                    + slotNote + "。\n要恢复：business_field_enable，fieldId 用同一个。\n"
                    + fieldTableNow(BusinessIdCodec.toText(current.getFunctionId()), orgId, ""));
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_field_disable 失败: fieldId={}, orgId={}", fieldId, orgId, e);
            return ToolCallResult.failure("停用字段「" + fieldId + "」失败：" + e.getMessage()
                    + "；若是「名称字段不能直接停用」，请先把名称字段改到别的字段上再停这一条。");
        }
    }

    /**
     * Re-enables a disabled field. The pre-read row supplies the function id for the field table,
     * while the service's returned entity supplies the newly assigned slot.
     */
    @CopilotTool(displayName = "启用业务字段", hitl = true,
            riskLevel = "medium",
            description = "恢复一个已停用的字段：表单与列表里重新出现这一栏。\n" +
                    "字段定义还在库里，不用重配任何参数。\n" +
                    "恢复时搜索槽位会<em>重新分配</em>（停用期间那一列可能已经给了别的字段），\n" +
                    "同类槽位已经满了就会被拒 —— 那种情况请先释放别的字段的可搜索标记，\n" +
                    "或接受这一栏暂时不可搜索。\n" +
                    "要提醒用户：这一栏的<em>历史检索值不会跟着回来</em>（停用的那一次清掉了），\n" +
                    "按它筛选要等那些记录重新保存过一次；记录本身的值一直是完整的。\n" +
                    "对一个本来就在用的字段调用是空转（不报错、不改任何东西）。")
    public ToolCallResult business_field_enable(CopilotToolContext ctx,
                                                @ToolParam("要恢复的字段 ID（来自 business_function_fields，把 includeDisabled 给 true 才看得到停用行）") String fieldId,
                                                @ToolParam(value = "该字段所属的功能 ID（可选）。给了它，回执会把恢复后的整张字段表回一份", required = false) String functionId,
                                                @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        if (StrUtil.isBlank(fieldId)) {
            return ToolCallResult.failure("fieldId 不能为空：请从 business_function_fields（includeDisabled=true）取「字段 ID」列。");
        }
        Long orgId = ctx.getOrgId();
        try {
            // Reading first binds the id to the org (and to functionId if given) before the
            // service changes anything.
            BusinessFieldEntity current = findField(BusinessIdCodec.parse(fieldId.trim(), "字段 ID"),
                    functionId, orgId);
            // The slot is reassigned by the service, so the receipt must read it from restored; a
            // blank slot there means the field came back non-searchable.
            BusinessFieldEntity restored = businessFieldService.enableField(fieldId.trim(), orgId);
            return ToolCallResult.success("已恢复字段「" + restored.getFieldName() + "」（编码 "
                    + restored.getFieldCode() + (StrUtil.isBlank(restored.getSlot())
                    ? "，它不可搜索" : "，占用搜索槽位 " + restored.getSlot()) + "）。历史检索值不会自动回来"
                    + "（停用那一次清掉了），按它筛选要等记录重新保存过一次。\n"
                    + fieldTableNow(BusinessIdCodec.toText(current.getFunctionId()), orgId, ""));
        } catch (Exception e) {
            // Failures such as a full slot class land here, and the message points the user at the
            // slot occupancy line.
            log.warn("[BusinessMetaWrite] business_field_enable 失败: fieldId={}, orgId={}", fieldId, orgId, e);
            return ToolCallResult.failure("恢复字段「" + fieldId + "」失败：" + e.getMessage()
                    + "；若是槽位不够，请先看 business_function_fields 末尾那条占用条。");
        }
    }
}
