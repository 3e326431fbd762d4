/*
 * Marks policy violations such as wrong verbs or path prefixes, while staying catchable as a
 * ConnectorAccessException.
 */
package com.telletro.infra.harness.connector.access;

/**
 * 连接器策略异常：请求违反读写分级或路径限制等策略时抛出。
 */
public class ConnectorPolicyException extends ConnectorAccessException {

    public ConnectorPolicyException(String message) {
        super(message);
    }

    public ConnectorPolicyException(String message, Throwable cause) {
        super(message, cause);
    }

}
