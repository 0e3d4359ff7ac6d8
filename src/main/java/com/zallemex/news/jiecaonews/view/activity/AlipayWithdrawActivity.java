/*
 * Hosts the Alipay withdrawal flow. It adds the input step fragment once, passing the balance from
 * the intent extra (0 when missing), and the up button goes back like the back key.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.view.fragment.AlipayWithdrawInputFragment;

/**
 * Withdrawal to Alipay. Hosts the input step, which adds the confirm step to the same container;
 * the balance in cents comes in the "balance" extra.
 */
public class AlipayWithdrawActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.withdraw);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragments already in the container, so
        // adding again would stack a second input step.
        if (savedInstanceState == null) {
            int balance = getIntent().getIntExtra("balance", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AlipayWithdrawInputFragment.newInstance(balance))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going through onBackPressed lets any pushed fragment state be popped first, instead
            // of finishing the activity directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getPageName() {
        // The page name is the class's simple name, not one of the AnalyticsEvents page constants.
        return AlipayWithdrawActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alipay_withdraw;
    }
}
