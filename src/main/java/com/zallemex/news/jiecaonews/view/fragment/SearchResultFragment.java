/*
 * Shows paged search results in a ListView with a load-more footer. The host SearchActivity pushes
 * pages in through showResults, and the fragment asks it for the next page through searchMore when
 * the list is scrolled to the footer and left idle. The loading flag links a loadMore request to
 * the next showResults call. That flag decides whether an empty page means no more data or no
 * results at all. A page with fewer than 20 items removes the footer, which also turns off further
 * loading.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.SearchResultAdapter;
import com.zallemex.news.jiecaonews.pojo.SearchResult;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment {

    private static final String TAG = SearchResultFragment.class.getSimpleName();

    private View loadMoreView;
    /**
     * Set true by loadMore and cleared by showResults. It blocks duplicate requests and marks an
     * empty page as the end of the data rather than a search with no results.
     */
    private boolean loading;
    /**
     * Taken from the latest showResults call and sent back with each load-more request.
     */
    private String keyword;

    public void clearResults() {
        results.clear();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static SearchResultFragment newInstance(){
        return new SearchResultFragment();
    }

    @InjectView(R.id.list_view)
    ListView mListView;

    @InjectView(R.id.no_result_hint)
    TextView mNoResultHint;

    private SearchResultAdapter adapter;
    private List<SearchResult> results = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = View.inflate(getContext(), R.layout.fragment_search_result, null);
        ButterKnife.inject(this, v);
        initListView();
        return v;
    }

    private void initListView() {
        loadMoreView = View.inflate(getActivity(), R.layout.load_more, null);
        loadMoreView.setVisibility(View.VISIBLE);
        // The footer is visible from the start and cannot be selected, so tapping it never reaches
        // the item click listener.
        mListView.addFooterView(loadMoreView, null, false);

        adapter = new SearchResultAdapter(getContext(), results);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on result rows open the article with the "搜索列表" label as its source.
                SearchResult result = (SearchResult) parent.getAdapter().getItem(position);
                DetailArticle.start(getActivity(), result.getArticleId(), "搜索列表");
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItem = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer is reached when the last visible result index equals the last adapter
                // index. For example, with 20 results, no header and one footer, seeing the footer
                // gives first+visible = 21, so the index is 21-0-1-1 = 19, which equals total 19.
                int total = adapter.getCount() - 1;
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem == total && mListView.getFooterViewsCount() > 0){
                    if(!loading) {
                        loadMore();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Headers and footers are subtracted so the value indexes results only. When the
                // last result shows but the footer does not, first+visible is 20 and the value is
                // 18, so no load starts.
                lastVisibleItem = firstVisibleItem + visibleItemCount - ((ListView) view).getHeaderViewsCount() - 1 - ((ListView) view).getFooterViewsCount();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Empties any results left over each time the host activity is created.
        clearResults();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The adapter's current count is passed along with the keyword as the starting point for the
     * next page.
     */
    protected void loadMore() {
        Logger.info(TAG, "onLoadMore...");
        loading = true;
        if(getActivity() instanceof SearchActivity){
            ((SearchActivity) getActivity()).searchMore(keyword, adapter.getCount());
        }
    }

    public void showResults(String keyword, List<SearchResult> result, boolean append) {
        // Results that arrive while there is no view are dropped.
        if(getView() == null) return;
        this.keyword = keyword;
        // An empty page during a load-more only shows a no-more-data tip. Otherwise it is a search
        // with no results, so the hint appears, the list empties and the footer is removed.
        if(result == null || result.size() == 0) {
            if(loading) {
                loading = false;
                ToastUtils.showTip(getContext(), R.string.no_more_data2);
            } else {
                mNoResultHint.setVisibility(View.VISIBLE);
                results.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                mListView.removeFooterView(loadMoreView);
            }
            return;
        }
        // A page shorter than 20 ends paging by removing the footer. A full page of 20 puts the
        // footer back if an earlier short page removed it.
        if(result.size() < 20) {
            mListView.removeFooterView(loadMoreView);
        } else if(mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(loadMoreView, null, false);
        }
        loading = false;
        mNoResultHint.setVisibility(View.GONE);
        // Appended pages extend the list. A fresh search replaces it and scrolls back to the top.
        if(append) {
            results.addAll(result);
        } else {
            results.clear();
            results.addAll(result);
            mListView.smoothScrollToPosition(0);
        }
        adapter.notifyDataSetChanged();
    }
}
