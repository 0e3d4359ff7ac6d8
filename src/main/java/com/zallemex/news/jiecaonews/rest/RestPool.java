/*
 * Builds and caches Retrofit clients for JiecaoService, one per host. getService looks a type up
 * in a static SparseArray and, on a miss, calls the matching create method. That method builds an
 * OkHttp client with the User-Agent interceptor, then a RestAdapter with the protobuf converter, a
 * cookie interceptor and AccountManager2's error handler, and stores the result under its type.
 * clearServices empties the cache, so the next lookup rebuilds.
 */
package com.zallemex.news.jiecaonews.rest;

import android.util.SparseArray;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.Logger;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RestPool {

    private static final String TAG = RestPool.class.getSimpleName();

    /**
     * Only DEFAULT, IMAGE_UPLOAD and PROTOBUF have builders; asking getService for TYPE_ONE,
     * TYPE_TWO or TYPE_THREE throws.
     */
    public interface ServiceType {
        int DEFAULT = 0;
        int TYPE_ONE = 1;
        int TYPE_TWO = 2;
        int TYPE_THREE = 3;
        int IMAGE_UPLOAD = 4;
        int PROTOBUF = 5;
    }

    /**
     * Runs as a network interceptor: it drops any User-Agent already on the request and adds the
     * value of the http.agent system property, so the header is not duplicated.
     */
    static class UserAgentInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    /**
     * Keyed by ServiceType values; an entry stays until clearServices runs, or until its create
     * method runs again and overwrites it.
     */
    private static SparseArray<JiecaoService> services = new SparseArray<JiecaoService>(4);

    /**
     * use in {@link #getService(int)}
     *
     * @return JiecaoService
     */

    public static JiecaoService createApiService() {

        // The cookie is read from AccountManager2 on every request, so a client built earlier
        // still sends the cookie current at request time.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Cookie", AccountManager2.getCookie());
            }
        };

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new UserAgentInterceptor());

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppConfig.apiHost)
                .setConverter(new ProtobufConverter())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(AccountManager2.getErrorHandler())
                .setClient(new OkClient(okHttpClient))
                .build();

        // BASIC logs only the request method and URL, and the response status and time.
        adapter.setLogLevel(retrofit.RestAdapter.LogLevel.BASIC);

        JiecaoService apiService = adapter.create(JiecaoService.class);
        // Calling a create method directly also replaces the cached instance of that type, besides
        // returning it.
        services.put(ServiceType.DEFAULT, apiService);
        Logger.debug(TAG, "init RestPool with protobuf...");
        return apiService;
    }

    /**
     * use in {@link #getService(int)}
     *
     * @return JiecaoService instance
     */
    public static JiecaoService createProtobufService() {

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                Logger.debug(TAG, "set Header cookie");
                request.addHeader("Cookie", AccountManager2.getCookie());
                // Only this service asks for protobuf explicitly in the Accept header; it also
                // targets ugcHost instead of apiHost.
                request.addHeader("Accept", "application/x-protobuf");
            }
        };
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new UserAgentInterceptor());

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppConfig.ugcHost)
                .setConverter(new ProtobufConverter())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(AccountManager2.getErrorHandler())
                .setClient(new OkClient(okHttpClient))
                .build();

        adapter.setLogLevel(retrofit.RestAdapter.LogLevel.BASIC);

        JiecaoService apiService = adapter.create(JiecaoService.class);
        services.put(ServiceType.PROTOBUF, apiService);
        Logger.debug(TAG, "init RestPool with protobuf...");
        return apiService;
    }

    /**
     * use in {@link #getService(int)}
     *
     * @return JiecaoService instance for image uploading
     */
    public static JiecaoService createImageUploadService() {

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                Logger.debug(TAG, "set Header cookie");
                request.addHeader("Cookie", AccountManager2.getCookie());
            }
        };
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new UserAgentInterceptor());
        // Only this service sets timeouts; the other two keep OkHttp's defaults.
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(2, TimeUnit.MINUTES);

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppConfig.streamHost)
                .setConverter(new ProtobufConverter())
                .setRequestInterceptor(requestInterceptor)
                .setClient(new OkClient(okHttpClient))
                .setErrorHandler(AccountManager2.getErrorHandler())
                .build();

        adapter.setLogLevel(retrofit.RestAdapter.LogLevel.BASIC);

        JiecaoService apiService = adapter.create(JiecaoService.class);
        services.put(ServiceType.IMAGE_UPLOAD, apiService);
        Logger.debug(TAG, "init RestPool with image upload service...");
        return apiService;
    }

    public static JiecaoService getApiService() {
        return getService(ServiceType.DEFAULT);
    }


    public static JiecaoService getImageUploadService() {
        return getService(ServiceType.IMAGE_UPLOAD);
    }

    public static JiecaoService getProtobufService() {
        return getService(ServiceType.PROTOBUF);
    }

    /**
     * Example: with an empty cache, getService(4) finds null, builds through
     * createImageUploadService, caches the result and returns it. getService(2) finds null,
     * matches no case and throws NullPointerException with "failed to get api service for 2".
     */
    public static JiecaoService getService(int type) {
        JiecaoService service = services.get(type);
        if (service == null) {
            Logger.warn(TAG, "failed to get api service, try to init first");
            switch (type) {
                case ServiceType.PROTOBUF:
                    service = createProtobufService();
                    break;
                case ServiceType.DEFAULT:
                    service = createApiService();
                    break;
                case ServiceType.IMAGE_UPLOAD:
                    service = createImageUploadService();
                    break;
                default:
                    break;
            }
        }
        if (service == null) {
            throw new NullPointerException("failed to get api service for " + type);
        }
        return service;
    }

    /**
     * The next getService call rebuilds the client, reading the AppConfig host and the
     * AccountManager2 error handler again.
     */
    public static void clearServices() {
        services.clear();
    }

}
