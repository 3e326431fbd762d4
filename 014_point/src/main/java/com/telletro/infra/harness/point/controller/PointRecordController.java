/*
 * Serves the point record ledger. It offers a paged listing through the inherited
 * BaseController.toPage, plus detail and delete endpoints that only act on rows belonging to the
 * caller's organisation. getFeign hands the injected IPointRecordService to the base class, which
 * uses it for paging, while detail and delete call the service directly. The controller exists
 * only when telletro.point.enabled is true.
 */
package com.telletro.infra.harness.point.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.point.entity.PointRecordEntity;
import com.telletro.infra.harness.point.service.IPointRecordService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 积分流水 前端控制器
 * </p>
 *
 */
@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/harness/point/records")
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointRecordController extends BaseController<PointRecordEntity, IPointRecordService> {

    @Autowired
    private IPointRecordService pointRecordService;

    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        // reflectionToString dumps every field of the paging bean, and this only appears at debug
        // level.
        log.debug("page = {}" , ToStringBuilder.reflectionToString(page)) ;
        // Paging is delegated to the base class, using the service that getFeign returns.
        return this.toPage(model , this.getFeign(), page);
    }

    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        PointRecordEntity entity = pointRecordService.findEntityById(id);
        // A missing row and another organisation's row produce the same error, so the reply does
        // not reveal whether the id exists.
        if (entity != null && Objects.equals(entity.getOrgId(), CurrentAccountJwt.get().getOrgId())) {
            return AjaxResult.success(entity);
        }
        return AjaxResult.error("无权操作该数据");
    }

    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        Long orgId = CurrentAccountJwt.get().getOrgId();
        List<Long> idList = new ArrayList<>();
        // Every id is checked before anything is deleted, and one missing or foreign id aborts the
        // request with nothing removed. For example, "5,,7" skips the empty segment, checks 5 and
        // 7, and then deletes both.
        for (String id : ids.split(",")) {
            if (id.isBlank()) continue;
            // 只允许删除本组织的数据
            PointRecordEntity entity = pointRecordService.findEntityById(id.trim());
            if (entity == null || !Objects.equals(entity.getOrgId(), orgId)) {
                return AjaxResult.error("无权操作该数据");
            }
            idList.add(Long.parseLong(id.trim()));
        }
        // If every segment is blank, as in ",,", no delete is issued and success is still
        // returned.
        if (!idList.isEmpty()) {
            pointRecordService.deleteByIds(idList.toArray(new Long[0]));
        }
        return AjaxResult.success();
    }

    /**
     * This supplies the service that the base class's paging works through.
     */
    @Override
    public IPointRecordService getFeign() {
        return pointRecordService;
    }

}
