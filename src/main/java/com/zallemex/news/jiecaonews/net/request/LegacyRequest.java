/*
 * Base class for requests whose subclasses turn raw response bytes into a result in parseResponse;
 * the result is returned with Volley cache headers. A successful result goes to a listener that is
 * attached afterwards with setListener, and every request sends the account cookie. The class is
 * marked @Deprecated; ProtoRequest handles the cookie in the same way and also parses protobuf
 * replies by reflection.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.zallemex.news.jiecaonews.util.AccountManager2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class LegacyRequest<T> extends Request<T>  {
    protected Map<String, String> headers;
    /**
     * Success listener. The constructors take only an error listener, so this stays null until
     * setListener is called, and until then deliverResponse does nothing.
     */
    private Response.Listener<T> listener;



    /**
     * Unlike the three-argument constructor, this one passes 1 as method and skips the setRetryPolicy(new
     * DefaultRetryPolicy()) call.
     */
    public LegacyRequest(String url, Response.ErrorListener listener) {
        super(1, url, listener);
    }

    /**
     * Installs Volley's DefaultRetryPolicy explicitly for requests built with this constructor.
     */
    public LegacyRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        setRetryPolicy(new DefaultRetryPolicy());
    }

    /**
     * Subclasses decode the response body here; parseNetworkResponse returns whatever this
     * produces as a success.
     */
    protected abstract T parseResponse(byte[] bytes);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // An exception thrown by parseResponse is not caught here, so it does not become a
        // ParseError in this method.
        return Response.success(
                parseResponse(response.data),
                HttpHeaderParser.parseCacheHeaders(response)
        );
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Volley's base getHeaders returns Collections.emptyMap(), which cannot be modified, so a
        // new map is created before the cookie is added.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        // The cookie is read each time headers are built, so a request sends the account value
        // current at send time.
        headers.put("Cookie", AccountManager2.getCookie());

        return headers;
    }

    public void setListener(Response.Listener<T> listener) {
        this.listener = listener;
    }
}
