package com.telletro.infra.harness.toolkit.event.model;

/** 完整工具调用（终态携带） */
public record ToolCallInfo(String id, String name, String arguments) {
}
