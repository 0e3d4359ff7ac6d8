/*
 * Leads the user through tipping in three steps: a price list from RewardApi, a choice between two
 * pay channels, and RewardCommentDialogFragment for a message. pay then builds PayParams, gets an
 * order charge from RewardApi and hands it to ChargePayment.pay. The price and order requests
 * share one CompositeSubscription, which is released in onDestroy.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.pojo.ItemInfo;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.fragment.RewardCommentDialogFragment;

import java.util.ArrayList;
import java.util.List;

import payment.ChargePayment;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Tips the author of a UGC item. ItemInfo ("item" extra) carries the content id in desc and the
 * author nickname in url. The user picks a price, then a pay channel, then an optional message;
 * the order charge from RewardApi goes to the payment step, and RESULT_OK is set only once paid.
 */
public class RewardPayActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Every order is sent with this target type.
     */
    private static final int TARGET_TYPE_UGC = 1;
    /**
     * Index-aligned with the two labels in the onItemClick dialog: which = 0 picks "alipay" and
     * which = 1 picks "wx".
     */
    private static final String[] CHANNELS = {"alipay", "wx"};

    /**
     * Request body for RewardApi.createRewardOrder. amount uses the same units as the loaded
     * prices, which the list shows divided by 100 with 元.
     */
    public static class PayParams {
        public int amount;
        public String channel;
        public String targetId;
        public int targetType;
        public String msg;
    }

    private ItemInfo itemInfo;
    /**
     * Parallel to priceAdapter: row i shows prices.get(i), so a clicked position maps straight
     * back to its amount.
     */
    private final List<Integer> prices = new ArrayList<Integer>();
    private ArrayAdapter<String> priceAdapter;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static void start(FragmentActivity activity, ItemInfo info, boolean fromList) {
        activity.startActivity(buildIntent(activity, info));
    }

    public static void launchForResult(Activity activity, ItemInfo info, int requestCode, boolean fromList) {
        activity.startActivityForResult(buildIntent(activity, info), requestCode);
    }

    /**
     * Both entry points use this intent, with the item carried as a Serializable extra.
     */
    private static Intent buildIntent(Activity activity, ItemInfo info) {
        Intent intent = new Intent(activity, RewardPayActivity.class);
        intent.putExtra("item", info);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemInfo = (ItemInfo) getIntent().getSerializableExtra("item");
        // Without the item there is no content id to tip, so the screen closes at once.
        if (itemInfo == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(itemInfo.url);
        }
        ListView priceList = (ListView) findViewById(R.id.list);
        priceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        priceList.setAdapter(priceAdapter);
        priceList.setOnItemClickListener(this);
        loadPrices();
    }

    private void loadPrices() {
        subscriptions.add(RewardApi.getRewardPrices().subscribe(new Action1<List<Integer>>() {
            @Override
            public void call(List<Integer> result) {
                // Both lists are replaced whole, so prices and the adapter rows stay
                // index-aligned.
                prices.clear();
                prices.addAll(result);
                priceAdapter.clear();
                for (Integer cents : result) {
                    // Double division keeps the fraction: 500 shows as "5.0元" and 150 as "1.5元".
                    priceAdapter.add(cents / 100.0 + "元");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                ToastUtils.showTip(RewardPayActivity.this, R.string.load_failed);
            }
        }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"支付宝", "微信"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The price is read when the channel is chosen, using the row position
                        // captured from the click.
                        askMessage(prices.get(position), CHANNELS[which]);
                    }
                })
                .show();
    }

    private void askMessage(final int amount, final String channel) {
        RewardCommentDialogFragment dialog = new RewardCommentDialogFragment();
        dialog.setCallback(new RewardCommentDialogFragment.CommentCallback() {
            @Override
            public void onComment(String comment) {
                // A null comment ends the flow without paying; an empty string still goes on to
                // pay.
                if (comment != null) {
                    pay(amount, channel, comment);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "reward_comment");
    }

    private void pay(int amount, String channel, String message) {
        // targetId is the id of the content being tipped, taken from the item.
        PayParams params = new PayParams();
        params.amount = amount;
        params.channel = channel;
        params.targetId = itemInfo.desc;
        params.targetType = TARGET_TYPE_UGC;
        params.msg = message;
        subscriptions.add(RewardApi.createRewardOrder(params).subscribe(new Action1<String>() {
            @Override
            public void call(String charge) {
                // The boolean from ChargePayment.pay decides the outcome. true sets RESULT_OK for
                // a caller that used launchForResult and closes the screen; false keeps it open so
                // another price or channel can be tried.
                if (ChargePayment.pay(RewardPayActivity.this, charge)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showTipLong(RewardPayActivity.this, "支付未完成");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                ToastUtils.showTip(RewardPayActivity.this, R.string.load_failed);
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending price or order request, so its callbacks do not run on a destroyed
        // activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return AnalyticsEvents.PAGE_REOARD_PAY;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reward_pay;
    }
}
