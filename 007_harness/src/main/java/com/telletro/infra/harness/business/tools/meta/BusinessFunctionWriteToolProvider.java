/*
 * Exposes agent-callable tools that create, modify, publish and archive business function
 * definitions in the caller's organization, each returning a human-readable receipt as a
 * ToolCallResult. Every tool first checks the caller's identity, then validates its input, then
 * calls the inherited businessFunctionService with the context's orgId. Batch tools run a
 * whole-batch precheck that writes nothing when it rejects, then write item by item and stop at
 * the first server rejection, reporting how many items were done and how many were left untried.
 * Fields that arrive with a new function are handed to the inherited appendCreatedFields, which
 * returns the count it built.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessFunctionStatus;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Agent 侧业务功能建设工具：新建（单个 / 批量）、修改、发布（单个 / 批量）与归档。
 *
 * <p>批量写入先整批预检，预检不过就一条都不写；预检过了之后逐条落库，
 * 中途被服务端拒时回执会列出已完成的与还没试过的那几条。
 * 本工具集不提供删除功能，归档是对外关闭但保留存量记录的下线方式。
 */
@Slf4j
@CopilotToolProvider(category = "business_meta", categoryLabel = "业务对象定义")
public class BusinessFunctionWriteToolProvider extends AbstractBusinessMetaWriteToolProvider {

    /**
     * Creates one draft function and, optionally, its fields. Every check that can fail runs
     * before the function row is written: identity, name, field count and option arrays. Once the
     * function exists, the result is always success, and any shortfall in the fields is described
     * in the text.
     */
    @CopilotTool(displayName = "新建业务功能", hitl = true, riskLevel = "medium", description = """
            在当前组织新建一个业务功能，并可以一次把它要采集的字段一起建好（fields）。
            groupId 必须是启用中的分组（来自 business_group_tree）；functionName 必填。
            kind 不给就是 STRUCTURED（结构化：靠字段采集）；CONTENT（非结构化：以附件或正文为主）
            必须同时给 contentMode（ATTACHMENT / INLINE / BOTH）。<b>kind 建后不可改</b>，
            改类型不会搬存量记录，那批记录在新形态下读不出来。
            新建的功能一律是 draft：还没有字段的功能一旦对外开放，数据页打开的是一张没有输入项的表单。
            <b>结构化功能至少要有一个字段，而且恰好一条 isTitle=true（名称字段），否则发不出去</b> ——
            所以请把字段一次给全，别建一个空功能再回去补。
            字段是逐条落库的：万一个别字段没建上，回执会说明功能 ID、已建好的是哪几条、失败在哪一条，
            那种情况<em>不要重跑本工具</em>（重跑会多建一个同名的功能），
            只把剩下的字段用 business_field_create 逐条补上即可。
            建好后要对外可用还得发布：单个走 business_function_publish，一批一起走 business_function_publish_batch。""")
    public ToolCallResult business_function_create(CopilotToolContext ctx, BusinessFunctionCreateRequest request) {
        // Identity is checked before a null request is defaulted, so a missing identity is
        // reported even when no request was sent.
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        // A null request becomes an empty one, so the blank-name check below returns its own
        // failure text instead of throwing.
        BusinessFunctionCreateRequest req = request == null ? new BusinessFunctionCreateRequest() : request;
        Long orgId = ctx.getOrgId();

        if (StrUtil.isBlank(req.getFunctionName())) {
            return ToolCallResult.failure("functionName 不能为空：卡片标题与数据页表头都用它，没有名字的功能没法用。");
        }
        // A null field list counts as empty, which takes the early "function only" return further
        // down.
        List<BusinessFieldParam> fields = req.getFields() == null ? List.of() : req.getFields();
        // The limit is inclusive: 20 fields pass and 21 fail. This check runs before the option
        // checks, so an oversized list is never inspected field by field.
        if (fields.size() > 20) {
            // 一次随功能带的字段数有上限，超出时在写库前返回
            return ToolCallResult.failure("一次最多带 20 个字段（当前 "
                + fields.size() + " 个）。字段多到这个数，一张确认卡已经说不清要建什么了，"
                + "请让用户在页面的字段设计器里配，或先建功能再分批用 business_field_create_batch 补。");
        }
        // 逐个字段预检选项数组，有问题就在写库前返回
        for (int i = 0; i < fields.size(); i++) {
            // The loop stops at the first field with a bad option array and reports it 1-based, so
            // i=2 is shown as the third field.
            String optionProblem = BusinessMetaWritePrecheck.optionArraysProblem(fields.get(i));
            if (optionProblem != null) {
                return ToolCallResult.failure("第 " + (i + 1) + " 个字段有问题：" + optionProblem + "（此刻还没有写入任何东西。）");
            }
        }

        BusinessFunctionEntity created;
        try {
            // The function row is written before any field. If this call throws, this method has
            // written nothing, and the failure text adds a hint about inactive or missing groups.
            created = businessFunctionService.createFunction(BusinessMetaWriteMerge.toFunctionDto(req), orgId);
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_function_create 失败: groupId={}, functionName={}, orgId={}",
                req.getGroupId(), req.getFunctionName(), orgId, e);
            return ToolCallResult.failure("创建业务功能失败：" + e.getMessage()
                + "；若报错提到分组不存在或已停用，请从 business_group_tree 另选一个启用中的分组。");
        }
        // The id is rendered once with BusinessIdCodec and reused both in the receipt and as the
        // target of field creation.
        String functionId = BusinessIdCodec.toText(created.getId());

