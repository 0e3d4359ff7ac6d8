/*
 * Holds the fields of one comment and fills some of them from a query-style string. parseParams
 * reads only the text after the first '?', splits it into key=value pairs and copies the id, user
 * id, nickname and an anonymity flag from them. Callers set the remaining fields directly.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.net.Uri;

import com.zallemex.news.jiecaonews.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CommentParams {
    public long id;
    public String targetArticleId;
    public String userId;
    public String userNickName;
    public String userIcon;
    public String targetUserId;
    public String targetUserNickName;
    public String content;
    public String commentPicUrl;
    public int isAuthor;
    public String createTime;
    private final String simpleName = CommentParams.class.getSimpleName();

    public int isAnonymous = 0;

    /**
     * Returns false only when an exception is thrown and logged with the input, for example when
     * params is null or the id value is not a valid long.
     */
    public boolean parseParams(String params) {
        try {
            // indexOf gives -1 when there is no '?', so the +1 makes the whole string the argument
            // list.
            String args = params.substring(params.indexOf('?') + 1, params.length());
            String[] keyValues = args.split("&");
            if (keyValues == null || keyValues.length < 3) {
                return true;
            }
            Map<String, String> keyValueMap = new HashMap<>();
            for (String keyValue : keyValues) {
                String[] keyValueArr = keyValue.split("=");
                // Pairs without exactly two parts are dropped: "a=b=c" is skipped, and so are
                // "anony" and "anony=", since split drops the trailing empty part. A later
                // duplicate key overwrites an earlier one.
                if (keyValueArr != null && keyValueArr.length == 2) {
                    keyValueMap.put(keyValueArr[0], keyValueArr[1]);
                }
            }
            if (keyValueMap.containsKey("id")) {
                id = Long.valueOf(keyValueMap.get("id"));
            }
            // uid1 wins over uid when both are present.
            if (keyValueMap.containsKey("uid1")) {
                userId = keyValueMap.get("uid1");
            } else if (keyValueMap.containsKey("uid")) {
                userId = keyValueMap.get("uid");
            }
            if (keyValueMap.containsKey("nickname")) {
                // The nickname is URI-decoded, so "%E4%BD%A0" or "a%20b" arrive as readable text,
                // while id and user ids are kept raw.
                userNickName = Uri.decode(keyValueMap.get("nickname"));
            }
            if (keyValueMap.containsKey("anony")) {
                isAnonymous = 1;
            }
            return true;
        } catch (Exception e) {
            Logger.warn("CommentItem", "get comment params failed:" + params + '\n' + e.getMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + '\n' +
                "id=" + id + '\n' +
                "targetArticleId=" + targetArticleId + '\n' +
                "userId=" + userId + '\n' +
                "userNickName=" + userNickName + '\n' +
                "userIcon=" + userIcon + '\n' +
                "targetUserId" + targetUserId + '\n' +
                "targetUserNickName" + targetUserNickName + '\n' +
                "content" + content + '\n' +
                "commentPicUrl" + commentPicUrl + '\n' +
                "isAuthor" + isAuthor + '\n' +
                "createTime" + createTime;
    }
}
