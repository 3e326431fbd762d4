/*
 * Fluent contract for configuring a Reactor Flux before publishing it; from wraps a Flux in the
 * mutable DefaultEventPipeline, so configuring calls return that same instance and publish yields
 * the assembled Flux.
 */
package com.telletro.infra.harness.toolkit.event.pipeline;

import java.time.Duration;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;

/**
 * 流管道 Fluent API
 * 基于 Reactor 的流式操作抽象
 *
 */
public interface EventPipeline<T> {

    /**
     * 从 Flux 创建 Pipeline
     */
    static <T> EventPipeline<T> from(Flux<T> flux) {
        // Each call creates a separate pipeline, so settings are never shared between pipelines.
        return new DefaultEventPipeline<>(flux);
    }

    /**
     * 重试策略
     */
    EventPipeline<T> retry(int maxAttempts);

    /**
     * 超时控制
     */
    EventPipeline<T> timeout(java.time.Duration duration);

    /**
     * 错误处理
     */
    EventPipeline<T> onError(java.util.function.Consumer<Throwable> handler);

    /**
     * 每个元素的回调
     */
    EventPipeline<T> doOnNext(java.util.function.Consumer<T> handler);

    /**
     * 发布事件流
     */
    Flux<T> publish();
}
