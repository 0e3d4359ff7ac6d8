/*
 * Lists user profiles page by page. onCreateView reads the profile from the arguments, shows a
 * loading dialog and calls onRefresh, which asks requestPage for 20 entries starting at time 0. An
 * idle scroll resting on the last row asks for 20 more, keyed by the last profile's followTime.
 * ResponseHandler and ErrorHandler2 are Action1 callbacks that replace or append profiles or
 * report failure, and both end in hideLoading, which clears the footer, spinner and dialog.
 * Subscriptions added through addSubscription are cancelled together in onDestroy.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.RelationshipAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AccountManager2.UserAccount;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * 关注或粉丝的列表. 子类实现{@link #requestPage(String, long, int)} 方法
 * 来往远程请求数据，并用{@link ResponseHandler} 处理结果.
 */
public abstract class BaseRelationListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = BaseRelationListFragment.class.getSimpleName();
    public static final String EXTRA_USER_PROFILE = "CURRENT_USER_PROFILE";

    @InjectView(R.id.list_view)                 ListView mListView;
    @InjectView(R.id.swipe_refresh_layout)      SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.empty_hint)                TextView mListEmptyHintText;

    private BaseAdapter adapter;
    View footerView;
    /**
     * True from the idle-scroll trigger until hideLoading; it blocks repeat triggers and tells
     * hideLoading to remove the footer.
     */
    private boolean loadingMore;
    private int lastVisibleIndex;
    private int firstVisibleItem;

    protected UserProfile userProfile;
    /**
     * Backing list handed to RelationshipAdapter; ResponseHandler clears it or appends to it, and
     * loadMore reads the followTime of its last entry.
     */
    private List<UserProfile> profiles = new ArrayList<>();

    /**
     * Collects subscriptions from addSubscription so that onDestroy can cancel all of them at
     * once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_relationship, null);
        ButterKnife.inject(this, view);

        Bundle extras = getArguments();
        if (extras != null) {
            userProfile = extras.getParcelable(EXTRA_USER_PROFILE);
        }
        // A missing profile ends the host activity and skips the rest of this method.
        if (userProfile == null) {
            getActivity().finish();
            return view;
        }

        footerView = inflater.inflate(R.layout.load_more, null);
        // The footer is added before setAdapter and hidden; hideLoading removes it after each
        // load-more, and the scroll listener adds it back when the next one starts.
        mListView.setFooterDividersEnabled(false);
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        adapter = new RelationshipAdapter(getContext(), profiles);
        mListView.setAdapter(adapter);

        setupScrollListener();

        mSwipeRefreshLayout.setOnRefreshListener(this);

        showLoading();
        onRefresh();

        return view;
    }

    private void setupScrollListener() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                BaseRelationListFragment.this.firstVisibleItem = firstVisibleItem;
                int headerViewsCount = ((ListView) view).getHeaderViewsCount();
                int footerViewsCount = ((ListView) view).getFooterViewsCount();
                // Example: with adapter count 20 and rows 12 to 19 plus the footer visible, 12 + 9
                // - 0 - 1 - 1 = 19; with the footer removed, 12 + 8 - 0 - 1 - 0 = 19. Both equal
                // lastItem, so the idle check fires.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - headerViewsCount - 1
                        - footerViewsCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastItem = adapter.getCount() - 1;
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // lastItem >= 0 keeps an empty adapter from calling loadMore, which reads
                        // profiles.get(size - 1).
                        if (lastItem >= 0 && lastVisibleIndex == lastItem && !loadingMore) {
                            // The footer is re-added only if hideLoading removed it, so it is
                            // never attached twice.
                            if (mListView.getFooterViewsCount() == 0) {
                                mListView.addFooterView(footerView);
                            }
                            footerView.setVisibility(View.VISIBLE);
                            loadingMore = true;
                            loadMore();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // When offline, both the first-load dialog and the swipe spinner are cleared and nothing
        // is requested; the list keeps its current rows.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            dismissLoading();
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Time 0 is the starting cursor, and 20 is the page size used by both refresh and
        // load-more.
        requestPage(userProfile.userId, 0, 20);
    }

    private void loadMore() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            footerView.setVisibility(View.GONE);
            // Clearing loadingMore lets the next idle scroll at the bottom try again; the footer
            // is only hidden here, not removed.
            loadingMore = false;
            return;
        }

        // The next page is keyed by the followTime of the last profile shown; the scroll trigger's
        // lastItem >= 0 check is what keeps this from running on an empty adapter.
        long time = profiles.get(profiles.size() - 1).followTime;
        requestPage(userProfile.userId, time, 20);
    }

    /**
     * 加载数据.
     */
    protected abstract void requestPage(String uid, long time, int count);

    private void hideLoading() {
        // The footer is removed only after a load-more, to match the scroll listener that re-adds
        // it; the spinner and dialog are cleared for every outcome.
        if (loadingMore) {
            mListView.removeFooterView(footerView);
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
            loadingMore = false;
        }
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        dismissLoading();
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing the CompositeSubscription cancels every tracked subscription, and in
        // RxJava anything added to it later is unsubscribed immediately.
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        dismissLoading();
    }

    protected class ResponseHandler implements Action1 {

        /**
         * False for a refresh, which replaces the list; true for a load-more, which appends and
         * treats an empty page as the end of the data.
         */
        private boolean append = false;

        public ResponseHandler(boolean append) {
            this.append = append;
        }

        @Override
        public void call(Object o) {
            PBAboutUser.PBUserResponse userResponse = (PBAboutUser.PBUserResponse) o;
            handleResponse(userResponse);
        }

        public void handleResponse(PBAboutUser.PBUserResponse response) {
            // Entries for which UserProfile.fromDetailInfo returns null are skipped; if all are
            // skipped on a refresh, the list ends up empty and the empty hint stays hidden.
            if (response.getJcdataCount() > 0) {
                List<UserProfile> profiles = new ArrayList<>();
                for (PBAboutUser.PBUserDetailInfo pbUserDetailInfo : response.getJcdataList()) {
                    UserProfile profile = UserProfile.fromDetailInfo(pbUserDetailInfo);
                    if (profile != null) {
                        profiles.add(profile);
                    }
                }
                if (!append) {
                    BaseRelationListFragment.this.profiles.clear();
                }
                BaseRelationListFragment.this.profiles.addAll(profiles);
                adapter.notifyDataSetChanged();
                mListEmptyHintText.setVisibility(View.GONE);

            } else if (response.getStatus().getCode() == 0) {
                if (append) {
                    ToastUtils.showTip(getContext(), R.string.no_more_data);
                } else {
                    BaseRelationListFragment.this.profiles.clear();
                    adapter.notifyDataSetChanged();
                    mListEmptyHintText.setVisibility(View.VISIBLE);
                    mListEmptyHintText.setText(getEmptyHintResId(isCurrentUser()));
                }
            }

            // Runs after every response, so the footer, spinner and dialog are reset even when
            // nothing changed.
            hideLoading();
        }
    }

    protected class ErrorHandler2 implements Action1 {

        @Override
        public void call(Object throwable) {
            onLoadError((Throwable) throwable);
        }

        /**
         * Does the same cleanup as a response, then shows the load_failed tip; the list keeps
         * whatever rows it had.
         */
        public void onLoadError(Throwable throwable) {
            hideLoading();
            ToastUtils.showTip(getContext(), R.string.load_failed);
            Logger.error(TAG, "Load data failed: " + throwable.getMessage());
        }
    }

    private void showLoading() {
        loadingDialog = new com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog.Builder(getContext())
                .setSize(100)
                .setBackgroundColor(-1)
                .setMessage("正在加载")
                .setTextColor(-12303292)
                .build();
        loadingDialog.show();
    }

    private com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog loadingDialog;

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private boolean isCurrentUser() {
        UserAccount userAccount = AccountManager2.getUserAccount(getContext());
        // True only when the account is valid and its uid equals the shown profile's userId.
        return userAccount.isValid() && userAccount.getUid().equals(userProfile.userId);
    }

    /**
     * Returns the string resource for the empty-list hint; the flag tells whether the list belongs
     * to the signed-in user.
     */
    protected abstract int getEmptyHintResId(boolean isCurrentUser);
}
