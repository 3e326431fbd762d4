/*
 * Exposes one tool that a large model can call to echo text back, registered through harness
 * annotations: the class annotation supplies the copilot domain and seed category, and the method
 * annotations supply the tool's label, description and parameter hint.
 */
package com.telletro.infra.seed.domain.tool;

import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

/**
 * 脚手架自定义工具样例。
 *
 * <p>演示 harness 提供的两个能力：</p>
 * <ul>
 *   <li>{@link CopilotToolProvider}：标注类级元数据（domain / category）；</li>
 *   <li>{@link CopilotTool}：标注方法为大模型可用的工具，方法参数通过
 *       {@link ToolParam} 描述，返回统一的 {@link ToolCallResult}。</li>
 * </ul>
 */
@CopilotToolProvider(
        domain = "copilot",
        category = "seed",
        categoryLabel = "脚手架域",
        categoryDesc = "脚手架样例：回显一段文本，演示 @CopilotToolProvider / @CopilotTool 的接入写法。"
                + "适用：用户要求验证脚手架工具是否已成功注册时"
)
public class SeedEchoToolProvider {

    @CopilotTool(
            displayName = "脚手架回显",
            description = "回显传入的文本，用于演示自定义工具已成功接入框架。当用户要求测试脚手架工具时调用。"
    )
    public ToolCallResult seed_echo(
            @ToolParam(value = "要回显的内容", example = "hello harness") String text) {
        // Always reports success; string concatenation renders null text as "null", and "hi"
        // yields "[harness-domain] echo: hi".
        return ToolCallResult.success("[harness-domain] echo: " + text);
    }
}
