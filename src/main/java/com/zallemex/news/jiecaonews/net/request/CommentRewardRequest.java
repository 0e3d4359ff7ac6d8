/*
 * Posts a reward comment to ugcHost + "comments/reward/add". RewardBuilder gathers the form fields
 * and copies them into ProtoRequest's extra params when build() runs. The setters only store
 * values, so their order does not matter, but the listeners must be set before build() reads them.
 * The reply is parsed as PBUGCCommentResponse.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment.PBUGCCommentResponse;

import java.util.HashMap;
import java.util.Map;

public class CommentRewardRequest extends ProtoRequest<PBUGCCommentResponse>{

    public CommentRewardRequest(Response.Listener<PBUGCCommentResponse> listener, Response.ErrorListener errorListener) {
        super(
                1,
                PBUGCCommentResponse.class,
                AppConfig.ugcHost+ "comments/reward/add",
                listener,
                errorListener
        );
    }

    /**
     * Sends the same field names as CommentAddBuilder (version, ugcid, content, anon, geo_lo,
     * geo_la) plus rewardid.
     */
    public static class RewardBuilder{
        Response.ErrorListener errorListener;
        Map<String, String> params;
        Response.Listener<PBUGCCommentResponse> listener;

        public RewardBuilder() {
            params = new HashMap<String, String>();
            // Every reward request carries version=1.
            params.put("version", String.valueOf(1));
        }

        public RewardBuilder setUgcId(String ugcId) {
            params.put("ugcid", ugcId);
            return this;
        }

        public RewardBuilder setRewardId(String rewardId) {
            // Sent as "rewardid"; as with the other fields, a repeated call replaces the earlier
            // value.
            params.put("rewardid", rewardId);
            return this;
        }


        public RewardBuilder setContent(String content) {
            params.put("content", content);
            return this;
        }

        /**
         * Sends anon=1 so the reward comment is posted anonymously.
         */
        public RewardBuilder setAnonymous() {
            params.put("anon", String.valueOf("1"));
            return this;
        }

        public RewardBuilder setGeo(float lo, float la) {
            // Floats are written with String.valueOf, so 0.5f is sent as "0.5".
            params.put("geo_lo", String.valueOf(lo));
            params.put("geo_la", String.valueOf(la));
            return this;
        }

        public RewardBuilder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public RewardBuilder setListener(Response.Listener<PBUGCCommentResponse> listener) {
            this.listener = listener;
            return this;
        }

        public CommentRewardRequest build() {
            // A listener left unset is passed as null, and ProtoRequest then skips success
            // delivery.
            CommentRewardRequest request = new CommentRewardRequest(listener, errorListener);
            // Copies the entries, so changing the builder after build() does not affect this
            // request.
            request.addParams(params);

            return request;
        }
    }

}
