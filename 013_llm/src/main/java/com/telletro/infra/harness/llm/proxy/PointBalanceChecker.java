package com.telletro.infra.harness.llm.proxy;

/**
 * 积分余额检查器SPI接口
 */
public interface PointBalanceChecker {

    /**
     * 检查用户积分是否足够
     * @param userId 用户ID
     * @return true 表示积分足够
     */
    boolean hasEnoughPoints(Long userId);

    /**
     * 获取用户积分余额信息（用于错误提示）
     * @param userId 用户ID
     * @return 积分余额描述
     */
    String getPointsBalance(Long userId);

    /**
     * 试用是否到期（用于错误提示区分）
     * @param userId 用户ID
     * @return true 表示试用已到期
     */
    boolean isTrialExpired(Long userId);
}
