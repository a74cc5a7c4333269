/*
 * Wraps an error message and its cause in an unchecked ConnectorException for callers to throw.
 */
package com.alibaba.ververica.connectors.common.exception;

/** Builds connector exceptions. */
public class ErrorUtils {

    public static ConnectorException getException(String errorMessage, Throwable cause) {
        return new ConnectorException(errorMessage, cause);
    }
}
