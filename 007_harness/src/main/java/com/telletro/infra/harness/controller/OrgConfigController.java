/*
 * REST controller for per-organization configuration, always keyed by the organization of the
 * logged-in account rather than by anything the client sends. Reads return the stored row copied
 * into a DTO, or a default DTO when the organization has none. Writes upsert one row per
 * organization: they look the row up by organization id, then update it or insert a new one.
 * Generic CRUD comes from the base controller, which reaches the service through getFeign.
 */
package com.telletro.infra.harness.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.api.OrgConfigDTO;
import com.telletro.infra.harness.entity.OrgConfigEntity;
import com.telletro.infra.harness.service.IOrgConfigService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组织配置表 前端控制器
 *
 */
@Slf4j
@RestController
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RequestMapping("/api/infra/harness/orgConfig")
public class OrgConfigController extends BaseController<OrgConfigEntity, IOrgConfigService> {

    @Autowired
    private IOrgConfigService service;

    /**
     * 获取当前登录用户所属组织的配置
     *
     * @return 当前组织的配置信息，不存在则返回默认配置
     */
    @GetMapping("/getByOrg")
    public AjaxResult getByOrg() {
        OrgConfigEntity entity = service.getByOrganizationId(CurrentAccountJwt.get().getOrgId());
        if (entity == null) {
            // 配置不存在时返回默认值 DTO
            return AjaxResult.success(OrgConfigDTO.defaultDto());
        }
        OrgConfigDTO dto = new OrgConfigDTO();
        // Properties are copied by matching name and type, and DTO fields with no entity
        // counterpart keep the values the new DTO started with.
        BeanUtils.copyProperties(entity, dto);
        return AjaxResult.success(dto);
    }

    /**
     * 保存全局配置（upsert：根据组织ID，不存在则新增，存在则更新）
     *
     * @param configDTO 全局配置信息
     * @return 保存结果
     */
    @DataPermissionSave
    @PostMapping("/saveGlobalConfig")
    public AjaxResult saveGlobalConfig(@RequestBody @Validated OrgConfigDTO configDTO) {
        // 转换为实体
        OrgConfigEntity entity = configDTO.toEntity();

        // 清空id
        entity.setId(null);

        // 组织ID以当前登录用户所属组织为准
        entity.setOrgId(CurrentAccountJwt.get().getOrgId());

        // 检查是否已存在配置（按组织ID查询）
        OrgConfigEntity existing = service.getByOrganizationId(entity.getOrgId());
        // Reusing the found row's id makes this an update of that same row. Because the id was
        // cleared earlier, a client-supplied id cannot redirect the write to another row.
        if (existing != null) {
            // 已存在该组织的配置，执行更新
            entity.setId(existing.getId());
            service.updateById(entity);
            log.info("更新组织配置, orgId={}, id={}", entity.getOrgId(), existing.getId());
        } else {
            // 不存在该组织的配置，执行新增
            service.save(entity);
            // The id logged here is whatever the entity holds after save returns.
            log.info("新增组织配置, orgId={}, id={}", entity.getOrgId(), entity.getId());
        }

        return AjaxResult.success("保存成功");
    }

    /**
     * Hands the injected service to the base controller so its inherited endpoints act on the same
     * service.
     */
    @Override
    public IOrgConfigService getFeign() {
        return service;
    }

}
