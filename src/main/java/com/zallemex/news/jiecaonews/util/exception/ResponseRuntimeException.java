/*
 * Unchecked exception with a no-argument and a message constructor, and no state of its own.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class ResponseRuntimeException extends RuntimeException {
    public ResponseRuntimeException() {
        super();
    }

    public ResponseRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}
