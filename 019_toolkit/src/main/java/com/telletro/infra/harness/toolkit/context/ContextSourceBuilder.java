/*
 * Collects a key, a fixed value or a Mono loader, a codec, a required flag and render functions
 * through chained setters. build() then fills in defaults and returns an anonymous ContextSource.
 * The returned source reads this builder's fields on every call, so changing the builder after
 * build() changes the built source too. The usual order is of(value), then key(...), then build().
 */
package com.telletro.infra.harness.toolkit.context;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

/**
 * 构建器用于轻松创建上下文源
 *
 * @param <T> 值的类型
 */
@Slf4j
public class ContextSourceBuilder<T> {

    private String key;
    private T value;
    private Codec<T> codec;
    /**
     * Sources are required unless set otherwise, so by default a load failure makes
     * SystemContext's initialize or reconcile fail.
     */
    private boolean required = true;
    private Function<T, String> renderBaseline;
    private Function<T, String> renderUpdate;
    /**
     * When set, load() returns this instead of the fixed value.
     */
    private Mono<T> loader;

    /**
     * 创建一个新的构建器实例
     * @param value 要包装的值
     * @return 新的构建器实例
     */
    public static <T> ContextSourceBuilder<T> of(T value) {
        ContextSourceBuilder<T> builder = new ContextSourceBuilder<>();
        builder.value = value;
        return builder;
    }

    /**
     * 设置上下文源的键
     * @param key 上下文键
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> key(String key) {
        this.key = key;
        return this;
    }

    /**
     * 设置上下文源的编解码器
     * @param codec 编解码器
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> codec(Codec<T> codec) {
        this.codec = codec;
        return this;
    }

    /**
     * 是否是必要项
     * @param required 是否必要
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> required(boolean required) {
        this.required = required;
        return this;
    }

    /**
     * 渲染基线文本
     * @param renderBaseline 渲染基线文本
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> renderBaseline(Function<T, String> renderBaseline) {
        this.renderBaseline = renderBaseline;
        return this;
    }

    /**
     * 渲染更新文本
     * @param renderUpdate 渲染更新文本
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> renderUpdate(BiFunction<T, T, String> renderUpdate) {
        // Stored in renderUpdateBiFunc, which is the field that build() and the built source read.
        this.renderUpdateBiFunc = renderUpdate;
        return this;
    }

    /**
     * 设置loader
     * @param loader 加载器
     * @return 构建器实例
     */
    public ContextSourceBuilder<T> loader(Mono<T> loader) {
        this.loader = loader;
        return this;
    }

    private BiFunction<T, T, String> renderUpdateBiFunc;

    /**
     * 构建上下文源
     * @return ContextSource 实例
     */
    @SuppressWarnings("unchecked")
    public ContextSource<T> build() {
        // key is the only mandatory setting; every other field gets a default below.
        if (key == null) throw new IllegalStateException("ContextSource key is required");
        // Without a codec, an Integer value gets the integer codec and any other the string codec;
        // the cast is unchecked, so other value types need codec(...).
        if (codec == null) codec = (Codec<T>) (value instanceof Integer ? Codec.INTEGER_CODEC : Codec.STRING_CODEC); // 默认编解码器

        if (renderBaseline == null) {
            // A null value makes this default throw NullPointerException.
            renderBaseline = v -> v.toString();
        }

        if (renderUpdateBiFunc == null) {
            // Example: o = "a" and n = "b" render "Changed: a -> b".
            renderUpdateBiFunc = (o, n) -> "Changed: " + o + " -> " + n;
        }

        return new ContextSource<T>() {
            @Override
            public String getKey() { return key; }

            @Override
            public Codec<T> getCodec() { return codec; }

            @Override
            public boolean required() { return required; }

            @Override
            public Mono<T> load() {
                if (loader != null) {
                    // The same Mono instance is returned on each call; whether a new subscription
                    // recomputes the value depends on that Mono.
                    return loader;
                }
                // Mono.just rejects null, so a source built with of(null) and no loader fails here
                // with NullPointerException.
                return Mono.just(value);
            }

            @Override
            public String renderBaseline(T v) {
                return renderBaseline.apply(v);
            }

            @Override
            public String renderUpdate(T oldVal, T newVal) {
                if (renderUpdateBiFunc != null) {
                    return renderUpdateBiFunc.apply(oldVal, newVal);
                }
                return "Changed: " + oldVal + " -> " + newVal;
            }
        };

    }

    /**
     * 功能接口，接受两个参数并返回一个结果
     * @param <T> 第一个参数的类型
     * @param <U> 第二个参数的类型
     * @param <R> 结果的类型
     */
    @FunctionalInterface
    public interface BiFunction<T, U, R> {
        /**
         * A local two-argument function type used for the update renderer, separate from
         * java.util.function.BiFunction.
         */
        R apply(T t, U u);
    }
}
