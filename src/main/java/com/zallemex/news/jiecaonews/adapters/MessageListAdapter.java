/*
 * Renders a mixed message list in which each row is filled from one of three message kinds.
 * getView inflates or recycles a row and caches its child views in a holder, then bindMessage
 * picks the row's wording, badge colours, side content and avatar click target from the message's
 * runtime type. Each kind reuses the same nickname, age and gender slots for its own fields.
 * setMessages swaps the whole backing list and asks the list to redraw.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.message.ArticleBase;
import com.zallemex.news.jiecaonews.pojo.message.ArticleInfo;
import com.zallemex.news.jiecaonews.pojo.message.ArticlePraiseMsgItem;
import com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.text.ParseException;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private List<ArticleBase> messages;

    public MessageListAdapter(List<ArticleBase> data) {
        this.messages = data;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Standard view-holder reuse. A freshly inflated row gets its child views looked up once
        // and stored in its tag, and a recycled row reads them back from the tag.
        MessageViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.layout_message_item, null);
            holder = new MessageViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.gender = (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.age = (TextView) convertView.findViewById(R.id.tv_age);
            holder.ageContainer = (LinearLayout) convertView.findViewById(R.id.ll_age_container);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.timestamp = (TextView) convertView.findViewById(R.id.tv_timestamp);
            holder.abstractContent = (TextView) convertView.findViewById(R.id.tv_abstract_content);
            holder.thumbIcon = (ImageView) convertView.findViewById(R.id.iv_thumb_icon);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        bindMessage(messages.get(position), holder);
        return convertView;
    }

    private void bindMessage(final ArticleBase message, final MessageViewHolder holder) {
        // The avatar URL is trimmed before validation and display, so surrounding whitespace does
        // not reject an otherwise valid address. A null or invalid URL falls through to the
        // default avatar background.
        if (message.avatarUrl != null && URLUtil.isValidUrl(message.avatarUrl.trim())) {
            ImageOptions.display(message.avatarUrl.trim(), holder.avatar, ImageOptions.circleOptions());
        } else {
            ImageOptions.display(null, holder.avatar, ImageOptions.circleOptions());
            holder.avatar.setBackgroundResource(R.drawable.ic_account_avatar);
        }
        try {
            // The numeric time is turned into a string before relative formatting. If parsing
            // fails, the timestamp is blanked rather than keeping text from a recycled row.
            holder.timestamp.setText(DateAndTextUtils.getRelativeTimeFromString(String.valueOf(message.time)));
        } catch (ParseException e) {
            holder.timestamp.setText("");
            e.printStackTrace();
        }
        // The order of the instanceof checks matters if these message classes extend one another,
        // because the first match wins. A message of none of the three kinds only gets its avatar
        // and timestamp set here.
        if (message instanceof ArticlePraiseMsgItem) {//回复与点赞Item
            final ArticlePraiseMsgItem praise = (ArticlePraiseMsgItem) message;
            // The click listener is reassigned on every bind because recycled rows would otherwise
            // open the profile of whichever message they showed before.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A userType of 1 makes the avatar tap do nothing. Any other value opens that
                    // user's profile.
                    if (praise.userType != 1) {
                        UserProfileActivity.launch(holder.avatar.getContext(), praise.userId);
                    }
                }
            });
            CharSequence content = message.content;
            // Types 1, 5 and 7 show the reply text behind a grey prefix. Types 4, 6 and 8 replace
            // the text with a fixed all-grey praise line. Any other type shows the raw content.
            switch (praise.msgType) {
                case 1:
                case 5:
                case 7:
                    SpannableStringBuilder contentBuilder = new SpannableStringBuilder("回复了你:" + message.content);
                    // The range 0 to 5 covers exactly the five-character prefix, so only the
                    // prefix is grey and the quoted reply keeps the default colour.
                    contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 5, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    content = contentBuilder;
                    break;
                case 4:
                case 6:
                    contentBuilder = new SpannableStringBuilder("赞了你的评论哦");
                    contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, contentBuilder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    content = contentBuilder;
                    break;
                case 8:
                    contentBuilder = new SpannableStringBuilder("赞了你的文章哦");
                    contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, contentBuilder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    content = contentBuilder;
                    break;
                default:
                    break;
            }
            holder.content.setText(content);
            holder.nickname.setText(praise.nickname);
            holder.age.setText(String.valueOf(praise.age));

            // A gender of 0 selects the male icon and badge background, and every other value
            // selects the female pair.
            switch (praise.gender) {
                case 0:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_male);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_male_bg);
                    break;
                default:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_female);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_female_bg);
            }

            // When the message has a non-blank thumbnail, the thumbnail replaces the quoted text.
            // Otherwise the quoted text is shown and the thumbnail is hidden. Both visibilities
            // are set in each branch so recycled rows do not keep stale state.
            if (praise.thumbUrl != null && !TextUtils.isEmpty(praise.thumbUrl.trim())) {
                holder.thumbIcon.setVisibility(View.VISIBLE);
                holder.abstractContent.setVisibility(View.GONE);
                ImageOptions.displayDefault(praise.thumbUrl.trim(), holder.thumbIcon);
            } else {
                holder.thumbIcon.setVisibility(View.GONE);
                holder.abstractContent.setVisibility(View.VISIBLE);
                holder.abstractContent.setText(praise.quotedContent);
            }
        } else if (message instanceof UserArticleInfo) {//打赏与任务赏金Item
            final UserArticleInfo userInfo = (UserArticleInfo) message;
            holder.nickname.setText(userInfo.nickname);
            holder.age.setText(String.valueOf(userInfo.age));
            // For this kind, the status field drives the gender badge with the same 0-versus-other
            // rule.
            switch (userInfo.status) {
                case 0:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_male);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_male_bg);
                    break;
                default:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_female);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_female_bg);
            }

            holder.thumbIcon.setVisibility(View.GONE);
            holder.abstractContent.setVisibility(View.VISIBLE);
            // The count is treated as an amount in hundredths and shown with a currency suffix.
            // For example, 1250 becomes 12.5 and 300 becomes 3.0.
            holder.abstractContent.setText((double)userInfo.likeCount / (double)100 + "元");
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userInfo.userType != 1) {
                        // This branch opens the profile using articleId as the id passed to the
                        // profile launcher.
                        UserProfileActivity.launch(holder.avatar.getContext(), userInfo.articleId);
                    }
                }
            });
            // Level 1 shows the reward wording and levels 3 and 4 show the task-bounty wording.
            // Other levels leave the content view as it is.
            if (userInfo.level == 1) {//打赏
                SpannableStringBuilder contentBuilder = new SpannableStringBuilder("打赏了你");
                contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, contentBuilder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.content.setText(contentBuilder);
            } else if (userInfo.level == 3 || userInfo.level == 4) {//完成任务
                SpannableStringBuilder contentBuilder = new SpannableStringBuilder("完成任务赏金");
                contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, contentBuilder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.content.setText(contentBuilder);
            }
        } else if (message instanceof ArticleInfo) {//关注Item
            final ArticleInfo articleInfo = (ArticleInfo) message;
            SpannableStringBuilder contentBuilder = new SpannableStringBuilder("关注了你");
            contentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, contentBuilder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.content.setText(contentBuilder);
            holder.nickname.setText(articleInfo.title);
            holder.age.setText(String.valueOf(articleInfo.viewCount));
            switch (articleInfo.commentCount) {
                case 0:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_male);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_male_bg);
                    break;
                default:
                    holder.gender.setBackgroundResource(R.drawable.profile_gender_female);
                    holder.ageContainer.setBackgroundResource(R.drawable.profile_gender_female_bg);
            }
            holder.thumbIcon.setVisibility(View.GONE);
            // Both side views are hidden, so a follow row shows neither a thumbnail nor quoted
            // text.
            holder.abstractContent.setVisibility(View.GONE);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (articleInfo.userType != 1) {
                        UserProfileActivity.launch(holder.avatar.getContext(), articleInfo.articleId);
                    }
                }
            });
        }
    }


    /**
     * Replaces the list reference rather than copying it, so later changes to the caller's list
     * show up on the next redraw.
     */
    public void setMessages(List<ArticleBase> list) {
        this.messages = list;
        this.notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so recycled rows skip repeated lookups.
     */
    private static class MessageViewHolder {
        ImageView avatar;
        TextView nickname;
        ImageView gender;
        TextView age;
        LinearLayout ageContainer;
        TextView content;
        TextView timestamp;
        TextView abstractContent;
        ImageView thumbIcon;
    }
}
