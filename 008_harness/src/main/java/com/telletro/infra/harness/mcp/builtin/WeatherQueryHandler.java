/*
 * Queries current weather for a city. It appends location and key query parameters to the
 * configured endpoint and returns the raw text from a GET with a 10-second timeout. execute turns
 * request failures into a message string, while testConnection uses a fixed location code and
 * throws when the request fails.
 */
package com.telletro.infra.harness.mcp.builtin;

import com.telletro.infra.harness.mcp.executor.BuiltinHandlerDef;
import com.telletro.infra.harness.mcp.executor.BuiltinParamDef;
import com.telletro.infra.harness.mcp.executor.BuiltinToolHandler;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 内置处理器：天气查询。
 */
@Slf4j
@BuiltinHandlerDef(
        name = "天气查询",
        description = "根据城市名称查询实时天气信息，包括温度、湿度、风力等。支持当前天气和未来天气预报。",
        params = {
                @BuiltinParamDef(
                        name = "apiKey",
                        label = "API 密钥",
                        description = "和风天气或其他天气服务的 API Key",
                        required = true,
                        encrypted = true
                ),
                @BuiltinParamDef(
                        name = "endpoint",
                        label = "接口地址",
                        description = "天气查询 API 的基础地址",
                        defaultValue = "https://devapi.qweather.com/v7/weather/now"
                )
        },
        inputParams = {
                @BuiltinParamDef(
                        name = "city",
                        label = "城市名称",
                        description = "要查询天气的城市，如：北京、上海、深圳",
                        required = true,
                        type = "string"
                )
        }
)
public class WeatherQueryHandler implements BuiltinToolHandler {

    @Override
    public String getName() {
        return "weatherQuery";
    }

    @Override
    public Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        // "北京" is used only when the key is absent. The cast to String happens outside the try, so
        // a non-string argument raises ClassCastException to the caller instead of a message.
        String city = (String) arguments.getOrDefault("city", "北京");
        String apiKey = configParams.get("apiKey");
        String endpoint = configParams.getOrDefault("endpoint", "https://devapi.qweather.com/v7/weather/now");

        log.info("查询天气: city={}, endpoint={}", city, endpoint);
        try {
            // city and apiKey are inserted into the query as given; endpoint E, city "上海" and key
            // k give "E?location=上海&key=k".
            String url = endpoint + "?location=" + city + "&key=" + apiKey;
            // The second argument is the timeout in milliseconds. The body is returned without any
            // HTTP status check, so an error payload from the API comes back as ordinary text.
            String response = cn.hutool.http.HttpUtil.get(url, 10000);
            log.debug("天气 API 响应: {}", response);
            return response;
        } catch (Exception e) {
            log.error("天气查询失败: city={}", city, e);
            return "天气查询失败: " + e.getMessage();
        }
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        // Delegates with an empty config, so the key read in execute is null.
        return execute(arguments, java.util.Map.of());
    }

    @Override
    public String testConnection(Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        String endpoint = configParams.getOrDefault("endpoint", "https://devapi.qweather.com/v7/weather/now");
        // This is thrown before the try, so the IllegalArgumentException is not rewrapped as
        // "连接失败".
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("API 密钥不能为空");
        }
        try {
            // 使用固定城市编码 101010100 测试
            String url = endpoint + "?location=101010100&key=" + apiKey;
            String response = cn.hutool.http.HttpUtil.get(url, 10000);
            return "连接成功! API 响应: " + response;
        } catch (Exception e) {
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        }
    }
}
