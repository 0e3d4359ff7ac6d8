/*
 * Reports a comment by POSTing to ugcHost + "comments/inform/" followed by its id. ProtoRequest
 * parses the reply as PBUGCStatus, and no form fields are added.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;

public class CommentReportRequest extends ProtoRequest<PBUGCStatus>{
    private static String informUrl = AppConfig.ugcHost + "comments/inform/";

    /**
     *
     *
     * @param id    comment id
     */
    public CommentReportRequest(String id, Response.Listener<PBUGCStatus> listener, Response.ErrorListener errorListener) {
        // Method 1 is Volley's POST; the id goes into the path as given, so "7" yields ugcHost +
        // "comments/inform/7".
        super(
                1,
                PBUGCStatus.class,
                AppConfig.ugcHost + "comments/inform/" + id,
                listener,
                errorListener
        );

    }

}
