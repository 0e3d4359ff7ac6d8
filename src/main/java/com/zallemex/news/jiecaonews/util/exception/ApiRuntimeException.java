/*
 * Unchecked exception, so callers need not declare it; adds no own state.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class ApiRuntimeException extends RuntimeException {
    public ApiRuntimeException() {
        super();
    }

    public ApiRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}
