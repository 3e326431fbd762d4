/*
 * Exposes the business-group REST endpoints: tree, create, update, detail, disable and enable each
 * read the caller's org id from the JWT and delegate to IBusinessGroupService. Any exception from
 * these calls is turned into an AjaxResult error carrying its message. Groups are never deleted
 * through this controller: delete always answers with an explanation that points to disable, which
 * enable reverses. The generic save, modify, changeField and changeStatus routes likewise always
 * return the closed-entry message.
 */
package com.telletro.infra.harness.business.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.dto.FieldDto;
import com.telletro.infra.common.web.adapter.dto.HasStatusVo;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.service.IBusinessGroupService;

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
 * 业务分组 Controller。
 *
 * <p>新建/编辑分别走 {@code /create}、{@code /update}，
 * 通用入口关闭（详见 {@link #GENERIC_ENTRY_CLOSED}）；
 * 分组不提供删除：用 /disable 停用，存量功能与记录照常可用，可用 /enable 恢复。
 */
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/businessGroup")
public class BusinessGroupController extends BaseController<BusinessGroupEntity, IBusinessGroupService> {

    /**
     * Used only by currentOrgId, for a debug line when the org id cannot be read.
     */
    private static final Logger log = LoggerFactory.getLogger(BusinessGroupController.class);

    /**
     * All dedicated endpoints call this service, and getFeign also returns it.
     */
    @Autowired
    private IBusinessGroupService businessGroupService;

    /** 通用新建/编辑入口关闭提示：必须走专用入口 */
    private static final String GENERIC_ENTRY_CLOSED =
            "该资源不开放通用入口，请用 /create、/update、/detail、/tree、/disable、/enable";

    /** /delete 专属提示：分组不提供删除，说明原因与替代做法 */
    private static final String NO_HARD_DELETE =
            "业务分组不提供删除：组下挂着功能与记录，删除必然要么级联丢数据、要么留孤儿；"
                    + "不想再被选中请用 /disable（存量功能与记录照常可用，且可以 /enable 原路恢复）";

    /** 分组树 */
    @GetMapping("/tree")
    public AjaxResult tree() {
        try {
            // The tree is requested for the caller's org id, which is null when no JWT account is
            // available.
            return AjaxResult.success(businessGroupService.listTree(currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 新建分组 */
    @PostMapping("/create")
    public AjaxResult createGroup(@RequestBody BusinessGroupDto dto) {
        try {
            // The org id is passed alongside the DTO, and the created group is returned in the
            // success result.
            BusinessGroupEntity group = businessGroupService.createGroup(dto, currentOrgId());
            return AjaxResult.success("新建成功", group);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 编辑分组 */
    @PutMapping("/update")
    public AjaxResult updateGroup(@RequestBody BusinessGroupDto dto) {
        try {
            return AjaxResult.success("更新成功", businessGroupService.updateGroup(dto, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 停用分组：不删数据，可用 {@link #enableGroup(String)} 恢复 */
    @PutMapping("/disable/{id}")
    public AjaxResult disableGroup(@PathVariable String id) {
        try {
            // Returns only a message and no entity; calling enableGroup with the same id is the
            // matching reverse.
            businessGroupService.disableGroup(id, currentOrgId());
            return AjaxResult.success("已停用");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 启用已停用分组：与 {@link #disableGroup(String)} 配对 */
    @PutMapping("/enable/{id}")
    public AjaxResult enableGroup(@PathVariable String id) {
        try {
            // Mirrors disableGroup: the id and org id are passed through, and only a message comes
            // back.
            businessGroupService.enableGroup(id, currentOrgId());
            return AjaxResult.success("已启用");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 详情 */
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            // The detail is looked up by both id and org id, and any lookup failure comes back as
            // an error message.
            return AjaxResult.success(businessGroupService.getGroupDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 删除：分组不提供删除，始终返回 {@link #NO_HARD_DELETE}——组下挂着功能与记录，
     * 删除要么级联丢数据，要么留下孤儿功能。
     * 要下线分组请用 {@link #disableGroup(String)}。
     */
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // The ids path variable is never read. Every request, including a blank or unknown id,
        // gets the same NO_HARD_DELETE error, and no service method is called.
        return AjaxResult.error(NO_HARD_DELETE);
    }

    /** 通用新建入口：关闭，请走 /create。 */
    @Override
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody BusinessGroupEntity entity) {
        // The entity body is ignored.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用编辑入口：同 {@link #save} 关闭，请走 /update。 */
    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody BusinessGroupEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用字段变更入口：同 {@link #save} 关闭。 */
    @PostMapping("changeField")
    public AjaxResult changeFiled(@RequestBody FieldDto field) {
        // Returns the closed response whatever field payload is sent.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /** 通用状态变更入口：同 {@link #save} 关闭。 */
    @PutMapping("changeStatus")
    public AjaxResult changeStatus(@RequestBody HasStatusVo status) {
        // Status changes go through disable and enable instead, so this always refuses.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Uses the same lookup as the function controller: it returns null when there is no account or
     * when reading the JWT throws, and that null is passed on to every service call.
     */
    private Long currentOrgId() {
        try {
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Business] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public IBusinessGroupService getFeign() {
        // Hands the injected group service to BaseController through getFeign.
        return businessGroupService;
    }

}
