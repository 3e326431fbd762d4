/*
 * Exposes HTTP endpoints for the field definitions of a business function, each scoped to the
 * caller's organisation taken from the JWT. The dedicated endpoints hand their input to
 * IBusinessFieldService and turn any thrown exception into an error response that carries its
 * message. The generic entry points inherited from or mirroring BaseController are kept mapped but
 * always answer with an error that points to the dedicated routes. Fields have no hard delete;
 * disabling frees the field's slot and enabling restores it.
 */
package com.telletro.infra.harness.business.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.service.IBusinessFieldService;

import java.util.List;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/harness/businessField")
public class BusinessFieldController extends BaseController<BusinessFieldEntity, IBusinessFieldService> {

	/**
	 * This is the same instance getFeign hands to BaseController, so inherited behaviour and the
	 * dedicated endpoints share one service.
	 */
	@Autowired
	private IBusinessFieldService businessFieldService;

	/**
	 * Shared text for every closed generic route, listing the dedicated paths a client should call
	 * instead.
	 */
	private static final String GENERIC_ENTRY_CLOSED = "该资源不开放通用入口，请用 /create、/update、/list、/types、/slots、/disable、/enable、/reorder";

	private static final String NO_HARD_DELETE = "字段不提供删除：存量记录里那些值是按本行的定义解释的，删掉定义就等于留下一批没人认识的键；不想再采集请用 /disable（占的槽位会释放，也可以 /enable 原路恢复）";

	// ========== 专用对外 API ==========

	/** 字段类型选项 */
	@GetMapping("/types")
	public AjaxResult types() {
		return AjaxResult.success(businessFieldService.typeOptions());
	}

	/** 某功能的字段定义（默认只含启用字段；includeDisabled 才含停用的） */
	@GetMapping("/list")
	public AjaxResult list(@RequestParam String functionId,
						   @RequestParam(required = false, defaultValue = "false") boolean includeDisabled) {
		// Every dedicated endpoint follows this pattern: any exception from the service becomes
		// AjaxResult.error with the exception's message, so no stack trace reaches the client and
		// the HTTP call itself still completes.
		try {
			// currentOrgId() may be null (no account or an unreadable JWT); it is passed through
			// unchanged and the service decides how to treat it.
			return AjaxResult.success(businessFieldService.listFields(functionId, includeDisabled, currentOrgId()));
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 槽位用量 */
	@GetMapping("/slots")
	public AjaxResult slots(@RequestParam String functionId) {
		try {
			return AjaxResult.success(businessFieldService.slotUsage(functionId, currentOrgId()));
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 新增字段 */
	@PostMapping("/create")
	public AjaxResult createField(@RequestBody BusinessFieldDto dto) {
		try {
			BusinessFieldEntity field = businessFieldService.createField(dto, currentOrgId());
			return AjaxResult.success("字段已保存", field);
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 修改字段 */
	@PutMapping("/update")
	public AjaxResult updateField(@RequestBody BusinessFieldDto dto) {
		try {
			return AjaxResult.success("更新成功", businessFieldService.updateField(dto, currentOrgId()));
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 停用字段并释放所占槽位；不提供硬删除——存量记录里那些值是按本行的定义解释的 */
	@PutMapping("/disable/{id}")
	public AjaxResult disableField(@PathVariable String id) {
		try {
			// disableField returns nothing, so the reply is a fixed message rather than the
			// updated field.
			businessFieldService.disableField(id, currentOrgId());
			return AjaxResult.success("已停用，该字段占的槽位已释放");
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 恢复停用的字段 */
	@PutMapping("/enable/{id}")
	public AjaxResult enableField(@PathVariable String id) {
		try {
			return AjaxResult.success("已恢复", businessFieldService.enableField(id, currentOrgId()));
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/** 按传入的字段 id 顺序保存排序 */
	@PostMapping("/reorder/{functionId}")
	public AjaxResult reorder(@PathVariable String functionId, @RequestBody List<String> fieldIds) {
		try {
			// The position of each id in fieldIds is the order that gets saved, e.g. [b, a] puts b
			// before a.
			businessFieldService.reorderFields(functionId, fieldIds, currentOrgId());
			return AjaxResult.success("排序已保存");
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	// ========== 封存通用入口 ==========

	@GetMapping("detail/{id}")
	public AjaxResult detail(@PathVariable String id) {
		// Reading a single field by id is closed; reads go through /list, which needs a
		// functionId.
		return AjaxResult.error("字段不开放按 id 单读，请用 /list?functionId=（需要含停用字段时加 &includeDisabled=true）");
	}

	@DeleteMapping("delete/{ids}")
	public AjaxResult delete(@PathVariable String ids) {
		// Always refused whatever ids are passed, so definitions that stored record values depend
		// on are never removed.
		return AjaxResult.error(NO_HARD_DELETE);
	}

	/**
	 * Overrides the inherited save so entity writes can only go through createField or
	 * updateField.
	 */
	@PostMapping("save")
	@Override
	public AjaxResult save(Model model, @RequestBody BusinessFieldEntity businessField) {
		return AjaxResult.error(GENERIC_ENTRY_CLOSED);
	}

	@PutMapping("modify")
	@Override
	public AjaxResult update(Model model, @RequestBody BusinessFieldEntity businessField) {
		return AjaxResult.error(GENERIC_ENTRY_CLOSED);
	}

	/**
	 * The method name is kept as declared; it only returns the closed-entry error.
	 */
	@PostMapping("changeField")
	public AjaxResult changeFiled(@RequestBody FieldDto field) {
		return AjaxResult.error(GENERIC_ENTRY_CLOSED);
	}

	@PutMapping("changeStatus")
	public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
		return AjaxResult.error(GENERIC_ENTRY_CLOSED);
	}

	/**
	 * Returns null instead of throwing when there is no current account or reading it fails, so
	 * endpoints carry on with a null orgId.
	 */
	private Long currentOrgId() {
		try {
			return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
		} catch (Exception e) {
			// Logged at debug only, so a missing orgId leaves no trace at normal log levels.
			log.debug("[Business] 无法从 JWT 获取 orgId: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Supplies BaseController with the injected service for any inherited behaviour that asks for
	 * it.
	 */
	@Override
	public IBusinessFieldService getFeign() {
		return this.businessFieldService;
	}
}
