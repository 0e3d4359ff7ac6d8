/*
 * Generic Volley request that sends the account cookie and a protobuf Accept header, carries
 * optional extra headers and form params, and reads the reply as a protobuf message by calling the
 * response class's static parseFrom(byte[]) through reflection. Subclasses supply only the method,
 * the URL and the message class, and builders feed fields in through addParams before the request
 * is queued. When the request runs, Volley calls getHeaders and getParams to build the call, then
 * parseNetworkResponse, and then passes the parsed message to deliverResponse.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.zallemex.news.jiecaonews.util.AccountManager2;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProtoRequest<T> extends Request<T> {
    private Response.Listener<T> listener;
    /**
     * Must be a class with a public static parseFrom(byte[]); otherwise every reply ends in a
     * ParseError.
     */
    private Class<T> responseClass;
    /**
     * Filled by addHeaders and merged last in getHeaders, so an entry here overrides Accept or
     * Cookie.
     */
    private HashMap<String, String> extraHeaders = new HashMap();
    /**
     * Filled by addParams and merged into the map that getParams returns.
     */
    private HashMap<String, String> extraParams = new HashMap();

    public ProtoRequest(int method, Class<T> responseClass, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.responseClass = responseClass;
    }


    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // A null or empty base map is replaced with a new HashMap, because Volley's default empty
        // map cannot be modified.
        if(headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap();
        }

        headers.put("Accept", "application/x-protobuf");
        headers.put("Cookie", AccountManager2.getCookie());
        headers.putAll(this.extraHeaders);
        return headers;
    }

    /**
     * Arguments are key/value pairs.
     */
    public void addHeaders(String... headers) {
        // Only even indexes start a pair, so ("A","1","B","2") stores A=1 and B=2. An odd count
        // makes the last key read headers[i+1] past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<headers.length; i++) {
            if (i % 2 == 0) {
                extraHeaders.put(headers[i], headers[i+1]);
            }
        }
    }

    /**
     * Entries are copied in; for a key that is already present, the later value replaces the
     * earlier one.
     */
    public void addHeaders(Map<String, String> headers) {
        this.extraHeaders.putAll(headers);
    }

    /**
     * Arguments are key/value pairs.
     */
    public void addParams(String... params) {
        // Uses the same pairing as addHeaders: even indexes are keys and the following element is
        // the value.
        for (int i=0; i<params.length; i++) {
            if (i % 2 == 0) {
                extraParams.put(params[i], params[i+1]);
            }
        }
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        Map<String, String> param = super.getHeaders();
        if(param == null || param.equals(Collections.emptyMap())) {
            param = new HashMap();
        }
        // Extra params are merged last, so they win over the same keys in the base map.
        param.putAll(this.extraParams);
        return param;
    }

    public void addParams(Map<String, String> params) {
        this.extraParams.putAll(params);
    }



    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Object result = null;
        byte[] data = response.data;

        try {
            // The response class is a protobuf message parsed via its static parseFrom(byte[])
            String methodName = "parseFrom";
            Class clazz = responseClass;
            // getMethod finds only public methods; if parseFrom is missing, NoSuchMethodException
            // is turned into a ParseError below.
            java.lang.reflect.Method mtd = clazz.getMethod(methodName, new Class[]{byte[].class});
            // The target is null because parseFrom is static. An exception thrown inside it, for
            // example on malformed bytes, arrives wrapped in InvocationTargetException.
            result = mtd.invoke((Object)null, data);
            // The cast is unchecked; it holds as long as parseFrom returns an instance of
            // responseClass.
            return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Each failure is returned as a ParseError, which Volley routes to the error listener
            // instead of deliverResponse.
            return Response.error(new ParseError(e));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }


    }

    @Override
    protected void deliverResponse(T response) {
        // Requests built with a null success listener, such as CommentLikeRequest, silently drop
        // the parsed reply here.
        if(this.listener != null) {
            this.listener.onResponse(response);
        }

    }
}
