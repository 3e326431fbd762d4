/*
 * REST endpoints for skill records: paging through the inherited toPage helper, plus creating,
 * updating, fetching by id and saving the skill markdown, each delegating to ISkillInfoService.
 * getFeign hands that same service to BaseController, so the paging path and the explicit handlers
 * share one service instance. Creation assigns the skill code on the server before the service is
 * called.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave;
import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.llm.dto.SaveSkillMdDto;
import com.telletro.infra.harness.llm.dto.SkillInfoDto;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;
import com.telletro.infra.harness.llm.service.ISkillInfoService;
import com.telletro.infra.harness.llm.service.ISkillReferenceService;
import com.telletro.infra.harness.llm.service.ISkillScriptService;
import com.telletro.infra.harness.llm.utils.SnowflakeIdGenerator;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> skill 控制层。 </p>
 */
@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/smart/mcp/skill/skill")
public class SkillController extends BaseController<SkillInfoEntity, ISkillInfoService> {

    /**
     * This is the service behind every handler here, and getFeign returns it to the base class.
     */
    @Autowired
    private ISkillInfoService skillInfoService ;

    @Autowired
    private ISkillScriptService skillScriptService ;

    @Autowired
    private ISkillReferenceService skillReferenceService ;

    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request , Model model , DatatablesPageBean page) {
        // reflectionToString reads the page bean's fields by reflection, so the debug line lists
        // all of its paging parameters.
        log.debug("page = {}" , ToStringBuilder.reflectionToString(page)) ;
        // Query execution and result shaping are done by the inherited toPage, using the service
        // returned by getFeign.
        return toPage(model , getFeign(), page) ;
    }

    @DataPermissionSave
    @PostMapping("/addSkill")
    public AjaxResult addSkill(@Validated @RequestBody SkillInfoDto dto) {
        // The code comes from the singleton SnowflakeIdGenerator and overwrites any skillCode the
        // client sent, so callers cannot choose it.
        String skillCode = SnowflakeIdGenerator.getInstance().generate8DigitCode();
        dto.setSkillCode(skillCode);
        skillInfoService.addSkill(dto);
        return AjaxResult.success();
    }

    @DataPermissionSave
    @PutMapping("/updateSkill")
    public AjaxResult updateSkill(@Validated @RequestBody SkillInfoDto dto) {
        // Unlike addSkill, the skillCode in the DTO is passed through to the service unchanged.
        skillInfoService.updateSkill(dto);
        return AjaxResult.success();
    }

    /**
     * 获取skill详情
     */
    @GetMapping("/detail")
    public AjaxResult getSkill(@RequestParam Long id) {
        // The entity returned by getById goes into the payload as-is, with no mapping to a DTO.
        return AjaxResult.success("操作成功." , skillInfoService.getById(id)) ;
    }

    /**
     * 保存skillMd
     */
    @DataPermissionSave
    @PostMapping("/saveSkillMd")
    public AjaxResult saveSkillMd(@Validated @RequestBody SaveSkillMdDto dto) {
        // Whatever saveSkillMd returns becomes the response data.
        return AjaxResult.success("操作成功." , skillInfoService.saveSkillMd(dto)) ;
    }

    /**
     * The base class calls this to obtain the service it pages through.
     */
    @Override
    public ISkillInfoService getFeign() {
        return this.skillInfoService;
    }
}
