/*
 * Binds MyWalletActivity's view fields and click handlers from a view source, and clears them
 * again. inject looks up each id with findRequiredView, assigns four fields, and wires the invite
 * and withdraw views to toInvideFriends and handleWithdraw. reset nulls the same four fields.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class MyWalletActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final MyWalletActivity target, Object source) {
        // The description string is what ButterKnife reports when a required view is missing from
        // the source.
        target.mBalanceTextView = (TextView) finder.findRequiredView(source, R.id.balance, "field 'mBalanceTextView'");
        target.mBalanceContainer = finder.findRequiredView(source, R.id.balance_container, "field 'mBalanceContainer'");
        target.mBalancePlaceHolder = finder.findRequiredView(source, R.id.balance_placeholder, "field 'mBalancePlaceHolder'");
        target.mToInviteFriendsActivity = finder.findRequiredView(source, R.id.to_invide_friends, "field 'mToInviteFriendsActivity' and method 'toInvideFriends'");
        target.mToInviteFriendsActivity.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        target.toInvideFriends();
                    }
                });
        // The withdraw view gets a listener but no field, so reset has nothing to clear for it.
        finder.findRequiredView(source, R.id.withdraw, "method 'handleWithdraw'").setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        target.handleWithdraw();
                    }
                });
    }

    public static void reset(MyWalletActivity target) {
        target.mBalanceTextView = null;
        target.mBalanceContainer = null;
        target.mBalancePlaceHolder = null;
        target.mToInviteFriendsActivity = null;
    }
}
