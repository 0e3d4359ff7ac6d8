/*
 * Loads one page of up to 20 comments for a moment as a PBUGCCommentResponse. It turns the hot and
 * latest comment lists into UgcCommentItem lists keyed "hot" and "new" and hands that map to the
 * CommentsListener set with setListener. The typed response also goes to the parent's
 * deliverResponse before grouping. If setListener was not called before delivery, the map is built
 * and then dropped.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsRequest extends ProtoRequest{

    private CommentsListener listener2;
    protected Map<String, String> extraParams2 = new HashMap<String, String>();

    /**
     * momentId and lastId are concatenated into the query as given, with no encoding. Method 0 is
     * a GET, and no Volley listener is passed, so results reach callers only through
     * CommentsListener.
     */
    public CommentsRequest(String momentId, String lastId, com.android.volley.Response.ErrorListener errorListener) {
        super(0, PBAboutUGCComment.PBUGCCommentResponse.class,
                AppConfig.ugcHost + "comments/moment/" + momentId + "?last_id=" + lastId + "&size=20", null,
                errorListener);
    }

    /**
     * Merges extraParams2 over the parent's parameters. A null or empty parent map is replaced
     * with a new HashMap so putAll has a mutable target.
     */
    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        Map<String, String> params = super.getParams();
        if (params == null || params.equals(Collections.emptyMap())) {
            params = new HashMap<String, String>();
        }

        Map<String, String> ex = this.extraParams2;
        params.putAll(ex);

        return params;
    }

    @Override
    protected void deliverResponse(Object response) {
        deliverComments((PBAboutUGCComment.PBUGCCommentResponse) response);
    }

    /**
     * 解析热评和新评论, 按 "hot" / "new" 分组交给listener.
     */
    protected void deliverComments(final PBAboutUGCComment.PBUGCCommentResponse response) {
        Map<String, List<UgcCommentItem>> commentsMap = new HashMap<String, List<UgcCommentItem>>();
        super.deliverResponse(response);
        // The listener is still called when the response is null or its status is not 200; it then
        // receives an empty map.
        if (response != null && response.getStatus().getCode() == 200) {
            // 解析热评
            if (response.getHotCmtsCount() > 0) {
                List<UgcCommentItem> hotCommentList = new ArrayList<UgcCommentItem>();
                for (PBAboutUGCComment.PBUGCComment pbUgcComment : response.getHotCmtsList()) {
                    UgcCommentItem commentItem = UgcCommentItem.fromProto(pbUgcComment);

                    // fromProto may return null and such comments are skipped, so a "hot" or "new"
                    // key can map to an empty list when every entry fails to convert.
                    if (commentItem != null) {
                        hotCommentList.add(commentItem);
                    }
                }
                commentsMap.put("hot", hotCommentList);
            }

            // 解析新评论
            if (response.getJcdataCount() > 0) {
                List<UgcCommentItem> latestCommentList = new ArrayList<UgcCommentItem>();
                for (PBAboutUGCComment.PBUGCComment pbUgcComment : response.getJcdataList()) {
                    UgcCommentItem commentItem = UgcCommentItem.fromProto(pbUgcComment);

                    if (commentItem != null) {
                        latestCommentList.add(commentItem);
                    }
                }
                commentsMap.put("new", latestCommentList);
            }

        }
        // 通过接口传递数据
        if (listener2 != null) {
            listener2.onCommentsLoaded(commentsMap);

        }
    }

    public void setListener(CommentsListener listener) {
        this.listener2 = listener;
    }

    /**
     * Receives the grouped map; a key is absent when the response carried no comments of that
     * kind.
     */
    public interface CommentsListener {
        void onCommentsLoaded(Map<String, List<UgcCommentItem>> commentsMap);
    }
}
