/*
 * REST endpoints under the pricing path let clients list, save, delete and look up model price
 * rates and work out points for a token count. Every endpoint hands its work to the pricing
 * service. Save, delete and point calculation catch any exception and return its message as an
 * error result. List-by-provider and check-status let exceptions propagate. Paging goes through
 * the inherited toPage, and getFeign supplies the same injected service that the other endpoints
 * use.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.llm.dto.LlmModelPricingDto;
import com.telletro.infra.harness.llm.entity.LlmModelPricingEntity;
import com.telletro.infra.harness.llm.service.ILlmModelPricingService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/llm/pricing")
public class LlmModelPricingController extends BaseController<LlmModelPricingEntity, ILlmModelPricingService> {

    /**
     * The single service instance behind every endpoint here. getFeign also returns it, so
     * inherited paging and the explicit endpoints query the same bean.
     */
    @Autowired
    private ILlmModelPricingService pricingService;

    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page){
        // Dumps every field of the incoming page bean by reflection, at debug level.
        log.debug("page = {}" , ToStringBuilder.reflectionToString(page)) ;
        // Hands the model, the service from getFeign and the page bean to the inherited paging
        // helper, which produces the table result.
        return this.toPage(model, this.getFeign(), page);
    }

    @GetMapping("/list-by-provider/{providerId}")
    public AjaxResult listByProviderId(@ApiParam("提供商ID") @PathVariable String providerId) {
        // The service result is returned as it is. With no try block here, an exception thrown by
        // the service leaves this method instead of becoming an error result.
        List<LlmModelPricingEntity> list = pricingService.listByProviderId(providerId);
        return AjaxResult.success(list);
    }

    @PostMapping("/save-pricing")
    public AjaxResult savePricing(@RequestBody LlmModelPricingDto dto) {
        // Any exception from the save is caught, and only its message goes back to the client as
        // an error result. The stack trace is not logged here.
        try {
            LlmModelPricingEntity entity = pricingService.saveOrUpdatePricing(dto);
            return AjaxResult.success("保存成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @DeleteMapping("/remove/{pricingId}")
    public AjaxResult deletePricing(@ApiParam("费率配置ID") @PathVariable String pricingId) {
        // Same pattern as save: a failed delete becomes an error result that carries the exception
        // message.
        try {
            pricingService.deletePricing(pricingId);
            return AjaxResult.success("删除成功");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @GetMapping("/check-status")
    public AjaxResult getPricingMap(@ApiParam("提供商ID列表，逗号分隔") @RequestParam String providerIds) {
        // The string is split on commas without trimming. For example, "a,,b" gives ["a", "",
        // "b"], and "a, b" keeps the leading space in " b". Trailing empty parts are dropped by
        // split, so "a,b," gives ["a", "b"].
        List<String> ids = Arrays.asList(providerIds.split(","));
        Map<String, LlmModelPricingEntity> pricingMap = pricingService.getPricingMap(ids);
        return AjaxResult.success(pricingMap);
    }

    /**
     * Both token counts default to 1000 when omitted. A value that is not an int fails during
     * parameter binding, before the try block, so it is not turned into an AjaxResult error.
     */
    @GetMapping("/calculate-points")
    public AjaxResult calculatePoints(
            @ApiParam("模型别名") @RequestParam String modelAlias,
            @ApiParam("输入tokens") @RequestParam(defaultValue = "1000") int inputTokens,
            @ApiParam("输出tokens") @RequestParam(defaultValue = "1000") int outputTokens
    ) {
        try {
            long points = pricingService.calculatePoints(modelAlias, inputTokens, outputTokens);
            return AjaxResult.success("计算成功", points);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }
    
    /**
     * Supplies the injected pricing service to BaseController, so the paging in datatables runs
     * against it.
     */
    @Override
    public ILlmModelPricingService getFeign() {
        return this.pricingService;
    }
}
