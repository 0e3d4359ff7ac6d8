/*
 * Builds a POST to ugcHost + "comments/add" that adds a comment. CommentAddBuilder collects the
 * form fields in a map and hands them to ProtoRequest.addParams when build() runs. The setters
 * only fill the map or store listeners, so they may be called in any order before build(), and a
 * later call with the same key replaces the earlier value. ProtoRequest parses the reply into
 * PBUGCCommentResponse.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment.PBUGCCommentResponse;

import java.util.HashMap;
import java.util.Map;

public class CommentAddRequest extends ProtoRequest<PBUGCCommentResponse> {
    private static String addUrl = AppConfig.ugcHost+ "comments/add";

    public CommentAddRequest(Response.Listener<PBUGCCommentResponse> listener, Response.ErrorListener errorListener) {
        super(
                1,
                PBUGCCommentResponse.class,
                AppConfig.ugcHost + "comments/add",
                listener,
                errorListener
        );
    }

    /**
     * Fluent builder: every setter returns this, so calls can be chained and finished with
     * build().
     */
    public static class CommentAddBuilder{
        Response.ErrorListener errorListener;
        Map<String, String> params;
        Response.Listener<PBUGCCommentResponse> listener;

        public CommentAddBuilder() {
            // Each builder starts with version=1 in its map, so every added comment sends that
            // field.
            params = new HashMap<String, String>();
            params.put("version", String.valueOf(1));
        }

        public CommentAddBuilder setUgcId(String ugcId) {
            params.put("ugcid", ugcId);
            return this;
        }

        /**
         * @param replyTo for reply.
         */
        public CommentAddBuilder setReplyTo(String replyTo) {
            params.put("tocmt", replyTo);
            return this;
        }

        public CommentAddBuilder setContent(String content) {
            params.put("content", content);
            return this;
        }

        /**
         * Sends anon=1 so the comment is posted anonymously.
         */
        public CommentAddBuilder setAnonymous() {
            params.put("anon", String.valueOf("1"));
            return this;
        }

        public CommentAddBuilder setGeo(float lo, float la) {
            // Floats are written with String.valueOf, so 12.5f is sent as "12.5".
            params.put("geo_lo", String.valueOf(lo));
            params.put("geo_la", String.valueOf(la));
            return this;
        }

        public CommentAddBuilder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public CommentAddBuilder setListener(Response.Listener<PBUGCCommentResponse> listener) {
            this.listener = listener;
            return this;
        }

        public CommentAddRequest build() {
            // The listeners are read only here, so setListener and setErrorListener must be called
            // before build(). A listener that was never set is passed as null, and a null success
            // listener makes ProtoRequest skip delivery.
            CommentAddRequest request = new CommentAddRequest(listener, errorListener);
            // Copies the map's entries into the request's own extra params, so changing the
            // builder afterwards does not alter a request that was already built.
            request.addParams(params);

            return request;
        }

    }


}
