/*
 * Exposes REST endpoints under /api/infra/harness/category for listing, saving, updating, reading
 * and deleting CategoryEntity records. BaseController does the generic work through the service
 * that getFeign returns. Update, detail and delete compare each record's orgId with the org of the
 * current JWT account and refuse records of another org. Those checks call CurrentAccountJwt.get()
 * and read its org directly, so they need a logged-in account.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave;
import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.entity.CategoryEntity;
import com.telletro.infra.harness.service.ICategoryService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/harness/category")
public class CategoryController extends BaseController<CategoryEntity, ICategoryService> {

    @Autowired
    private ICategoryService service;

    /**
     * Paging is delegated to the base class's toPage using the injected service.
     */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        return this.toPage(model, this.getFeign(), page);
    }

    @Override
    @ResponseBody
    @DataPermissionSave
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody CategoryEntity entity) throws Exception {
        return super.save(model, entity);
    }

    @Override
    @ResponseBody
    @DataPermissionSave
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody CategoryEntity entity) throws Exception {
        // An entity without an id skips the ownership check and goes straight to the base update.
        if (entity != null && entity.getId() != null) {
            CategoryEntity oldBean = getFeign().findOne(entity.getId());
            // A record that does not exist is refused with the same message as one from another
            // org.
            if (oldBean == null || !Objects.equals(oldBean.getOrgId(), CurrentAccountJwt.get().getOrgId())) {
                return AjaxResult.error("无权操作该数据");
            }
        }
        return super.update(model, entity);
    }

    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        CategoryEntity entity = getFeign().findEntityById(id);
        // Missing and foreign records give the same error, so callers cannot tell them apart.
        if (entity != null && Objects.equals(entity.getOrgId(), CurrentAccountJwt.get().getOrgId())) {
            return AjaxResult.success(entity);
        }
        return AjaxResult.error("无权操作该数据");
    }

    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // ids is a comma list; for "5, ,7" the blank part is skipped and the others are trimmed
        // before lookup.
        if (ids != null && !ids.isBlank()) {
            Long orgId = CurrentAccountJwt.get().getOrgId();
            List<Long> idList = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (id.isBlank()) {
                    continue;
                }
                CategoryEntity entity = getFeign().findEntityById(id.trim());
                // One missing or foreign id rejects the whole request, and since deletion happens
                // after the loop, nothing is deleted.
                if (entity == null || !Objects.equals(entity.getOrgId(), orgId)) {
                    return AjaxResult.error("无权操作该数据");
                }
                // A non-numeric id that still found a record makes parseLong throw
                // NumberFormatException here.
                idList.add(Long.parseLong(id.trim()));
            }
            // Input such as "," splits into no parts, so the list stays empty and success is
            // returned without deleting anything.
            if (!idList.isEmpty()) {
                getFeign().deleteByIds(idList.toArray(new Long[0]));
            }
            return AjaxResult.success();
        }
        return AjaxResult.error("参数为空");
    }

    @Override
    public ICategoryService getFeign() {
        return this.service;
    }

}
