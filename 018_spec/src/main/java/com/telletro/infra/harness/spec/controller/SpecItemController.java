/*
 * Handles spec items over REST, passing the caller's organization id from the JWT to
 * ISpecItemService on every call except paging and meta. Creation also passes an operator id and
 * always marks the source as USER_WRITTEN. Paged rows are stripped of their large JSON fields,
 * which only the detail call returns. The metadata call combines enum options with limits from
 * SpecProperties so a form can fill its choices and show caps. The generic BaseController write
 * routes are overridden to always fail, and each dedicated entry except paging and meta turns
 * exceptions into an AjaxResult error.
 */
package com.telletro.infra.harness.spec.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecItemDto;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecItemType;
import com.telletro.infra.harness.spec.enums.SpecScope;
import com.telletro.infra.harness.spec.enums.SpecSourceType;
import com.telletro.infra.harness.spec.enums.SpecStatus;
import com.telletro.infra.harness.spec.enums.SpecStrength;
import com.telletro.infra.harness.spec.service.ISpecItemService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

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
 * 编码规范条目（视图）控制器。
 *
 * <p>专用入口：
 * <ul>
 *   <li>分页：  POST /api/infra/harness/spec/datatables</li>
 *   <li>新增：  POST /api/infra/harness/spec/create（USER_WRITTEN）</li>
 *   <li>更新：  PUT  /api/infra/harness/spec/update</li>
 *   <li>发布：  PUT  /api/infra/harness/spec/publish/{id}</li>
 *   <li>撤回：  PUT  /api/infra/harness/spec/unpublish/{id}</li>
 *   <li>元数据：GET  /api/infra/harness/spec/meta（类型/强度/作用域/状态/上限）</li>
 *   <li>详情：  GET  /api/infra/harness/spec/detail/{id}</li>
 *   <li>删除：  DELETE /api/infra/harness/spec/delete/{ids}</li>
 * </ul>
 *
 * <p>不暴露通用 CRUD 入口。
 */
@Scope("prototype")
@Slf4j
@RestController
@RequestMapping("/api/infra/harness/spec")
public class SpecItemController extends BaseController<SpecItemEntity, ISpecItemService> {

    /**
     * Also handed to BaseController through getFeign for paging.
     */
    @Autowired
    private ISpecItemService specItemService;

    /**
     * Read only by meta, to report the master switch and three of the configured limits.
     */
    @Autowired
    private SpecProperties specProperties;

    // ==================== 专用业务入口 ====================

