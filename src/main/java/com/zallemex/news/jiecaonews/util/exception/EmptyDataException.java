/*
 * Checked exception that carries only a detail message for its caller.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class EmptyDataException extends Exception {
    public EmptyDataException(String detailMessage) {
        super(detailMessage);
    }
}
