/*
 * Collects a withdrawal amount, account and real name, and trims the amount text as it is typed to
 * at most two decimals with no extra leading zero. The Next key on the amount field and the
 * forward button both run forwardNextStep. That method checks the balance and that no field is
 * empty. It then converts the amount to cents and compares it with the balance. If it fits, a
 * themed dialog asks for confirmation, and the confirm fragment is pushed onto the back stack. The
 * balance passed to newInstance is in cents.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import rx.functions.Action1;

public class AlipayWithdrawInputFragment extends Fragment {
    /**
     * Smallest withdrawal in cents, compared with the rounded cent value, so 0.01 (1 cent) is the
     * least amount accepted.
     */
    private static final int MIN_WITHDRAW_AMOUNT = 1;
    @InjectView(R.id.amount)
    EditText mAmountEditText;
    @InjectView(R.id.account)
    EditText mAccountEditText;
    @InjectView(R.id.name)
    EditText mRealNameEditText;

    /**
     * Available balance in cents, the same unit as the converted amount it is compared with.
     */
    private int balance;

    /**
     * The balance goes into the argument bundle so it survives recreation of the fragment;
     * onViewCreated reads it back with a default of 0.
     */
    public static AlipayWithdrawInputFragment newInstance(int balance) {
        AlipayWithdrawInputFragment fragment = new AlipayWithdrawInputFragment();
        Bundle args = new Bundle();
        args.putInt("balance", balance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alipay_withdraw_input, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection has to come first: the formatter and the editor listener below use the
        // injected EditText fields.
        ButterKnife.inject(this, view);

        balance = getArguments().getInt("balance", 0);

        setupAmountFormatter();

        // Pressing Next on the keyboard runs the same validation as the forward button; returning
        // false lets the IME still do its default action.
        mAmountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    forwardNextStep();
                }
                return false;
            }
        });
    }

    private void setupAmountFormatter() {
        // Every text change emits, including those made by setText inside the formatter, so the
        // formatter runs again on its own corrected text.
        RxTextView.textChanges(mAmountEditText).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                formatAmount((CharSequence) o);
            }

            public void formatAmount(CharSequence s) {
                if (s.toString().contains("."))  //点后位数 最多2位
                {
                    // Example: "12.345" has the dot at index 2 and length 6, so 6 - 1 - 2 = 3 > 2,
                    // and the text becomes subSequence(0, 5) = "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString()
                                .subSequence(0,
                                        s.toString().indexOf(".") + 3);
                        mAmountEditText.setText(s);
                        mAmountEditText.setSelection(s.length());
                    }
                }
                if (s.toString().trim().startsWith(".")) {// 输入.自动补0
                    // Example: ".5" becomes "0.5" with the cursor at index 2.
                    s = "0" + s;
                    mAmountEditText.setText(s);
                    mAmountEditText.setSelection(2);
                }

                if (s.toString().startsWith("0")// 首位为0的校验,输入过程中首位只得是0
                        && s.toString().trim().length() > 1) {
                    // Example: "05" has "5" after the zero, so the text falls back to "0"; "0.5"
                    // is left as is.
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mAmountEditText.setText(s.subSequence(0, 1));
                        mAmountEditText.setSelection(1);
                    }
                }
            }
        });
    }

    @OnClick(R.id.btn_forward)
    public void forwardNextStep() {
        // A balance under 1 cent cannot cover even the minimum, so this check runs before any
        // field is read.
        if (balance < 1) {
            ToastUtils.showTipLong(getActivity(), "余额大于0.01元方可提现");
            return;
        }
        final String account = mAccountEditText.getText().toString().trim();
        final String amountText = mAmountEditText.getText().toString().trim();
        final String realName = mRealNameEditText.getText().toString().trim();

        // checkNotEmpty returns true when the field is empty, so the chain stops at the first
        // empty field, in the order name, account, amount, and only that toast is shown.
        if (checkNotEmpty(realName, "姓名不能为空")
                || checkNotEmpty(account, "账号不能为空")
                || checkNotEmpty(amountText, "金额不能为空")) {
            return;
        }

        // amount in unit of cents
        final int cents = (int) Math.round(Double.valueOf(amountText) * 100);
        // Example: "12.34" gives 1234 cents; rounding absorbs double error such as 0.07 * 100 =
        // 7.000000000000001.
        if (cents > balance) {
            ToastUtils.showTipLong(getActivity(), "输入金额超出可用余额");
        } else if (cents < MIN_WITHDRAW_AMOUNT) {
            ToastUtils.showTipLong(getActivity(), "提现金额需大于0.01元");
        } else {
            // The dialog theme follows the app's night-mode setting.
            int alertDialogTheme = SettingsManager.getInstance().isNightMode() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                    : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), alertDialogTheme);
            // cents / 100.0 turns the amount back into yuan for display, so 1234 shows as 12.34.
            String confirmText = "确认向账号:" + realName + "(" + account + ")提现" + cents / 100.0 + "元吗";
            builder.setMessage(confirmText);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirm fragment is added over the container and recorded under
                    // "verify", so Back pops it and returns to this form.
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container,
                                    AlipayWithdrawConfirmFragment.newInstance(realName,
                                            account, cents))
                            .addToBackStack("verify").commit();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Tapping a row's container moves focus to that row's field.
     */
    @OnClick({R.id.amount_container, R.id.account_container, R.id.name_container})
    protected void focusOnEditView(View v) {
        switch (v.getId()) {
            case R.id.amount_container:
                mAmountEditText.requestFocus();
                break;
            case R.id.account_container:
                mAccountEditText.requestFocus();
                break;
            case R.id.name_container:
                mRealNameEditText.requestFocus();
                break;
        }
    }

    /**
     * Returns true when the text is empty and shows msgOnEmpty as a toast.
     */
    private boolean checkNotEmpty(String amount, String msgOnEmpty) {
        boolean isEmpty = TextUtils.isEmpty(amount);
        if (isEmpty) {
            ToastUtils.showTipLong(getActivity(), msgOnEmpty);
        }

        return isEmpty;
    }
}