        StringBuilder sb = new StringBuilder();
        sb.append("已创建业务功能「").append(created.getFunctionName()).append("」")
            .append("（id=").append(functionId).append(" · 编码 ").append(created.getFunctionCode())
            .append(" · ").append(BusinessFunctionKind.labelOf(created.getKind()))
            .append(" · 状态 ").append(BusinessFunctionStatus.labelOf(created.getStatus())).append("）");
        // With no fields this returns success at once, and the text asks for exactly one isTitle
        // field so that publishing can pass later.
        if (fields.isEmpty()) {
            sb.append("\n还没有配任何字段。结构化功能没有字段等于一张空白表单，也发不出去；")
                .append("请用 business_field_create_batch 一次补上（functionId=").append(functionId)
                .append("），或逐条走 business_field_create；其中恰好一条给 isTitle=true。");
            return ToolCallResult.success(sb.toString());
        }
        // Fields are written against the function that now exists. The trailing text warns against
        // rerunning this tool, because a rerun would add a second function with the same name. The
        // count returned by appendCreatedFields is ignored here.
        appendCreatedFields(sb, fields, functionId, orgId, "business_function_create", "\n功能 " + functionId
            + " 已经建好了，<b>不要重跑 business_function_create</b>，那会多建一个同名的功能；"
            + "请把剩下的字段用 business_field_create_batch"
            + " 一次补上（functionId=" + functionId + "），或逐条走 "
            + "business_field_create。");
        // This is success even if only some fields were built. The partial outcome is carried in
        // the receipt text.
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Creates several functions, each with its own fields, after a whole-batch precheck. Writing
     * stops at the first function the service rejects, while field shortfalls never stop the
     * batch.
     */
    @CopilotTool(displayName = "批量新建业务功能", hitl = true, riskLevel = "medium", description = """
            一次在当前组织新建多个业务功能：functions 里每一条都是一个新功能，形状与 business_function_create 相同
            （每条自带 groupId，所以一批可以跨几个分组）；每条还可以带上自己的 fields。
            groupId 与 functionName 逐条必填；清单里没有任何一条带功能 ID（批量只做新建）。
            <b>先整批预检，要拒就一条都不写</b>：缺名字/缺分组、功能或字段编码在本批里重了、
            字段选项两个数组对不上、总动作数超上限 —— 这些都会一次说完并整批拒掉。
            预检过了之后是<em>逐条落库</em>：第 k 个功能被服务端拒时，前 k-1 个已经在库里，
            回执会列出已建好的与还没试过的那几条；那种情况<em>不要重跑整批</em>（会多建一批同名功能），
            只把还没试过的那几条再发一次。
            字段少建了几条不会回滚已建好的功能，回执里会写明各自停在哪一条；
            剩下的字段用 business_field_create_batch 补。新建的功能一律是 draft，要对外可用还得发布。""")
    public ToolCallResult business_function_create_batch(CopilotToolContext ctx, BusinessFunctionBatchRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFunctionBatchRequest req = request == null ? new BusinessFunctionBatchRequest() : request;
        Long orgId = ctx.getOrgId();

        List<BusinessFunctionParam> functions = req.getFunctions() == null ? List.of() : req.getFunctions();
        // The precheck sees the whole list, including per-batch duplicate codes, before any write.
        // When it fails, the failure text states that nothing was written.
        String precheck = BusinessMetaWritePrecheck.functionBatchProblem(functions);
        if (precheck != null) {
            return ToolCallResult.failure(precheck + "（此刻还没有写入任何东西。）");
        }

        // Holds one receipt paragraph per saved function, in order. Its size at a failure is the
        // number already in the database.
        List<String> created = new ArrayList<>(functions.size());
        // These running totals cover every function in the batch. They feed the closing summary
        // and are compared there to decide which wording to use.
        int fieldsWanted = 0;
        int fieldsBuilt = 0;
        for (int i = 0; i < functions.size(); i++) {
            BusinessFunctionParam function = functions.get(i);
            BusinessFunctionEntity saved;
            try {
                // If function i throws, the created list holds i entries and the untried count is
                // size - i - 1. For example, with 5 functions and a failure at i=2, two functions
                // are listed as done, the third is named, and two are untried.
                saved = businessFunctionService.createFunction(BusinessMetaWriteMerge.toFunctionDto(function), orgId);
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] business_function_create_batch 的第 {} 个功能失败: orgId={}, functionName={}",
                    i + 1, orgId, function.getFunctionName(), e);
                // 前面已建好的功能留在库里，回执列出已建好的与还没试过的那几条
                return ToolCallResult.failure(BusinessMetaWriteReceipt.submitBatchStoppedText("功能", "business_function_create_batch", "business_function_create",
                    created, BusinessMetaWriteReceipt.describeItem(i, function.getFunctionName()),
                    functions.size() - i - 1,
                    e.getMessage() + "；若报错提到分组不存在或已停用，请从 business_group_tree 另选一个启用中的分组。"));
            }
            String functionId = BusinessIdCodec.toText(saved.getId());
            StringBuilder one = new StringBuilder();
            one.append("- 「").append(saved.getFunctionName()).append("」（id=").append(functionId)
                .append(" · 编码 ").append(saved.getFunctionCode())
                .append(" · ").append(BusinessFunctionKind.labelOf(saved.getKind()))
                .append(" · 状态 ").append(BusinessFunctionStatus.labelOf(saved.getStatus())).append("）");