    /** 分页查询规范条目 */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        // toPage builds the page through getFeign's service, and its rows are then changed in
        // place before the result is returned.
        TableDataInfo result = this.toPage(model, getFeign(), page);
        // 列表视图去掉大字段（payloadJson / evidenceJson 仅详情返回）
        if (result.getRows() != null) {
            for (Object row : result.getRows()) {
                // Only SpecItemEntity rows lose payloadJson and evidenceJson; other row types pass
                // through untouched.
                if (row instanceof SpecItemEntity item) {
                    item.setPayloadJson(null);
                    item.setEvidenceJson(null);
                }
            }
        }
        return result;
    }

    /** 新增规范条目（来源为 USER_WRITTEN） */
    @PostMapping("/create")
    public AjaxResult createItem(@RequestBody SpecItemDto dto) {
        try {
            // writeItem returns a WriteResult whose message becomes the response message and whose
            // item becomes the data, so the success wording comes from the service rather than
            // from here.
            ISpecItemService.WriteResult result = specItemService.writeItem(
                    dto, SpecSourceType.USER_WRITTEN, currentOrgId(), currentAccountId());
            return AjaxResult.success(result.message(), result.item());
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 更新规范条目 */
    @PutMapping("/update")
    public AjaxResult updateItem(@RequestBody SpecItemDto dto) {
        try {
            // Unlike create, update passes only the org id and no operator id.
            return AjaxResult.success("更新成功", specItemService.updateItem(dto, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 发布规范条目 */
    @PutMapping("/publish/{id}")
    public AjaxResult publishItem(@PathVariable String id) {
        try {
            // Returns whatever publishItem gives back under a fixed message; a failure surfaces
            // only if the service throws.
            return AjaxResult.success("已发布", specItemService.publishItem(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 撤回规范条目（退回草稿） */
    @PutMapping("/unpublish/{id}")
    public AjaxResult unpublishItem(@PathVariable String id) {
        try {
            // Mirrors publish, calling unpublishItem with the same org id.
            return AjaxResult.success("已取消发布，退回草稿", specItemService.unpublishItem(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 查询规范单元元数据：取值枚举 + 上限（供前端表单下拉与上限提示） */
    @GetMapping("/meta")
    public AjaxResult meta() {
        // LinkedHashMap keeps insertion order, so the JSON keys appear as they are added here.
        // Each list comes from that enum's static items().
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("itemTypes", SpecItemType.items());
        meta.put("strengths", SpecStrength.items());
        meta.put("scopes", SpecScope.items());
        meta.put("statuses", SpecStatus.items());
        meta.put("sourceTypes", SpecSourceType.items());
        // Reports telletro.spec.enabled so the client can see the master switch; this method
        // itself keeps running whatever its value.
        meta.put("enabled", specProperties.isEnabled());

        // With default settings this nested map reads maxCategories 50, maxPerCategory 200 and
        // maxDomains 5.
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("maxCategories", specProperties.getMap().getMaxCategories());
        limits.put("maxPerCategory", specProperties.getItem().getMaxPerCategory());
        limits.put("maxDomains", specProperties.getScope().getMaxDomains());
        meta.put("limits", limits);

        return AjaxResult.success(meta);
    }

    /** 查询规范条目详情 */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            // Unlike paging, detail returns whatever getItemDetail yields without removing
            // payloadJson or evidenceJson.
            return AjaxResult.success(specItemService.getItemDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 删除规范条目（ids 以逗号分隔） */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // Rejects an empty path segment before any service call.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        try {
            // The org id is read once and reused for every id in the list.
            Long orgId = currentOrgId();
            // Blank pieces are skipped and ids are trimmed, so "x,,y " deletes "x" and "y". The
            // first exception ends the loop, after earlier ids have already been passed to
            // deleteItem.
            for (String id : ids.split(",")) {
                if (!id.isBlank()) {
                    specItemService.deleteItem(id.trim(), orgId);
                }
            }
            return AjaxResult.success();
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ==================== 禁用通用 CRUD ====================

    @Override
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody SpecItemEntity entity) {
        // Always refuses, so items are only written through writeItem or updateItem.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody SpecItemEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Occupies the generic changeField path and always returns the closed-entry error;
     * changeStatus below does the same.
     */
    @PostMapping("changeField")
    public AjaxResult changeFiled(@RequestBody FieldDto field) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @PutMapping("changeStatus")
    public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @Override
    public ISpecItemService getFeign() {
        // BaseController's toPage pages through the service returned here.
        return specItemService;
    }

    // ==================== 工具方法 ====================

    /** 从 JWT 取当前租户组织 ID，取不到时返回 null */
    private Long currentOrgId() {
        try {
            // CurrentAccountJwt.get() is read twice, for the null check and for getOrgId. Any
            // exception is logged at debug level and turns into null.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Spec] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从 JWT 取当前操作者标识。
     * 优先 operatorId；无则用登录用户 ID，写为字符串；都取不到时返回 null。
     */
    private String currentAccountId() {
        try {
            // A missing token counts as no operator and falls through to the login user id.
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            // A zero operator id is treated like a missing one. For example, operatorId 0 with
            // user id 42 yields "42", while user id 0 yields null.
            if (operatorId == null || operatorId == 0L) {
                long loginId = CurrentAccountJwt.getUserId();
                return loginId != 0 ? String.valueOf(loginId) : null;
            }
            // For example, operatorId 7 yields "7" without consulting the login user id.
            return String.valueOf(operatorId);
        } catch (Exception e) {
            // Any exception while reading the token becomes null, so writeItem receives null
            // rather than an error.
            log.debug("[Spec] 无法从 JWT 获取操作者: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Shared error text for the four closed generic routes, listing the dedicated paths, which
     * include publish and unpublish.
     */
    private static final String GENERIC_ENTRY_CLOSED = "该资源不开放通用入口，请用 /create、/update、/detail、/delete、/publish、/unpublish";
}
