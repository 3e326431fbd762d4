// Stand-in for the platform library (infra-common): generic table endpoints (save, modify, delete) and paging over an entity service.
package com.telletro.infra.common.web.adapter.rest;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telletro.infra.common.extend.datasource.scope.DataScopeContext;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

public abstract class BaseController<E, S extends IBaseService<E>> extends SuperController {

    public abstract S getFeign();

    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody E entity) throws Exception {
        return toAjax(getFeign().save(entity));
    }

    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody E entity) throws Exception {
        return toAjax(getFeign().updateById(entity));
    }

    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        List<Long> idList = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                idList.add(Long.valueOf(id.trim()));
            }
        }
        if (idList.isEmpty()) {
            return AjaxResult.error("参数为空");
        }
        return toAjax(getFeign().removeByIds(idList));
    }

    /**
     * One page (pageNum from 1), newest id first. Inside a @DataPermissionScope call, rows are limited to the
     * signed-in account's organisation (none when nobody is signed in).
     */
    protected TableDataInfo toPage(Model model, IBaseService<E> service, DatatablesPageBean page) {
        QueryWrapper<E> wrapper = new QueryWrapper<>();
        TableInfo info = TableInfoHelper.getTableInfo(service.getEntityClass());
        if (DataScopeContext.isScoped() && info != null) {
            String orgColumn = info.getFieldList().stream().filter(f -> "orgId".equals(f.getProperty()))
                    .map(TableFieldInfo::getColumn).findFirst().orElse(null);
            if (orgColumn != null) {
                ManagerAccountDto account = CurrentAccountJwt.get();
                if (account != null && account.getOrgId() != null) {
                    wrapper.eq(orgColumn, account.getOrgId());
                } else {
                    wrapper.apply("1 = 0");
                }
            }
        }
        if (info != null && info.getKeyColumn() != null) {
            wrapper.orderByDesc(info.getKeyColumn());
        }
        int pageNum = page == null || page.getPageNum() < 1 ? 1 : page.getPageNum();
        int pageSize = page == null || page.getPageSize() < 1 ? 10 : page.getPageSize();
        Page<E> result = service.page(new Page<>(pageNum, pageSize), wrapper);
        return new TableDataInfo(result.getRecords(), result.getTotal());
    }
}
