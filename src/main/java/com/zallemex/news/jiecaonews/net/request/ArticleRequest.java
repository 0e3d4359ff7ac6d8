/*
 * Fetches one article as protobuf bytes from the thru endpoint through LegacyRequest, which hands
 * the raw body to parseResponse; parseArticle then decodes it into a PBArticle.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutArticle;

public class ArticleRequest extends LegacyRequest {

    private static final String THRU_URL = AppConfig.apiHost + "client/article/thru.pb";

    public ArticleRequest(com.android.volley.Response.ErrorListener errorListener) {
        super(THRU_URL, errorListener);
    }

    @Override
    protected Object parseResponse(byte[] bytes) {
        return parseArticle(bytes);
    }

    /**
     * Returns null instead of throwing when the bytes are not a valid PBArticle, so callers must
     * handle a null result.
     */
    protected PBAboutArticle.PBArticle parseArticle(byte[] bytes) {
        PBAboutArticle.PBArticle article = null;
        try {
            article = PBAboutArticle.PBArticle.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return article;
    }

}
