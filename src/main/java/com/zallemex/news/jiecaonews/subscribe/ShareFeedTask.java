package com.zallemex.news.jiecaonews.subscribe;

import com.b.a.a.a_2;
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
        url = feedShareUrl + "?art_id=" + articleId + "&plt=" + type + "&sns="
                + other;
    }

    protected Void requestShare(String... params) {
        try {
            logShareInfo(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void logShareInfo(String url) throws IOException {
        a_2 shareLogDoc = a_2.b(url);
        Logger.info(TAG, "feedShareInfo:" + shareLogDoc.c()+":body:"+shareLogDoc.o());
    }
}
