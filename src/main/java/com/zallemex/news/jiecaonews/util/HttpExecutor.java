/*
 * Wraps OkHttp calls in RxJava Observables. A request built by RequestBuilder is passed to
 * execute, which on subscription adds the session cookie and the system user agent. It then runs
 * the call synchronously on the subscribing thread and emits the whole body as one byte array. One
 * shared client is kept in the lazily created instance.
 */
package com.zallemex.news.jiecaonews.util;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs OkHttp requests and emits the response body bytes. A failed call or a non-2xx status is
 * reported through onError.
 */
public class HttpExecutor {
    private static HttpExecutor instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized HttpExecutor getInstance() {
        if (instance == null) {
            instance = new HttpExecutor();
        }
        return instance;
    }

    public Observable<byte[]> execute(final Request request) {
        // Nothing is sent until subscription, and each subscription performs the call again.
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                try {
                    Request.Builder builder = request.newBuilder()
                            .header("Cookie", AccountManager2.getCookie());
                    String agent = System.getProperty("http.agent");
                    if (agent != null) {
                        builder.header("User-Agent", agent);
                    }
                    Response response = client.newCall(builder.build()).execute();
                    if (!response.isSuccessful()) {
                        // The unread error body is closed before throwing so its connection is
                        // released.
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " " + request.urlString());
                    }
                    // bytes() reads the full body into memory before it is emitted.
                    byte[] body = response.body().bytes();
                    subscriber.onNext(body);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Params go into the query for buildGet and into a form body for buildPost.
     */
    public static class RequestBuilder {
        private String url;
        /**
         * Insertion order is kept, so parameters appear in the order added. Adding a name again
         * overwrites its value in its original place.
         */
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParam(String name, String value) {
            params.put(name, value);
            return this;
        }

        public Request buildGet() {
            // HttpUrl.parse gives null for a malformed URL, so url must be set to a valid http or
            // https address before building.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            return new Request.Builder().url(urlBuilder.build()).get().build();
        }

        public Request buildPost() {
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            return new Request.Builder().url(url).post(form.build()).build();
        }
    }
}
