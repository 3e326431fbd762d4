/*
 * REST endpoints manage model provider records and expose the built-in provider catalogue.
 * Organisation scoping runs through currentOrg, which turns an org id that fails
 * OrgIsolationSupport.hasOrg into null. Create reads the raw id, checks it when isolation is on,
 * and passes it through unnormalised. Delete refuses to run with no org when isolation is on.
 * Update, detail, lookup by code, activate, deactivate and active-models pass the possibly-null
 * org straight to the service. Test and fetch-models use only the posted DTO and involve no org.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.llm.dto.LlmModelProviderDto;
import com.telletro.infra.harness.llm.dto.LlmModelTestResult;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.enums.LlmProviderEnum;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型提供商 Controller
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/llm/providers")
public class LlmModelProviderController extends BaseController<LlmModelProviderEntity, ILlmModelProviderService> {

    /**
     * Shared message for detail and lookup by code when the service returns null.
     */
    private static final String NOT_FOUND_MSG = "提供商不存在";

    /** 组织上下文缺失时的统一错误提示 */
    private static final String MISSING_ORG_MSG = "缺少组织上下文，无法操作模型配置";

    /**
     * The service behind every endpoint. getFeign also returns it, for inherited paging.
     */
    @Autowired
    private ILlmModelProviderService providerService;

    /** 多租户隔离支持 */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        return this.toPage(model, this.getFeign(), page);
    }

    @PostMapping("/create")
    public AjaxResult createProvider(@RequestBody LlmModelProviderDto dto) {
        try {
            // Create reads the org id directly rather than through currentOrg. When isolation is
            // off, an id that hasOrg would reject still reaches createProvider instead of null.
            Long orgId = LlmAccountContext.orgId();
            // 开启隔离时要求组织上下文
            if (orgIsolation.enabled() && !OrgIsolationSupport.hasOrg(orgId)) {
                return AjaxResult.error(MISSING_ORG_MSG);
            }
            // The operator id from the account context is passed along with the org id.
            LlmModelProviderEntity entity = providerService.createProvider(dto, orgId, LlmAccountContext.operatorId());
            return AjaxResult.success("创建成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @PutMapping("/update")
    public AjaxResult updateProvider(@RequestBody LlmModelProviderDto dto) {
        try {
            // Unlike create and delete, update makes no isolation check. With isolation on and no
            // valid org, the service receives null as the org.
            LlmModelProviderEntity entity = providerService.updateProvider(dto, currentOrg());
            return AjaxResult.success("更新成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        // A null return, whether the record is missing or the org scope hides it, becomes the
        // not-found error.
        LlmModelProviderEntity entity = providerService.getProviderDetail(id, currentOrg());
        if (entity == null) {
            return AjaxResult.error(NOT_FOUND_MSG);
        }
        return AjaxResult.success(entity);
    }

    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // A blank path value is rejected before any org check or delete is attempted.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        Long orgId = currentOrg();
        // Because currentOrg already maps an invalid org to null, this test matches the hasOrg
        // check used in create.
        if (orgIsolation.enabled() && orgId == null) {
            return AjaxResult.error(MISSING_ORG_MSG);
        }
        // For example, "a, ,b" is processed as "a", then " " (skipped as blank), then "b". Ids are
        // deleted one at a time, and the first exception returns an error at once. Later ids are
        // not attempted, and this method does nothing to undo ids already deleted.
        for (String id : ids.split(",")) {
            if (id.isBlank()) continue;
            try {
                providerService.deleteProvider(id.trim(), orgId);
            } catch (Exception e) {
                return AjaxResult.error(e.getMessage());
            }
        }
        // Reached only when every non-blank id was deleted without an exception.
        return AjaxResult.success();
    }

    @GetMapping("/code/{providerCode}")
    public AjaxResult getByProviderCode(@ApiParam("提供商编码") @PathVariable String providerCode) {
        LlmModelProviderEntity entity = providerService.getByProviderCode(providerCode, currentOrg());
        if (entity == null) {
            return AjaxResult.error(NOT_FOUND_MSG);
        }
        return AjaxResult.success(entity);
    }

    @PutMapping("/activate/{providerId}")
    public AjaxResult activateProvider(@ApiParam("提供商ID") @PathVariable String providerId) {
        try {
            // The text the service returns becomes the success message.
            String msg = providerService.activateProvider(providerId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @PutMapping("/deactivate/{providerId}")
    public AjaxResult deactivateProvider(@ApiParam("提供商ID") @PathVariable String providerId) {
        try {
            String msg = providerService.deactivateProvider(providerId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @GetMapping("/provider-types")
    public AjaxResult listProviderTypes() {
        // One map is built per enum constant, in declaration order. LinkedHashMap keeps the keys
        // in insertion order for the response.
        List<Map<String, Object>> list = new ArrayList<>();
        for (LlmProviderEnum e : LlmProviderEnum.values()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("code", e.getCode());
            map.put("displayName", e.getDisplayName());
            map.put("defaultBaseUrl", e.getDefaultBaseUrl());
            map.put("defaultModel", e.getDefaultModel());
            map.put("description", e.getDescription());
            map.put("brandColor", e.getBrandColor());
            map.put("models", e.getModels());
            list.add(map);
        }
        return AjaxResult.success(list);
    }

    @GetMapping("/active-models")
    public AjaxResult listActiveModels() {
        Long orgId = currentOrg();
        List<Map<String, Object>> list = new ArrayList<>();
        // The org may be null here. Which providers come back in that case is up to the service.
        for (LlmModelProviderEntity p : providerService.listActiveProviders(orgId)) {
            // 跳过 ASR 模型，其不可作为对话模型使用
            if ("asr".equals(p.getCategory())) {
                continue;
            }
            // Only these eight provider fields are copied into each entry, so the response has a
            // fixed shape.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", p.getId());
            map.put("providerName", p.getProviderName());
            map.put("providerCode", p.getProviderCode());
            map.put("modelName", p.getModelName());
            map.put("displayName", p.getDisplayName());
            map.put("modelAlias", p.getModelAlias());
            map.put("category", p.getCategory());
            map.put("supportMultimodal", p.getSupportMultimodal());
            list.add(map);
        }
        return AjaxResult.success(list);
    }

    @PostMapping("/test")
    public AjaxResult testProvider(@RequestBody LlmModelProviderDto dto) {
        try {
            // A result that reports failure becomes an error result with its own message. A thrown
            // exception gets the "测试异常: " prefix, so callers can tell the two apart.
            LlmModelTestResult result = providerService.testProvider(dto);
            if (result.isSuccess()) {
                return AjaxResult.success("测试通过", result);
            } else {
                return AjaxResult.error(result.getMessage());
            }
        } catch (Exception e) {
            return AjaxResult.error("测试异常: " + e.getMessage());
        }
    }

    /**
     * Supplies the injected provider service to BaseController for the datatables paging.
     */
    @Override
    public ILlmModelProviderService getFeign() {
        return this.providerService;
    }

    /**
     * 当前登录组织，无有效组织时返回 null
     */
    private Long currentOrg() {
        // Reads the org from the account context each call. Any id that hasOrg rejects becomes
        // null, which callers treat as "no organisation".
        Long orgId = LlmAccountContext.orgId();
        return OrgIsolationSupport.hasOrg(orgId) ? orgId : null;
    }

    @PostMapping("/fetch-models")
    public AjaxResult fetchModels(@RequestBody LlmModelProviderDto dto) {
        try {
            // Only the base URL and API key from the posted DTO are used. The list comes straight
            // from the service.
            List<String> models = providerService.fetchModelsFromProvider(dto.getBaseUrl(), dto.getApiKey());
            return AjaxResult.success("获取成功", models);
        } catch (Exception e) {
            return AjaxResult.error("获取模型列表失败: " + e.getMessage());
        }
    }
}
