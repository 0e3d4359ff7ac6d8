/*
 * Reports a share action by issuing a GET to a URL built in the constructor; the response code and
 * body are only logged.
 */
package com.zallemex.news.jiecaonews.subscribe;

import com.github.kevinsawicki.http.HttpRequest;
import com.zallemex.news.jiecaonews.util.Logger;

import java.io.IOException;

/**
 * Visits the share url, only used for reporting share behavior
 */
public class ShareFeedTask extends TimeoutTask {

    private static final String TAG = "ShareTask";
    private String url;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestShare((String[]) params);
    }

    public ShareFeedTask(String feedShareUrl, String articleId, String type,
            String other) {
        // For example, articleId 42, type wx and other 1 append ?art_id=42&plt=wx&sns=1 to the
        // base URL, with the values inserted as given.
        url = feedShareUrl + "?art_id=" + articleId + "&plt=" + type + "&sns="
                + other;
    }

    /**
     * The execute parameters are ignored. Failures are printed and the method returns null either
     * way.
     */
    protected Void requestShare(String... params) {
        try {
            logShareInfo(url);
        } catch (IOException | HttpRequest.HttpRequestException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void logShareInfo(String url) throws IOException {
        HttpRequest shareLogDoc = HttpRequest.get(url);
        Logger.info(TAG, "feedShareInfo:" + shareLogDoc.code()+":body:"+shareLogDoc.body());
    }
}
