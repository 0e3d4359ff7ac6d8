/*
 * Fetches article search results and trending keywords from AppConfig.defaultHost. Both methods
 * execute a GET through HttpExecutor and parse the bytes as a protobuf response inside flatMap. A
 * non-zero status code becomes an ApiRuntimeException carrying the server message, and an
 * unparsable payload becomes a ResponseRuntimeException; both reach the subscriber's onError. No
 * scheduler is set here, so the caller decides which threads the request and parsing use.
 */
package com.zallemex.news.jiecaonews.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch.PBHotWordResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch.PBSearchResponse;
import com.zallemex.news.jiecaonews.pojo.SearchHotKeyword;
import com.zallemex.news.jiecaonews.pojo.SearchResult;
import com.zallemex.news.jiecaonews.util.HttpExecutor;
import com.zallemex.news.jiecaonews.util.exception.ApiRuntimeException;
import com.zallemex.news.jiecaonews.util.exception.ResponseRuntimeException;
import com.squareup.okhttp.Request;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * 搜索 API
 */
public class SearchApi {

    /**
     * The offset becomes the start parameter, and the page size is fixed at 20 whatever the caller
     * wants. For example, offset 40 sends start "40" and size "20".
     */
    public static Observable<List<SearchResult>> searchArticles(String key, int offset) {
        String url = AppConfig.defaultHost + "search/articles";
        Request request = new HttpExecutor.RequestBuilder()
                .addParam("word", key)
                .addParam("start", String.valueOf(offset))
                .addParam("size", String.valueOf(20))
                .url(url)
                .buildGet();
        return HttpExecutor.getInstance().execute(request)
                .flatMap(new Func1<byte[], Observable<List<SearchResult>>>() {
                    @Override
                    public Observable<List<SearchResult>> call(byte[] bytes) {
                        try {
                            PBSearchResponse response = PBSearchResponse.parseFrom(bytes);
                            // The status is checked before conversion, so a failed search never
                            // reaches SearchResult.fromResponse. The list is wrapped in
                            // Observable.just, giving one emission per response.
                            if (response.getStatus().getCode() != 0) {
                                throw new ApiRuntimeException(response.getStatus().getMsg());
                            }
                            return Observable.just(SearchResult.fromResponse(response));
                        } catch (InvalidProtocolBufferException e) {
                            throw new ResponseRuntimeException("PBSearchResponse parseFrom failed.");
                        }
                    }
                });
    }

    /**
     * Takes no arguments and sends a bare GET. The status handling and error types match
     * searchArticles, and the keyword list is built by SearchHotKeyword.fromResponse.
     */
    public static Observable<List<SearchHotKeyword>> getHotKeywords() {
        String url = AppConfig.defaultHost + "search/hotword";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .buildGet();
        return HttpExecutor.getInstance().execute(request).flatMap(new Func1<byte[], Observable<List<SearchHotKeyword>>>() {
            @Override
            public Observable<List<SearchHotKeyword>> call(byte[] bytes) {
                try {
                    PBHotWordResponse response = PBHotWordResponse.parseFrom(bytes);
                    if (response.getStatus().getCode() != 0) {
                        throw new ApiRuntimeException(response.getStatus().getMsg());
                    }
                    return Observable.just(SearchHotKeyword.fromResponse(response));
                } catch (InvalidProtocolBufferException e) {
                    throw new ResponseRuntimeException("PBSearchResponse parseFrom failed.");
                }
            }
        });
    }
}
