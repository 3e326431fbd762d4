/*
 * Holds a tool call's outcome as a success flag, a text output, and optional references. On
 * failure, the output carries the error message. Three static factories build the common cases.
 */
package com.telletro.infra.harness.toolkit;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 工具执行结果
 */
@Data
@AllArgsConstructor
public class ToolCallResult {
	private boolean success;
	private String output;
	private List<ToolReference> references;

	public static ToolCallResult success(String output) {
		// References stay null rather than empty here, so getReferences() needs a null check.
		return new ToolCallResult(true, output, null);
	}

	public static ToolCallResult failure(String error) {
		return new ToolCallResult(false, error, null);
	}

	public static ToolCallResult successWithReferences(String output, List<ToolReference> references) {
		return new ToolCallResult(true, output, references);
	}
}
