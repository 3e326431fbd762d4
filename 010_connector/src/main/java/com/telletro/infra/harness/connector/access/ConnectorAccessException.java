/*
 * Unchecked exception whose message is a Chinese prompt meant to be shown to the user or returned
 * to the LLM.
 */
package com.telletro.infra.harness.connector.access;

/**
 * 连接器访问异常，携带面向用户/LLM 的中文提示。
 */
public class ConnectorAccessException extends RuntimeException {

    public ConnectorAccessException(String message) {
        super(message);
    }

    public ConnectorAccessException(String message, Throwable cause) {
        super(message, cause);
    }

}
