/*
 * POSTs the hand-up state of a moment to ugcHost + "moments/handup/" with the id and the state in
 * the path, and parses the reply as PBUGCMomentResponse.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;

public class MomentHandupRequest extends ProtoRequest<PBUGCMomentResponse> {
    private static String handupUrl = AppConfig.ugcHost + "moments/handup/";

    public MomentHandupRequest(String id, boolean status, Response.Listener<PBUGCMomentResponse> listener) {
        // Unlike the article and comment-like requests, the boolean is written literally: id "9"
        // with true yields ugcHost + "moments/handup/9/true". The error listener is null.
        super(
                1,
                PBUGCMomentResponse.class,
                AppConfig.ugcHost + "moments/handup/" + id + "/" + String.valueOf(status),
                listener,
                null
        );

    }

}
