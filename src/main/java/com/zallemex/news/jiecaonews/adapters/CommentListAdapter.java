/*
 * Shows a list of comments as rows with an avatar, an optional badge, an HTML "author replies to
 * target:" header and the comment text. `currentUserId` is looked up from `AccountManager2` on the
 * first bind after each `notifyDataSetChanged`, which clears it so a login change is picked up.
 * The badge goes, in priority order, to the viewer's own comment, then to a comment by the author,
 * then to a comment aimed at the viewer.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.net.request.UserInfoRequest;
import com.zallemex.news.jiecaonews.pojo.CommentParams;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.view.activity.ChatActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.util.List;

/**
 * 评论列表的Adapter
 */
public class CommentListAdapter extends BaseAdapter {
    private List<CommentParams> comments;
    private Context context;
    private String currentUserId;

    public CommentListAdapter(Context context, List<CommentParams> comments) {
        this.comments = comments;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return  comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    public CommentParams getComment(int position){
        // With a null list this returns a blank `CommentParams` rather than failing.
        return comments != null ? comments.get(position) : new CommentParams();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.comment_item_layout, null);
            holder = new CommentViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.flag = (ImageView) convertView.findViewById(R.id.iv_flag);
            holder.content = (TextView) convertView.findViewById(R.id.comment_content);
            holder.userInfo = (TextView) convertView.findViewById(R.id.comment_user_info);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        final CommentParams comment = getComment(position);
        // With no icon, the loader is called with a null URL and the default avatar drawable is
        // set as the background.
        if(TextUtils.isEmpty(comment.userIcon)) {
            ImageOptions.display(null, holder.avatar, ImageOptions.circleOptions());
            holder.avatar.setBackgroundResource(R.drawable.ic_account_avatar);
        } else
            ImageOptions.display(comment.userIcon, holder.avatar, ImageOptions.circleOptions());

        if(currentUserId == null){
            // If the lookup throws `NumberFormatException`, `currentUserId` stays null, so only
            // the author badge can appear, and the lookup is tried again on the next bind.
            try{
                currentUserId = AccountManager2.getUserAccount(convertView.getContext()).getUid();
            }catch(NumberFormatException e){
                Logger.debug("CommentListAdapter", "invalid user, should login first");
            }
        }
        // Own comments win over author comments. For example, a comment by the viewer with
        // `isAuthor == 1` shows `ic_mine`, not `ic_author`.
        if(comment.userId != null && comment.userId.equals(currentUserId)){
            holder.flag.setImageResource(R.drawable.ic_mine);
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            if(comment.isAuthor == 1){
                holder.flag.setImageResource(R.drawable.ic_author);
                holder.flag.setVisibility(View.VISIBLE);
            } else if (currentUserId != null && currentUserId.equals(comment.targetUserId)){
                holder.flag.setImageResource(R.drawable.ic_message);
                holder.flag.setVisibility(View.VISIBLE);
            }else{
                holder.flag.setVisibility(View.GONE);
            }
        }

        // The header is built as HTML markup and parsed by `Html.fromHtml` into styled text.
        holder.userInfo.setText(Html.fromHtml(buildReplyText(comment.userNickName, comment.targetUserNickName)));
        holder.content.setText(comment.content);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous comments (`isAnonymous` other than 0) do nothing on avatar click.
                if(comment.isAnonymous == 0) {
                    AnalyticsEvents.logEvent(context, "CLICK_USER_ICON_2_PROFILE");
                    UserProfileActivity.launch(context, comment.userId);
                }
            }
        });
        return convertView;
    }

    /**
     * 设置评论列表数据集。
     * @param comments
     */
    public void setComments(List<CommentParams> comments){
        // This does not notify the list, so the caller must call `notifyDataSetChanged` for the
        // new data to show.
        this.comments = comments;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the cached id forces `getView` to read the current account again on the next
        // bind.
        currentUserId = null;
        super.notifyDataSetChanged();
    }

    static class CommentViewHolder {
        public ImageView avatar;
        public ImageView flag;
        public TextView content;
        public TextView userInfo;
    }

    /**
     * An empty author becomes "匿名用户" (anonymous user). An empty target falls back to
     * `buildAuthorText`. Otherwise the result reads "author 回复 target:" with the names bold in
     * black and "回复" (reply) in grey. For example, author "A" and target "" give "<b>A</b>:".
     */
    private String buildReplyText(String author, String targetUser){
        String replyStr;
        if(TextUtils.isEmpty(author)) author = "匿名用户";
        if(TextUtils.isEmpty(targetUser)){
            replyStr = buildAuthorText(author);
        }
        else{
            replyStr = "<font color='black'><b>" + author + "</b></font>" + "<font color='#858585'>回复</font>" + "<font color='black'><b>" + targetUser + "</b></font>" + "<font color='black'>:</font>";
        }

        return replyStr;
    }

    /**
     * This repeats the anonymous default because it can also be called directly with an empty
     * name.
     */
    private String buildAuthorText(String author){
        if(TextUtils.isEmpty(author)) author = "匿名用户";
        String replyStr = "<font color='black'><b>" + author + "</b></font><font color='black'>:</font>";
        return replyStr;
    }

    /**
     * Opens a chat with the commenter only for a logged-in viewer who is not the comment's own
     * author. Without a valid account it shows the login screen instead. The casts require
     * `context` to be an `Activity`.
     */
    private void openChat(CommentParams param){
        AccountManager2.UserAccount account = AccountManager2.getUserAccount(context);
        if(account.isValid()){
            if(currentUserId != null && !TextUtils.isEmpty(currentUserId.trim()) && !currentUserId.equals(param.userId)){
                AnalyticsEvents.logEvent(context, "CLICK_OPEN_CHAT_FROM_COMMENT_AVATAR");
                final Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("userId", param.userId);
                intent.putExtra("nickname", param.userNickName);
                intent.putExtra("uidType", UserInfoRequest.UserIdType.TYPE_JCUID);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        }else{
            KeyboardUtils.showLogin((Activity)context);
        }
    }
}
