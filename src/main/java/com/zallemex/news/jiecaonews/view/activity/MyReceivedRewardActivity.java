/*
 * Shows the signed-in user's avatar and the total reward amount they have received, fetched once
 * when the screen is created. onCreate binds the views, picks an avatar source and, only when a
 * profile exists, calls fetchRewardAmount. That method checks connectivity, shows a loading dialog
 * and subscribes to RewardApi. The success and error callbacks both hide the dialog, and the
 * stored subscription lets onDestroy cancel a request that is still pending. The amount arrives as
 * an integer count of hundredths and is shown divided by 100.
 */
package com.zallemex.news.jiecaonews.view.activity;

import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;

import rx.functions.Action1;
import rx.Subscription;

public class MyReceivedRewardActivity extends BaseActivity {
    private static final String TAG = MyReceivedRewardActivity.class.getSimpleName();

    @InjectView(R.id.avatar)
    ImageView mAvatar;
    @InjectView(R.id.account_title)
    TextView mAccountTitle;
    @InjectView(R.id.amount)
    TextView mAccountNum;
    @InjectView(R.id.amount_placeholder)
    View mAmountPlaceHolder;
    @InjectView(R.id.amount_container)
    View mAmountContainer;

    /**
     * Holds the most recently built dialog, so that hideLoadingDialog can dismiss it from either
     * callback or from onDestroy.
     */
    private LoadingDialog progressDialog;
    /**
     * Kept so that onDestroy can cancel the request; it stays null when the device was offline and
     * no request was made.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @InjectView fields, so it must run before mAccountTitle or any other bound
        // view is touched.
        ButterKnife.inject(this);
        mAccountTitle.setText(R.string.my_received_rewards_account_title);

        UserProfile userProfile = UserManager.getInstance(this).getProfile();
        // With no profile there is no avatar and no fetch, and the amount placeholder stays
        // visible.
        if (userProfile != null) {
            // A blank or whitespace-only avatar falls back to the icon field; for example "  "
            // trims to empty and selects icon.
            if (userProfile.avatar != null && !TextUtils.isEmpty(userProfile.avatar.trim())) {
                ImageOptions.display(userProfile.avatar, mAvatar, ImageOptions.circleOptions());
            } else {
                ImageOptions.display(userProfile.icon, mAvatar, ImageOptions.circleOptions());
            }
            fetchRewardAmount(userProfile.userId);
        }
    }

    private void fetchRewardAmount(String userId) {
        // When offline only a tip is shown: no dialog is built and no subscription is stored.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showTip(this, R.string.network_ng);
        } else {
            showLoadingDialog();
            subscription = RewardApi.getRewardAmount(userId).subscribe(new Action1<PBAboutReward.PBRewardAmountResponse>() {
                @Override
                public void call(PBAboutReward.PBRewardAmountResponse response) {
                    // A null response or one with no jcdata entries shows the failure toast. Only
                    // the first entry is ever read.
                    if (response != null && response.getJcdataCount() != 0) {
                        PBAboutReward.PBRewardAmount data = response.getJcdata(0);
                        // A null first entry leaves the placeholder visible and shows no toast,
                        // but the dialog is still hidden below.
                        if (data != null) {
                            int income = data.getIncome();
                            mAmountPlaceHolder.setVisibility(View.GONE);
                            mAmountContainer.setVisibility(View.VISIBLE);
                            // income counts hundredths and is divided as a double, so 1234 shows
                            // "12.34" and 100 shows "1.0".
                            mAccountNum.setText(String.valueOf(income / 100.0));
                        }
                    } else {
                        ToastUtils.showShortToast(MyReceivedRewardActivity.this, "获取失败，请重试");
                    }
                    // Runs on both the data path and the empty-response path, so every success
                    // outcome closes the dialog.
                    hideLoadingDialog();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    hideLoadingDialog();
                    ToastUtils.showShortToast(MyReceivedRewardActivity.this, "获取失败，请重试");
                    Logger.error(TAG, "Fetch Reward Amount failed:" + throwable.getMessage());
                }
            });
        }
    }

    private void showLoadingDialog() {
        // Each call builds a new dialog and replaces the reference. -1 as an ARGB int is opaque
        // white.
        progressDialog = new LoadingDialog.Builder(this).setSize(100)
                .setBackgroundColor(-1).setMessage("正在加载").setTextColor(Color.DKGRAY).build();
        progressDialog.show();
    }

    private void hideLoadingDialog() {
        // Skips the dismiss when no dialog was ever built, as on the offline path, or when it is
        // already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected boolean useCustomToolbar(Toolbar toolbar) {
        // The up arrow enabled here is handled in onOptionsItemSelected as android.R.id.home.
        toolbar.setTitle(R.string.my_received_rewards);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen, and the item is still passed on to super.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        hideLoadingDialog();
        super.onDestroy();
        // Cancelling stops a late response from updating views of a destroyed activity.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected String getPageName() {
        return MyReceivedRewardActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        // The same layout is used by MySendedRewardActivity; only the title text and the field
        // read differ.
        return R.layout.activity_my_reward_history;
    }
}
