/*
 * Provides the shared base for business-modeling write tools, which create fields, look up a field
 * and build the receipt text that goes back to the caller. The four services and properties are
 * optional injections, so supports() hides the tool unless every one of them is present, the
 * feature is enabled and identity is ready. appendCreatedFields and findField do the writing and
 * lookup through businessFieldService. functionNameOf, functionCountHint and fieldTableNow only
 * decorate the receipt, so each catches any exception, logs it and returns a fallback instead of
 * failing the whole operation.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionQueryDto;
import com.telletro.infra.harness.business.dto.BusinessSlotUsageDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.service.IBusinessFieldService;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;
import com.telletro.infra.harness.business.service.IBusinessGroupService;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务建模写入工具的共享底座：建字段、按（功能，字段 ID）取字段，以及回执里用到的功能名、功能数与字段表。
 */
@Slf4j
public abstract class AbstractBusinessMetaWriteToolProvider implements CopilotToolSupport {

    /**
     * Optional so the provider can still be created when the modeling module is absent; every
     * helper below assumes these are non-null, which supports() checks first.
     */
    @Autowired(required = false)
    protected IBusinessGroupService businessGroupService;

    @Autowired(required = false)
    protected IBusinessFunctionService businessFunctionService;

    @Autowired(required = false)
    protected IBusinessFieldService businessFieldService;

    @Autowired(required = false)
    protected BusinessProperties businessProperties;

    /**
     * 建模服务都在、开关也开、用户身份也齐，才放工具出去见人
     */
    @Override
    public boolean supports(Object context) {
        // The null checks come before isEnabled() so short-circuiting keeps businessProperties
        // from being dereferenced when it is missing.
        return businessGroupService != null
                && businessFunctionService != null
                && businessFieldService != null
                && businessProperties != null
                && businessProperties.isEnabled()
                && BusinessMetaTools.identityReady(context);
    }

    /**
     * 一条条建字段。第几条失败就在回执里点名停在第几条，并报出已建好的字段，随后追加 partialClosing 返回；
     * 全部建成时在回执里附上最新字段表。
     *
     * @param sb 操作回执
     * @param ownerTool 工具编码，只用于日志
     * @param partialClosing 中途失败时追加在回执末尾的收束语，由具体工具给定
     * @return 建成的字段数：中途失败时是「失败处下标 - 1」
     */
    protected int appendCreatedFields(StringBuilder sb, List<BusinessFieldParam> fields, String functionId,
                                      Long orgId, String ownerTool, String partialClosing) {
        List<String> created = new ArrayList<>(fields.size());
        int index = 0;
        for (BusinessFieldParam field : fields) {
            // Counts from 1 so the receipt names the item in user terms; for example, a failure on
            // the second of three fields reports "第 2 条".
            index++;
            try {
                BusinessFieldDto dto = BusinessMetaWriteMerge.toFieldDto(field);
                dto.setFunctionId(functionId);
                BusinessFieldEntity saved = businessFieldService.createField(dto, orgId);
                created.add(saved.getFieldName());
            } catch (Exception e) {
                log.warn("[BusinessMetaWrite] {} 的第 {} 个字段失败: functionId={}, field={}",
                        ownerTool, index, functionId, field.getFieldName(), e);
                // Creation stops at the first failure, so fields after it are never attempted and
                // must be resent by the caller.
                sb.append("\n字段建到第 ").append(index).append(" 条时停了：").append(BusinessMetaWriteReceipt.describePending(field))
                        .append(" —— ").append(e.getMessage());
                sb.append("\n已成功建好的 ").append(created.size()).append(" 个：")
                        .append(created.isEmpty() ? "（一个都没有）" : String.join("、", created));
                sb.append(partialClosing);
                // Every field before the failing one succeeded, so created.size() equals index -
                // 1; with the second of three failing it returns 1.
                return created.size();
            }
        }
        // The fallback hint is used only if the refreshed table cannot be rendered, so a rendering
        // error never hides that the fields were created.
        sb.append("\n已一次建好 ").append(created.size()).append(" 个字段：")
                .append(String.join("、", created)).append("\n")
                .append(fieldTableNow(functionId, orgId, "要看字段定义，调 business_function_fields。"));
        return created.size();
    }

