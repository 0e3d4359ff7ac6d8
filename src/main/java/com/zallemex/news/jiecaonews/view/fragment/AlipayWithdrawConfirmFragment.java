/*
 * Runs the final Alipay withdrawal step: verify a phone number by SMS code, then submit the
 * cash-out. On view creation it reads the name, account and amount from its arguments and starts
 * watching the phone field. It also asks RewardApi for the bound phone. A returned number is
 * filled in and a code is requested at once; otherwise the field is enabled for manual entry.
 * Requesting a code starts a 59-second countdown, and the countingDown flag stops the phone
 * watcher from re-enabling the button meanwhile. Confirming sends the trimmed code with the stored
 * arguments. The loading, fetch, countdown and cash-out subscriptions share one
 * CompositeSubscription, released in onDestroyView.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.activity.WithdrawSuccessActivity;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class AlipayWithdrawConfirmFragment extends Fragment {
    private static final String TAG = AlipayWithdrawConfirmFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String KEY_WITHDRAW_AMOUNT = "withdrawAmount";
    private static final String KEY_WITHDRAW_ACCOUNT = "withdrawAccount";
    private static final String KEY_WITHDRAW_NAME = "withdrawName";

    @InjectView(R.id.phone_num)
    EditText mPhoneNum;
    @InjectView(R.id.verify_code)
    EditText mVerifyCode;
    @InjectView(R.id.fetch_verify_code)
    Button mFetchVerifyCodeBtn;

    private com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog progressDialog;
    /**
     * Holds the bound-phone request started by loadUserInfo.
     */
    private Subscription verifySubscription;
    /**
     * Kept separately so resetFetchButton can stop the timer early after a failed request.
     */
    private Subscription countdownSubscription;

    private int withdrawAmount;
    private String withdrawAccount;
    private String withdrawName;

    /**
     * Created in onViewCreated and unsubscribed in onDestroyView, dropping any pending callbacks
     * with it.
     */
    private CompositeSubscription subscriptions;

    //标记是否正在倒计时，倒计时期间不随输入更新获取验证码按钮状态
    private boolean countingDown;

    public static AlipayWithdrawConfirmFragment newInstance(String withdrawName, String account, int amount) {
        AlipayWithdrawConfirmFragment fragment = new AlipayWithdrawConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_WITHDRAW_AMOUNT, amount);
        bundle.putString(KEY_WITHDRAW_ACCOUNT, account);
        bundle.putString(KEY_WITHDRAW_NAME, withdrawName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alipay_withdraw_confirm, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);
        Bundle bundle = getArguments();
        // Missing amount falls back to 0.
        withdrawAmount = bundle.getInt(KEY_WITHDRAW_AMOUNT, 0);
        withdrawAccount = bundle.getString(KEY_WITHDRAW_ACCOUNT);
        withdrawName = bundle.getString(KEY_WITHDRAW_NAME);

        subscriptions = new CompositeSubscription();

        watchPhoneInput();

        loadUserInfo();
    }

    /**
     * 监听手机号码输入，实时更新获取验证码按钮状态
     */
    private void watchPhoneInput() {
        RxTextView.textChanges(mPhoneNum).subscribe(new Action1() {
            @Override
            public void call(Object phone) {
                onPhoneInput((CharSequence) phone);
            }

            public void onPhoneInput(CharSequence charSequence) {
                // While counting down, typing never touches the button, so it cannot be re-enabled
                // before the timer ends.
                if (countingDown) return;
                // Empty input and numbers rejected by isValidPhoneNumber both disable the button.
                if (charSequence != null && charSequence.length() > 0) {
                    if (DateAndTextUtils.isValidPhoneNumber(charSequence.toString())) {
                        mFetchVerifyCodeBtn.setEnabled(true);
                    } else {
                        mFetchVerifyCodeBtn.setEnabled(false);
                    }
                } else {
                    mFetchVerifyCodeBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * 进入支付宝提现确认页，拉取用户登录手机号码
     */
    private void loadUserInfo() {
        verifySubscription = RewardApi.getBindedPhone().subscribe(new Action1() {
            @Override
            public void call(Object phone) {
                onUserInfoLoaded((String) phone);
            }

            public void onUserInfoLoaded(String phone) {
                dismissProgress();
                // A non-empty bound number is filled in and a code is requested straight away;
                // empty or failed lookups unlock the field instead.
                if (phone != null && !TextUtils.isEmpty(phone)) {
                    mPhoneNum.setText(phone);
                    onVerifyCodeSent();
                } else {
                    mPhoneNum.setEnabled(true);
                }
            }
        }, new Action1() {
            @Override
            public void call(Object throwable) {
                onUserInfoError((Throwable) throwable);
            }

            public void onUserInfoError(Throwable throwable) {
                dismissProgress();
                mPhoneNum.setEnabled(true);
            }
        });
        // Tracked so leaving the view cancels a lookup still in flight.
        subscriptions.add(verifySubscription);   // 管理订阅关系

        showProgress(getString(R.string.loading));
    }

    /**
     * 获取验证码，发送成功后提示验证码已发送
     */
    private void onVerifyCodeSent() {
        handleFetchVerifyCode();
    }

    /**
     * 获取验证码
     * 交互逻辑为，获取验证码，按钮变灰，开始倒计时，倒计时结束后恢复
     */
    @OnClick(R.id.fetch_verify_code)
    public void handleFetchVerifyCode() {

        // When offline, only a toast is shown; the button is neither disabled nor put into
        // countdown.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showTip(getActivity(), R.string.network_ng);
            return;
        }
        // Disabled at once so a second tap cannot send another request before the countdown takes
        // over.
        mFetchVerifyCodeBtn.setEnabled(false);
        // 获取验证码
        String phoneNum = mPhoneNum.getText().toString();
        Subscription fetchSub = RewardApi.requestVerificationCode(phoneNum).subscribe(new Action1() {
            @Override
            public void call(Object ugcStatus) {
                onFetchResult((PBAboutUGCStatus.PBUGCStatus) ugcStatus);
            }

            public void onFetchResult(PBAboutUGCStatus.PBUGCStatus status) {
                if (status != null) {
                    Logger.info(TAG, "fetchVerifyCode: " + status.getCode() + "");
                }
                // Code 0 means the code was sent; any other result, or a null status, stops the
                // countdown and shows the server message or the network text.
                if (status != null && status.getCode() == 0) {
                    ToastUtils.showTipLong(getActivity(), getActivity().getString(R.string.verify_code_sended));
                } else {
                    resetFetchButton();
                    ToastUtils.showTipLong(getActivity(),
                            status != null ? status.getMsg() : getActivity().getString(R.string.network_ng));
                }
            }
        }, new Action1() {
            @Override
            public void call(Object throwable) {
                onFetchError((Throwable) throwable);
            }

            public void onFetchError(Throwable throwable) {
                Logger.error(TAG, "fetchVerifyCode error:" + throwable.getMessage());
                throwable.printStackTrace();
                resetFetchButton();
                ToastUtils.showTip(getActivity(), R.string.network_ng);
            }
        });
        subscriptions.add(fetchSub);

        //开始倒计时
        mFetchVerifyCodeBtn.setText(getString(R.string.retry_timer, 59));
        countingDown = true;
        //每秒回调一次，默认从0开始
        countdownSubscription = Observable.interval(1L, TimeUnit.SECONDS)
                .take(59)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object aLong) {
                        onCountdownTick((Long) aLong);
                    }

                    public void onCountdownTick(Long aLong) {
                        // Tick 0 shows 58 and tick 57 shows 1. Tick 58 gives 0, which restores the
                        // button 59 seconds after the tap.
                        int countDown = 58 - aLong.intValue();
                        if (countDown != 0) {
                            mFetchVerifyCodeBtn.setText(getString(R.string.retry_timer, countDown));
                        } else {
                            mFetchVerifyCodeBtn.setEnabled(true);
                            countingDown = false;
                            mFetchVerifyCodeBtn.setText(R.string.fetch_verify_code);
                        }
                    }
                });
        subscriptions.add(countdownSubscription);
    }

    /**
     * 输入验证码完成，执行提现
     */
    @OnClick(R.id.confirm_btn)
    protected void handleWithdraw() {
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showTip(getActivity(), R.string.network_ng);
            return;
        }
        String verifyCode = mVerifyCode.getText().toString().trim();
        // The code is trimmed first, so " 12 " counts as 2 characters and is rejected with a hint,
        // without any request.
        if (verifyCode.length() < 4) {
            ToastUtils.showTipLong(getActivity(), getActivity().getString(R.string.verify_code_error_hint));
            return;
        }
        showProgress(getActivity().getString(R.string.submitting));
        Subscription cashOutSub = RewardApi.cashOut(withdrawName,
                withdrawAccount, withdrawAmount, "alipay",
                verifyCode, mPhoneNum.getText().toString()
        ).subscribe(new Action1() {
            @Override
            public void call(Object ugcStatus) {
                onWithdrawResult((PBAboutUGCStatus.PBUGCStatus) ugcStatus);
            }

            public void onWithdrawResult(PBAboutUGCStatus.PBUGCStatus status) {
                // On code 0 the success screen opens and the host activity finishes; otherwise the
                // user stays here with the server message or a generic failure text.
                if (status != null && status.getCode() == 0) {
                    Intent intent = new Intent(getActivity(), WithdrawSuccessActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    ToastUtils.showTipLong(getActivity(),
                            status != null ? status.getMsg() : getActivity().getString(R.string.withdraw_failed));
                }
                dismissProgress();
            }
        }, new Action1() {
            @Override
            public void call(Object throwable) {
                onWithdrawError((Throwable) throwable);
            }

            public void onWithdrawError(Throwable throwable) {
                dismissProgress();
                ToastUtils.showTipLong(getActivity(), getActivity().getString(R.string.withdraw_failed));
                throwable.printStackTrace();
            }
        });
        subscriptions.add(cashOutSub);
    }

    /**
     * 点击输入框所在的容器时，让对应的输入框获取焦点
     */
    @OnClick({R.id.phone_num_container, R.id.verify_code_container})
    protected void focusOnEditView(View editView) {
        // Taps on either container move focus to the field inside it.
        switch (editView.getId()) {
            case R.id.phone_num_container:
                mPhoneNum.requestFocus();
                break;
            case R.id.verify_code_container:
                mVerifyCode.requestFocus();
                break;
        }
    }

    /**
     * Each call builds a new dialog and replaces the reference, so dismissProgress only reaches
     * the latest one.
     */
    private void showProgress(String message) {
        progressDialog = new com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog.Builder(getActivity()).setSize(100).setBackgroundColor(-1).setMessage(message).setTextColor(Color.DKGRAY).build();
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stops the timer and clears the flag, then re-enables the button whatever the phone field
     * holds.
     */
    private void resetFetchButton() {
        if (countdownSubscription != null) countdownSubscription.unsubscribe();
        countingDown = false;
        mFetchVerifyCodeBtn.setEnabled(true);
        mFetchVerifyCodeBtn.setText(R.string.fetch_verify_code);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgress();
        // Ends the tracked requests and the timer so their callbacks stop touching views after
        // teardown.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) subscriptions.unsubscribe();
    }
}
