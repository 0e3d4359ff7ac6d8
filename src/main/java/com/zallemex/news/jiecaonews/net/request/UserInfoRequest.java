/*
 * Looks up users by a comma-separated id list and decodes the reply as PBUsers.
 * UserInfoRequestBuilder collects the ids under a key and picks the endpoint, both chosen by
 * UserIdType. build() then creates the request, sets its listener and stores the id map through
 * setExtraParams, and getParams reads that map back when Volley asks for parameters.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoRequest extends LegacyRequest {

    private static final String USER_INFO_URL = AppConfig.apiHost + "client/user/info.pb";
    private static final String CHAT_USER_INFO_URL = AppConfig.apiHost + "client/user/info_chat.pb";

    /**
     * Private, so requests are created only through UserInfoRequestBuilder.build().
     */
    private UserInfoRequest(String url, com.android.volley.Response.ErrorListener errorListener) {
        super(url, errorListener);
    }

    @Override
    protected Object parseResponse(byte[] bytes) {
        return parseUsers(bytes);
    }

    public void setExtraParams(Map<String, String> params) {
        // Stored in headers, but getParams() also merges these entries into the request parameters.
        super.headers = params;
    }

    /**
     * Returns null rather than throwing when the bytes are not a valid PBUsers message.
     */
    protected PBAboutUser.PBUsers parseUsers(byte[] bytes) {
        PBAboutUser.PBUsers result = null;
        try {
            result = PBAboutUser.PBUsers.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        // When no id map was set, the parent's result is returned unchanged, which may be null.
        // Otherwise a null or empty parent map is first swapped for a new HashMap.
        Map<String, String> params = super.getParams();
        if (super.headers != null) {
            if (params == null || params.equals(Collections.emptyMap())) {
                params = new HashMap<String, String>();
            }
            params.putAll(super.headers);
        }

        return params;
    }

    /**
     * Parameter names: UIDS is used for TYPE_JCUID and CHAT_IDS for TYPE_CHATUID.
     */
    public static interface UserInfoParams {
        static final String UIDS = "uids";
        static final String CHAT_IDS = "chat_ids";
    }

    /**
     * Holds the id type, the id map and both listeners until build(). The map is handed to the
     * request by reference, so ids added through this builder after build() also reach that
     * request.
     */
    public static class UserInfoRequestBuilder {

        private UserIdType type;
        private Map<String, String> params;
        private com.android.volley.Response.ErrorListener errorListener;
        private com.android.volley.Response.Listener<PBAboutUser.PBUsers> listener;

        public UserInfoRequestBuilder(UserIdType type) {
            params = new HashMap<String, String>();
            this.type = type;
        }

        public UserInfoRequestBuilder addId(String id) {
            // addId and addIds share one key; each appends to any ids already stored.
            String key = paramKey();
            String existing = params.get(key);
            // Example: addId("7") then addIds(["8","9"]) stores "7,8,9" under the type's key. An
            // empty stored value is replaced rather than prefixed with a comma.
            params.put(key, existing == null || existing.isEmpty() ? id : existing + "," + id);
            return this;
        }

        public UserInfoRequestBuilder addIds(List<String> ids) {
            if (ids == null || ids.isEmpty()) {
                return this;
            }

            // Example: ["a","b"] first becomes "a,b," and the check below drops the last comma
            // before addId appends "a,b".
            StringBuilder sb = new StringBuilder();
            for (String uid : ids) {
                sb.append(uid).append(",");
            }

            if (sb.length() > 0 && sb.lastIndexOf(",") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return addId(sb.toString());
        }

        public UserInfoRequestBuilder setErrorListener(com.android.volley.Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public UserInfoRequestBuilder setListener(com.android.volley.Response.Listener<PBAboutUser.PBUsers> listener) {
            this.listener = listener;
            return this;
        }

        public UserInfoRequest build() {
            UserInfoRequest request = new UserInfoRequest(buildUrl(), errorListener);
            request.setListener(listener);
            request.setExtraParams(params);
            return request;
        }

        /**
         * Throws IllegalArgumentException when the type maps to no key, so addId fails before it
         * touches the map.
         */
        private String paramKey() {
            String key = null;

            switch (type) {
                case TYPE_JCUID:
                    key = UserInfoParams.UIDS;
                    break;

                case TYPE_CHATUID:
                    key = UserInfoParams.CHAT_IDS;
                    break;
            }

            if (key == null) {
                throw new IllegalArgumentException("Illegal PARAMS");
            }
            return key;
        }

        /**
         * The type is set only in the constructor, so the endpoint chosen here always matches the
         * key used by paramKey.
         */
        private String buildUrl() {
            String url = null;
            switch (type) {
                case TYPE_JCUID:
                    url = USER_INFO_URL;
                    break;

                case TYPE_CHATUID:
                    url = CHAT_USER_INFO_URL;
                    break;
            }
            return url;
        }
    }

    public enum UserIdType {
        TYPE_JCUID, TYPE_CHATUID
    }

}
