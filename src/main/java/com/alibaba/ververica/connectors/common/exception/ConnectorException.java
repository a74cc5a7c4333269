package com.alibaba.ververica.connectors.common.exception;

/** An unchecked failure of a connector, with its error message. */
public class ConnectorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    public ConnectorException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
