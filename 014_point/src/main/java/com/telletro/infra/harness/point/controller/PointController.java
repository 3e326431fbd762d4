/*
 * Exposes the point billing endpoints that the front end calls, and forwards each one to
 * AipPointConsumer. Where a call is scoped to an organisation, the organisation id comes from the
 * current JWT account rather than from the request. Each consumer call returns an R wrapper, which
 * is unwrapped into an AjaxResult or a TableDataInfo. Payment runs in order: createOrder returns
 * the new order's data, then queryOrder or queryOrderWithQrcode poll that order id, and the latter
 * also renders the payment URL as a base64 QR image. The only state is the injected consumer, and
 * the bean exists only when telletro.point.enabled is true.
 */
package com.telletro.infra.harness.point.controller;

import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.adapter.dto.CreateOrderDto;
import com.telletro.infra.harness.adapter.dto.OrgPointDto;
import com.telletro.infra.harness.adapter.dto.PayOrderWithQrcodeDto;
import com.telletro.infra.harness.adapter.dto.PointPackageDto;
import com.telletro.infra.harness.adapter.dto.PointsDetailQueryDto;
import com.telletro.infra.harness.adapter.service.AipPointConsumer;
import com.telletro.infra.harness.point.utils.QRCodeGenerator;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 点数计费模块 controller（非持久化通用接口）
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/point")
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointController {

    @Autowired
    private AipPointConsumer aipPointConsumer;

    /**
     * 获取当前组织的积分 / 订阅信息
     *
     * <p>前端调用：GET /api/infra/harness/point/getIntegral
     */
    @GetMapping("/getIntegral")
    public AjaxResult getIntegral() {
        Long orgId = CurrentAccountJwt.get().getOrgId();
        R<OrgPointDto> result = aipPointConsumer.getIntegral(orgId);

        // openPoint carries whether the consumer call succeeded, and data is added either way, so
        // on failure the client sees openPoint false with whatever data the R holds.
        AjaxResult ajax = AjaxResult.success();
        ajax.put("openPoint", R.isSuccess(result));
        ajax.put("data", result.getData());
        return ajax;
    }

    /**
     * 创建充值 / 订阅订单
     *
     * <p>前端调用：POST /api/infra/harness/point/createOrder
     *
     * <p>请求体：{subject, payType, payAmount, packageId}
     */
    @PostMapping("/createOrder")
    public AjaxResult createOrder(@RequestBody Map<String, Object> body,
                                   HttpServletRequest request) {
        CreateOrderDto dto = new CreateOrderDto();
        dto.setSubject((String) body.get("subject"));
        dto.setWayCode((String) body.get("payType"));

        // 将元转换为分
        BigDecimal payAmount = new BigDecimal(body.get("payAmount").toString());
        // Multiplying by 100 and taking longValue truncates any fraction of a fen: 9.9 becomes
        // 990, while 12.345 becomes 1234.5 and then 1234.
        dto.setAmount(payAmount.multiply(new BigDecimal(100)).longValue());

        // Going through toString lets packageId arrive as either a JSON number or a numeric
        // string.
        dto.setPackageId(Long.valueOf(body.get("packageId").toString()));
        // Organisation, payer and client IP are filled in on the server, so nothing in the body
        // can set them.
        dto.setOrgId(CurrentAccountJwt.get().getOrgId());
        dto.setPayUserId(CurrentAccountJwt.getUserId());
        dto.setClientIp(request.getRemoteAddr());

        R<String> result = aipPointConsumer.createOrder(dto);
        if (R.isSuccess(result)) {
            return AjaxResult.success(result.getData());
        }
        // The consumer's own message is only logged, and the client gets a fixed generic error.
        log.error("创建订单失败: {}", result.getMsg());
        return AjaxResult.error("订单生成失败");
    }

    /**
     * 查询订单状态
     *
     * <p>前端调用：GET /api/infra/harness/point/queryOrder?orderId=xxx
     */
    @GetMapping("/queryOrder")
    public AjaxResult queryOrder(@RequestParam String orderId) {
        R<PayOrderWithQrcodeDto> result = aipPointConsumer.queryOrder(orderId);
        // The Object cast pins the call to the success(Object) overload, so the DTO is passed as
        // data.
        return AjaxResult.success((Object) result.getData());
    }

    /**
     * 查询订单状态（含二维码）
     *
     * <p>前端调用：GET /api/infra/harness/point/queryOrderWithQrcode?orderId=xxx&payWay=xxx
     */
    @GetMapping("/queryOrderWithQrcode")
    public AjaxResult queryOrderWithQrcode(@RequestParam String orderId, @RequestParam String payWay) {
        R<PayOrderWithQrcodeDto> result = aipPointConsumer.queryOrderWithQrcode(orderId, payWay);

        PayOrderWithQrcodeDto dto = result.getData();
        AjaxResult ajax = AjaxResult.success(dto);

        // 如果有二维码链接，生成 base64 图片
        if (dto != null && dto.getQrCodeUrl() != null) {
            try {
                // The image is 300 by 300 pixels. If generation throws, the failure is logged and
                // the response still carries the order data, just without qrcodeBase64.
                String base64 = QRCodeGenerator.getQRCodeImageAsBase64(dto.getQrCodeUrl(), 300, 300);
                ajax.put("qrcodeBase64", base64);
            } catch (Exception e) {
                log.error("生成支付二维码失败: orderId={}", orderId, e);
            }
        }

        return ajax;
    }

    /**
     * 获取可购买的点数套餐列表
     *
     * <p>前端调用：GET /api/infra/harness/point/activePackages
     */
    @GetMapping("/activePackages")
    public AjaxResult activePackages() {
        R<List<PointPackageDto>> result = aipPointConsumer.activePackages();
        // The same Object cast is used here, so the package list is sent as data.
        return AjaxResult.success((Object) result.getData());
    }

    /**
     * 分页查询当前组织的点数明细
     *
     * <p>前端调用：POST /api/infra/harness/point/pointsDetail
     */
    @PostMapping("/pointsDetail")
    public TableDataInfo pointsDetail(@RequestBody PointsDetailQueryDto dto) {
        // Any orgId the client posted is overwritten with the caller's, which limits the detail
        // query to their own organisation.
        dto.setOrgId(CurrentAccountJwt.get().getOrgId());

        R<TableDataInfo> result = aipPointConsumer.pagerIntegralDetail(dto);
        if (R.isSuccess(result) && result.getData() != null) {
            return result.getData();
        }
        // When the call fails or returns no data, an empty TableDataInfo goes back, so the table
        // renders empty instead of showing an error.
        return new TableDataInfo();
    }
}
