/*
 * REST controller for agent skills. Each business handler reads the caller's org id from the JWT
 * and passes it, together with the request data, to IAgentSkillService. It wraps the service
 * result in an AjaxResult. Most handlers catch any exception and return an error result that
 * carries the exception message. Listing endpoints clear the large markdown field before
 * responding. Generic routes inherited from the base controller are redeclared here so that they
 * return or throw one fixed message, and getFeign gives the base paging code the same service
 * instance.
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
import com.telletro.infra.harness.skill.dto.AgentSkillDto;
import com.telletro.infra.harness.skill.dto.SkillFileDto;
import com.telletro.infra.harness.skill.dto.SkillFileEditDto;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;
import com.telletro.infra.harness.skill.service.IAgentSkillService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * 技能控制器。
 *
 * <p>继承 {@link BaseController} 以获得 {@link #getFeign()} 供 {@link #toPage} 使用，
 * 对外的业务入口为 {@code /create}、{@code /update}、{@code /detail/{id}}、
 * {@code /delete/{ids}} 四个；基类的 {@code save}/{@code update} 改登记为
 * {@code @PostMapping("save")}/{@code @PutMapping("modify")}。
 * 这些及其余基类端点返回「该资源不开放通用入口」。
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/skill")
public class AgentSkillController extends BaseController<AgentSkillEntity, IAgentSkillService> {

    /**
     * The service behind every business endpoint here. getFeign returns this same instance to the
     * base class, so paging through toPage and the dedicated handlers share one service.
     */
    @Autowired
    private IAgentSkillService agentSkillService;

    /**
     * The one message that each closed generic endpoint returns or throws, pointing callers to the
     * dedicated routes.
     */
    private static final String GENERIC_ENTRY_CLOSED = "该资源不开放通用入口，请用 /create、/update、/detail、/delete";

    /**
     * The base toPage builds the paged listing from this controller's service. Afterwards the
     * markdown body is cleared on each entity row, so the list payload leaves it out.
     */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        TableDataInfo result = this.toPage(model , this.getFeign(), page);

        // Avoid redundant payload by stripping large Markdown content from list results
        if (result.getRows() != null) {
            // Rows come back typed as Object. Only AgentSkillEntity instances are cleared, and any
            // other row type is returned unchanged. The preceding null check skips the loop when
            // the page has no row list.
            for (Object row : result.getRows()) {
                if (row instanceof AgentSkillEntity) {
                    ((AgentSkillEntity) row).setMarkdownContent(null);
                }
            }
        }

        return result ;
    }

    /** {@code 新增} */
    @PostMapping("/create")
    public AjaxResult createSkill(@RequestBody AgentSkillDto dto) {
        try {
            // currentOrgId may be null when no account is resolved, and it goes to the service as
            // is. Any exception becomes an error result whose text is the exception message.
            AgentSkillEntity entity = agentSkillService.createSkill(dto, currentOrgId());
            return AjaxResult.success("创建成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** {@code 更新} */
    @PutMapping("/update")
    public AjaxResult updateSkill(@RequestBody AgentSkillDto dto) {
        try {
            AgentSkillEntity entity = agentSkillService.updateSkill(dto, currentOrgId());
            return AjaxResult.success("更新成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** {@code 查询详情} */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            return AjaxResult.success(agentSkillService.getSkillDetail(id, currentOrgId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** {@code 批量删除} */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // The ids arrive as one comma-separated path segment, so a blank segment is rejected
        // before any lookup.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        try {
            // The org id is resolved once and reused for every id in the batch.
            Long orgId = currentOrgId();
            // For example, "a, ,b " splits into "a", " " and "b ". The blank piece is skipped and
            // "b " is trimmed to "b", so two deletions run. Deletions run one at a time, and the
            // first exception ends the loop, so later ids are not attempted and the error result
            // is returned.
            for (String id : ids.split(",")) {
                if (!id.isBlank()) {
                    agentSkillService.deleteSkill(id.trim(), orgId);
                }
            }
            return AjaxResult.success();
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    // ================= 基类通用端点：本资源不开放，重定义后关闭入口 =================

    @Override
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody AgentSkillEntity entity) {
        // Overrides the base save and registers it under save. It answers with the closed-entry
        // error instead of passing the entity anywhere.
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * Overrides the base update and moves it to the modify route, so PUT /update reaches
     * updateSkill. This method only returns the closed-entry error.
     */
    @Override
    @PutMapping("modify")
    public AjaxResult update(Model model, @RequestBody AgentSkillEntity entity) {
        return AjaxResult.error(GENERIC_ENTRY_CLOSED);
    }

    /**
     * The redeclared base routes from here down to count respond with the same closed-entry error
     * and do nothing else.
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
     * This route and the two list lookups further down cannot return an AjaxResult with their
     * declared types. They throw IllegalArgumentException carrying the message instead, and how
     * that reaches the client depends on the application's exception handling.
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
    protected List<AgentSkillEntity> findAllByApplicationId(@RequestParam("applicationId") String applicationId) {
        throw new IllegalArgumentException(GENERIC_ENTRY_CLOSED);
    }

    @GetMapping("findAllByTenantId")
    protected List<AgentSkillEntity> findAllByTenantId(@RequestParam("tenantId") String tenantId) {
        throw new IllegalArgumentException(GENERIC_ENTRY_CLOSED);
    }

    /**
     * This handler has no try/catch, unlike the other business handlers here, so a service
     * exception is not turned into an AjaxResult at this point. Only a null lookup result maps to
     * the not-found error.
     */
    @GetMapping("/code/{skillCode}")
    public AjaxResult getBySkillCode(@ApiParam("技能编码") @PathVariable String skillCode) {
        AgentSkillEntity entity = agentSkillService.getBySkillCode(skillCode, currentOrgId());
        if (entity == null) {
            return AjaxResult.error("技能不存在");
        }
        return AjaxResult.success(entity);
    }

    @PostMapping("/upload/{skillId}")
    public AjaxResult uploadSkillPackage(@ApiParam("技能ID") @PathVariable String skillId,
                                         @ApiParam("zip文件") @RequestParam("file") MultipartFile file) {
        try {
            // The multipart part must be named file. The package URL returned by the service
            // becomes the success payload.
            String packageUrl = agentSkillService.uploadSkillPackage(skillId, file, currentOrgId());
            return AjaxResult.success("上传成功", packageUrl);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @GetMapping("/files/{skillId}")
    public AjaxResult getSkillFiles(@ApiParam("技能ID") @PathVariable String skillId) {
        try {
            List<SkillFileDto> files = agentSkillService.getSkillFiles(skillId, currentOrgId());
            return AjaxResult.success(files);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @PostMapping("/editFile")
    public AjaxResult editSkillFile(@RequestBody SkillFileEditDto editDto) {
        try {
            // The package URL produced by the service after the edit is returned as the success
            // payload.
            String packageUrl = agentSkillService.editSkillFile(editDto, currentOrgId());
            return AjaxResult.success("编辑保存成功", packageUrl);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 发布技能 */
    @PutMapping("/publish/{skillId}")
    public AjaxResult publishSkill(@ApiParam("技能ID") @PathVariable String skillId) {
        try {
            // The message string from the service becomes the success payload as is. Any failure
            // is returned as the exception message.
            String msg = agentSkillService.publishSkill(skillId, currentOrgId());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 归档技能 */
    @PutMapping("/archive/{skillId}")
    public AjaxResult archiveSkill(@ApiParam("技能ID") @PathVariable String skillId) {
        try {
            String msg = agentSkillService.archiveSkill(skillId, currentOrgId());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 设置/取消内置标识 */
    @PutMapping("/set-builtin/{skillId}")
    public AjaxResult setBuiltin(@ApiParam("技能ID") @PathVariable String skillId,
                                 @RequestBody Map<String, String> body) {
        try {
            // A body without the isBuiltin key yields null, which is passed to the service
            // unchanged.
            String isBuiltin = body.get("isBuiltin");
            agentSkillService.setBuiltin(skillId, isBuiltin, currentOrgId());
            return AjaxResult.success("设置成功");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 已发布技能列表。
     * 不含 markdownContent 大字段。
     */
    @GetMapping("/published")
    public AjaxResult listPublishedSkills() {
        try {
            // The same large-field stripping as in datatables, applied to every entity the service
            // returns. Failures are reported with a query-failed prefix before the exception
            // message.
            List<AgentSkillEntity> list = agentSkillService.listPublishedSkills(currentOrgId());
            // 避免列表 payload 含大字段
            list.forEach(s -> s.setMarkdownContent(null));
            return AjaxResult.success(list);
        } catch (Exception e) {
            return AjaxResult.error("查询失败: " + e.getMessage());
        }
    }

    /**
     * 导入技能包（zip）：上传 zip 文件并注册为新技能。
     */
    @PostMapping("/import")
    public AjaxResult importSkillPackage(@ApiParam("技能包 zip 文件") @RequestParam("file") MultipartFile file) {
        try {
            // No existing skill id is needed, unlike upload/{skillId}. The service returns the
            // newly registered entity, and failures get an import-failed prefix.
            AgentSkillEntity entity = agentSkillService.importSkillPackage(file, currentOrgId());
            return AjaxResult.success("导入成功", entity);
        } catch (Exception e) {
            return AjaxResult.error("导入失败: " + e.getMessage());
        }
    }

    /**
     * 通过 URL 导入技能包并注册为新技能。
     */
    @PostMapping("/import-url")
    public AjaxResult importSkillFromUrl(@RequestBody Map<String, String> params) {
        try {
            String url = params.get("url");
            // A missing or blank url is rejected before the service is called. The trim means
            // leading and trailing spaces never reach the service.
            if (url == null || url.trim().isEmpty()) {
                return AjaxResult.error("下载地址不能为空");
            }
            AgentSkillEntity entity = agentSkillService.importSkillFromUrl(url.trim(), currentOrgId());
            return AjaxResult.success("导入成功", entity);
        } catch (Exception e) {
            return AjaxResult.error("导入失败: " + e.getMessage());
        }
    }

    /**
     * 从 JWT token 读取当前登录账号的 orgId。
     * 未登录或获取失败时返回 null。
     */
    private Long currentOrgId() {
        try {
            // get() is called twice, once for the null check and once to read the org id. Any
            // exception while reading the token is logged at debug level and treated like no
            // login, so callers receive either the org id or null instead of an exception.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[Skill] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Gives the base class the injected service, which toPage reaches through getFeign in
     * datatables.
     */
    @Override
    public IAgentSkillService getFeign() {
        return this.agentSkillService;
    }
}
