/*
 * Sends a POST to ugcHost + "comments/del/" followed by the comment id, deleting that comment, and
 * parses the reply as PBUGCStatus through ProtoRequest.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;

public class CommentDeleteRequest extends ProtoRequest<PBUGCStatus> {
    private static String deleteUrl = AppConfig.ugcHost + "comments/del/";

    /**
     * The id is appended exactly as given, so "abc" yields ugcHost + "comments/del/abc".
     */
    public CommentDeleteRequest(String id, Response.Listener<PBUGCStatus> listener, Response.ErrorListener errorListener) {
        super(
                1,
                PBUGCStatus.class,
                AppConfig.ugcHost + "comments/del/" + id,
                listener,
                errorListener
        );

    }

}
