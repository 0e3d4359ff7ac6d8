/*
 * Checked exception that carries only a detail message for its caller.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class UploadFailedException extends Exception {
    public UploadFailedException(String detailMessage) {
        super(detailMessage);
    }
}
