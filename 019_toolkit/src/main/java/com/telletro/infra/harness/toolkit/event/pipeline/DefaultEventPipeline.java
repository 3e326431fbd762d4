/*
 * Collects retry, timeout, error and per-item settings through fluent setters and applies them to
 * the wrapped Flux only when publish is called. Each setter mutates this instance and returns it,
 * so calls chain, and a repeated setter replaces the earlier value. publish builds a fresh
 * operator chain from the stored settings on every call and leaves the source Flux unchanged.
 */
package com.telletro.infra.harness.toolkit.event.pipeline;

import java.time.Duration;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * 默认流管道实现
 * 支持延迟执行和链式操作
 *
 */
@Slf4j
public class DefaultEventPipeline<T> implements EventPipeline<T> {
    private final Flux<T> sourceFlux;
    /**
     * Zero disables retry; publish adds retry only above zero, so negative values also disable it.
     */
    private int retryAttempts = 0;
    private Duration timeout = null;
    private Consumer<Throwable> errorHandler = null;
    private Consumer<T> onNextHandler = null;

    public DefaultEventPipeline(Flux<T> sourceFlux) {
        this.sourceFlux = sourceFlux;
    }

    @Override
    public EventPipeline<T> retry(int maxAttempts) {
        this.retryAttempts = maxAttempts;
        return this;
    }

    @Override
    public EventPipeline<T> timeout(Duration duration) {
        this.timeout = duration;
        return this;
    }

    @Override
    public EventPipeline<T> onError(Consumer<Throwable> handler) {
        this.errorHandler = handler;
        return this;
    }

    @Override
    public EventPipeline<T> doOnNext(Consumer<T> handler) {
        this.onNextHandler = handler;
        return this;
    }

    /**
     * 组装并发布事件流，依次应用超时、重试、onNext 与错误处理，
     * 最后通过 publishOn(Schedulers.boundedElastic()) 切换到有界弹性调度器。
     * @return 组装后的事件流
     */
    @Override
    public Flux<T> publish() {
        Flux<T> flux = sourceFlux;

        // 注册超时操作
        if (timeout != null) {
            log.debug("Setting timeout to {} seconds", timeout.getSeconds());
            flux = flux.timeout(timeout);
        }

        // 注册重试操作
        if (retryAttempts > 0) {
            log.debug("Setting retry attempts to {}", retryAttempts);
            // Sits after timeout, so a timeout error also triggers resubscription; retry(3) allows
            // up to four subscriptions in total.
            flux = flux.retry(retryAttempts);
        }

        // 注册 onNext 操作
        if (onNextHandler != null) {
            flux = flux.doOnNext(onNextHandler);
        }

        // 注册错误处理
        if (errorHandler != null) {
            // doOnError only observes; the error still reaches the subscriber.
            flux = flux.doOnError(errorHandler);
        }

        // 切换到有界弹性调度器
        flux = flux.publishOn(Schedulers.boundedElastic());
        
        return flux;
    }
}
