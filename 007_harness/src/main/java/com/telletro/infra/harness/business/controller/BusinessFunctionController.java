/*
 * Exposes the business-function REST endpoints: each dedicated endpoint reads the caller's org id
 * from the JWT through currentOrgId and passes it, with the request data, to
 * IBusinessFunctionService. Every service call is wrapped so that any exception becomes an
 * AjaxResult error carrying the exception's message instead of propagating. The meta endpoint
 * makes no service call and builds its reply from the enum lists and the configured limits. The
 * generic save, modify, changeField and changeStatus routes always answer with the closed-entry
 * message, which steers clients to the dedicated endpoints.
 */
package com.telletro.infra.harness.business.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionQueryDto;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.enums.BusinessContentMode;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessFunctionStatus;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务功能 Controller。
 *
 * <p>新建与编辑走各自的入口——
 * <ul>
 *   <li>{@code POST /create}：新建入口（详见 {@link IBusinessFunctionService#createFunction}）；</li>
 *   <li>{@code PUT /update}：编辑入口。</li>
 * </ul>
 *
 * <p>通用 {@code save}/{@code modify}/{@code changeField}/{@code changeStatus} 入口关闭。
 */
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/businessFunction")
public class BusinessFunctionController extends BaseController<BusinessFunctionEntity, IBusinessFunctionService> {

    /**
     * Used only by currentOrgId, to log at debug level why the org id could not be read.
     */
    private static final Logger log = LoggerFactory.getLogger(BusinessFunctionController.class);

    /**
     * Every dedicated endpoint calls this service, and getFeign also returns it to the base
     * controller.
     */
    @Autowired
    private IBusinessFunctionService businessFunctionService;

    /**
     * Supplies the field and record limits reported by meta; they are read on each call to meta
     * rather than copied into this controller.
     */
    @Autowired
    private BusinessProperties businessProperties;

    /**
     * 通用入口关闭提示：须显式使用 /create（新建）或 /update（编辑）等专用入口。
     */
    private static final String GENERIC_ENTRY_CLOSED =
            "该资源不开放通用入口，请用 /create、/update、/detail、/list、/publish、/archive、/delete";

    /** 卡片列表 */
    @GetMapping("/list")
    public AjaxResult list(BusinessFunctionQueryDto query) {
        // Any exception from listing is returned as an error result carrying its message.
        try {
            // A null query is replaced with an empty BusinessFunctionQueryDto, so the service
            // always receives an object, but the org id may still be null when there is no
            // account.
            return AjaxResult.success(businessFunctionService.listCards(
                    query == null ? new BusinessFunctionQueryDto() : query, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 下拉清单：枚举 + 配额 */
    @GetMapping("/meta")
    public AjaxResult meta() {
        // LinkedHashMap keeps insertion order, so kinds, statuses, contentModes, sourceTypes and
        // limits always appear in the reply in this fixed order.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("kinds", BusinessFunctionKind.items());
        meta.put("statuses", BusinessFunctionStatus.items());
        meta.put("contentModes", BusinessContentMode.items());
        meta.put("sourceTypes", BusinessRecordSource.items());
        // The limits are nested under one key: maxFieldsPerFunction comes from the field settings,
        // and the two page sizes and the record cap come from the record settings.
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("maxFieldsPerFunction", businessProperties.getField().getMaxPerFunction());
        limits.put("defaultPageSize", businessProperties.getRecord().getDefaultPageSize());
        limits.put("maxPageSize", businessProperties.getRecord().getMaxPageSize());
        limits.put("maxRecordsPerFunction", businessProperties.getRecord().getMaxPerFunction());
        meta.put("limits", limits);
        return AjaxResult.success(meta);
    }

    /** 新建：之后到字段设计里定义采集字段 */
    @PostMapping("/create")
    public AjaxResult createFunction(@RequestBody BusinessFunctionDto dto) {
        try {
            // The org id may be null here; the created entity is returned in the result so the
            // client can go straight on to field design.
            BusinessFunctionEntity function = businessFunctionService.createFunction(dto, currentOrgId());
            return AjaxResult.success("新建成功，请到字段设计里定义采集字段", function);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 编辑 */
    @PutMapping("/update")
    public AjaxResult updateFunction(@RequestBody BusinessFunctionDto dto) {
        try {
            return AjaxResult.success("更新成功", businessFunctionService.updateFunction(dto, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 发布 */
    @PutMapping("/publish/{id}")
    public AjaxResult publishFunction(@PathVariable String id) {
        try {
            return AjaxResult.success("已发布", businessFunctionService.publishFunction(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 归档：不再接收新数据，存量记录仍可查看 */
    @PutMapping("/archive/{id}")
    public AjaxResult archiveFunction(@PathVariable String id) {
        try {
            businessFunctionService.archiveFunction(id, currentOrgId());
            return AjaxResult.success("已归档：不再接收新数据，存量记录仍可查看");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 详情 */
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            return AjaxResult.success(businessFunctionService.getFunctionDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 删除（支持逗号分隔批量） */
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // A blank path segment is rejected before any org lookup or service call.
        if (ids == null || ids.isBlank()) return AjaxResult.error("参数为空");
        try {
            Long orgId = currentOrgId();
            // Splitting on commas lets one request delete several ids; String.split drops trailing
            // empty pieces, and inner empty ones such as the middle of "a,,b" are skipped, so that
            // request deletes a and then b.
            for (String id : ids.split(",")) {
                if (id.isBlank()) continue;
                // Each id is trimmed, so "a, b" deletes a and b. Ids are deleted one at a time,
                // and if one call throws, the loop stops with an error while the ids before it
                // have already been passed to deleteFunction.
                businessFunctionService.deleteFunction(id.trim(), orgId);
            }
            return AjaxResult.success("已删除");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 通用新建入口：关闭，请走 /create。 */
    @Override
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody BusinessFunctionEntity entity) {
        // The entity body is ignored and the closed-entry message is always returned; creation
        // goes through createFunction.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用编辑入口：同 {@link #save} 关闭，请走 /update。 */
    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody BusinessFunctionEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用字段变更入口：同 {@link #save} 关闭。 */
    @PostMapping("changeField")
    public AjaxResult changeFiled(@RequestBody FieldDto field) {
        // Returns the same closed response whatever field payload is sent.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用状态变更入口：同 {@link #save} 关闭——发布/归档走 /publish、/archive。 */
    @PutMapping("changeStatus")
    public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Reads the org id from the current JWT account and returns null when there is no account or
     * when reading it throws; callers pass that null unchanged to the service.
     */
    private Long currentOrgId() {
        try {
            // CurrentAccountJwt.get() is called twice: once for the null check and once to read
            // the org id.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Business] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public IBusinessFunctionService getFeign() {
        // Hands the injected function service to BaseController through its getFeign hook.
        return businessFunctionService;
    }

}
