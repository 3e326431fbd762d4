package com.telletro.infra.harness.copilot.engine;

/**
 * 工作中注入（steer）模型可见输入的结果枚举。
 */
public enum SteerAddResult {

    /** 已成功入队。 */
    ACCEPTED,

    /** 任务当前未在执行。 */
    NOT_RUNNING,

    /** 已满，拒绝新增。 */
    FULL
}
