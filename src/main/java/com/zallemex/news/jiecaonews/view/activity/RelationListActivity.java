/*
 * Hosts a following or follower list fragment for a user profile passed in the launching intent.
 * start packs the profile under "CURRENT_USER_PROFILE" and the list type under EXTRA_LIST_TYPE.
 * onCreate reads them back, picks FollowingListFragment for TYPE_FIRST or FollowerListFragment for
 * TYPE_SECOND, places it in R.id.container and enables the up arrow.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.view.fragment.BaseRelationListFragment;
import com.zallemex.news.jiecaonews.view.fragment.FollowerListFragment;
import com.zallemex.news.jiecaonews.view.fragment.FollowingListFragment;

public class RelationListActivity extends BaseActivity {

    public static final String EXTRA_LIST_TYPE = "LIST_TYPE";
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        UserProfile userProfile = intent.getParcelableExtra("CURRENT_USER_PROFILE");
        // -1 is the default that marks a missing list type.
        int listType = intent.getIntExtra(EXTRA_LIST_TYPE, -1);
        // finish only closes the screen once onCreate returns, so the code below still runs; with
        // type -1 neither case matches and no fragment is added.
        if (userProfile == null || listType == -1) {
            finish();
        }
        BaseRelationListFragment fragment = null;
        // Any value other than the two constants leaves fragment null and the container empty.
        switch (listType) {
            case TYPE_FIRST:
                fragment = FollowingListFragment.newInstance(userProfile);
                break;
            case TYPE_SECOND:
                fragment = FollowerListFragment.newInstance(userProfile);
                break;
        }
        if (fragment != null) {
            // replace removes any fragment already in the container before adding the new one.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    @Override
    protected String getPageName() {
        return RelationListActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_relationship_list;
    }

    /**
     * listType should be TYPE_FIRST or TYPE_SECOND; any other value shows an empty screen.
     */
    public static void start(Context context, UserProfile userProfile, int listType) {
        Intent intent = new Intent(context, RelationListActivity.class);
        intent.putExtra("CURRENT_USER_PROFILE", userProfile);
        intent.putExtra(EXTRA_LIST_TYPE, listType);
        context.startActivity(intent);
    }
}
