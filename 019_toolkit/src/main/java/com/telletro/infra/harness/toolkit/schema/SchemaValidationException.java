/*
 * Thrown when a tool schema or a tool call's arguments break the schema rules.
 */
package com.telletro.infra.harness.toolkit.schema;

public class SchemaValidationException extends RuntimeException {
    public SchemaValidationException(String message) {
        super(message);
    }
}
