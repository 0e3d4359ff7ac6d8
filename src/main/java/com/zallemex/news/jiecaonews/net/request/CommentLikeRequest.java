/*
 * Sends a POST to ugcHost + "comments/like/" plus a comment id to set a like state, with the form
 * fields built by LikeBuilder. Unlike the other builders, LikeBuilder writes into the request's
 * private params map, and the overridden getParams merges that map in when Volley asks for the
 * body. No success listener is ever set, so only errors reach a caller.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommentLikeRequest extends ProtoRequest<PBUGCStatus> {

    /**
     * Per-request form fields, filled by LikeBuilder.build() and merged into the body by
     * getParams.
     */
    private Map<String, String> params;
    private static String likeUrl = AppConfig.ugcHost + "comments/like/";


    public CommentLikeRequest(String id, Response.ErrorListener errorListener) {
        // Passes null as the success listener, so ProtoRequest.deliverResponse does nothing with a
        // successful reply.
        super(1, PBUGCStatus.class, AppConfig.ugcHost + "comments/like/" + id, null, errorListener);

        params = new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        Map<String, String> param = super.getParams();

        // Replaces a null or empty result with a fresh HashMap, so the putAll below never writes
        // into an unmodifiable empty map.
        if (param == null || param.equals(Collections.emptyMap())) {
            param = new HashMap<String, String>();
        }

        // Merged last, so builder keys override any that super.getParams() returns.
        param.putAll(params);

        return param;
    }

    public static class LikeBuilder {
        private Map<String, String> params;
        private String contentId;
        private Response.ErrorListener errorListener;

        public LikeBuilder() {
            params = new HashMap<String, String>();
            // Every like request starts with version=1.
            params.put("version", String.valueOf(1));
        }

        public LikeBuilder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LikeBuilder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public LikeBuilder setStatus(boolean status) {
            // True maps to "0" and false maps to "1", the same inversion the article hand-up path
            // uses.
            int index = status ? 0 : 1;
            params.put("status", String.valueOf(index));
            return this;
        }

        /**
         * Coordinates are longs here, so String.valueOf writes whole numbers such as "120", not
         * decimals.
         */
        public LikeBuilder setGeo(long geo_lo, long geo_la) {
            params.put("geo_lo", String.valueOf(geo_lo));
            params.put("geo_la", String.valueOf(geo_la));

            return this;
        }

        public CommentLikeRequest build() {
            // contentId becomes the path suffix; if setContentId was never called it is null, and
            // string concatenation makes the URL end in "null".
            CommentLikeRequest request = new CommentLikeRequest(contentId, errorListener);
            // This works because the builder is nested in CommentLikeRequest and can reach its
            // private params field.
            request.params.putAll(params);

            return request;
        }
    }

}
