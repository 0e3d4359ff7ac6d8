/*
 * Shows a follow button whose look and tap action come from one of four ButtonState objects,
 * picked from targetProfile.relation. A tap disables the button, shows a requesting label and lets
 * the current state call follow() or unfollow(). On success, advanceState switches state, rewrites
 * the relation and posts a UserInfo event. Every attached FollowButton is registered on EventBus,
 * so each one showing the same user, this one included, re-runs updateState and redraws.
 * setTargetUserProfile must be called before taps do anything.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.skin.manager.ResourceManager;
import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.user.UserInfo;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import rx.Subscription;

public class FollowButton extends FrameLayout {

    private static final String TAG = FollowButton.class.getSimpleName();
    /**
     * Collects in-flight follow and unfollow subscriptions, so detaching cancels them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    @InjectView(R.id.button_icon)
    ImageView mButtonIcon;

    @InjectView(R.id.button_text)
    TextView mButtonText;
    /**
     * Current state. It stays null until a profile with a relation arrives, and while it is null
     * taps do nothing.
     */
    private ButtonState state;

    /**
     * One instance per state is reused, so a transition only reassigns state.
     */
    private UnfollowedState unfollowedState = new UnfollowedState();
    private FollowerState followerState = new FollowerState();
    private FollowingState followingState = new FollowingState();
    private EachOtherState eachOtherState = new EachOtherState();

    private ResourceManager resourceLoader;

    private UserProfile targetProfile;
    /**
     * When true, redrawing in the following state hides the button with INVISIBLE. updateState
     * shows it again on the next relation.
     */
    private boolean invisibleAfterFollow;
    /**
     * The same object as this view: inflating with this as root returns the root, so visibility
     * and background changes on it affect the whole button.
     */
    View buttonView;

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Index 0 of the FollowButton styleable holds the hide-after-follow flag, which defaults
        // to false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FollowButton);
        invisibleAfterFollow = a.getBoolean(0,false);
        a.recycle();

        init(context);
    }

    public FollowButton(Context context) {
        this(context, null, -1);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public void setInvisibleAfterFollow(boolean invisibleAfterFollow) {
        this.invisibleAfterFollow = invisibleAfterFollow;
    }

    public void setTargetUserProfile(UserProfile targetProfile) {
        this.targetProfile = targetProfile;
        updateState();
    }

    private String analyticsTag;
    public void setAnalyticsTag(String analyticsTag) {
        this.analyticsTag = analyticsTag;
    }

    private void init(Context context) {
        resourceLoader = SettingsManager.getInstance().getResourceManager();
        buttonView = LayoutInflater.from(context).inflate(R.layout.layout_button_follow, this);
        // Binds the icon, the text and the click handler from the inflated children into this
        // view.
        ButterKnife.inject(buttonView);
        updateState();
    }

    private void updateState() {
        // Without a relation, the previous state and look are kept.
        if ( targetProfile == null || targetProfile.relation == null ) {
            return;
        }
        switch (targetProfile.relation) {
            // All blacklist relations and NONE look and act as not followed, so a tap tries
            // follow().
            case IN_BLACKLIST:
            case BE_BLACKLIST:
            case BOTH_BLACLIST:
            case NONE:
                state = unfollowedState;
                break;
            case FOLLOWING:
                state = followingState;
                break;
            case FOLLOW_EACH_OTHER:
                state = eachOtherState;
                break;
            case FOLLOWER:
                state = followerState;
        }
        if ( state != null ) {
            // A button hidden after a follow is shown again before redrawing. FollowingState hides
            // it again if the flag is set.
            if (buttonView.getVisibility() == INVISIBLE) {
                buttonView.setVisibility(VISIBLE);
            }
            state.refreshAppearance();
        }
    }

    /**
     * EventBus callback for the UserInfo posted by postStateEvent, from this button or another
     * one. Only an event whose name equals the target userId updates the relation.
     */
    public void onEvent(UserInfo userInfo) {
        if (targetProfile == null || targetProfile.userId == null
                || !targetProfile.userId.equals(userInfo.name)) {
            return;
        }
        targetProfile.relation = userInfo.profile;
        updateState();
    }

    @OnClick(R.id.buttonView)
    void onFollowButtonClicked() {
        // The analytics end event is logged before the network and login checks, so it fires even
        // when the tap is then dropped.
        if ( analyticsTag != null ) {
            EventTracker.logEnd(getContext(), analyticsTag);
        }
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            // Offline taps return without any feedback.
            return;
        } else if(!AccountManager2.getUserAccount(getContext()).isValid()) {
            KeyboardUtils.openLogin((Activity)getContext());
            return;
        }
        if (state == null) {
            return;
        }
        // The button stays disabled until one of the result handlers enables it again.
        mButtonText.setText(R.string.requesting);
        buttonView.setEnabled(false);
        state.performAction();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        de.greenrobot.event.EventBus.getDefault().register(this);
        // RxJava's CompositeSubscription unsubscribes anything added after it was unsubscribed, so
        // a new one is made when the view is attached again.
        if (subscriptions == null || subscriptions.isUnsubscribed()) {
            subscriptions = new rx.subscriptions.CompositeSubscription();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering and unsubscribing keep events and API results from reaching a detached
        // button.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    private void postStateEvent() {
        // This button is registered while attached, so the post also comes back to its own
        // onEvent, which redraws it.
        de.greenrobot.event.EventBus.getDefault().post(new UserInfo(targetProfile.userId, targetProfile.relation));
    }

    private void follow() {
        Subscription subscription = UserApi.follow(targetProfile.userId)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object result) {
                        handleFollowResult((PBAboutUGCStatus.PBUGCStatus)result);
                    }

                    public void handleFollowResult(PBAboutUGCStatus.PBUGCStatus result) {
                        // Code 0 means success. Any other code shows the server message and
                        // restores the current look.
                        if (result.getCode() == 0) {
                            ToastUtils.showTipLong(getContext(), getContext().getString(R.string.follow_success));
                            // advanceState does not redraw by itself; the redraw comes from the
                            // event it posts.
                            state.advanceState();
                        } else {
                            ToastUtils.showTipLong(getContext(), result.getMsg());
                            state.refreshAppearance();
                            Logger.error(TAG, " Follow failed:" + result.getMsg());
                        }
                        buttonView.setEnabled(true);
                    }
                }, new rx.functions.Action1() {
                    @Override
                    public void call(Object throwable) {
                        handleFollowError((Throwable)throwable);
                    }

                    public void handleFollowError(Throwable t) {
                        ToastUtils.showTipLong(getContext(), getContext().getString(R.string.operation_failed));
                        buttonView.setEnabled(true);
                        Logger.error(TAG, " Follow failed:" + t.getMessage());
                    }
                });

        subscriptions.add(subscription);
    }

    private void unfollow() {
        Subscription subscription = UserApi.unfollow(targetProfile.userId)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object result) {
                        handleUnfollowResult((PBAboutUGCStatus.PBUGCStatus)result);
                    }

                    public void handleUnfollowResult(PBAboutUGCStatus.PBUGCStatus result) {
                        if (result.getCode() == 0) {
                            // Unlike follow, success here shows the server message instead of a
                            // fixed string.
                            ToastUtils.showTipLong(getContext(), result.getMsg());
                            buttonView.setEnabled(true);
                            state.advanceState();
                        } else {
                            ToastUtils.showTipLong(getContext(), result.getMsg());
                            state.refreshAppearance();
                            Logger.error(TAG, " Follow failed:" + result.getMsg());
                        }
                        buttonView.setEnabled(true);
                    }
                }, new rx.functions.Action1() {
                    @Override
                    public void call(Object throwable) {
                        handleUnfollowError((Throwable)throwable);
                    }

                    public void handleUnfollowError(Throwable t) {
                        ToastUtils.showTipLong(getContext(), getContext().getString(R.string.operation_failed));
                        buttonView.setEnabled(true);
                        Logger.error(TAG, " Follow failed:" + t.getMessage());
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * Transitions on success: not followed goes to following, follower goes to mutual, mutual goes
     * to follower, and following goes to not followed.
     */
    interface ButtonState {

        void refreshAppearance();

        void advanceState();

        /**
         * Starts the network call. Its result decides whether advanceState runs.
         */
        void performAction();
    }

    class UnfollowedState implements ButtonState {

        @Override
        public void refreshAppearance() {
            mButtonIcon.setImageDrawable(resourceLoader.getDrawable(getContext(), R.drawable.ic_follow_plus));
            mButtonText.setText(R.string.follow);
            mButtonText.setTextColor(resourceLoader.getColor(getContext(), R.color.sk_follow_border_text));
            buttonView.setBackgroundDrawable((resourceLoader.getDrawable(getContext(),
                    R.drawable.btn_bg_follow_border_selector)));
        }

        @Override
        public void advanceState() {
            state = followingState;
            targetProfile.relation = UserProfile.FollowRelation.FOLLOWING;
            postStateEvent();
        }

        @Override
        public void performAction() {
            follow();
        }
    }


    class EachOtherState implements ButtonState {
        @Override
        public void refreshAppearance() {
            mButtonIcon.setImageDrawable(resourceLoader.getDrawable(getContext(), R.drawable.ic_follow_each_other));
            mButtonText.setText(R.string.follow_each_other);
            mButtonText.setTextColor(resourceLoader.getColor(getContext(), R.color.sk_follow_solid_text));
            buttonView.setBackgroundDrawable((resourceLoader.getDrawable(getContext(),
                    R.drawable.btn_bg_follow_each_other_selector)));
        }

        @Override
        public void advanceState() {
            state = followerState;
            targetProfile.relation = UserProfile.FollowRelation.FOLLOWER;
            postStateEvent();
        }

        @Override
        public void performAction() {
            unfollow();
        }
    }

    class FollowingState implements ButtonState {

        @Override
        public void refreshAppearance() {
            // Unlike the other states, this icon is loaded straight from resources rather than
            // through the skin ResourceManager.
            mButtonIcon.setImageResource(R.drawable.ic_ok_hook);
            mButtonText.setText(R.string.followed);
            mButtonText.setTextColor(resourceLoader.getColor(getContext(), R.color.sk_follow_solid_text));
            buttonView.setBackgroundDrawable((resourceLoader.getDrawable(getContext(),
                    R.drawable.btn_bg_following_selector)));
            if (invisibleAfterFollow) {
                buttonView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void advanceState() {
            state = unfollowedState;
            targetProfile.relation = UserProfile.FollowRelation.NONE;
            postStateEvent();
        }

        @Override
        public void performAction() {
            unfollow();
        }
    }

    class FollowerState implements ButtonState {
        @Override
        public void refreshAppearance() {
            // Looks the same as the unfollowed state. Only the state after a successful follow
            // differs: FOLLOW_EACH_OTHER instead of FOLLOWING.
            mButtonIcon.setImageDrawable(resourceLoader.getDrawable(getContext(), R.drawable.ic_follow_plus));
            mButtonText.setText(R.string.follow);
            mButtonText.setTextColor(resourceLoader.getColor(getContext(), R.color.sk_follow_border_text));
            buttonView.setBackgroundDrawable((resourceLoader.getDrawable(getContext(),
                    R.drawable.btn_bg_follow_border_selector)));
        }

        @Override
        public void advanceState() {
            state = eachOtherState;
            targetProfile.relation = UserProfile.FollowRelation.FOLLOW_EACH_OTHER;
            postStateEvent();
        }

        @Override
        public void performAction() {
            follow();
        }
    }
}
