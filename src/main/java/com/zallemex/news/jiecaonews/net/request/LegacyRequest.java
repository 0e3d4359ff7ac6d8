package com.zallemex.news.jiecaonews.net.request;

import com.a.a.a.h;
import com.a.a.d_2;
import com.a.a.i;
import com.a.a.l;
import com.a.a.n;
import com.zallemex.news.jiecaonews.util.AccountManager2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for requests whose subclasses parse the body in parseResponse; only the Cookie header is
 * added.
 */
@Deprecated
public abstract class LegacyRequest<T> extends l<T>  {
    protected Map<String, String> headers;
    private n.b_2<T> listener;



    /**
     * Unlike the three-argument constructor, this one passes 1 as method and skips the a(new
     * d_2()) call.
     */
    public LegacyRequest(String url, n.a_2 listener) {
        super(1, url, listener);
    }

    public LegacyRequest(int method, String url, n.a_2 listener) {
        super(method, url, listener);
        a(new d_2());
    }

    protected abstract T parseResponse(byte[] bytes);

    @Override
    protected n<T> a(i response) {
        return n.a(
                parseResponse(response.b),
                h.a(response)
        );
    }

    @Override
    protected void b(T response) {
        // The listener stays null until setListener, and until then responses are discarded.
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public Map<String, String> l() throws com.a.a.a_2 {
        Map<String, String> headers = super.l();

        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        // Set after the super call, so the account cookie overrides any Cookie from super.
        headers.put("Cookie", AccountManager2.getCookie());

        return headers;
    }

    public void setListener(n.b_2<T> listener) {
        this.listener = listener;
    }
}
