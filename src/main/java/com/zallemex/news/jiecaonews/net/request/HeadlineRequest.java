/*
 * Issues a GET (method 0) for the headline list with version=1 and delivers the decoded
 * PBHeadlines to the given Volley listener through ProtoRequest.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutHeadline;

public class HeadlineRequest extends ProtoRequest<PBAboutHeadline.PBHeadlines> {
    private static final String HEADLINE_URL = AppConfig.apiHost + "client/headline/list.pb";

    public HeadlineRequest(com.android.volley.Response.Listener<PBAboutHeadline.PBHeadlines> listener, com.android.volley.Response.ErrorListener errorListener) {
        super(0, PBAboutHeadline.PBHeadlines.class, AppConfig.apiHost
                + "client/headline/list.pb?version=1", listener, errorListener);
    }
}
