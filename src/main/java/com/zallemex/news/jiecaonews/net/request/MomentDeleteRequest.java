/*
 * Deletes one moment with a POST to ugcHost + "moments/delete/" plus its id, and parses the reply
 * as PBUGCMomentResponse through ProtoRequest.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;

public class MomentDeleteRequest extends ProtoRequest<PBUGCMomentResponse> {
    private static String deleteUrl = AppConfig.ugcHost + "moments/delete/";

    /**
     * There is no error-listener parameter: null is passed, so failures get no callback from this
     * request.
     */
    public MomentDeleteRequest(String id, Response.Listener<PBUGCMomentResponse> listener) {
        super(
                1,
                PBUGCMomentResponse.class,
                AppConfig.ugcHost + "moments/delete/" + id,
                listener,
                null
        );

    }

}
