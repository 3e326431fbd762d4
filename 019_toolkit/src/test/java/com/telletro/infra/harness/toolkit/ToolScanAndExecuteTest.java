/*
 * Starts a small Spring context with the scanner, the executor, the validator and one annotated
 * tool provider. It checks that scanning registers both tools with their HITL flags and parameter
 * schemas, and that calls run through the executor. A parameter of the context type is filled from
 * the object given to registerTo and is left out of the schema. A parameter such as Order, whose
 * fields carry @ToolParam, is filled from the top-level arguments.
 */
package com.telletro.infra.harness.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.telletro.infra.harness.toolkit.schema.SchemaConverter;
import com.telletro.infra.harness.toolkit.schema.SchemaValidatorService;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The tool job: a provider bean is scanned, registered, schema-checked and run through ToolExecutor. */
class ToolScanAndExecuteTest {

    /**
     * The context type handed to registerTo; tool methods receive it without it being a schema
     * parameter.
     */
    record Ctx(String user) { }

    /**
     * Its annotated fields become the tool's parameters; qty is optional.
     */
    public static class Order {
        @ToolParam("商品") public String item;
        @ToolParam(value = "数量", required = false) public Integer qty;
    }

    @CopilotToolProvider(domain = "test", category = "demo", categoryLabel = "演示", categoryDesc = "演示工具")
    public static class DemoTools {
        @CopilotTool(displayName = "回显", description = "回显文本")
        public ToolCallResult demo_echo(Ctx ctx, @ToolParam("文本") String text, @ToolParam(value = "次数", required = false) Integer times) {
            return ToolCallResult.success(ctx.user() + ":" + text.repeat(times == null ? 1 : times));
        }

        @CopilotTool(displayName = "下单", description = "删除旧单并下单", hitl = true, riskLevel = "high")
        public ToolCallResult demo_order(Order order) {
            return ToolCallResult.success(order.item + "x" + order.qty);
        }
    }

    @Test
    void scannedToolsRegisterValidateAndRun() {
        try (var app = new AnnotationConfigApplicationContext(CopilotToolScanner.class, ToolExecutor.class,
                SchemaValidatorService.class, DemoTools.class)) {
            ToolRegistry registry = new ToolRegistry();
            // The filter accepts every category, so both tools of domain test are registered.
            app.getBean(CopilotToolScanner.class).registerTo("test", registry, new Ctx("amy"), Ctx.class, c -> true);
            assertEquals(2, registry.catalogCount());
            assertTrue(registry.isHitl("demo_order"));
            assertEquals("high", registry.hitlRiskLevel("demo_order"));

            Map<String, Object> schema = registry.definitionOf("demo_echo").getParameters();
            // Only text is required, since times is marked required = false, and ctx does not
            // appear among the properties.
            assertEquals(List.of("text"), schema.get("required"));
            assertFalse(((Map<?, ?>) schema.get("properties")).containsKey("ctx"));
            SchemaValidatorService validator = app.getBean(SchemaValidatorService.class);
            assertTrue(validator.validateRegisteredTools(registry).isEmpty());
            // The string "2" is refused for times, whose Java type is Integer, while the integer 2
            // runs fine below.
            assertFalse(validator.validateToolArguments("demo_echo", Map.of("text", "hi", "times", "2"),
                    SchemaConverter.convertToToolParameterSchema(schema)).isValid());

            ToolExecutor executor = app.getBean(ToolExecutor.class);
            assertEquals("amy:hihi", executor.execute(registry, "demo_echo", Map.of("text", "hi", "times", 2), "c1").getOutput());
            // The HITL tool still runs when called through the executor in this context, and the
            // args map onto Order's fields: pen with qty 3 gives penx3.
            assertEquals("penx3", executor.execute(registry, "demo_order", Map.of("item", "pen", "qty", 3), "c2").getOutput());
            // An unregistered name gives a failed result, not an exception.
            assertFalse(executor.execute(registry, "demo_missing", Map.of(), "c3").isSuccess());
        }
    }
}
