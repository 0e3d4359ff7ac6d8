/*
 * Sends a POST (Volley method 1) that sets the hand-up state of one article and parses the reply
 * as a PBCommonStatus message through ProtoRequest.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus.PBCommonStatus;

public class ArticleHandupRequest extends ProtoRequest<PBCommonStatus> {

    public ArticleHandupRequest(String id, boolean status, Response.Listener<PBCommonStatus> listener, Response.ErrorListener errorListener) {
        // The state is inverted in the path: status true gives "0" and false gives "1", so id "42"
        // with true posts to apiHost + "client/article/handup/42/0.pb".
        super(
                1,
                PBCommonStatus.class,
                AppConfig.apiHost + "client/article/handup/" + id + "/" + (status ? "0" : "1")+".pb",
                listener,
                errorListener
        );

    }

}
