/*
 * Backs a list view of user-posted feed entries, binding each UgcContentItem in the shared items
 * list to a recycled row through UgcFeedViewHolder. getView sets every visible part of a row on
 * each call, and for entries with sourceType 0 it wires like, comment, profile, topic and reward
 * actions. A like toggle updates the in-memory item at once, sends a MomentHandupRequest, and
 * patches the PBUGCMomentResponse stored in CacheManager under cacheKey; the static helpers patch
 * that same cached response for likes, comment counts and deletions. The constructor registers on
 * the default EventBus, so the owner must call unregister when it is done, or the bus keeps the
 * adapter.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.user.UserInfo;
import com.zallemex.news.jiecaonews.net.request.MomentHandupRequest;
import com.zallemex.news.jiecaonews.net.request.MomentReportRequest;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.pojo.ItemInfo;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AnimationUtil;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheManager;
import com.zallemex.news.jiecaonews.util.view.FollowButton;
import com.zallemex.news.jiecaonews.util.view.ScalableImageView;
import com.zallemex.news.jiecaonews.util.view.circularProgressBar.CircularProgressBar;
import com.zallemex.news.jiecaonews.util.view.popup.ButtonLabel;
import com.zallemex.news.jiecaonews.util.view.popup.PopupDialog;
import com.zallemex.news.jiecaonews.view.activity.RewardPayActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fm.jiecao.share2.ShareButton;
import fm.jiecao.share2.ShareContent;
import fm.jiecao.share.ShareDialog;

/**
 * Rows are addressed only by position: getItem returns null and getItemId returns 0, so callers
 * read entries from items directly.
 */
public class UgcFeedAdapter extends BaseAdapter {
    public boolean enabled = true;

    /**
     * Stored as passed in, so the caller's list and this adapter see the same additions and
     * removals made by removeItem and mergeCachedItems.
     */
    List<UgcContentItem> items;
    private FragmentActivity activity;
    private boolean showTopic;
    private String entrance;
    /**
     * Set on the cover image whenever a row has no cover, so a recycled row does not keep the
     * previous entry's picture.
     */
    private Bitmap placeholderBitmap = null;
    /**
     * Key of the PBUGCMomentResponse in CacheManager that the like, comment-count and delete
     * helpers read, patch and write back.
     */
    private String cacheKey;
    private static String logTag = UgcFeedAdapter.class.getSimpleName();
    private boolean showFollowButton = true;
    /**
     * When false the reward button is made INVISIBLE rather than GONE, so it still takes up its
     * space in the row.
     */
    private boolean showReward;

    /**
     * Only read in getView, so rows already on screen keep their follow button state until they
     * are bound again.
     */
    public void setShowFollowButton(boolean showFollowButton) {
        this.showFollowButton = showFollowButton;
    }