            // A null field list for one function counts as empty, so that function gets the "add
            // fields later" hint instead of a field section.
            List<BusinessFieldParam> fields = function.getFields() == null ? List.of() : function.getFields();
            fieldsWanted += fields.size();
            if (fields.isEmpty()) {
                one.append("\n  还没有配字段：结构化功能没有字段等于一张空白表单，也发不出去；")
                    .append("请用 business_field_create_batch 一次补上（functionId=").append(functionId)
                    .append("），其中恰好一条给 isTitle=true。");
            } else {
                one.append('\n');
                // The count of fields actually built is added to fieldsBuilt. A shortfall here
                // only affects this function's paragraph, and the loop moves on to the next
                // function.
                fieldsBuilt += appendCreatedFields(one, fields, functionId, orgId, "business_function_create_batch",
                    "\n  功能已经建好了，<b>不要重跑 business_function_create_batch</b>，那会多建一批同名的功能；"
                        + "请把剩下的字段用 business_field_create_batch 一次补上（functionId=" + functionId + "）。");
            }
            created.add(one.toString());
        }

        StringBuilder sb = new StringBuilder("已一次建好 ").append(created.size()).append(" 个业务功能：\n")
            .append(String.join("\n", created));
        // The field summary appears only when some function asked for fields. For example, 6
        // wanted and 4 built produces the wording that points to the per-function paragraphs.
        if (fieldsWanted > 0) {
            sb.append("\n这一批功能共带 ").append(fieldsWanted).append(" 个字段，建成 ")
                .append(fieldsBuilt).append(fieldsBuilt == fieldsWanted
                ? " 个。"
                : " 个（差的那几条在对应功能那一段里已写明停在哪一条）。");
        }
        sb.append("\n要看字段定义与槽位占用，每个功能调一次 business_function_fields；")
            .append("要对外可用还要发布：一批一起走 business_function_publish_batch。");
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Updates a function's basic columns by merging the request onto the stored definition, so
     * columns the request leaves out keep their current values.
     */
    @CopilotTool(displayName = "修改业务功能", hitl = true, riskLevel = "high", description = """
            改一个既有业务功能的基本信息：名称、编码、所属分组、说明、图标、
            智能体可见、写入是否要确认、记录上限、展示序。
            <b>只改你传进来的那几栏，没传的栏保持原样</b>（工具会先把现行定义读回来再提交整张表单）。
            functionId 必填（来自 business_function_list）。
            这里改不了两样：类型（建后不可改，参数里干脆没有这一栏）、
            状态（draft / published / archived 只由 business_function_publish 与
            business_function_archive 改）。字段定义也不在这里，那是 business_field_* 那四个工具。
            两个值得单独提醒的效果：
            换分组会把存量记录上那个冗余的分组列一起带上（不是只改定义）。""")
    public ToolCallResult business_function_update(CopilotToolContext ctx, BusinessFunctionUpdateRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFunctionUpdateRequest req = request == null ? new BusinessFunctionUpdateRequest() : request;
        Long orgId = ctx.getOrgId();

        // Without an id there is nothing to read back for the merge, so the method fails before
        // any service call.
        if (StrUtil.isBlank(req.getFunctionId())) {
            return ToolCallResult.failure("functionId 不能为空：修改必须先定位是哪一个功能（来自 business_function_list）。");
        }
        try {
            // The current definition is read first, and the trimmed id is used. mergedFunctionDto
            // overlays only the supplied request columns onto it before the full form is
            // submitted.
            BusinessFunctionEntity current = businessFunctionService.getFunctionDetail(req.getFunctionId().trim(), orgId);
            BusinessFunctionDto dto = BusinessMetaWriteMerge.mergedFunctionDto(current, req);
            BusinessFunctionEntity updated = businessFunctionService.updateFunction(dto, orgId);
            String text = "已更新业务功能「" + updated.getFunctionName() + "」（id=" + updated.getId()
                + " · 状态 " + BusinessFunctionStatus.labelOf(updated.getStatus()) + "）。\n"
                // 变更说明按传入的栏数（不计定位栏 functionId）汇总
                + BusinessMetaWriteReceipt.changeText(
                    BusinessMetaWriteReceipt.changes(current, dto), BusinessMetaTools.givenColumnCount(req, "functionId"));
            // The group is compared before and after the update, and Objects.equals tolerates a
            // null group on either side. The extra notice appears only when the group really
            // changed.
            if (!Objects.equals(current.getGroupId(), updated.getGroupId())) {
                text += "\n注意：这个功能换到了分组 " + BusinessIdCodec.toText(updated.getGroupId())
                    + "，存量记录上的分组归属已一起改过去（按新分组筛能筛到旧数据）。";
            }
            return ToolCallResult.success(text);
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_function_update 失败: functionId={}, orgId={}",
                req.getFunctionId(), orgId, e);
            return ToolCallResult.failure("修改业务功能「" + req.getFunctionId() + "」失败：" + e.getMessage()
                + "；若是「必须填写能力说明」，开启智能体可见时要同时给 agentDesc。");
        }
    }

    /**
     * Publishes one function. All validation is left to publishFunction, so a rejection is passed
     * back with its message and a note that retrying will not help.
     */
    @CopilotTool(displayName = "发布业务功能", hitl = true, riskLevel = "medium", description = """
            把一个功能从 draft（或 archived）改成 published：从此起人可以录数据、
            它出现在数据页的功能列表里。
            发布前要过三道校验，不满足会当场拒并说明原因：至少一个字段、
            恰好一个名称字段（isTitle）、勾了可搜索的字段都占得到同类槽位。
            被拒时<em>不要重复点发布</em>，那三道校验不会因为多试一次就变松 ——
            按报错去补字段定义（business_field_create）或调可搜索标记（business_field_update）。
            归档过的功能也允许再发布：归档是「先收起来」不是封条。
            一批有好几个要同时发出去时走 business_function_publish_batch（整批预检，要拒就一条都不发）。""")
    public ToolCallResult business_function_publish(CopilotToolContext ctx,
        @ToolParam("要发布的功能 ID（来自 business_function_list）") String functionId,
        @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        if (StrUtil.isBlank(functionId)) {
            return ToolCallResult.failure("functionId 不能为空：发布是按 ID 落在一行上的。");
        }
        Long orgId = ctx.getOrgId();
        try {
            // The id is trimmed once for publishing and again for the field-table lookup, so both
            // calls use the same key.
            BusinessFunctionEntity published = businessFunctionService.publishFunction(functionId.trim(), orgId);
            // The receipt appends fieldTableNow output for the same function and org, with a hint
            // that points to business_function_fields.
            return ToolCallResult.success("已发布业务功能「" + published.getFunctionName()
                + "」（id=" + published.getId() + "）。现在可以在数据页录它的记录了。\n"
                + fieldTableNow(functionId.trim(), orgId, "要看这个功能现在的字段定义，调 business_function_fields。"));
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_function_publish 失败: functionId={}, orgId={}", functionId, orgId, e);
            return ToolCallResult.failure("发布业务功能「" + functionId + "」失败：" + e.getMessage()
                + "；这类失败都是字段定义不满足发布要求，请照报错补定义，重复点发布不会成功。");
        }
    }

    /**
     * Publishes several functions in three phases: a shape check on the ids, a per-item publish
     * check through the service, and then item-by-item publishing. The first two phases write
     * nothing.
     */
    @CopilotTool(displayName = "批量发布业务功能", hitl = true, riskLevel = "medium", description = """
            一次把本组织的几个功能从 draft（或 archived）改成 published：functionIds 里每一条都是一个功能 ID
            （来自 business_function_list），名称与当前状态都由服务端读回来，不需要也不应当抄进参数。
            <b>先整批预检，要拒就一条都不发</b>：清单为空、有空的 ID、两条指同一个功能、条数超上限，
            以及任何一条过不了发布前那三道校验（至少一个字段、恰好一个名称字段、
            勾了可搜索的字段都占得到同类槽位）—— 这些都会一次说完并整批拒掉，
            那种情况库里一行没变；被拒的那几条<em>不是入参写歪</em>，是定义还差东西，
            去补字段（business_field_create）或调可搜索标记（business_field_update）而不是改写法。
            预检过了之后是<em>逐条落库</em>：万一个别条在落库时被服务端拒（通常是这中间定义被动过），
            回执会列出已发好的与还没试过的那几条；那种情况<em>不要重跑整批</em>，
            只把没发的那几条再发一次（发布是幂等的，重发不会多出行）。
            归档过的功能允许发回来；本来就已发布的那一条不会再改一次库。
            发出去了人才能在数据页录它的记录。""")
    public ToolCallResult business_function_publish_batch(CopilotToolContext ctx, BusinessFunctionPublishBatchRequest request) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        BusinessFunctionPublishBatchRequest req = request == null ? new BusinessFunctionPublishBatchRequest() : request;
        Long orgId = ctx.getOrgId();

        List<String> rawIds = req.getFunctionIds() == null ? List.of() : req.getFunctionIds();
        // Trimming happens only after the shape precheck passes, so the ids copied below are ones
        // the precheck accepted.
        String precheck = BusinessMetaWritePrecheck.functionPublishBatchProblem(rawIds);
        if (precheck != null) {
            return ToolCallResult.failure(precheck + "（此刻还没有写入任何东西。）");
        }

        List<String> functionIds = new ArrayList<>(rawIds.size());
        for (String raw : rawIds) {
            functionIds.add(raw.trim());
        }

        // 整批预检：逐条问服务层能否发布，有一条过不了就整批拒，不写任何东西
        List<String> blocked = new ArrayList<>();
        // Every id is checked rather than stopping at the first problem, so a rejection lists all
        // blocked items together. An id whose read throws is also counted as blocked, with the
        // exception message.
        for (int i = 0; i < functionIds.size(); i++) {
            String functionId = functionIds.get(i);
            try {
                String publishProblem = businessFunctionService.publishProblem(functionId, orgId);
                if (publishProblem != null) {
                    blocked.add(itemAt(i, functionId) + "发不出去：" + publishProblem);
                }
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] business_function_publish_batch 预检读不到第 {} 条: functionId={}, orgId={}",
                    i + 1, functionId, orgId, e);
                blocked.add(itemAt(i, functionId) + "没读到这一行：" + e.getMessage()
                    + "（functionId 要从 business_function_list 取，它只能是本组织的某个功能）");
            }
        }
        // A single blocked item rejects the whole batch, so nothing is published in that case.
        if (!blocked.isEmpty()) {
            return ToolCallResult.failure(BusinessMetaWritePrecheck.precheckText(blocked,
                "这一批里有 " + blocked.size() + " 个功能现在发不出去") + "（此刻还没有写入任何东西。）");
        }

        List<String> published = new ArrayList<>(functionIds.size());
        // Publishing happens only after every item passed. A failure here means the definition
        // changed between the check and the write.
        for (int i = 0; i < functionIds.size(); i++) {
            String functionId = functionIds.get(i);
            BusinessFunctionEntity saved;
            try {
                // 预检之后定义仍可能被改动，以服务层发布时的校验为准
                saved = businessFunctionService.publishFunction(functionId, orgId);
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] business_function_publish_batch 的第 {} 条失败: functionId={}, orgId={}",
                    i + 1, functionId, orgId, e);
                // At a failure on item i, the published list holds i entries and size - i - 1
                // items are reported as untried, the same arithmetic used by the create batch.
                return ToolCallResult.failure(BusinessMetaWriteReceipt.publishBatchStoppedText("business_function_publish_batch",
                    "business_function_publish", published, itemAt(i, functionId),
                    functionIds.size() - i - 1, e.getMessage() + "；这一条在整批预检时是过了的，现在被拒说明它在这中间被改过 —— "
                        + "先用 business_function_fields 看一眼现状，不要把同一份入参再发一次去赌。"));
            }
            published.add("- 「" + saved.getFunctionName() + "」（id=" + saved.getId()
                + " · 状态 " + BusinessFunctionStatus.labelOf(saved.getStatus()) + "）");
        }
        return ToolCallResult.success("已一次发布 " + published.size() + " 个业务功能：\n"
            + String.join("\n", published)
            + "\n现在这些功能都可以开始录数据了。\n"
            + "要看某一个功能的字段定义与槽位占用，对它调一次 business_function_fields。\n"
            + "要收回去：business_function_archive（单个）。");
    }

    /**
     * Labels a batch item by its position and its id, with no name. It is used in both the check
     * phase and the publish phase for the publish batch, where this method has no function name
     * for an item that fails.
     */
    private static String itemAt(int index, String functionId) {
        return BusinessMetaWriteReceipt.describeItem(index, null) + "（id=" + functionId + "）";
    }

    /**
     * Archives one function. The current definition is read first so the receipt can show its
     * name, and if that read fails, archiving is never attempted.
     */
    @CopilotTool(displayName = "归档业务功能", hitl = true, riskLevel = "high", description = """
            归档一个功能：不再出现在新建入口、不能录新数据，但<b>存量记录仍然可读</b>。
            这是「对外关闭但不删数据」那一条路 —— 本工具集不提供删除功能，
            因为删一个有记录的功能要么级联删掉一批业务数据（无法撤回），
            要么留下一批再也进不去的孤儿行，两个都比归档糟。
            已录的数据照常用 business_record_search / business_record_detail 读，不受归档影响。
            想重新开放：business_function_publish（归档态允许再发布），不需要重建。""")
    public ToolCallResult business_function_archive(CopilotToolContext ctx,
        @ToolParam("要归档的功能 ID（来自 business_function_list）") String functionId,
        @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String problem = BusinessMetaTools.identityProblem(ctx);
        if (problem != null) {
            return ToolCallResult.failure(problem);
        }
        if (StrUtil.isBlank(functionId)) {
            return ToolCallResult.failure("functionId 不能为空：归档是按 ID 落在一行上的。");
        }
        Long orgId = ctx.getOrgId();
        try {
            BusinessFunctionEntity current = businessFunctionService.getFunctionDetail(functionId.trim(), orgId);
            // The receipt uses the name and id from the read made before archiving, since nothing
            // from this call is used in the reply.
            businessFunctionService.archiveFunction(functionId.trim(), orgId);
            return ToolCallResult.success("已归档业务功能「" + current.getFunctionName() + "」（id=" + current.getId()
                + "）。它不再接收新数据；存量记录还在，照常能用 business_record_search 查。\n"
                + "要重新开放：business_function_publish。");
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] business_function_archive 失败: functionId={}, orgId={}", functionId, orgId, e);
            return ToolCallResult.failure("归档业务功能「" + functionId + "」失败：" + e.getMessage());
        }
    }
}
