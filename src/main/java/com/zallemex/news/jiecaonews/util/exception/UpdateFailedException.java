/*
 * Checked exception that carries only a detail message for its caller.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class UpdateFailedException extends Exception {
    public UpdateFailedException(String detailMessage) {
        super(detailMessage);
    }
}