    /**
     * items may be null (getCount then reports 0). Registering on EventBus here lets onEvent
     * update follow relations; it pairs with unregister.
     */
    public UgcFeedAdapter(List<UgcContentItem> items, FragmentActivity activity, String cacheKey, boolean showTopic, String entrance, boolean showReward) {
        this.items = items;
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.showTopic = showTopic;
        this.entrance = entrance;
        this.showReward = showReward;
        // The field starts as null for every new adapter, so this check always passes and each
        // instance builds its own 8x8 opaque bitmap filled with 0xf0f0f0.
        if (null == placeholderBitmap) {
            placeholderBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(Color.argb(0xff, 0xf0, 0xf0, 0xf0));
        }
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Called by EventBus for each posted UserInfo: info.name is matched against item.user.userId,
     * and info.profile is copied as the relation onto every matching item. It does not call
     * notifyDataSetChanged, so rows on screen show the new relation only once they are bound
     * again.
     */
    public void onEvent(UserInfo info) {
        final String userId = info.name;
        final UserProfile.FollowRelation relation = info.profile;
        // Entries with no user or no userId are skipped, so they never match.
        if (null != items && items.size() > 0) {
            for (UgcContentItem item : items) {
                if (null != item.user) {
                    if (null != item.user.userId) {
                        if (item.user.userId.equals(userId)) {
                            item.user.relation = relation;
                        }
                    }
                }
            }
        }
    }

    /**
     * Must be called by the owner when the list goes away, to balance the register call in the
     * constructor.
     */
    public void unregister() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty rather than failing.
        if (null == items) {
            return 0;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UgcFeedViewHolder viewHolder;
        // A new row looks up all its child views once and stores them in a holder as the view's
        // tag; later binds reuse them without further lookups.
        if (null == convertView) {
            viewHolder = new UgcFeedViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.layout_ugc_feed_item, null);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.ugc_feed_item_avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.ugc_feed_item_name);
            viewHolder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_sex);
            viewHolder.ageText = (TextView) convertView.findViewById(R.id.tv_age);
            viewHolder.ageLayout = (LinearLayout) convertView.findViewById(R.id.ll_age);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_content_text);
            viewHolder.image = (ScalableImageView) convertView.findViewById(R.id.image);
            viewHolder.likeCountText = (TextView) convertView.findViewById(R.id.tv_like);
            viewHolder.likeCheckBox = (CheckBox) convertView.findViewById(R.id.cb_like);
            viewHolder.likeLayout = (LinearLayout) convertView.findViewById(R.id.ll_like);
            viewHolder.commentCountText = (TextView) convertView.findViewById(R.id.tv_comment);
            viewHolder.commentIcon = (ImageView) convertView.findViewById(R.id.iv_comment);
            viewHolder.commentLayout = (FrameLayout) convertView.findViewById(R.id.ll_comment);
            viewHolder.rewardContentText = (TextView) convertView.findViewById(R.id.tv_hot_reward_content);
            viewHolder.rewardAvatar = (ImageView) convertView.findViewById(R.id.iv_hot_reward_avatar);
            viewHolder.rewardContainer = (LinearLayout) convertView.findViewById(R.id.hot_reward_container);
            viewHolder.topicLayout = (LinearLayout) convertView.findViewById(R.id.ll_topic);
            viewHolder.topicText = (TextView) convertView.findViewById(R.id.tv_topic);
            viewHolder.retryLayout = (LinearLayout) convertView.findViewById(R.id.ll_retry);
            viewHolder.loadingBar = (CircularProgressBar) convertView.findViewById(R.id.ugc_item_loading_bar);
            viewHolder.followButton = (FollowButton) convertView.findViewById(R.id.follow_button);
            // The analytics tag does not depend on the entry, so it is set once per inflated row.
            viewHolder.followButton.setAnalyticsTag("操友圈_Cell关注_点击");
            viewHolder.rewardLayout = (LinearLayout) convertView.findViewById(R.id.ll_reword);
            viewHolder.hotCommentContainer = convertView.findViewById(R.id.hot_comment_container);
            viewHolder.hotCommentAvatar = (ImageView) convertView.findViewById(R.id.iv_hot_comment_avatar);
            viewHolder.hotCommentContent = (TextView) convertView.findViewById(R.id.tv_hot_comment_content);
            viewHolder.hotCommentArrow = (ImageView) convertView.findViewById(R.id.hot_comment_arrow);

            convertView.setTag(viewHolder);
        } else {
            // Relies on every recycled view having come from this adapter's layout, with a
            // UgcFeedViewHolder as its tag.
            viewHolder = (UgcFeedViewHolder) convertView.getTag();
        }

        // position is below getCount, so items is non-null here.
        final UgcContentItem item = items.get(position);
        UserProfile up = item.user;

        if (up != null) {
            // The user's icon is preferred; avatar is used only when icon is null or empty.
            if (!TextUtils.isEmpty(up.icon)) {
                ImageOptions.display(up.icon, viewHolder.avatar, ImageOptions.avatarOptions());

            } else {
                ImageOptions.display(up.avatar, viewHolder.avatar, ImageOptions.avatarOptions());
            }

            viewHolder.name.setText(up.nickname);

            String ageText = "";
            // An age of 0 shows empty text instead of "0".
            int age = up.getAge();
            if (0 != age) {
                ageText = "" + age;
            }
            viewHolder.ageText.setText(ageText);

            // Only gender 0 gets the male drawables; any other value, such as 1 or 2, gets the
            // female ones.
            if (up.gender == 0) {
                viewHolder.sexIcon.setBackgroundResource(R.drawable.profile_gender_male);
                viewHolder.ageLayout.setBackgroundResource(R.drawable.profile_gender_male_bg);
            } else {
                viewHolder.sexIcon.setBackgroundResource(R.drawable.profile_gender_female);
                viewHolder.ageLayout.setBackgroundResource(R.drawable.profile_gender_female_bg);
            }

            // The follow button is hidden when it is switched off, when the logged-in user wrote
            // the entry, or (below) when the entry has no user.
            if (!showFollowButton) {
                viewHolder.followButton.setVisibility(View.GONE);
            } else {
                AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(activity);
                if (userAccount.isValid() && userAccount.getUid().equals(up.userId)) {
                    viewHolder.followButton.setVisibility(View.GONE);
                } else {
                    viewHolder.followButton.setVisibility(View.VISIBLE);
                    viewHolder.followButton.setTargetUserProfile(up);
                }
            }
        } else {
            viewHolder.followButton.setVisibility(View.GONE);
        }

        // The "more" view is not in the holder, so it is found on each bind. It appears only when
        // the text exceeds 255 characters: a 300-character post shows it, a 255-character one does
        // not.
        if (!TextUtils.isEmpty(item.content)) {
            viewHolder.contentText.setVisibility(View.VISIBLE);
            viewHolder.contentText.setText(item.content);
            if (viewHolder.contentText.getText().length() > 255) {
                convertView.findViewById(R.id.textViewMore).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.textViewMore).setVisibility(View.GONE);
            }
        } else {
            viewHolder.contentText.setVisibility(View.GONE);
            convertView.findViewById(R.id.textViewMore).setVisibility(View.GONE);
        }

        // sourceType 2 shows the loading bar and hides the reward container. Later steps can
        // change the container again: the reward branch for sourceType 0 and the retry branch for
        // sourceType 1.
        viewHolder.loadingBar.setVisibility(item.sourceType == 2 ? View.VISIBLE : View.GONE);
        viewHolder.rewardContainer.setVisibility(item.sourceType == 2 ? View.GONE : View.VISIBLE);

        // Zero counts show the label text instead of a number; see updateCountViews.
        updateCountViews(item, viewHolder);

        // load cover image
        if (TextUtils.isEmpty(item.picUri) && TextUtils.isEmpty(item.topicTitle)) {
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.image.setImageBitmap(placeholderBitmap);
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(item.topicTitle)) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.thumb, viewHolder.image, ImageOptions.coverContentOptions());

            } else {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + item.topicTitle, viewHolder.image, ImageOptions.cropOptions());
            }
        }

        // Only sourceType 0 gets listeners and enabled controls. The other branch leaves listeners
        // from earlier binds attached and disables or un-clicks the views instead.
        if (item.sourceType == 0) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.user != null) {
                        UserProfileActivity.launch(activity, item.user.userId);
                    }
                }
            };
            viewHolder.avatar.setOnClickListener(listener);
            viewHolder.name.setOnClickListener(listener);

            // The old listener is removed before restoring the checked state, so binding a
            // recycled row does not fire a like or unlike request.
            viewHolder.likeCheckBox.setOnCheckedChangeListener(null);
            viewHolder.likeCheckBox.setChecked(item.isLiked);

            // Final copy of the holder for the anonymous listeners below.
            final UgcFeedViewHolder holder = viewHolder;
            // This layout is the only route to toggling the like, because the checkbox itself is
            // made non-clickable further down. The checkbox is disabled while the like animation
            // plays, so taps during it do nothing.
            viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager2.UserAccount account = AccountManager2.getUserAccount(activity);
                    if (!account.isValid()) {
                        KeyboardUtils.requireLogin(activity);
                    } else if (holder.likeCheckBox.isEnabled()) {
                        holder.likeCheckBox.setChecked(!holder.likeCheckBox.isChecked());
                    }
                }
            });
            // Fires on a user toggle. It updates the count, sets item.isLiked, sends the like
            // request, and writes the cache once the server reports success.
            viewHolder.likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // A one-element array so the response listener can set the flag and the
                    // animation listener can read it. It tells the animation end whether the cache
                    // has already been written.
                    final boolean[] likeSaved = {false};
                    // A like raises the count only when the animation ends; an unlike lowers it at
                    // once.
                    if (isChecked) {
                        AnimationUtil.playLikeAnimation(buttonView, new com.nineoldandroids.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                            }

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                                holder.likeCheckBox.setEnabled(false);

                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                // For example, likeCount 4 becomes 5 here; updateCountViews then
                                // writes the same number again.
                                holder.likeCountText.setText("" + (++item.likeCount));
                                holder.likeCheckBox.setEnabled(true);
                                // When the server answered before the animation ended, the cache
                                // is written again so the stored count includes the increment.
                                if (likeSaved[0]) {
                                    updateLikeInCache(activity, item, holder.likeCheckBox.isChecked(), cacheKey);
                                }
                                updateCountViews(item, holder);
                            }
                        });
                    } else {
                        // The count never drops below zero. For example, 1 becomes 0, the text is
                        // set to empty, and updateCountViews then shows the "赞" label.
                        if (item.likeCount > 0) {
                            --item.likeCount;
                            holder.likeCountText.setText((item.likeCount == 0 ? "" : item.likeCount) + "");
                        }
                        updateCountViews(item, holder);
                    }

                    // Set at once, before the server answers; only the cache write and the
                    // analytics event wait for a success code.
                    item.isLiked = isChecked;
                    // These parameters are logged only if the server returns status code 0.
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("入口", entrance);
                    params.put("内容类型", contentTypeName(item));
                    params.put("赞", String.valueOf(isChecked));
                    params.put("内容所属频道", item.topic == null ? "无" : item.topic.getName());
                    params.put("内容文本", item.content);
                    if (item.user != null) {
                        params.put("发布者昵称", item.user.nickname);
                        params.put("发布者性别", String.valueOf(item.user.gender));
                    }

                    // 给服务器发送赞的请求，成功后更新缓存
                    MomentHandupRequest handupRequest = new MomentHandupRequest(item.id, isChecked, new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
                        @Override
                        public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                            // On code 0 the cache gets the checkbox's state at the time of the
                            // response, not the isChecked value captured when the toggle happened.
                            if (null != response) {
                                Logger.info(logTag, "LikeResponseCode:" + response.getStatus().getCode());
                                if (response.getStatus().getCode() == 0) {
                                    updateLikeInCache(activity, item, holder.likeCheckBox.isChecked(), cacheKey);
                                    likeSaved[0] = true;
                                    EventTracker.logEventWithMap(activity, "操友圈_赞", params);
                                }
                            }
                        }
                    });
                    // Requests are queued on ImageLoader's request manager; the listener runs when
                    // the response arrives.
                    ImageLoader.getRequestManager().add(handupRequest);
                }
            });

            // A user who is not logged in is handed to KeyboardUtils.requireLogin; a logged-in
            // user gets UgcContentActivity opened for this item with the same entrance value.
            viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager2.UserAccount account = AccountManager2.getUserAccount(activity);
                    if (!account.isValid()) {
                        KeyboardUtils.requireLogin(activity);
                    } else {
                        AnalyticsEvents.logEvent(activity, "UGC_LIST_ITEM_COMMENT_CLICKED");
                        UgcContentActivity.start(activity, item, entrance);
                    }
                }
            });

            // The arrow and container are always shown or hidden together.
            if (item.hotComment != null) {
                UgcCommentItem hotComment = item.hotComment;
                viewHolder.hotCommentContainer.setVisibility(View.VISIBLE);
                viewHolder.hotCommentArrow.setVisibility(View.VISIBLE);
                ImageOptions.display(hotComment.fromUserAvatar, viewHolder.hotCommentAvatar, ImageOptions.avatarOptions());
                viewHolder.hotCommentContent.setText(hotComment.content);
            } else {
                viewHolder.hotCommentContainer.setVisibility(View.GONE);
                viewHolder.hotCommentArrow.setVisibility(View.GONE);
            }

            // Only the first reward is shown. amount is divided by 100.0 for display, so 150 shows
            // as "1.5元" and 100 as "1.0元".
            List<RewardItem> rewardList = item.rewards;
            if (null != rewardList && rewardList.size() != 0) {
                viewHolder.rewardContainer.setVisibility(View.VISIBLE);
                RewardItem rewardItem = rewardList.get(0);
                ImageOptions.display(rewardItem.rewarder.icon, viewHolder.rewardAvatar, ImageOptions.avatarOptions());
                viewHolder.rewardContentText
                        .setText(rewardItem.rewarder.nickname + "打赏了 " + rewardItem.amount / 100.0 + "元");
            } else {
                viewHolder.rewardContainer.setVisibility(View.GONE);
            }

            // topicText is disabled in both branches; the topic is clicked through topicLayout.
            viewHolder.topicLayout.setEnabled(true);
            viewHolder.topicText.setEnabled(false);
            viewHolder.avatar.setEnabled(true);
            viewHolder.name.setEnabled(true);
            viewHolder.followButton.setEnabled(true);
            viewHolder.commentLayout.setClickable(true);
            viewHolder.likeLayout.setClickable(true);
            viewHolder.commentIcon.setEnabled(true);
            viewHolder.rewardLayout.setEnabled(true);
            viewHolder.rewardContainer.setEnabled(true);
        } else {
            // Hot comments are hidden for these entries; the reward container keeps the visibility
            // set earlier from sourceType.
            viewHolder.topicLayout.setEnabled(false);
            viewHolder.topicText.setEnabled(false);
            viewHolder.avatar.setEnabled(false);
            viewHolder.name.setEnabled(false);
            viewHolder.followButton.setEnabled(false);
            viewHolder.commentLayout.setClickable(false);
            viewHolder.likeLayout.setClickable(false);
            viewHolder.commentIcon.setEnabled(false);
            viewHolder.rewardLayout.setEnabled(false);
            viewHolder.rewardContainer.setEnabled(false);
            viewHolder.hotCommentContainer.setVisibility(View.GONE);
            viewHolder.hotCommentArrow.setVisibility(View.GONE);
        }

        // The topic row appears only when showTopic is on and the topic name is non-blank after
        // trimming: a name of "  " hides it.
        if (showTopic) {
            final TopicItem ti = item.topic;
            if (ti != null) {
                if (ti.getName() != null && !TextUtils.isEmpty(ti.getName().trim())) {
                    viewHolder.topicLayout.setVisibility(View.VISIBLE);
                    viewHolder.topicText.setText(ti.getName());
                    viewHolder.topicLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UgcTopicDetailActivity.startFromId(activity, ti.getId());
                        }
                    });
                } else {
                    viewHolder.topicLayout.setVisibility(View.GONE);
                }
            } else {
                viewHolder.topicLayout.setVisibility(View.GONE);
            }

        } else {
            viewHolder.topicLayout.setVisibility(View.GONE);
        }

        if (showReward) {
            viewHolder.rewardLayout.setVisibility(View.VISIBLE);
            viewHolder.rewardLayout.setOnClickListener(new View.OnClickListener() {
                // A user who is not logged in is sent to the login path. Rewarding one's own
                // entry, matched on account uid, ends with a toast.
                @Override
                public void onClick(View v) {
                    ItemInfo itemInfo = new ItemInfo();
                    AccountManager2.UserAccount account = AccountManager2.getUserAccount(activity);
                    if (null != account && account.isValid()) {
                        if (item.user != null && account.getUid().equals(item.user.userId)) {
                            ToastUtils.showTipLong(activity, activity.getString(R.string.can_not_reward_myself));
                        } else {
                            UserProfile myProfile = UserManager.getInstance(activity).getProfile();
                            // Also stops with the same toast when the poster or their nickname is
                            // missing, so the fields read below are non-null.
                            if (item.user == null || item.user.nickname == null || item.user.nickname.equals(myProfile.userId)) {
                                ToastUtils.showTipLong(activity, activity.getString(R.string.can_not_reward_myself));
                            } else {
                                // ItemInfo fields are reused here: url carries the poster's
                                // nickname and desc carries the entry id, with a count of 1.
                                itemInfo.icon = item.user.icon;
                                itemInfo.url = item.user.nickname;
                                itemInfo.desc = item.id;
                                itemInfo.count = 1;
                                RewardPayActivity.start(activity, itemInfo, true);
                                HashMap<String, String> param = new HashMap<>();
                                param.put("来源", "UGC列表");
                                param.put("文章ID",item.id);
                                EventTracker.logEventWithMap(activity, "打赏_按钮点击", param);
                            }
                        }
                    } else {
                        KeyboardUtils.requireLogin(activity);
                    }
                }
            });
        } else {
            viewHolder.rewardLayout.setVisibility(View.INVISIBLE);
        }


        // Makes likeLayout receive the taps, so its login and enabled checks always run before the
        // checkbox changes.
        viewHolder.likeCheckBox.setClickable(false);

        // The retry row is shown for sourceType 1 unless viewCount equals 4, and it hides the
        // reward container. Otherwise it is hidden, so recycled rows do not keep it.
        if (item.sourceType == 1 && item.viewCount != 4) {
            viewHolder.retryLayout.setVisibility(View.VISIBLE);
            viewHolder.rewardContainer.setVisibility(View.GONE);
            final UgcFeedViewHolder holder = viewHolder;
            viewHolder.retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A PopupDialog with a retry action and a remove action; button labels come
                    // from the annotations' resource ids.
                    new PopupDialog(activity, R.layout.item_popup_retry, new PopupDialog.PopupListener() {

                        @ButtonLabel(resId = 2131558831)
                        @Override
                        public void onRetry() {
                            // Retry goes ahead only when KeyboardUtils.ensureAvailable passes: the
                            // row then swaps the retry view for the loading bar and asks
                            // UgcItemStore to retry by numericId. Otherwise a toast is shown.
                            if (KeyboardUtils.ensureAvailable((Context) activity)) {
                                holder.retryLayout.setVisibility(View.GONE);
                                holder.loadingBar.setVisibility(View.VISIBLE);
                                UgcItemStore.getInstance().retry(item.numericId);
                            } else {
                                ToastUtils.showTipLong(activity, "亲,连上网再来吧~~");
                            }
                        }

                        @ButtonLabel(resId = 2131558826)
                        @Override
                        public void onRemove() {
                            // The order matters: removing from the store first means
                            // mergeCachedItems does not put the entry back when it rebuilds the
                            // list.
                            UgcItemStore.getInstance().remove(item.numericId);
                            mergeCachedItems();
                            notifyDataSetChanged();
                        }

                    }).show();
                }
            });
        } else {
            viewHolder.retryLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Adds a delete button when the stored profile's userId equals the poster's userId, and a
     * report button otherwise. Channel picks and successful shares are each tracked. Each custom
     * action runs before the dialog is dismissed.
     */
    protected void showShareDialog(final UgcContentItem item) {
        if (item != null) {
            final ShareDialog shareDialog = ShareDialog
                    .newInstance(false, UgcContentItem.buildShareInfo(item), false);

            UserProfile profile = UserManager.getInstance(activity).getProfile();
            if (profile != null && profile.userId != null && item.user != null && profile.userId.equals(item.user.userId)) {
                ShareButton deleteButton = new ShareButton();
                deleteButton.iconId = R.drawable.btn_share_ugc_delete;
                deleteButton.labelId = R.string.delete;
                deleteButton.clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        delete(item);
                        shareDialog.dismiss();
                    }
                };

                shareDialog.addCustomButton(deleteButton);
            } else {
                ShareButton reportButton = new ShareButton();
                reportButton.iconId = R.drawable.btn_share_report;
                reportButton.labelId = R.string.inform;
                reportButton.clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        report(item);
                        shareDialog.dismiss();
                    }
                };

                shareDialog.addCustomButton(reportButton);
            }

            shareDialog.setChannelListener(new ShareDialog.ShareChannelListener() {
                @Override
                public void onChannelSelected(final String channelName) {
                    trackShareClick(channelName, item);
                }
            });

            shareDialog.setResultListener(new ShareDialog.ShareResultListener() {
                @Override
                public void onShareResult(com.umeng.socialize.bean.SHARE_MEDIA shareMedia, ShareContent content, boolean isSuccess) {
                    if (isSuccess) {
                        trackShareSuccess(ShareDialog.ShareChannel.toChannelName(shareMedia), item);
                    }
                }
            });

            shareDialog.show(activity.getSupportFragmentManager(), "share");
        }
    }

    /**
     * Logs a share-click event. item.content and nickname go in even when null, which HashMap
     * accepts.
     */
    private void trackShareClick(String channel, UgcContentItem item) {
        HashMap<String, String> params = new HashMap<>();
        params.put("分享平台", channel);
        params.put("内容类型", contentTypeName(item));
        params.put("内容所属频道", item.topic == null ? "无" : item.topic.getName());
        params.put("内容文本", item.content);
        if (item.user != null) {
            params.put("发布者昵称", item.user.nickname);
            params.put("发布者性别", String.valueOf(item.user.gender));
        }
        EventTracker.logEventWithMap(activity, "操友圈_分享_点击分享", params);
    }

    /**
     * Uses the same parameter set as trackShareClick under a different event name; it is called
     * only when the share result reports success.
     */
    private void trackShareSuccess(String channel, UgcContentItem item) {
        HashMap<String, String> params = new HashMap<>();
        params.put("分享平台", channel);
        params.put("内容类型", contentTypeName(item));
        params.put("内容所属频道", item.topic == null ? "无" : item.topic.getName());
        params.put("内容文本", item.content);
        if (item.user != null) {
            params.put("发布者昵称", item.user.nickname);
            params.put("发布者性别", String.valueOf(item.user.gender));
        }
        EventTracker.logEventWithMap(activity, "操友圈_分享_分享成功", params);
    }

    /**
     * Maps contentType 1, 2 and 3 to labels; any other value, such as 0, yields an empty string.
     */
    private String contentTypeName(UgcContentItem item) {
        String contentType = "";
        switch (item.contentType) {
            case 1:
                contentType = "纯文";
                break;
            case 2:
                contentType = "纯图";
                break;
            case 3:
                contentType = "图文";
                break;
        }

        return contentType;
    }

    /**
     * The toast is shown right after the request is queued, without waiting for a server answer.
     */
    private void report(UgcContentItem item) {
        EventTracker.logEventWithPairs(activity, "操友圏_举报", "入口", entrance);

        MomentReportRequest reportRequest = new MomentReportRequest(item.id, new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                if (null != response) {
                    if (response.getStatus().getCode() == 0) {
                    }
                }
            }
        });
        ImageLoader.getRequestManager().add(reportRequest);

        ToastUtils.showTipLong(activity, "内容已举报");
    }

    /**
     * A zero count shows the label text ("赞" or "评论") instead of a number; for example, 12
     * comments shows "12".
     */
    private void updateCountViews(UgcContentItem item, UgcFeedViewHolder holder) {
        if (item.likeCount == 0) {
            holder.likeCountText.setText("赞");
        } else {
            holder.likeCountText.setText(String.valueOf(item.likeCount));
        }

        if (item.commentCount == 0) {
            holder.commentCountText.setText("评论");
        } else {
            holder.commentCountText.setText(String.valueOf(item.commentCount));
        }
    }

    /**
     * Holds the child views of one inflated row. It is stored as the row's tag so getView finds
     * them without new lookups.
     */
    public static class UgcFeedViewHolder {
        ImageView avatar;
        TextView name;
        LinearLayout ageLayout;
        ImageView sexIcon;
        TextView ageText;
        TextView contentText;
        ScalableImageView image;
        CheckBox likeCheckBox;
        TextView likeCountText;
        LinearLayout likeLayout;
        TextView commentCountText;
        ImageView commentIcon;
        FrameLayout commentLayout;
        TextView rewardContentText;
        ImageView rewardAvatar;
        LinearLayout rewardContainer;
        LinearLayout topicLayout;
        TextView topicText;
        LinearLayout retryLayout;
        CircularProgressBar loadingBar;
        FollowButton followButton;
        LinearLayout rewardLayout;
        View hotCommentContainer;
        ImageView hotCommentAvatar;
        TextView hotCommentContent;
        ImageView hotCommentArrow;
    }

    /**
     * removeFromCache also queues the server delete request. The entry is then dropped from the
     * list and the view is refreshed.
     */
    public void delete(UgcContentItem item) {
        removeFromCache(activity, item, cacheKey);
        removeItem(item);
    }

    /**
     * Matches by id, skipping entries with an empty id. The break is needed because removing from
     * the list inside a for-each would throw ConcurrentModificationException on the next step.
     * notifyDataSetChanged runs even when nothing matched.
     */
    public void removeItem(UgcContentItem item) {
        for (UgcContentItem it : items) {
            if (!TextUtils.isEmpty(it.id)) {
                if (it.id.equals(item.id)) {
                    items.remove(it);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Does nothing when no response is cached or no moment has the item's id. Otherwise the
     * matching moment is rebuilt with isLike as 1 or 0 and the current item.likeCount, and it
     * replaces the cached entry at the same index.
     */
    public static void updateLikeInCache(Context context, UgcContentItem item, boolean isLike, String cacheKey) {
        CacheManager cm = new CacheManager.Builder().build(context);
        PBAboutUGCMoment.PBUGCMomentResponse response = cm.get(cacheKey);

        if (null != response) {
            List<PBAboutUGCMoment.PBUGCMoment> jcdataList = response.getJcdataList();
            for (int i = 0; i < jcdataList.size(); i++) {
                if (item.id.equals(jcdataList.get(i).getId())) {
                    PBAboutUGCMoment.PBUGCMoment.Builder builder = PBAboutUGCMoment.PBUGCMoment.newBuilder(jcdataList.get(i));
                    builder.setIsLike(isLike ? 1 : 0);
                    // The stored like count is whatever item.likeCount holds at call time. When
                    // called from the like response, that may not yet include the increment that
                    // is added when the animation ends; the animation end then writes it again.
                    builder.setStat(builder.getStatBuilder().setLikeCount(item.likeCount));

                    // Protobuf messages are immutable, so the whole response is rebuilt with the
                    // new moment at index i and stored under the same key.
                    response = response.toBuilder().setJcdata(i, builder.build()).build();
                    cm.put(cacheKey, response);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as updateLikeInCache, but it copies only item.commentCount. Editing the nested
     * stat builder in place is carried into builder.build().
     */
    public static void updateCommentCountInCache(Context context, UgcContentItem item, String cacheKey) {
        CacheManager cm = new CacheManager.Builder().build(context);
        PBAboutUGCMoment.PBUGCMomentResponse response = cm.get(cacheKey);

        if (null != response) {
            List<PBAboutUGCMoment.PBUGCMoment> jcdataList = response.getJcdataList();
            for (int i = 0; i < jcdataList.size(); i++) {
                if (item.id.equals(jcdataList.get(i).getId())) {
                    PBAboutUGCMoment.PBUGCMoment.Builder builder = PBAboutUGCMoment.PBUGCMoment.newBuilder(jcdataList.get(i));

                    builder.getStatBuilder().setCommentCount(item.commentCount);
                    response = response.toBuilder().setJcdata(i, builder.build()).build();
                    cm.put(cacheKey, response);
                    break;
                }
            }
        }
    }

    /**
     * Queues a ProtoRequest to ugcHost + "moments/delete/" + id (for id "abc",
     * ".../moments/delete/abc") with no listeners, so its result is not observed. It then removes
     * the moment from the cached response if one is cached.
     */
    public static void removeFromCache(Context context, UgcContentItem item, String cacheKey) {
        CacheManager cm = new CacheManager.Builder().build(context);

        Class<PBAboutUGCMoment.PBUGCMomentResponse> cls = PBAboutUGCMoment.PBUGCMomentResponse.class;
        String url = AppConfig.ugcHost + "moments/delete/" + item.id;
        ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse> request = new ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse>(1, cls, url, null, null);
        ImageLoader.getRequestManager().add(request);

        PBAboutUGCMoment.PBUGCMomentResponse response = cm.get(cacheKey);

        if (null != response) {
            List<PBAboutUGCMoment.PBUGCMoment> jcdataList = response.getJcdataList();
            for (int i = 0; i < jcdataList.size(); i++) {
                if (item.id.equals(jcdataList.get(i).getId())) {
                    // Indices shift after removeJcdata, so the loop stops at the first match.
                    response = response.toBuilder().removeJcdata(i).build();
                    cm.put(cacheKey, response);
                    break;
                }
            }
        }
    }

    // Replaces all not-yet-published items with the ones currently held by the store.
    private void mergeCachedItems() {
        // Items with a non-zero sourceType are collected first and removed after the loop, because
        // removing inside the for-each would break the iteration.
        List<UgcContentItem> cachedItems = UgcItemStore.getInstance().getCachedItems();
        List<UgcContentItem> tobeRemoveds = new ArrayList<>();
        for (UgcContentItem item : this.items) {
            if (item.sourceType != 0) {
                tobeRemoveds.add(item);
            }
        }

        items.removeAll(tobeRemoveds);

        // Each store item is inserted at index 0, so the store's order is reversed at the head of
        // the list: a store list [A, B] makes items start with B, A.
        for (UgcContentItem item : cachedItems) {
            items.add(0, item);
        }
    }
}
