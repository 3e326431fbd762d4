/*
 * Lets a tenant preview the spec map that would be injected into the model, optionally narrowed to
 * chosen spec domain codes. The org id comes from CopilotOwnerContext and is passed to the prompt
 * support without a presence check. The preview's reason becomes the response message, with a
 * fixed notice when there is none.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.dto.CopilotSpecMapPreviewDto;
import com.telletro.infra.harness.copilot.service.impl.CopilotSpecPromptSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 规范地图预览：按租户拼装并返回将注入模型的规范地图内容。
 */
@Slf4j
@Api(tags = "规范地图预览")
@RestController
@RequestMapping("/api/infra/harness/spec")
public class CopilotSpecMapController {

    @Autowired
    private CopilotSpecPromptSupport specPromptSupport;

    @ApiOperation("预览业务规范地图")
    @PostMapping("/map-preview")
    public AjaxResult mapPreview(@RequestBody(required = false) CopilotSpecMapPreviewDto body) {
        // 按当前登录租户拼装预览
        Long orgId = CopilotOwnerContext.orgId();
        // An absent body and a body without codes both pass a null scope to the preview.
        List<String> scope = body == null ? null : body.getSpecDomainCodes();
        CopilotSpecPromptSupport.SpecMapPreview preview =
                specPromptSupport.previewMap(orgId, scope);
        // The preview object is returned as data in both branches; only the message changes when a
        // reason is present.
        return AjaxResult.success(preview.reason() == null
                ? "以下即本轮将注入模型的完整内容"
                : preview.reason(), preview);
    }
}
