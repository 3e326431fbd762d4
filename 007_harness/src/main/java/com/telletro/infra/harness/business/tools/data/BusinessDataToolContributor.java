/*
 * Exposes each published business function of the caller's org as two AI-callable tools, a save
 * and a delete, and runs their calls. toolsFor assumes supports() returned true, since it uses the
 * optional services without null checks. appendFunctionTools reads each function's fields once and
 * builds the tool definitions. Each SaveHandler or DeleteHandler keeps that function and field
 * list until toolsFor runs again. Both handlers need a CopilotToolContext with complete identity
 * before touching the store. Save checks argument keys, maps arguments into a BusinessRecordDto,
 * optionally attaches an artifact from the task's "publishedArtifacts" attribute, writes with
 * source AGENT and returns a receipt; delete checks the record's function before removing it.
 */
package com.telletro.infra.harness.business.tools.data;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessRecordDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.telletro.infra.harness.business.service.IBusinessFieldService;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;
import com.telletro.infra.harness.business.service.IBusinessRecordService;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.business.tools.BusinessToolIdentity;
import com.telletro.infra.harness.copilot.service.CopilotDynamicToolContext;
import com.telletro.infra.harness.copilot.service.ICopilotDynamicToolContributor;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 按业务功能动态生成的数据写入工具族。
 *
 * <p>每个已发布功能一对工具：{@code business_<code>_save}（新建与修改同口，recordNo 空即新建）与
 * {@code business_<code>_delete}。schema 由该功能的在用字段定义转译（{@link BusinessDataToolSchemas}），
 * 每次 {@link #toolsFor} 都按当前字段定义重新生成。
 *
 * <p>两个写入口都走 execute(ctx) + isHitl()——人必须在确认卡上点头。写入前用
 * {@link BusinessDataToolSchemas#unknownKeys} 与该功能的字段交叉校验，跨功能串参在这里被拒绝。
 * 身份走 {@link BusinessToolIdentity}，来源 {@link BusinessRecordSource#AGENT}。
 */
@Slf4j
@Component
public class BusinessDataToolContributor implements ICopilotDynamicToolContributor {

    static final String CATEGORY = "business_data";

    private static final String CATEGORY_LABEL = "业务数据";
    private static final String CATEGORY_DESC = "按业务功能的字段定义动态生成的数据写入工具："
            + "每个已发布功能一对工具 —— business_<功能码>_save（新建与修改同口，recordNo 空即新建）"
            + "与 business_<功能码>_delete，两者都要用户在确认卡上点头。适用：用户要把一件事记进"
            + "某个业务功能、或要改/删已录的那一条。查字段有哪些用 business_function_fields，"
            + "检索已有记录用 business_record_search，都在业务对象定义那一组";

    /** 回执里值预览的条数上限与单值字符上限：预览只供人确认，全量以数据库记录为准。 */
    private static final int RECEIPT_VALUE_MAX = 8;
    private static final int RECEIPT_VALUE_CHARS = 40;

    /**
     * All four collaborators are optional beans; if any is absent, supports() returns false, so
     * toolsFor and the handlers are never reached without them.
     */
    @Autowired(required = false)
    private IBusinessFunctionService businessFunctionService;

    @Autowired(required = false)
    private IBusinessFieldService businessFieldService;

    @Autowired(required = false)
    private IBusinessRecordService businessRecordService;

    @Autowired(required = false)
    private BusinessProperties businessProperties;

    @Override
    public String category() {
        return CATEGORY;
    }

    @Override
    public String categoryLabel() {
        return CATEGORY_LABEL;
    }

    @Override
    public String categoryDesc() {
        return CATEGORY_DESC;
    }

    @Override
    public boolean supports(CopilotDynamicToolContext ctx) {
        // Every condition must hold: all four beans present, the business feature enabled, and
        // BusinessToolIdentity reporting the context's org and user as ready.
        return businessFunctionService != null && businessFieldService != null
                && businessRecordService != null && businessProperties != null
                && businessProperties.isEnabled() && BusinessToolIdentity.ready(ctx.orgId(), ctx.userId());
    }

    @Override
    public List<DynamicTool> toolsFor(CopilotDynamicToolContext identity) {
        // Functions are listed per org, so two orgs get different tool sets; a null or empty list
        // yields no tools at all.
        List<BusinessFunctionEntity> functions = businessFunctionService.listPublishedFunctions(identity.orgId());
        if (functions == null || functions.isEmpty()) {
            return List.of();
        }
        // 动态工具数受配置上限约束：超限的功能本轮跳过并告警。
        List<DynamicTool> tools = new ArrayList<>();
        // The cap counts tools, not functions, and one function normally adds two tools.
        int max = businessProperties.getAgent().getMaxDynamicTools();
        int skipped = 0;
        for (BusinessFunctionEntity function : functions) {
            // Once the list is full, the remaining functions are only counted as skipped; a max of
            // zero or less skips every function.
            if (tools.size() >= max) {
                skipped++;
                continue;
            }
            // Worked example with max=3 and every function adding a save and a delete: the first
            // function brings size to 2 and stays. The second brings it to 4, so it is cut back to
            // 2 and counted as skipped. The third is still tried, because 2 < 3, and is rolled
            // back the same way. Only one function registers. A function that adds nothing inside
            // appendFunctionTools is not counted as skipped.
            int before = tools.size();
            appendFunctionTools(tools, function, identity);
            if (tools.size() > max) {
                // 半成品回滚：一个功能的工具要么整对注册（save+delete），要么整对不进。
                tools.subList(before, tools.size()).clear();
                skipped++;
            }
        }
        if (skipped > 0) {
            // The last placeholder is the number of tools actually returned after rollbacks, not
            // the number of functions.
            log.warn("[BusinessData] {} 个已发布功能未注册数据工具：动态工具数已达 telletro.business.agent.max-dynamic-tools={} 上限"
                            + "（本轮共 {} 个）。这些功能仍可由人在页面上录入；要让它们也上桌，请下线不再用的功能，"
                            + "或把 business_data 按业务分组拆细",
                    skipped, max, tools.size());
        }
        return tools;
    }

    private void appendFunctionTools(List<DynamicTool> tools, BusinessFunctionEntity function,
                                     CopilotDynamicToolContext identity) {
        // The id is turned into text because the field service is keyed by the text form, as is
        // the functionId set on saved records.
        String functionId = BusinessIdCodec.toText(function.getId());
        List<BusinessFieldEntity> fields;
        try {
            // The field list read here is captured by SaveHandler and used for the schema, key
            // checks, JSON building and receipt names. Fields changed later in the session are not
            // seen until toolsFor runs again, which is why staleSchemaHint exists.
            fields = businessFieldService.listFields(functionId, false, identity.orgId());
        } catch (Exception e) {
            // 一个功能读坏不能拖垮整族工具的注册。
            log.warn("[BusinessData] 功能 {} 的字段读取失败，本任务不为它注册工具: orgId={}", functionId, identity.orgId(), e);
            return;
        }
        if (fields == null || fields.isEmpty()) {
            // 已发布却没有在用字段：不注册 schema 为空的工具。
            log.warn("[BusinessData] 功能「{}」已发布却没有在用字段，跳过注册（字段可能刚被全部停用）",
                    function.getFunctionName());
            return;
        }

        // The delete tool is only built after a save tool exists, so an unusable code registers
        // neither tool. A null delete name alone leaves the save tool registered by itself.
        String saveName = BusinessDataToolSchemas.saveToolName(function);
        if (saveName == null) {
            log.warn("[BusinessData] 功能编码不适合作工具名，跳过注册: functionName={}, functionCode={}",
                    function.getFunctionName(), function.getFunctionCode());
            return;
        }
        tools.add(new DynamicTool(
                ToolDefinition.builder()
                        .name(saveName)
                        .displayName("写入「" + function.getFunctionName() + "」")
                        .description(BusinessDataToolSchemas.saveDescription(function, fields))
                        .parameters(BusinessDataToolSchemas.saveSchema(function, fields))
                        .build(),
                new SaveHandler(function, fields)));

        String deleteName = BusinessDataToolSchemas.deleteToolName(function);
        if (deleteName != null) {
            tools.add(new DynamicTool(
                    ToolDefinition.builder()
                            .name(deleteName)
                            .displayName("删除「" + function.getFunctionName() + "」记录")
                            .description(BusinessDataToolSchemas.deleteDescription(function))
                            .parameters(BusinessDataToolSchemas.deleteSchema())
                            .build(),
                    new DeleteHandler(function)));
        }
    }

    /** 新建/修改同口的写入执行：每次落库都要人在确认卡上审批。 */
    private final class SaveHandler implements ToolHandler {

        /**
         * Held for the handler's lifetime; the record service still validates values against the
         * current definition on write.
         */
        private final BusinessFunctionEntity function;
        private final List<BusinessFieldEntity> fields;

        private SaveHandler(BusinessFunctionEntity function, List<BusinessFieldEntity> fields) {
            this.function = function;
            this.fields = fields;
        }

        @Override
        public boolean isHitl() {
            // Both handlers return true here and a "high" risk level, so every call is routed
            // through the confirmation card before execute runs.
            return true;
        }

        @Override
        public String hitlRiskLevel() {
            return "high";
        }

        @Override
        public ToolCallResult execute(Map<String, Object> args, String toolCallId) {
            // Without a context there is no identity to check, so this overload always fails with
            // the same message as a missing identity.
            return ToolCallResult.failure(identityMissing());
        }

        @Override
        public ToolCallResult execute(Map<String, Object> args, String toolCallId, Object context) {
            if (!(context instanceof CopilotToolContext ctx)) {
                return ToolCallResult.failure(identityMissing());
            }
            // 身份不全直接拒绝。
            String problem = BusinessToolIdentity.identityProblem(ctx);
            if (problem != null) {
                return ToolCallResult.failure(problem);
            }
            // The same account id becomes the record owner on write and is echoed in the receipt.
            String accountId = BusinessToolIdentity.accountId(ctx);

            // 跨功能串参防线：不属于本功能的参数一律拒绝。
            List<String> unknown = BusinessDataToolSchemas.unknownKeys(function, fields, args);
            if (!unknown.isEmpty()) {
                return ToolCallResult.failure("参数 " + String.join("、", unknown)
                        + " 不是「" + function.getFunctionName() + "」的参数。这个功能能填的字段是："
                        + String.join("、", BusinessDataToolSchemas.fieldCodes(fields))
                        + "（工具级参数只有 " + String.join(" / ", BusinessDataToolSchemas.toolLevelParams(function)) + "）");
            }

            BusinessRecordDto dto = new BusinessRecordDto();
            dto.setFunctionId(BusinessIdCodec.toText(function.getId()));
            // The recordNo goes through str, so a blank value such as "  " becomes null and the
            // call creates a new record instead of updating one.
            dto.setRecordNo(str(args.get("recordNo")));
            dto.setDataJson(BusinessDataToolSchemas.toDataJson(fields, args));
            dto.setContent(str(args.get("content")));
            // filePath 只认本任务发布给用户的产物，不是任意路径。
            String filePath = str(args.get("filePath"));
            // The attachment is resolved before the write, so an unpublished or storage-less
            // filePath fails the whole call and nothing is stored.
            if (filePath != null) {
                ToolCallResult unresolved = attachPublishedArtifact(ctx, dto, filePath);
                if (unresolved != null) {
                    return unresolved;
                }
            }

            // Derived from the request, not the result: it decides the receipt wording and whether
            // the stale-schema hint is added on failure.
            boolean isNew = dto.getRecordNo() == null;
            BusinessRecordEntity saved;
            try {
                // 来源固定为 AGENT。
                saved = businessRecordService.writeRecord(dto, BusinessRecordSource.AGENT,
                        ctx.getOrgId(), accountId, ctx.getTaskId());
            } catch (IllegalArgumentException | IllegalStateException e) {
                // 校验异常原文回给调用方，修改记录时附上参数表可能过期的提示。
                return ToolCallResult.failure(e.getMessage() + staleSchemaHint(isNew));
            }
            return ToolCallResult.success(writeReceipt(saved, isNew, dto, accountId));
        }

        /** 写入回执：编号、标题、归属账号、值预览与附件。 */
        private String writeReceipt(BusinessRecordEntity saved, boolean isNew,
                                    BusinessRecordDto dto, String accountId) {
            StringBuilder sb = new StringBuilder();
            // The receipt starts with the record number returned by the store, which is the key
            // needed for later updates or deletion.
            sb.append(isNew ? "已新建" : "已修改").append("「").append(function.getFunctionName()).append("」记录 ")
                    .append(saved.getRecordNo());
            if (StrUtil.isNotBlank(saved.getTitle())) {
                sb.append("（标题：").append(saved.getTitle()).append("）");
            }
            sb.append("。来源 agent，归属账号 ").append(accountId)
                    .append("（与页面录入同一个归属口径，人在界面上「只看我录入的」也能看到这条）");
            sb.append("\n写入的值：").append(valueDigest(dto.getDataJson()));
            // StorageId is only set by a successful attachPublishedArtifact, so this line appears
            // only when a file was attached; the display name falls back to the storage id.
            if (StrUtil.isNotBlank(dto.getStorageId())) {
                sb.append("\n附件：").append(StrUtil.blankToDefault(dto.getFileName(), dto.getStorageId()))
                        .append("（从本任务发布产物归集，存储号 ").append(dto.getStorageId()).append("）");
            }
            if (!isNew) {
                sb.append("\n要再改这条，仍调本工具并带上 recordNo=").append(saved.getRecordNo());
            }
            return sb.toString();
        }

        /** 按字段名列出写入的值（单值截断，只供人确认用），超过上限时注明其余栏数后停止。 */
        private String valueDigest(String dataJson) {
            try {
                // Worked example: with 10 keys, the first 8 are listed, then a ninth entry reports
                // the 2 unlisted ones, and the loop stops.
                JSONObject values = JSONUtil.parseObj(dataJson);
                List<String> lines = new ArrayList<>();
                for (String key : values.keySet()) {
                    if (lines.size() >= RECEIPT_VALUE_MAX) {
                        lines.add("…（其余 " + (values.size() - RECEIPT_VALUE_MAX) + " 栏未列出）");
                        break;
                    }
                    lines.add(nameOf(key) + "=" + StrUtil.maxLength(StrUtil.toStringOrNull(values.get(key)),
                            RECEIPT_VALUE_CHARS));
                }
                // An empty data object gives a fixed placeholder rather than an empty string.
                return lines.isEmpty() ? "（本次没有传任何字段值）" : String.join("；", lines);
            } catch (Exception e) {
                // 回执只供人确认——摘要生成坏了不能把一笔已落库的写入报成失败。
                return "（值摘要生成失败，数据已按上面的编号落库）";
            }
        }

        /**
         * Linear scan over the captured fields: it returns the field name, or the code itself when
         * no field matches or the name is blank.
         */
        private String nameOf(String fieldCode) {
            for (BusinessFieldEntity field : fields) {
                if (fieldCode.equals(field.getFieldCode())) {
                    return StrUtil.blankToDefault(field.getFieldName(), fieldCode);
                }
            }
            return fieldCode;
        }
    }

    /**
     * 把本任务已发布的产物作为附件挂到记录上：filePath 不在发布账本里或缺存储号时返回失败结果，成功返回 null。
     */
    private ToolCallResult attachPublishedArtifact(CopilotToolContext ctx, BusinessRecordDto dto, String filePath) {
        // The lookup is by exact filePath key, so a path spelled differently from the ledger key
        // counts as unpublished.
        Map<String, Object> artifact = publishedArtifact(ctx, filePath);
        if (artifact == null) {
            // On a miss, the error lists the published keys, or explains how to publish, so the
            // caller can retry with a valid path.
            List<String> available = new ArrayList<>(publishedArtifacts(ctx).keySet());
            return ToolCallResult.failure("文件「" + filePath + "」不是本任务发布给用户的产物，不能归集成业务记录。"
                    + (available.isEmpty()
                    ? "本任务还没有发布过任何文件：请先用 write_file + publish_file_artifact 把它发布出去。"
                    : "本任务已发布的有：" + String.join("、", available)));
        }
        // Only storageId is mandatory; fileName may be null, and fileSize goes through longOf, so
        // a malformed size becomes null instead of failing.
        String storageId = str(artifact.get("storageId"));
        if (storageId == null) {
            return ToolCallResult.failure(
                    "产物「" + filePath + "」缺少存储记录号，无法归集成业务记录的附件");
        }
        dto.setStorageId(storageId);
        dto.setFileName(str(artifact.get("fileName")));
        dto.setFileSize(longOf(artifact.get("fileSize")));
        // Null means success; the DTO has been filled in place.
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> publishedArtifacts(CopilotToolContext ctx) {
        // Any non-Map attribute, including a missing one, is treated as an empty ledger, so a bad
        // attribute gives a failure result rather than an exception.
        Object ledger = ctx.getAttribute("publishedArtifacts");
        return ledger instanceof Map ? (Map<String, Object>) ledger : Map.of();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> publishedArtifact(CopilotToolContext ctx, String filePath) {
        Object entry = publishedArtifacts(ctx).get(filePath);
        // A ledger entry that is not itself a Map is treated as not published.
        return entry instanceof Map ? (Map<String, Object>) entry : null;
    }

    /** 单条删除：recordNo 必填，不接受条件删除。 */
    private final class DeleteHandler implements ToolHandler {

        private final BusinessFunctionEntity function;

        private DeleteHandler(BusinessFunctionEntity function) {
            this.function = function;
        }

        @Override
        public boolean isHitl() {
            return true;
        }

        @Override
        public String hitlRiskLevel() {
            return "high";
        }

        @Override
        public ToolCallResult execute(Map<String, Object> args, String toolCallId) {
            return ToolCallResult.failure(identityMissing());
        }

        @Override
        public ToolCallResult execute(Map<String, Object> args, String toolCallId, Object context) {
            if (!(context instanceof CopilotToolContext ctx)) {
                return ToolCallResult.failure(identityMissing());
            }
            String problem = BusinessToolIdentity.identityProblem(ctx);
            if (problem != null) {
                return ToolCallResult.failure(problem);
            }
            // Only an explicit, non-blank record number is accepted; this is the only way to pick
            // which record gets deleted.
            String recordNo = str(args.get("recordNo"));
            if (recordNo == null) {
                return ToolCallResult.failure("删除必须给出记录编号（来自 business_record_search 或 detail 的回执），"
                        + "不接受「把这一批都删了」这种条件删除");
            }
            try {
                // The record is loaded within the caller's org first. The function check then
                // stops one function's delete tool from removing another function's record even
                // when the number is valid.
                BusinessRecordEntity record = businessRecordService.requireReadableRecord(recordNo, ctx.getOrgId());
                if (!function.getId().equals(record.getFunctionId())) {
                    return ToolCallResult.failure("记录「" + recordNo + "」不属于「" + function.getFunctionName()
                            + "」功能，本工具不能删它。要删那条请用所属功能的删除工具，或先确认编号");
                }
                // The removal is attributed to the calling account, the same identity used as
                // owner on writes.
                businessRecordService.removeRecord(recordNo, ctx.getOrgId(), BusinessToolIdentity.accountId(ctx));
                return ToolCallResult.success("已删除「" + function.getFunctionName() + "」的记录 " + recordNo
                        + (StrUtil.isBlank(record.getTitle()) ? "" : "（标题：" + record.getTitle() + "）")
                        + "。这是软删：列表与检索都不再出现它，但它挂着的附件文件没有删 —— 同一个存储号可能被别处引用，级联删文件会连带打死那些引用");
            } catch (IllegalArgumentException e) {
                return ToolCallResult.failure(e.getMessage());
            }
        }
    }

    private String identityMissing() {
        // A null context is passed so identityProblem returns its missing-identity message; the
        // cast gives the null the CopilotToolContext type.
        return BusinessToolIdentity.identityProblem((CopilotToolContext) null);
    }

    /**
     * 修改记录失败时追加的提示：工具参数按任务开始时的字段定义生成，可能已过期；新建时不追加。
     */
    private String staleSchemaHint(boolean isNew) {
        // Failures on new records get no hint, because only updates can reference fields whose
        // definitions changed after the tools were built.
        if (isNew) {
            return "";
        }
        return "。另需留意：本工具的参数是任务开始时按当时的字段定义生成的；如果本次会话里改过字段，"
                + "请以最新定义为准（可先调 business_function_fields 复核），而库里的判定始终按当前定义走，"
                + "不会因为参数表是旧的就放过非法值";
    }

    private static String str(Object raw) {
        // Any value is stringified and trimmed, and blank becomes null: 42 gives "42", and " \t "
        // gives null, which callers treat as absent.
        String text = raw == null ? null : StrUtil.trim(String.valueOf(raw));
        return StrUtil.isBlank(text) ? null : text;
    }

    private static Long longOf(Object raw) {
        // Numbers are converted directly, so 12.9 becomes 12. Strings are trimmed and parsed, so "
        // 2048 " becomes 2048. An unparseable value such as "12KB" becomes null instead of
        // throwing.
        if (raw instanceof Number number) {
            return number.longValue();
        }
        String text = str(raw);
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
