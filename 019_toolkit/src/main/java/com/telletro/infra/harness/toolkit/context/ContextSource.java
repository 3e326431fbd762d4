package com.telletro.infra.harness.toolkit.context;

import reactor.core.publisher.Mono;

/**
 * 系统上下文源接口，定义上下文数据的加载、渲染和编解码方法。
 * 每个 ContextSource 管理一份独立的上下文数据。
 * @param <T> 上下文数据的类型
 */
public interface ContextSource<T> {

    /**
     * 获取上下文源的唯一键。
     *
     * @return 上下文键
     */
    String getKey();

    /**
     * 获取编解码器，用于持久化和恢复快照
     *
     * @return 编解码器
     */
    Codec<T> getCodec();

    /**
     * 是否是必要源，如果加载失败是否应该中断
     *
     * @return 是否是必要项
     */
    boolean required();

    /**
     * 加载（或获取当前值），返回 Mono，供运行时调用
     *
     * @return 上下文值 Mono
     */
    Mono<T> load();

    /**
     * 渲染基线文本（首次初始化时的完整描述）
     *
     * @param value 当前值
     * @return 渲染后的基线文本
     */
    String renderBaseline(T value);

    /**
     * 渲染变更文本（值发生变化时的差异描述）
     *
     * @param oldValue    旧值
     * @param newValue    新值
     * @return 渲染后的变更文本
     */
    String renderUpdate(T oldValue, T newValue);
}
