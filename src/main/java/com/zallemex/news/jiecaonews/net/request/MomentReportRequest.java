/*
 * Reports a moment by POSTing to ugcHost + "moments/inform/" followed by its id; the reply is
 * parsed as PBUGCMomentResponse, and no error listener is attached.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;

public class MomentReportRequest extends ProtoRequest<PBUGCMomentResponse>{
    private static String informUrl = AppConfig.ugcHost + "moments/inform/";

    /**
     *
     *
     * @param id    moment id
     */
    public MomentReportRequest(String id, Response.Listener<PBUGCMomentResponse> listener) {
        // Method 1 is Volley's POST; id "5" yields ugcHost + "moments/inform/5".
        super(
                1,
                PBUGCMomentResponse.class,
                AppConfig.ugcHost + "moments/inform/" + id,
                listener,
                null
        );

    }

}
