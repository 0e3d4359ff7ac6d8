/*
 * Shows the user's wallet balance, refreshed every time the screen resumes, and offers withdrawal
 * and an invite entry. onResume calls loadBalance, which needs a network and a profile. It shows a
 * fresh loading dialog, cancels any earlier request and subscribes to RewardApi. The success
 * callback stores the balance field that handleWithdraw later checks and passes on. View fields
 * and click handlers are bound by ButterKnife.inject. onDestroy dismisses the dialog and cancels
 * any pending request.
 */
package com.zallemex.news.jiecaonews.view.activity;

import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import rx.functions.Action1;
import rx.Subscription;

public class MyWalletActivity extends BaseActivity {
    private static final String TAG = MyWalletActivity.class.getSimpleName();
    public static final int REQUEST_CODE = 1;

    @InjectView(R.id.balance)
    TextView mBalanceTextView;
    @InjectView(R.id.balance_container)
    View mBalanceContainer;
    @InjectView(R.id.balance_placeholder)
    View mBalancePlaceHolder;

    /**
     * Also given a click listener to toInvideFriends at injection time.
     */
    @InjectView(R.id.to_invide_friends)
    View mToInviteFriendsActivity;

    private LoadingDialog progressDialog;
    private Subscription subscription;

    // Balance in cents
    private int balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // For any user type other than 1, the invite entry is hidden. It is the same view as
        // mToInviteFriendsActivity.
        if (AppSettings.getInstance(this).getUserType() != 1) {
            findViewById(R.id.to_invide_friends).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means coming back from another screen shows a freshly fetched
        // balance.
        loadBalance();
    }

    @Override
    protected boolean useCustomToolbar(Toolbar toolbar) {
        toolbar.setTitle(R.string.wallet);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    private void loadBalance() {
        // When offline, balance keeps its last value (0 before any load), so handleWithdraw
        // refuses until a load succeeds.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showTip(this, R.string.network_ng);
        } else {
            UserProfile profile = UserManager.getInstance(this).getProfile();
            if (profile != null) {
                // The dialog is shown once the profile is known.
                showLoadingDialog();
                // Each resume stores a new subscription in this field, and any earlier one is
                // cancelled first.
                if (subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
                subscription = RewardApi.getRewardAmount(profile.userId).subscribe(new Action1<PBAboutReward.PBRewardAmountResponse>() {
                    @Override
                    public void call(PBAboutReward.PBRewardAmountResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(PBAboutReward.PBRewardAmountResponse response) {
                        // Dismissed before the response is inspected, so every success outcome
                        // closes the dialog.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null or empty response leaves balance unchanged and shows the failure
                        // toast.
                        if (response != null && response.getJcdataCount() > 0) {
                            PBAboutReward.PBRewardAmount data = response.getJcdata(0);
                            if (data != null) {
                                // Updated only when the first entry is non-null; this is the value
                                // handleWithdraw checks and forwards.
                                balance = data.getBalance();
                                mBalancePlaceHolder.setVisibility(View.GONE);
                                mBalanceContainer.setVisibility(View.VISIBLE);
                                // Float division of cents: 1234 shows "12.34" and 5 shows "0.05".
                                mBalanceTextView.setText(String.valueOf(balance / 100.f));
                            }
                        } else {
                            ToastUtils.showShortToast(MyWalletActivity.this, "获取失败，请重试");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // The error path closes the same dialog before showing the toast and
                        // logging the message.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showShortToast(MyWalletActivity.this, "获取失败，请重试");
                        Logger.error(TAG, "Fetch Reward Amount failed:" + throwable.getMessage());
                    }
                });
            }
        }
    }

    private void showLoadingDialog() {
        // Closes any dialog still showing from an earlier resume before the reference is
        // overwritten, so that dialog can still be dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new LoadingDialog.Builder(this).setSize(100)
                .setBackgroundColor(-1).setMessage("正在加载").setTextColor(Color.DKGRAY).build();
        progressDialog.show();
    }

    @OnClick(R.id.withdraw)
    protected void handleWithdraw() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showTip(this, R.string.network_ng);
        } else {
            // balance is in cents, so at least 1 means at least 0.01; 0 shows a tip instead of
            // opening the withdraw screen.
            if (balance >= 1) {
                Intent intent = new Intent(this, AlipayWithdrawActivity.class);
                // Passes the raw cent count as an int under the key "balance".
                intent.putExtra("balance", balance);
                startActivity(intent);
            } else {
                ToastUtils.showTipLong(this, "余额大于0.01元才可以提现");
            }
        }
    }

    @OnClick(R.id.to_invide_friends)
    protected void toInvideFriends() {
        // Records an analytics event with one key/value pair marking the wallet as the entry
        // point.
        EventTracker.logEventWithPairs(this, "邀请_邀请码获取页_进入", "入口", "钱包");
        InviteFriendsActivity.start(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left behind the finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        // Cancels the latest request so its callbacks cannot update views after destruction.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected String getPageName() {
        return MyWalletActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_wallet;
    }
}
