/*
 * A clickable frame that shows and toggles whether a user profile is blacklisted. setProfile must
 * be called before any click: it stores the profile and picks the label from its relation. A click
 * with the network available sends the UserApi add or remove request chosen by that same relation.
 * On a zero status the callback updates profile.relation, the label and the shared
 * BlacklistManager entry, then shows a toast. Errors print the stack trace and show a failure
 * toast.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.BlacklistManager;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import rx.functions.Action1;

public class BlacklistButton extends FrameLayout implements View.OnClickListener {

    /**
     * Inflating with this frame as root returns the frame itself, so layoutView is this view, not
     * a separate child.
     */
    View layoutView;
    TextView buttonText;
    /**
     * Set by setProfile; onClick both reads and rewrites its relation, so later clicks follow the
     * last successful change.
     */
    private UserProfile profile;

    public BlacklistButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context c) {
        layoutView = LayoutInflater.from(c).inflate(R.layout.layout_button_blacklist, this);
        buttonText = (TextView) layoutView.findViewById(R.id.button_text);
        // Clicks are taken on the inner container rather than on this frame, which is why onClick
        // checks for this id.
        findViewById(R.id.follow_button_container).setOnClickListener(this);

    }

    /**
     * Must run before the first click, since onClick dereferences profile without a null check.
     */
    public void setProfile(UserProfile profile) {
        this.profile = profile;

        // Both blacklist relations get the remove label. Every other relation shows the released
        // label.
        if (this.profile.relation == UserProfile.FollowRelation.IN_BLACKLIST || this.profile.relation == UserProfile.FollowRelation.BOTH_BLACLIST) {
            buttonText.setText("解除黑名单");
        } else {
            buttonText.setText("已解除");
        }
    }


    @Override
    public void onClick(View v) {
        // Without a network the click is ignored with no feedback. A blacklist relation sends the
        // remove request; any other relation sends the add request.
        if (v.getId() == R.id.follow_button_container && NetworkUtil.isNetworkAvailable(getContext())) {
            if (profile.relation == UserProfile.FollowRelation.IN_BLACKLIST || profile.relation == UserProfile.FollowRelation.BOTH_BLACLIST) {
                // The server call is keyed by userId, while the local BlacklistManager entry below
                // is keyed by chatUserId.
                UserApi.removeFromBlacklist(profile.userId).subscribe(new Action1<PBAboutStatus.PBCommonStatus>() {
                    @Override
                    public void call(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                        onFollowSuccess(pbCommonStatus);
                    }

                    public void onFollowSuccess(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                        int status = pbCommonStatus.getStatus();
                        // Only status 0 counts as success; any other status leaves relation and
                        // label unchanged and shows nothing.
                        if (status == 0) {
                            // Setting NONE makes the next click take the add branch.
                            profile.relation = UserProfile.FollowRelation.NONE;
                            buttonText.setText("已解除");
                            BlacklistManager.getInstance().removeFromBlacklist(profile.chatUserId);
                            ToastUtils.showTipLong(getContext(), "已解除黑名单");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onFollowError(throwable);
                    }

                    public void onFollowError(Throwable e) {
                        e.printStackTrace();
                        ToastUtils.showTipLong(getContext(), "操作失败");
                    }
                });
            } else {
                UserApi.addToBlacklist(profile.userId).subscribe(new Action1<PBAboutStatus.PBCommonStatus>() {
                    @Override
                    public void call(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                        onFollowSuccess(pbCommonStatus);
                    }

                    public void onFollowSuccess(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                        int status = pbCommonStatus.getStatus();
                        if (status == 0) {
                            // IN_BLACKLIST makes the next click take the remove branch, matching
                            // the label setProfile would pick.
                            profile.relation = UserProfile.FollowRelation.IN_BLACKLIST;
                            buttonText.setText("解除黑名单");
                            BlacklistManager.getInstance().addToBlacklist(profile.chatUserId);
                            ToastUtils.showTipLong(getContext(), "已加入黑名单");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onFollowError(throwable);
                    }

                    public void onFollowError(Throwable e) {
                        e.printStackTrace();
                        ToastUtils.showTipLong(getContext(), "操作失败");
                    }
                });


            }


        }
    }
}
