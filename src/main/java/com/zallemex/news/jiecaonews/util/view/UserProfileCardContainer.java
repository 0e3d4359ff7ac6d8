/*
 * Profile card showing a user's avatar, nickname, gender and age badge, constellation and
 * signature. bindUserId draws the cached profile from UserManager at once, then fetches fresh
 * details if the network is up. The response arrives on the main thread, is redrawn only if the
 * card is still bound to the same user, and is saved back to the cache. Pending requests are
 * cancelled when the card leaves the window.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.AvatarPreviewFragment;

import rx.Subscription;

public class UserProfileCardContainer extends FrameLayout {

    private static final String LOG_TAG = UserProfileCardContainer.class.getSimpleName();

    /**
     * These fields are filled through UserProfileCardContainer$$ViewInjector, so they must stay
     * non-private.
     */
    @InjectView(R.id.avatar)
    ImageView mUserAvatar;
    @InjectView(R.id.nickname)
    TextView mNicknameTextView;
    @InjectView(R.id.gender_age_container)
    View mGenderAgeContainer;
    @InjectView(R.id.gender)
    ImageView mGenderImageView;
    @InjectView(R.id.age)
    TextView mAgeTextView;
    @InjectView(R.id.constellation)
    TextView mConstellationTextView;
    @InjectView(R.id.description)
    TextView mDescriptionTextView;

    private boolean isSelf;
    private com.skin.manager.ResourceManager accountManager;
    /**
     * Id of the user currently bound; responses for any other id do not touch the views.
     */
    private String userId;
    private UserProfile profile;
    /**
     * Collects every network subscription so that detaching can cancel them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    private OnClickListener ugcPostNumClickListener;

    public UserProfileCardContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public UserProfileCardContainer(Context context) {
        this(context, null, -1);
    }

    public UserProfileCardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public void bindUserId(String uid) {
        this.userId = uid;
        isSelf = isCurrentUser(uid);
        // The cached profile may be null, in which case the views stay as they are until the fetch
        // answers.
        profile = UserManager.getInstance(getContext()).getProfile(uid);
        bindProfile(profile);

        fetchProfile(uid);
    }

    /**
     * Reuses the last id given to bindUserId.
     */
    public void refresh() {
        fetchProfile(userId);
    }

    private void initView(Context context) {
        accountManager = com.skin.manager.SettingsManager.getInstance().getResourceManager();
        // Inflating with this as root attaches the layout to the card and returns the card itself,
        // so inject binds the fields declared here.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_user_profile_card, this);
        ButterKnife.inject(view);
    }

    private void bindProfile(UserProfile profile) {
        // A null profile leaves every view unchanged, and an empty nickname leaves the nickname
        // text as it was.
        if (profile != null) {
            // The avatar URL is preferred; the icon is used only when the avatar is empty.
            if (TextUtils.isEmpty(profile.avatar)) {
                ImageOptions.display(profile.icon, mUserAvatar, ImageOptions.circleOptions());
            } else {
                ImageOptions.display(profile.avatar, mUserAvatar, ImageOptions.circleOptions());
            }

            if (!TextUtils.isEmpty(profile.nickname)) {
                mNicknameTextView.setText(profile.nickname);
            }

            // Male drawables are set first as the default, and only gender 1 switches to the
            // female ones, so every other value shows as male.
            mGenderImageView.setBackgroundResource(R.drawable.profile_gender_male);
            mGenderAgeContainer.setBackgroundResource(R.drawable.profile_gender_male_bg);
            if (profile.gender == 1) {
                mGenderImageView.setBackgroundResource(R.drawable.profile_gender_female);
                mGenderAgeContainer.setBackgroundResource(R.drawable.profile_gender_female_bg);
            }

            mAgeTextView.setText(String.valueOf(profile.getAge()));

            mConstellationTextView.setText(profile.constellation == null ? "" : profile.constellation);

            mDescriptionTextView.setText(profile.sign == null ? "" : profile.sign);
        }
    }

    /**
     * Logs the click first. The preview then opens only when a profile is loaded and the context
     * is an AppCompatActivity, whose support fragment manager hosts the dialog.
     */
    @OnClick(R.id.avatar)
    void onAvatarClicked() {
        EventTracker.logEnd(getContext(), "Profile_\u5934\u50cf_\u70b9\u51fb");
        if (profile != null && getContext() instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getContext();
            AvatarPreviewFragment.newInstance(profile.avatar)
                .show(activity.getSupportFragmentManager(), "avatar");
        }
    }

    public void setOnUgcPostNumContainerClickListener(OnClickListener ugcPostNumClickListener) {
        this.ugcPostNumClickListener = ugcPostNumClickListener;
    }

    private void fetchProfile(final String userId) {
        // With no network nothing is requested, and the card keeps whatever was cached.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            Subscription subscription = UserApi.getUserDetail(userId)
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            new rx.functions.Action1<PBAboutUser.PBUserDetailInfo>() {
                                @Override
                                public void call(PBAboutUser.PBUserDetailInfo info) {
                                    UserProfile profile = UserProfile.fromDetailInfo(info);

                                    if (profile != null) {
                                        // Compares against the field rather than the argument. A
                                        // reply that arrives after bindUserId has switched users
                                        // is therefore cached but not drawn.
                                        if (TextUtils.equals(userId, UserProfileCardContainer.this.userId)) {
                                            UserProfileCardContainer.this.profile = profile;
                                            bindProfile(UserProfileCardContainer.this.profile);
                                        }
                                        // The raw detail info is cached under the requested id
                                        // even when the card has moved on to another user.
                                        UserManager.getInstance(getContext())
                                                .saveProfile(userId, info);
                                    } else {
                                        Logger.error(LOG_TAG, "UserProfile is null.");
                                    }
                                }
                            },
                            new rx.functions.Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Logger.error(LOG_TAG, "UserProfile fetch failed.");
                                    throwable.printStackTrace();
                                }
                            });
            // Added so that onDetachedFromWindow can cancel a request still in flight.
            subscriptions.add(subscription);
        }
    }

    private boolean isCurrentUser(String uid) {
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getContext());

        // An invalid account never matches, so isSelf is false when no user is signed in.
        return userAccount.isValid() ? userAccount.getUid().equals(uid) : false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ToastUtils.dismissTip();
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
            // A CompositeSubscription stays unsubscribed once cancelled and would immediately
            // cancel anything added later. A new one is made so fetches after reattaching still
            // run.
            subscriptions = new rx.subscriptions.CompositeSubscription();
        }
    }

}
