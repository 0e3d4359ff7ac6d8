/*
 * Lists the users someone follows by filling in the hooks of BaseRelationListFragment. Page
 * requests go to UserApi.getFollowList, the action bar gets the following title, and the
 * empty-list hint depends on whether the list belongs to the current user. newInstance stores the
 * profile in the arguments bundle under CURRENT_USER_PROFILE, which Android keeps across fragment
 * re-creation.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.pojo.UserProfile;

public class FollowingListFragment extends BaseRelationListFragment {

    public static FollowingListFragment newInstance(UserProfile profile) {
        FollowingListFragment fragment = new FollowingListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CURRENT_USER_PROFILE", profile);
        fragment.setArguments(bundle);
        return  fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (abar != null) {
            abar.setTitle("关注");
        }
    }

    /**
     * Each page request is registered through addSubscription. ResponseHandler is told whether the
     * timestamp is positive, which separates a request at timestamp 0 or below from later ones.
     */
    @Override
    protected void requestPage(String userId, long timestamp, int limit) {
        addSubscription(UserApi.getFollowList(userId, timestamp, limit)
                .subscribe(new ResponseHandler(timestamp > 0), new ErrorHandler2()));
    }

    /**
     * Selects the hint for the viewer's own following list or for another user's list.
     */
    @Override
    protected int getEmptyHintResId(boolean isCurrentUser) {
        return isCurrentUser ? R.string.my_follow_list_empty_hint : R.string.other_follow_list_empty_hint;
    }

}
