/*
 * Serves the spec category tree over REST and hands each request to ISpecCategoryService, together
 * with the caller's organization id taken from the JWT. All dedicated entry points except paging
 * catch any exception and return its message as an AjaxResult error instead of failing the HTTP
 * call. The inherited generic save, modify, changeField and changeStatus routes are overridden to
 * always return a fixed error, so writes only go through create, update and delete. getFeign gives
 * BaseController's paging helper the same injected service.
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
import com.telletro.infra.harness.spec.dto.SpecCategoryDto;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;
import com.telletro.infra.harness.spec.service.ISpecCategoryService;

import jakarta.servlet.http.HttpServletRequest;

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
 * 编码规范地图 —— 规范类目（视图）控制器。
 *
 * <p>请使用专用入口：
 * <ul>
 *   <li>树查询：GET  /api/infra/harness/spec/category/tree</li>
 *   <li>新增：  POST /api/infra/harness/spec/category/create</li>
 *   <li>更新：  PUT  /api/infra/harness/spec/category/update</li>
 *   <li>详情：  GET  /api/infra/harness/spec/category/detail/{id}</li>
 *   <li>删除：  DELETE /api/infra/harness/spec/category/delete/{ids}</li>
 *   <li>分页：  POST /api/infra/harness/spec/category/datatables</li>
 * </ul>
 *
 * <p>不暴露通用 CRUD 入口（继承自 BaseController 的 /save、/modify、/changeField、/changeStatus）。
 */
@Scope("prototype")
@Slf4j
@RestController
@RequestMapping("/api/infra/harness/spec/category")
public class SpecCategoryController extends BaseController<SpecCategoryEntity, ISpecCategoryService> {

    /**
     * Used directly by the entry points and, through getFeign, by the inherited toPage paging.
     */
    @Autowired
    private ISpecCategoryService specCategoryService;

    // ==================== 专用业务入口 ====================

    /** 分页查询类目（数据权限拦截） */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        // Delegates to BaseController.toPage with this controller's service. Unlike the other
        // entry points, exceptions here are not converted into an AjaxResult.
        return this.toPage(model, getFeign(), page);
    }

    /** 查询规范地图目录树 */
    @GetMapping("/tree")
    public AjaxResult tree() {
        try {
            // The org id is null when the JWT cannot be read, and it is passed on unchanged; what
            // null means is left to the service.
            return AjaxResult.success(specCategoryService.listTree(currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 新增类目 */
    @PostMapping("/create")
    public AjaxResult createCategory(@RequestBody SpecCategoryDto dto) {
        try {
            return AjaxResult.success("创建成功", specCategoryService.createCategory(dto, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 更新规范类目 */
    @PutMapping("/update")
    public AjaxResult updateCategory(@RequestBody SpecCategoryDto dto) {
        try {
            return AjaxResult.success("更新成功", specCategoryService.updateCategory(dto, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 查询规范类目详情 */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            return AjaxResult.success(specCategoryService.getCategoryDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 删除规范类目（ids 以逗号分隔） */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // Rejects an empty path segment before splitting, without calling the service.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        try {
            Long orgId = currentOrgId();
            // Blank pieces are skipped and each id is trimmed, so "a, ,b," deletes "a" and "b".
            // The loop stops at the first exception, after earlier ids have already been passed to
            // deleteCategory.
            for (String id : ids.split(",")) {
                if (!id.isBlank()) {
                    specCategoryService.deleteCategory(id.trim(), orgId);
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
    public AjaxResult save(Model model, @RequestBody SpecCategoryEntity entity) {
        // Always refuses, so an entity cannot be written without going through createCategory.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody SpecCategoryEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * changeFiled and changeStatus occupy the generic paths and likewise always return the
     * closed-entry error.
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
    public ISpecCategoryService getFeign() {
        // BaseController's helpers, such as toPage, operate on the service returned here.
        return specCategoryService;
    }

    // ==================== 工具方法 ====================

    /** 从 JWT 取当前租户组织 ID，取不到时返回 null */
    private Long currentOrgId() {
        try {
            // Any exception while reading the token is logged at debug level and becomes null, so
            // callers never see a failure from this method.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Spec] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Shared error text for all four closed generic routes, naming the dedicated paths to use
     * instead.
     */
    private static final String GENERIC_ENTRY_CLOSED = "该资源不开放通用入口，请用 /create、/update、/detail、/delete、/tree";
}
