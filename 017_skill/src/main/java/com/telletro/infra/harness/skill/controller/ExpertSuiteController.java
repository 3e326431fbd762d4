/*
 * Exposes the REST endpoints for expert suites and routes each one to IExpertSuiteService, along
 * with the organization id read from the caller's JWT account. The dedicated create, update,
 * lookup-by-code, publish, archive, detail and delete endpoints turn most service exceptions into
 * an AjaxResult error carrying the exception message, so callers get a result object rather than
 * an HTTP failure. The generic CRUD routes from BaseController are overridden or shadowed so that
 * they refuse the request. Only the datatables listing still uses the base paging helper, which
 * gets its service through getFeign.
 */
package com.telletro.infra.harness.skill.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.skill.dto.ExpertSuiteDto;
import com.telletro.infra.harness.skill.entity.ExpertSuiteEntity;
import com.telletro.infra.harness.skill.service.IExpertSuiteService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> 套件表(ExpertSuite) Controller </p>
 */
@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/harness/expertSuite")
public class ExpertSuiteController extends BaseController<ExpertSuiteEntity, IExpertSuiteService> {

    /**
     * Refusal text shared by every closed generic route; it points callers to the /create,
     * /update, /detail and /delete routes instead.
     */
    private static final String GENERIC_ENTRY_CLOSED = "该资源不开放通用入口，请用 /create、/update、/detail、/delete";

    /**
     * The same instance that getFeign hands to the base class, so paging and the dedicated
     * endpoints share one service.
     */
    @Autowired
    private IExpertSuiteService expertSuiteService;

    /**
     * The only generic base listing left open; paging runs through toPage with the service
     * supplied by getFeign.
     */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        // The reflective string is built on every call, because it is an argument evaluated before
        // log.debug checks the level.
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        return toPage(model, getFeign(), page);
    }

    /**
     * 新建套件
     */
    @PostMapping("/create")
    public AjaxResult createSuite(@RequestBody ExpertSuiteDto dto) {
        try {
            // The organization id can be null when no JWT account is available; it is passed to
            // the service unchanged.
            ExpertSuiteEntity entity = expertSuiteService.createSuite(dto, currentOrgId());
            return AjaxResult.success("创建成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 编辑套件
     */
    @PutMapping("/update")
    public AjaxResult updateSuite(@RequestBody ExpertSuiteDto dto) {
        try {
            ExpertSuiteEntity entity = expertSuiteService.updateSuite(dto, currentOrgId());
            return AjaxResult.success("更新成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 按套件编码查询套件
     */
    @GetMapping("/code/{suiteCode}")
    public AjaxResult getBySuiteCode(
            @ApiParam("套件编码") @PathVariable String suiteCode) {
        // Unlike the other dedicated endpoints this one has no try block, so a service exception
        // propagates instead of becoming an AjaxResult error; only a null result maps to the
        // not-found message.
        ExpertSuiteEntity entity =
                expertSuiteService.getBySuiteCode(suiteCode, currentOrgId());
        if (entity == null) {
            return AjaxResult.error("套件不存在");
        }
        return AjaxResult.success(entity);
    }

    /**
     * 发布套件
     */
    @PutMapping("/publish/{suiteId}")
    public AjaxResult publishSuite(
            @ApiParam("套件ID") @PathVariable String suiteId) {
        try {
            // The success payload is the message string returned by the service, not the suite
            // entity.
            String msg = expertSuiteService.publishSuite(suiteId, currentOrgId());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 归档套件
     */
    @PutMapping("/archive/{suiteId}")
    public AjaxResult archiveSuite(
            @ApiParam("套件ID") @PathVariable String suiteId) {
        try {
            // As with publishing, the reply carries only the service's message string.
            String msg = expertSuiteService.archiveSuite(suiteId, currentOrgId());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 套件详情
     */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            return AjaxResult.success(expertSuiteService.getSuiteDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 删除套件，ids 以逗号分隔
     */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // A null or blank path rejects the whole request before any service call.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        try {
            // Read once, so every id in the batch is deleted under the same organization.
            Long orgId = currentOrgId();
            // For "a, ,b" the split yields "a", " " and "b"; the blank piece is skipped, and the
            // others are trimmed before deleteSuite. If one deletion throws, the loop stops and
            // the error is returned, while ids earlier in the list have already been passed to
            // deleteSuite.
            for (String id : ids.split(",")) {
                if (!id.isBlank()) {
                    expertSuiteService.deleteSuite(id.trim(), orgId);
                }
            }
            return AjaxResult.success();
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * Overrides the base save, so suites can be written only through createSuite and its DTO.
     */
    @Override
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody ExpertSuiteEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Overrides the base update for the same reason; edits go only through updateSuite.
     */
    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody ExpertSuiteEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * From here on, further generic routes are shadowed and each answers with the refusal message.
     */
    @GetMapping("deleteById")
    public AjaxResult deleteById(String id) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @PostMapping("changeField")
    public AjaxResult changeFiled(@RequestBody FieldDto field) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @GetMapping("findOne")
    public AjaxResult findOne(String id) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @PostMapping("findIds")
    public AjaxResult findIds(@RequestBody List<String> list) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @ResponseBody
    @GetMapping("findAllHasStatus")
    protected AjaxResult findAllHasStatus() {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @PutMapping("changeStatus")
    public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * This route and the applicationId and tenantId lookups below throw IllegalArgumentException
     * instead of returning an AjaxResult, since their return types cannot carry one.
     */
    @GetMapping("modifyHasStatus")
    protected boolean modifyHasStatus(@RequestParam("id") Long id) {
        throw new IllegalArgumentException(GENERIC_ENTRY_CLOSED);
    }

    @GetMapping("count")
    public AjaxResult count() {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    @GetMapping("findAllByApplicationId")
    protected List<ExpertSuiteEntity> findAllByApplicationId(@RequestParam("applicationId") String applicationId) {
        throw new IllegalArgumentException(GENERIC_ENTRY_CLOSED);
    }

    @GetMapping("findAllByTenantId")
    protected List<ExpertSuiteEntity> findAllByTenantId(@RequestParam("tenantId") String tenantId) {
        throw new IllegalArgumentException(GENERIC_ENTRY_CLOSED);
    }

    /**
     * 从 JWT 账号获取当前登录用户所属 orgId，获取失败时返回 null。
     */
    private Long currentOrgId() {
        // A missing account or any exception while reading it gives null instead of failing the
        // request.
        try {
            // get() is called twice: once for the null check and once to read getOrgId.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[ExpertSuite] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Supplies the service to base-class helpers such as toPage.
     */
    @Override
    public IExpertSuiteService getFeign() {
        return expertSuiteService;
    }
}