    /**
     * 按（功能，字段 ID）取目标字段，连已停用的字段也查。没给功能 ID 时从字段本身取所属功能；
     * 在该功能的字段里找不到就抛 IllegalArgumentException。
     */
    protected BusinessFieldEntity findField(long fieldId, String requestedFunctionId, Long orgId) {
        // A blank or whitespace-only functionId counts as absent and falls back to the field's own
        // owner, which can throw IllegalArgumentException itself.
        String functionId = StrUtil.trimToNull(requestedFunctionId) != null
                ? requestedFunctionId.trim() : ownedFunctionIdOf(fieldId);
        // Passing true includes disabled fields, so disabled targets can still be found and
        // edited.
        List<BusinessFieldEntity> candidates = businessFieldService.listFields(functionId, true, orgId);
        for (BusinessFieldEntity field : candidates) {
            // Boxing fieldId and comparing with equals means entries with a null id never match.
            if (field != null && Long.valueOf(fieldId).equals(field.getId())) {
                return field;
            }
        }
        throw new IllegalArgumentException("在功能 " + functionId
                + " 的字段里没找到字段 ID " + fieldId
                + "（连已停用的都找了）。请先调 business_function_fields（includeDisabled 给 true）取表里的「字段 ID」列；字段 ID 与功能 ID 要配对，配不上也是这个结果。");
    }

    /**
     * 只给了字段 ID 时，从字段本身取它的所属功能 ID
     */
    protected String ownedFunctionIdOf(long fieldId) {
        BusinessFieldEntity standalone = businessFieldService.getById(fieldId);
        if (standalone == null || standalone.getFunctionId() == null) {
            throw new IllegalArgumentException("没找到字段 ID " + fieldId
                    + "，也没拿到它的所属功能。请把 functionId 一起给上（来自 business_function_list）。");
        }
        // The owner id is stored as a number, so it is converted to the same text form that
        // listFields takes.
        return BusinessIdCodec.toText(standalone.getFunctionId());
    }

    /**
     * 给回执取功能名，取不到时退回功能 ID
     */
    protected String functionNameOf(Long functionId, Long orgId) {
        // Any failure, including a null detail that makes getFunctionName throw, falls back to the
        // numeric id as text.
        try {
            BusinessFunctionEntity function = businessFunctionService
                    .getFunctionDetail(BusinessIdCodec.toText(functionId), orgId);
            return function.getFunctionName();
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] 取功能名失败: functionId={}", functionId, e);
            return String.valueOf(functionId);
        }
    }

    /**
     * 统计分组下的功能数，统计失败时返回「若干」
     */
    protected String functionCountHint(Long groupId, Long orgId) {
        try {
            BusinessFunctionQueryDto query = new BusinessFunctionQueryDto();
            query.setGroupId(BusinessIdCodec.toText(groupId));
            // The count is the size of the card list for this group, returned as text so it can
            // sit in the same receipt slot as the fallback.
            return String.valueOf(businessFunctionService.listCards(query, orgId).size());
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] 统计分组下的功能数失败: groupId={}", groupId, e);
            return "若干";
        }
    }

    /**
     * 渲染功能当前的字段表（含已停用字段）；没给功能 ID 或渲染失败时返回 fallback
     */
    protected String fieldTableNow(String functionId, Long orgId, String fallback) {
        // Without a function there is nothing to render, so it skips the service calls.
        if (StrUtil.isBlank(functionId)) {
            return fallback;
        }
        try {
            // Detail, fields and slot usage are all read before rendering; an exception at any
            // step gives the caller the fallback instead of a partial table.
            BusinessFunctionEntity function = businessFunctionService.getFunctionDetail(functionId, orgId);
            List<BusinessFieldEntity> fields = businessFieldService.listFields(functionId, true, orgId);
            List<BusinessSlotUsageDto> usage = businessFieldService.slotUsage(functionId, orgId);
            return BusinessMetaQueryToolProvider.renderFields(function, fields, usage, true);
        } catch (Exception e) {
            log.warn("[BusinessMetaWrite] 回字段表失败: functionId={}, orgId={}",
                    functionId, orgId, e);
            return fallback;
        }
    }
}
