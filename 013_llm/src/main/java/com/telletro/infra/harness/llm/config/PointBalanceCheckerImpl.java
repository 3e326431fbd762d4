/*
 * Answers trial and point-balance questions for an organization by querying AipPointConsumer, and
 * is registered only when telletro.point.enabled is true. The three methods share nothing but the
 * injected consumer, and each makes its own remote call. Each method handles failure differently.
 * The trial check treats any failure as not expired. The balance check lets the request through on
 * a missing org, a failed query or an exception, but blocks on a FAIL state or a non-positive
 * balance. The balance lookup returns null on failure.
 */
package com.telletro.infra.harness.llm.config;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.dto.OrgPointDto;
import com.telletro.infra.harness.adapter.dto.TrialStatusDto;
import com.telletro.infra.harness.adapter.service.AipPointConsumer;
import com.telletro.infra.harness.llm.proxy.PointBalanceChecker;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 积分余额检查 Service 实现
 * <p>
 * 通过 AipPointConsumer 查询积分信息，
 * 检查调用方所属组织是否有足够积分。
 * <p>
 * 该 Bean 的注册受配置开关 {@code telletro.point.enabled=true} 控制。
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointBalanceCheckerImpl implements PointBalanceChecker {

    @Autowired
    private AipPointConsumer aipPointConsumer;

    /**
     * 检查组织试用期是否已过期
     *
     * @param orgId 组织ID
     * @return true=试用已过期，false=正常
     */
    @Override
    public boolean isTrialExpired(Long orgId) {
        if (orgId == null) {
            return false;
        }
        try {
            R<TrialStatusDto> result = aipPointConsumer.checkTrialExpired(orgId);
            // Only a successful response carrying data decides the outcome; a failed or empty
            // response counts as not expired.
            if (R.isSuccess(result) && result.getData() != null) {
                return result.getData().isTrialExpired();
            }
            return false;
        } catch (Exception e) {
            log.error("检查试用期状态异常: orgId={}", orgId, e);
            return false;
        }
    }

    /**
     * 检查组织积分余额是否充足
     * <p>
     * 查询积分余额：
     * <ul>
     *   <li>points > 0 → 返回 {@code true}（积分充足）</li>
     *   <li>points <= 0 或 state=FAIL → 返回 {@code false}（积分不足或状态异常）</li>
     * </ul>
     *
     * @param orgId 组织ID
     * @return true=积分充足，false=积分不足
     */
    @Override
    public boolean hasEnoughPoints(Long orgId) {
        if (orgId == null) {
            log.debug("orgId 为空，跳过积分余额检查");
            return true; // 无组织上下文时放行
        }

        try {
            R<OrgPointDto> result = aipPointConsumer.getIntegral(orgId);

            // A failed or empty response is treated like a passed check, so an unreachable point
            // service does not block callers.
            if (!R.isSuccess(result) || result.getData() == null) {
                log.warn("查询组织积分失败，放行请求: orgId={}, result={}", orgId, result);
                return true; // 查询失败时放行
            }

            OrgPointDto dto = result.getData();

            // 检查积分状态是否异常
            if ("FAIL".equalsIgnoreCase(dto.getState())) {
                // The FAIL state is compared case-insensitively and blocks the request even when a
                // positive balance is present.
                log.warn("组织积分状态异常: orgId={}, message={}", orgId, dto.getFailMessage());
                return false;
            }

            // 积分余额 > 0 才放行
            BigDecimal points = dto.getPoints();
            // A missing balance counts as zero; for example 0.00 compares equal to zero and is
            // rejected, while 0.01 passes.
            if (points == null || points.compareTo(BigDecimal.ZERO) <= 0) {
                log.warn("组织积分不足: orgId={}, points={}", orgId, points);
                return false;
            }

            log.debug("积分余额检查通过: orgId={}, points={}", orgId, points);
            return true;

        } catch (Exception e) {
            log.error("查询积分余额异常，放行请求: orgId={}", orgId, e);
            return true; // 异常时放行
        }
    }

    @Override
    public String getPointsBalance(Long orgId) {
        if (orgId == null) {
            return null;
        }
        try {
            R<OrgPointDto> result = aipPointConsumer.getIntegral(orgId);
            if (R.isSuccess(result) && result.getData() != null) {
                OrgPointDto dto = result.getData();
                // toPlainString avoids exponent notation, so a value such as 1E+3 is returned as
                // 1000; a missing balance reads as "0".
                return dto.getPoints() != null ? dto.getPoints().toPlainString() : "0";
            }
        } catch (Exception e) {
            log.error("获取积分余额异常: orgId={}", orgId, e);
        }
        // Reached after a failed or empty response or after an exception, so callers cannot tell
        // these cases apart.
        return null;
    }
}
