/*
 * Shows the details of one reward item: the rewarder's avatar, a congratulation sentence with the
 * target's nickname in red, and a link to the invite screen. start stores the item in a static
 * field and then launches this screen. onCreate reads that field, so start must be called first;
 * with no item the screen closes immediately. The invite link is hidden for user types other than
 * 1, and onResume sets up the action bar and the toolbar title.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

public class RewardContentActivity extends BaseActivity {
    // Set by start() right before the activity is launched
    private static RewardItem rewardItem;

    TextView amountText;
    TextView tipText;
    TextView inviteMoreText;
    ImageView avatarView;

    public static void start(Context context, RewardItem item) {
        // Assigned before startActivity so the field is set by the time onCreate reads it.
        rewardItem = item;
        Intent intent = new Intent(context, RewardContentActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips every view lookup, so no field is used without an item.
        if (rewardItem == null) {
            finish();
            return;
        }
        amountText = (TextView) findViewById(R.id.amount);
        tipText = (TextView) findViewById(R.id.tip);
        inviteMoreText = (TextView) findViewById(R.id.invite_more);
        avatarView = (ImageView) findViewById(R.id.avatar);

        // Logs an analytics event naming this screen as the entry point, then opens the invite
        // screen.
        inviteMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logEventWithPairs(RewardContentActivity.this, "邀请_邀请码获取页_进入", "入口", "打赏详情");
                InviteFriendsActivity.start(RewardContentActivity.this);
            }
        });

        // The avatar always comes from the rewarder's icon field.
        ImageOptions.display(rewardItem.rewarder.icon, avatarView, ImageOptions.circleOptions());

        // 0xFFFF0000 is opaque red in ARGB; the same span is applied in whichever branch runs.
        ForegroundColorSpan color = new ForegroundColorSpan(0xFFFF0000);

        SpannableStringBuilder builder;
        // rewardType 3 selects the first sentence; any other value selects the second.
        if (rewardItem.rewardType == 3) {
            builder = new SpannableStringBuilder("祝贺你在邀请【"
                    + rewardItem.target.nickname + "】事件中的出色表现，以资鼓励，么么哒～");
            // The opening bracket sits at index 6 and the end index is exclusive, so both brackets
            // and the nickname turn red; for the nickname "ab" the span is 6 to 10.
            builder.setSpan(color, 6, 8 + rewardItem.target.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder = new SpannableStringBuilder("祝贺你成功使用【"
                    + rewardItem.target.nickname + "】的邀请码，以资鼓励，么么哒~");
            // Here the bracket is at index 7, so for the nickname "ab" the span runs from 7 to 11
            // and again covers both brackets.
            builder.setSpan(color, 7, 9 + rewardItem.target.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipText.setText(builder);
        // Same user-type rule as the wallet screen: only type 1 keeps the invite link.
        if (AppSettings.getInstance(this).getUserType() != 1) {
            findViewById(R.id.invite_more).setVisibility(View.GONE);
        }
    }

    @Override
    protected String getPageName() {
        return RewardContentActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reward_content;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume; the up arrow is turned into finish by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("赏金");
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
}
