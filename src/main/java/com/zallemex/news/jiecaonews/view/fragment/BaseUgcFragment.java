/*
 * Base for lists of UgcContentItem rows shown through a UgcFeedAdapter. It records the last
 * visible row on scroll and calls onLoadMore when an idle scroll rests on the last row while
 * loading is false. Refresh, item click, load-more and onRefreshRequested are empty hooks for
 * subclasses. EventBus events of type 1 scroll to the top; background events of type 3 patch one
 * item in place and type 2 requests a full refresh, both handled on the UI thread.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheManager;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.view.JiecaoSwipeRefreshLayout;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;

import java.util.List;

/**
 * The base fragment for ugc lists.
 */
public class BaseUgcFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, ScrollableFragment {

    /**
     * Guards onLoadMore: while true, reaching the bottom does nothing, and hideLoading resets it.
     */
    protected boolean loading;
    protected View footerView;
    @InjectView(R.id.listview)
    ListView mListView;
    @InjectView(R.id.swipe_refresh_layout)
    JiecaoSwipeRefreshLayout mSwipeRefreshLayout;

    public List<UgcContentItem> items;
    protected UgcFeedAdapter adapter;
    protected int lastVisibleIndex;
    protected int firstVisibleItem;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    protected CacheManager contentCache;
    protected PBAboutUGCMoment.PBUGCMomentResponse response;

    public void onEvent(EventMessage evtMsg) {
        if (evtMsg.type == 1) {
            scrollToTop();
        }
    }

    public void scrollToTop() {
        mListView.setSelection(0);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            BaseUgcFragment.this.firstVisibleItem = firstVisibleItem;
            int headerViewsCount = ((ListView) view).getHeaderViewsCount();
            int footerViewsCount = ((ListView) view).getFooterViewsCount();

            // Example: 13 items with rows 5 to 12 and one footer visible give 5 + 9 - 0 - 1 - 1 =
            // 12, which matches itemsLastIndex when the scroll stops.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - headerViewsCount - 1
                    - footerViewsCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int itemsLastIndex = adapter.getCount() - 1;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (lastVisibleIndex == itemsLastIndex) {
                        if (!loading) { // While it is loading more data, don't emit
                            onLoadMore();
                        }
                    }
                    break;
            }
        }
    };

    protected void onLoadMore() {

    }

    protected void hideLoading() {
        loading = false;
        mSwipeRefreshLayout.setRefreshing(false);
        // footerView must be non-null by the time this runs, because it is hidden unconditionally.
        footerView.setVisibility(View.GONE);
    }

    public void updateItem(UgcContentItem item) {
        // Linear search by id: the first item with a non-null, equal id takes the new values in
        // place through copyFrom, so the object the list already holds changes. No match leaves
        // items untouched, and callers redraw afterwards.
        for (UgcContentItem it : items) {
            if (it.id != null && it.id.equals(item.id)) {
                it.copyFrom(item);
                break;
            }
        }
    }

    protected void onRefreshRequested() {

    }

    @Override
    public void scrollToTopAndRefresh() {
        if (mListView != null) {
            mListView.smoothScrollToPosition(0);
            // setRefreshing(true) only shows the spinner and does not invoke the listener, so
            // onRefresh is called directly.
            mSwipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    public void onEventBackgroundThread(final EventMessage evt) {
        // EventBus calls onEventBackgroundThread off the main thread, so the item update and the
        // adapter notification are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (evt.type == 3) {
                    // Type 3 carries the changed UgcContentItem in content.
                    updateItem(evt.content);
                    adapter.notifyDataSetChanged();
                } else if (evt.type == 2) {
                    // refresh the whole page.
                    onRefreshRequested();
                }
            }
        });
    }
}
