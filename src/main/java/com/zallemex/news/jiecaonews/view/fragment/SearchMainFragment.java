/*
 * Builds the search start page as a ListView. A header holds the hot-keyword chips and the history
 * title with its clear action, and the rows are past keywords from KeywordCache. Hot keywords come
 * from SearchApi and are observed on the main thread, and that subscription is dropped in
 * onDestroyView. Tapping a chip or a history row calls startSearch, which hands the keyword to the
 * host SearchActivity. Clearing or deleting history goes through KeywordCache and then refreshes
 * the list.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.SearchApi;
import com.zallemex.news.jiecaonews.cache.KeywordCache;
import com.zallemex.news.jiecaonews.pojo.SearchHotKeyword;
import com.zallemex.news.jiecaonews.view.activity.SearchActivity;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class SearchMainFragment extends Fragment{

    private View searchHistoryContainer;
    private View clearHistoryView;
    private FlowLayout hotKeywordsContainer;
    private KeywordHistoryAdapter adapter;
    /**
     * Kept so onDestroyView can unsubscribe, which stops callbacks that would touch views of a
     * destroyed layout.
     */
    private rx.Subscription hotKeywordsSubscription;

    public static SearchMainFragment newInstance(){
        return new SearchMainFragment();
    }

    @InjectView(R.id.list_view)
    ListView mListView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_main,null);

        ButterKnife.inject(this, v);
        // The header is added before loadSearchHistory sets an adapter, which older ListView
        // versions require. The list then has its header, rows and listener in place before hot
        // keywords arrive.
        initListView();
        initHeaderView();
        loadSearchHistory();
        loadHotKeywords();
        return v;
    }

    @Override
    public void onDestroyView() {
        if(hotKeywordsSubscription != null) {
            hotKeywordsSubscription.unsubscribe();
            hotKeywordsSubscription = null;
        }
        super.onDestroyView();
    }

    private void initListView() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the ListView's header-wrapping adapter, so its getItem
                // maps the raw position past the header row to the right keyword.
                String keyword = (String) parent.getAdapter().getItem(position);
                startSearch(keyword);
            }
        });
    }

    private void initHeaderView() {
        View headerViewContainer = View.inflate(getActivity(), R.layout.layout_search_hot_keywords, null);
        hotKeywordsContainer = (FlowLayout) headerViewContainer.findViewById(R.id.hot_keywords_container);
        searchHistoryContainer = headerViewContainer.findViewById(R.id.search_history_container);
        clearHistoryView = headerViewContainer.findViewById(R.id.clear_search_history);
        // Hidden until hot keywords arrive, and it stays hidden if the request fails.
        hotKeywordsContainer.setVisibility(View.GONE);
        // isSelectable false means taps on the header do not reach the item click listener.
        mListView.addHeaderView(headerViewContainer, null, false);

        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the cache is cleared the history is reloaded, so the history section hides
                // once the list is empty.
                KeywordCache.clearKeywords().subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onCleared((Boolean) o);
                    }

                    public void onCleared(Boolean aVoid) {
                        loadSearchHistory();
                    }
                });
            }
        });
    }

    private void loadHotKeywords() {
        // observeOn moves the result to the main thread because the callback inflates and adds
        // views.
        hotKeywordsSubscription = SearchApi.getHotKeywords()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onHotKeywords((List) o);
                    }

                    public void onHotKeywords(List<SearchHotKeyword> keywords) {
                        hotKeywordsContainer.setVisibility(View.VISIBLE);

                        // Each keyword gets its own inflated chip, appended to the FlowLayout.
                        // Tapping a chip searches that keyword.
                        for(final SearchHotKeyword keyword : keywords) {
                            View hotKeywordView = View.inflate(getContext(), R.layout.layout_search_hot_keyword_item, null);
                            TextView title = (TextView) hotKeywordView.findViewById(R.id.title);

                            title.setText(keyword.word);
                            hotKeywordView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startSearch(keyword.word);
                                }
                            });
                            hotKeywordsContainer.addView(hotKeywordView);
                        }
                    }
                }, new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    private void startSearch(String keyword) {
        // Searching works only when the host is a SearchActivity. Otherwise the tap does nothing.
        if(getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).search(keyword);
        }
    }

    public void loadSearchHistory() {
        KeywordCache.getKeywords().subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                onHistoryLoaded((List) o);
            }

            public void onHistoryLoaded(List<String> keywords) {
                // A null or empty history hides the history title. The adapter is still set, and
                // it then reports zero rows.
                if(keywords == null || keywords.size() == 0) {
                    searchHistoryContainer.setVisibility(View.GONE);
                } else {
                    searchHistoryContainer.setVisibility(View.VISIBLE);
                }

                // Each reload builds a new adapter around the returned list, replacing the
                // previous one.
                adapter = new KeywordHistoryAdapter(keywords);
                mListView.setAdapter(adapter);
            }
        });
    }

    private class KeywordHistoryAdapter extends BaseAdapter {
        private List<String> keywords;

        public KeywordHistoryAdapter(List<String> keywords) {
            this.keywords = keywords;
        }

        @Override
        public int getCount() {
            return keywords == null ? 0 : keywords.size();
        }

        @Override
        public Object getItem(int position) {
            return keywords == null ? null : keywords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the tag holder, so the same convertView can serve different
         * positions over time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            KeywordViewHolder holder = null;

            if(convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.layout_search_history_keyword_item, null);
                holder = new KeywordViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (KeywordViewHolder)convertView.getTag();
            }

            holder.title.setText(keywords.get(position));
            // The delete listener is set again on every bind because a recycled row needs the
            // position it now shows.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyword is removed from the in-memory list first, and the removed string
                    // is passed to the cache. For history [a, b, c], deleting row 2 removes "c",
                    // and the list redraws as [a, b] once the cache reports back.
                    KeywordCache.removeKeyword(keywords.remove(position)).subscribe(new rx.functions.Action1() {
                        @Override
                        public void call(Object o) {
                            onRemoved((Boolean) o);
                        }

                        public void onRemoved(Boolean aVoid) {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            return convertView;
        }

    }

    class KeywordViewHolder {
        @InjectView(R.id.title)
        public TextView title;
        @InjectView(R.id.delete)
        public View delete;

        public KeywordViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
