/*
 * Checked exception adding nothing beyond its no-argument and message constructors.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class ResponseException extends Exception {
    public ResponseException() {
        super();
    }

    public ResponseException(String detailMessage) {
        super(detailMessage);
    }
}
