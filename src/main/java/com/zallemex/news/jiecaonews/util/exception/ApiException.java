/*
 * Checked exception with a no-argument and a message constructor only.
 */
package com.zallemex.news.jiecaonews.util.exception;

public class ApiException extends Exception {
    public ApiException() {
        super();
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

}
