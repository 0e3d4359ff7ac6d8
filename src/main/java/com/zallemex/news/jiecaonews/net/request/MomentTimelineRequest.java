/*
 * Requests a page of a user's moment timeline with GET (method 0), putting uid, time and size into
 * the query as given, and hands the decoded PBUGCMomentResponse to the supplied Volley listener.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;

public class MomentTimelineRequest extends ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse> {

    private static String TIMELINE_URL = AppConfig.ugcHost + "moments/tl";

    public MomentTimelineRequest(String uid, String time, String size,
                                 com.android.volley.Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse> listener, com.android.volley.Response.ErrorListener errorListener) {
        super(0, PBAboutUGCMoment.PBUGCMomentResponse.class, AppConfig.ugcHost + "moments/tl?uid=" + uid + "&time=" + time + "&size=" + size, listener,
                errorListener);
    }
}
