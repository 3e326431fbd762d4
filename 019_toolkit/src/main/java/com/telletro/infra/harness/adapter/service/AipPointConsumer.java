/*
 * Forest HTTP client to the platform's points billing service, whose address is the setting
 * telletro.platform.url: balance, trial status, direct charging, payment orders, packages and the
 * points detail pages.
 */
package com.telletro.infra.harness.adapter.service;

import java.util.List;

import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Query;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.dto.CreateOrderDto;
import com.telletro.infra.harness.adapter.dto.DirectConsumePointsDto;
import com.telletro.infra.harness.adapter.dto.OrgPointDto;
import com.telletro.infra.harness.adapter.dto.PayOrderWithQrcodeDto;
import com.telletro.infra.harness.adapter.dto.PointPackageDto;
import com.telletro.infra.harness.adapter.dto.PointsDetailQueryDto;
import com.telletro.infra.harness.adapter.dto.TrialStatusDto;

/**
 * Forest resolves telletro.platform.url from configuration and appends /point, so every path below
 * is relative to that base and all these calls go to one host.
 */
@BaseRequest(baseURL = "#{telletro.platform.url}/point")
public interface AipPointConsumer {

    /**
     * Answers the organisation's balance; an OrgPointDto whose state is FAIL carries failMessage,
     * so callers must check that state as well as the R wrapper.
     */
    @Get("/integral")
    R<OrgPointDto> getIntegral(@Query("orgId") Long orgId);

    @Get("/trial-status")
    R<TrialStatusDto> checkTrialExpired(@Query("orgId") Long orgId);

    /**
     * Sends the DTO as a JSON body; its timestamp is in epoch seconds and taskId names the
     * finished task being charged.
     */
    @Post("/consume")
    R<String> directConsumePoints(@JSONBody DirectConsumePointsDto dto);

    /** 创建订单，返回订单号 */
    @Post("/order")
    R<String> createOrder(@JSONBody CreateOrderDto dto);

    @Get("/order")
    R<PayOrderWithQrcodeDto> queryOrder(@Query("orderId") String orderId);

    /**
     * Same order lookup as queryOrder with a payWay query parameter added; the answer carries
     * qrCodeUrl for rendering as a QR code.
     */
    @Get("/order/qrcode")
    R<PayOrderWithQrcodeDto> queryOrderWithQrcode(@Query("orderId") String orderId, @Query("payWay") String payWay);

    @Get("/packages")
    R<List<PointPackageDto>> activePackages();

    /**
     * Posts orgId, pageNum and pageSize as JSON and receives one TableDataInfo page of points
     * movements.
     */
    @Post("/detail")
    R<TableDataInfo> pagerIntegralDetail(@JSONBody PointsDetailQueryDto dto);
}
