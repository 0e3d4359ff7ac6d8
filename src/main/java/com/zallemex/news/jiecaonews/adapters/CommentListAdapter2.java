/*
 * Backs a swipeable comment list split into an optional hot section and a latest section, each led
 * by a header row, with the two comment lists and a separate latest total supplied by the caller.
 * Every row index is mapped to one of four view types by getItemViewType, which getCount,
 * getCommentItem, getSourceName, generateView and fillValues all rely on, so the position
 * arithmetic must stay consistent across them. generateView inflates a row and stores either a
 * CommentViewHolder or the header TextView as its tag, and fillValues reads that tag back to bind
 * data. Rows also send like, delete and report requests, and a delete edits both lists before
 * refreshing.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.net.request.CommentDeleteRequest;
import com.zallemex.news.jiecaonews.net.request.CommentLikeRequest;
import com.zallemex.news.jiecaonews.net.request.CommentReportRequest;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.AnimationUtil;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.text.ParseException;
import java.util.List;

//热评评论列表第一条|热评评论列表   最新评论第一条|最新评论列表
public class CommentListAdapter2 extends BaseSwipeAdapter {


    private String logTag = CommentListAdapter2.class.getSimpleName();
    /**
     * Used for inflating, resources, account lookups and launching screens; the like and profile
     * handlers cast it to Activity, so it must be one.
     */
    private Context context;
    /**
     * May be null or empty, in which case the hot header and hot rows are left out entirely.
     */
    private List<UgcCommentItem> hotComments;
    private List<UgcCommentItem> latestComments;
    private static final int TYPE_INVALID = -1;
    private static final int TYPE_HOT_HEADER = 0;
    private static final int TYPE_HOT_ITEM = 1;
    private static final int TYPE_LATEST_HEADER = 2;
    private static final int TYPE_LATEST_ITEM = 3;
    private static final int TYPE_COUNT = 4;

    /**
     * Total shown in the latest header, kept apart from latestComments.size() so the header can
     * show a server-side total larger than the loaded page; callers keep it current through the
     * three mutators below.
     */
    private int latestCount;

    public CommentListAdapter2(Context context, List<UgcCommentItem> hotComments, List<UgcCommentItem> latestComments, int latestCount) {
        this.context = context;
        this.hotComments = hotComments;
        this.latestComments = latestComments;
        this.latestCount = latestCount;
    }

    public void incrementLatestCount() {
        latestCount++;
    }

    public void setLatestCount(int count) {
        latestCount = count;
    }
    public void decrementLatestCount() {
        latestCount--;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The view type decides both the layout and what is stored as the tag, so fillValues must
        // see the same type for this position or its cast fails.
        View view = null;
        switch (getItemViewType(position)) {
            case TYPE_HOT_ITEM:
            case TYPE_LATEST_ITEM: {
                // Comment rows cache their child views in a holder so fillValues does not repeat
                // findViewById on every bind.
                view = View.inflate(context, R.layout.layout_ugc_comment_item, null);

                CommentViewHolder commentViewHolder = new CommentViewHolder();
                commentViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
                commentViewHolder.nickname = (TextView) view.findViewById(R.id.user_nickname);
                commentViewHolder.genderAgeContainer = view.findViewById(R.id.gender_age_container);
                commentViewHolder.gender = (ImageView) view.findViewById(R.id.gender);
                commentViewHolder.age = (TextView) view.findViewById(R.id.age);
                commentViewHolder.commentTime = (TextView) view.findViewById(R.id.comment_time);
                commentViewHolder.likeCount = (TextView) view.findViewById(R.id.like_count);
                commentViewHolder.likeCheckBox = (CheckBox) view.findViewById(R.id.like_check_box);
                commentViewHolder.likeLayout = (LinearLayout) view.findViewById(R.id.like_layout);
                commentViewHolder.commentContent = (TextView) view.findViewById(R.id.comment_content);
                commentViewHolder.reportButton = (TextView) view.findViewById(R.id.btn_report);

                view.setTag(commentViewHolder);
            }
            break;
            case TYPE_HOT_HEADER:
            case TYPE_LATEST_HEADER: {
                view = View.inflate(context, R.layout.layout_ugc_comment_head_item, null);
                // Headers use the same swipe_layout id required by getSwipeLayoutResourceId but
                // turn swiping off so they cannot be dragged open.
                SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
                swipeLayout.setSwipeEnabled(false);
                swipeLayout.setEnabled(false);
                // For headers the tag is the title TextView itself, which the default branch of
                // fillValues casts back.
                view.setTag((TextView) view.findViewById(R.id.tv_head));
            }
            break;
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        // Header positions yield an empty UgcCommentItem rather than null.
        return getCommentItem(position);
    }

    /**
     * The hot title counts hotComments directly, while the latest title uses latestCount; a zero
     * count drops the parentheses, e.g. latestCount 12 gives "最新评论(12)" and 0 gives "最新评论".
     */
    private void setHeaderText(int itemViewType, TextView view) {
        int hotCount = hotComments.size();
        if (itemViewType == TYPE_HOT_HEADER) {
            String countStr = hotCount != 0 ? "(" + hotCount + ")" : "";
            view.setText("最热评论" + countStr);
        } else {
            String countStr = latestCount != 0 ? "(" + latestCount + ")" : "";
            view.setText("最新评论" + countStr);
        }
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        // Captured as final because the delete handler below uses it to know which list the tapped
        // comment came from.
        final int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_HOT_ITEM:
            case TYPE_LATEST_ITEM: {
                final CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
                final UgcCommentItem item = getCommentItem(position);

                // The avatar is loaded only when a URL is present; otherwise it is cleared.
                if (!TextUtils.isEmpty(item.fromUserAvatar)) {
                    // The view's tag is set to the current URL, or cleared, on every bind because
                    // the view may be recycled from another comment.
                    holder.avatar.setTag(item.fromUserAvatar);
                    ImageOptions.display(item.fromUserAvatar, holder.avatar, ImageOptions.circleOptions());
                } else {
                    holder.avatar.setTag(null);
                    ImageOptions.display(null, holder.avatar, ImageOptions.circleOptions());
                }
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Anonymous comments and comments without a sender id do not open a
                        // profile.
                        if (!item.anonymous && item.fromUserId != null) {
                            UserProfileActivity.launch(context, item.fromUserId);
                        }
                    }
                });

                if (item.fromUserNickname != null) {
                    holder.nickname.setText(item.fromUserNickname);
                }

                // Female resources are the default; only a gender value of 0 switches to the male
                // ones, so any other value shows as female.
                int genderBg = R.drawable.profile_gender_female_bg;
                int genderIcon = R.drawable.profile_gender_female;

                int genderInt = item.fromUserGender;
                if (genderInt == 0) {
                    genderBg = R.drawable.profile_gender_male_bg;
                    genderIcon = R.drawable.profile_gender_male;
                }
                holder.genderAgeContainer.setBackgroundResource(genderBg);
                holder.gender.setImageResource(genderIcon);
                // Age text is shown only for positive ages.
                if (item.fromUserAge > 0) {
                    holder.age.setText(String.valueOf(item.fromUserAge));
                } else {
                    holder.age.setText("");
                }

                // The stored time string is turned into relative text; if it cannot be parsed, the
                // raw string is shown instead.
                if (!TextUtils.isEmpty(item.time)) {
                    try {
                        holder.commentTime.setText(DateAndTextUtils.getRelativeTimeFromString(item.time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        holder.commentTime.setText(item.time);
                    }
                } else {
                    holder.commentTime.setText("");
                }

                if (item.likeCount > 0) {
                    holder.likeCount.setVisibility(View.VISIBLE);
                    holder.likeCount.setText(String.valueOf(item.likeCount));
                } else {
                    holder.likeCount.setVisibility(View.INVISIBLE);
                }
                // The old listener is removed before setChecked so restoring a recycled row's
                // state does not fire a like request for the wrong comment.
                holder.likeCheckBox.setOnCheckedChangeListener(null);
                // The checkbox itself ignores taps; all toggling goes through likeLayout so the
                // login check below always runs first.
                holder.likeCheckBox.setClickable(false);
                holder.likeCheckBox.setChecked(item.liked);
                holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a valid account the user is sent to log in and the checkbox is
                        // left unchanged; otherwise flipping it triggers the checked listener.
                        if (!AccountManager2.getUserAccount(context).isValid()) {
                            KeyboardUtils.requireLogin((Activity) context);
                        } else {
                            holder.likeCheckBox.setChecked(!holder.likeCheckBox.isChecked());
                        }
                    }
                });

                holder.likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        // The model is updated at once so a rebind during the request keeps the
                        // new state.
                        item.liked = isChecked;
                        sendLikeRequest(item.id, isChecked);

                        String sourceName = getSourceName(position);
                        // The like count shown is only changed on screen and in the item; the like
                        // request does not report a count back here.
                        if (holder.likeCount != null) {
                            if (isChecked) {
                                //赞
                                EventTracker.logEventWithPairs(context, "操友圈_赞评论", "入口", sourceName);
                                AnimationUtil.animateLike(buttonView, new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                                        // Both controls stay disabled while the animation runs, so
                                        // a second tap cannot toggle the like mid-animation.
                                        holder.likeCheckBox.setEnabled(false);
                                        holder.likeLayout.setEnabled(false);
                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                        holder.likeCheckBox.setEnabled(true);
                                        holder.likeLayout.setEnabled(true);

                                        holder.likeCount.setVisibility(View.VISIBLE);
                                        // The count goes up only when the animation ends, e.g. 4
                                        // becomes 5 once the animation finishes.
                                        holder.likeCount.setText(String.valueOf(++item.likeCount));
                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                    }
                                });
                            } else {
                                //取消赞
                                EventTracker.logEventWithPairs(context, "操友圈_取消赞评论", "入口", sourceName);
                                // Unliking lowers the count at once, but never below zero; going
                                // from 1 to 0 hides the count instead of showing "0".
                                int count = item.likeCount - 1;
                                if (count >= 0) {
                                    holder.likeCount.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
                                    holder.likeCount.setText(String.valueOf(count));
                                    item.likeCount = count;
                                }
                            }
                        }
                    }
                });

                if (!TextUtils.isEmpty(item.content)) {
                    // A nickname of only spaces counts as no reply target, and the plain content
                    // is shown.
                    if (item.toUserNickname != null && !TextUtils.isEmpty(item.toUserNickname.trim())) {
                        //回复格式
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.blue_2D658A));

                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        ssb.append("回复").append(item.toUserNickname).append(":").append(item.content);
                        // "回复" is two characters, so the colored span starts at index 2 and covers
                        // exactly the nickname; for nickname "Tom" it spans 2 to 5, leaving the
                        // colon and content uncolored.
                        ssb.setSpan(foregroundColorSpan, 2, 2 + item.toUserNickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.commentContent.setText(ssb);

                    } else {
                        holder.commentContent.setText(item.content);
                    }
                } else {
                    holder.commentContent.setText("");
                }

                final AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(context);
                boolean isSelf = false;
                // A row belongs to the current user only when the account is valid and its uid
                // equals the comment's sender id; that one flag switches the swipe button between
                // delete and report.
                if (userAccount != null && userAccount.isValid() && userAccount.getUid() != null) {
                    isSelf = userAccount.getUid().equals(item.fromUserId);
                }

                if (isSelf) {
                    holder.reportButton.setText(R.string.delete);
                } else {
                    holder.reportButton.setText(R.string.inform);
                }

                // Copied into a final local so the click handler can read it.
                final boolean ownFlag = isSelf;
                holder.reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ownFlag) {
                            CommentDeleteRequest commentDeleteRequest = new CommentDeleteRequest(item.id, null, null);
                            // The delete request is sent without listeners, and the list is
                            // changed locally without waiting for a response.
                            ImageLoader.getRequestManager().add(commentDeleteRequest);

                            // The same comment can appear in both sections, so after removing it
                            // from its own list the other list is searched by id and the match
                            // removed too.
                            if (itemViewType == TYPE_HOT_ITEM) {
                                hotComments.remove(item);
                                if (latestComments != null && latestComments.size() > 0) {
                                    int removePosition = -1;
                                    // The loop keeps the last index whose id matches, and at most
                                    // that one entry is removed.
                                    for (int i = 0; i < latestComments.size(); i++) {
                                        if (latestComments.get(i).id.equals(item.id)) {
                                            removePosition = i;
                                        }
                                    }
                                    if (removePosition != -1) {
                                        latestComments.remove(removePosition);
                                    }
                                }
                            } else {
                                latestComments.remove(item);

                                if (hotComments != null && hotComments.size() > 0) {
                                    int removePosition = -1;
                                    for (int i = 0; i < hotComments.size(); i++) {
                                        if (hotComments.get(i).id.equals(item.id)) {
                                            removePosition = i;
                                        }
                                    }
                                    if (removePosition != -1) {
                                        hotComments.remove(removePosition);
                                    }
                                }
                            }
                            // Other screens are told which comment id was deleted through an event
                            // posted on the default event bus.
                            EventMessage eventMessage = new EventMessage().setType(4);
                            eventMessage.contentId = item.id;
                            ((de.greenrobot.event.EventBus) null).getDefault().post(eventMessage);
                            // Refreshing is needed because removing a hot comment shifts every
                            // later position, and emptying the hot list removes the hot header.
                            notifyDataSetChanged();
                        } else {
                            // The toast appears right away; the report's response is only logged.
                            ToastUtils.showToast(context, "评论已举报");
                            CommentReportRequest commentReportRequest = new CommentReportRequest(item.id, new com.android.volley.Response.Listener<PBAboutUGCStatus.PBUGCStatus>() {
                                @Override
                                public void onResponse(PBAboutUGCStatus.PBUGCStatus response) {
                                    Logger.debug(logTag, "Inform comment response code:" + response.getCode());
                                }
                            }, null);
                            ImageLoader.getRequestManager().add(commentReportRequest);
                        }
                        // The swipe layout is closed after either action so the row goes back to
                        // its normal state.
                        if (convertView instanceof SwipeLayout) {
                            ((SwipeLayout) convertView).close(true, true);
                        }
                    }
                });
            }
            break;
            default: {
                // Any other view type is a header, whose tag is the title TextView set in
                // generateView.
                TextView textView = (TextView) convertView.getTag();
                setHeaderText(itemViewType, textView);
            }
            break;
        }

    }

    private void sendLikeRequest(String itemId, boolean isLike) {
        // No error listener is given, so a failed like is not rolled back here.
        CommentLikeRequest commentLikeRequest = new CommentLikeRequest.LikeBuilder()
                .setContentId(itemId)
                .setErrorListener(null)
                .setStatus(isLike)
                .build();
        ImageLoader.getRequestManager().add(commentLikeRequest);
    }

    @Override
    public int getCount() {
        // With n hot and m latest comments there are n + m + 2 rows, counting both headers, e.g. 3
        // and 5 give 10; with no hot comments only the latest header and its rows remain, and with
        // neither list filled the list is empty.
        if (getHotCount() != TYPE_INVALID) {
            return hotComments.size() + latestComments.size() + 2;
        } else if (latestComments != null && latestComments.size() > 0) {
            return latestComments.size() + 1;
        }
        return 0;
    }

    public UgcCommentItem getCommentItem(int position) {
        UgcCommentItem item = null;
        int viewType = getItemViewType(position);
        int hotCount = getHotCount();
        switch (viewType) {
            case TYPE_HOT_ITEM:
                if (hotCount != TYPE_INVALID) {
                    // Hot rows start at position 1, just after the hot header, so position 1 maps
                    // to index 0.
                    item = hotComments.get(position - 1);
                }
                break;
            case TYPE_LATEST_ITEM:
                // With hot comments, two headers and n hot rows come first, e.g. with 3 hot
                // comments position 5 maps to latest index 5 - 2 - 3 = 0; without them only one
                // header comes first.
                item = hotCount != TYPE_INVALID ? latestComments.get(position - 2 - hotComments.size()) : latestComments.get(position - 1);
                break;
            default:
                item = new UgcCommentItem();
                break;
        }
        return item;
    }

    public String getSourceName(int position) {
        // Header rows return null; the name is only used as the entry label for like analytics.
        String sourceName = null;
        switch (getItemViewType(position)) {
            case TYPE_HOT_ITEM:
                sourceName = "热门评论";
                break;
            case TYPE_LATEST_ITEM:
                sourceName = "评论列表";
                break;
        }
        return sourceName;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids change whenever rows are added or removed above.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        int hotCount = getHotCount();
        // With hot count n, position 0 is the hot header, 1 to n are hot rows, n + 1 is the latest
        // header and later positions are latest rows; negative positions fall through to
        // TYPE_INVALID.
        if (hotCount != TYPE_INVALID) {
            if (position == 0) {
                type = TYPE_HOT_HEADER;
            } else if (position > 0 && position <= hotCount) {
                type = TYPE_HOT_ITEM;
            } else if (position == hotCount + 1) {
                type = TYPE_LATEST_HEADER;
            } else if (position > hotCount + 1) {
                type = TYPE_LATEST_ITEM;
            } else {
                type = TYPE_INVALID;
            }
        } else {
            // Without hot comments the latest header moves to position 0 and every later position
            // is a latest row.
            if (position == 0) {
                type = TYPE_LATEST_HEADER;
            } else {
                type = TYPE_LATEST_ITEM;
            }
        }
        return type;
    }

    private int getHotCount() {
        // Returns TYPE_INVALID (-1) for a null or empty hot list, which the rest of the adapter
        // treats as "no hot section".
        return hotComments != null && hotComments.size() > 0 ? hotComments.size() : TYPE_INVALID;
    }

    /**
     * Filled once per comment row in generateView and reused on every bind of that recycled view.
     */
    private class CommentViewHolder {
        ImageView avatar;
        TextView nickname;
        View genderAgeContainer;
        ImageView gender;
        TextView age;
        TextView commentTime;
        TextView likeCount;
        CheckBox likeCheckBox;
        LinearLayout likeLayout;
        TextView commentContent;
        TextView reportButton;
    }
}
