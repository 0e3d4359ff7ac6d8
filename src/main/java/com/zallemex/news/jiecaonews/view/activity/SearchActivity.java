package com.zallemex.news.jiecaonews.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.SearchApi;
import com.zallemex.news.jiecaonews.cache.KeywordCache;
import com.zallemex.news.jiecaonews.pojo.SearchResult;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.SearchView;
import com.zallemex.news.jiecaonews.view.fragment.SearchMainFragment;
import com.zallemex.news.jiecaonews.view.fragment.SearchResultFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Search screen: the keyword page (history and hot words) until a search runs, then the results.
 * Clearing the search text goes back to the keyword page.
 */
public class SearchActivity extends BaseActivity {

    private SearchMainFragment mainFragment;
    private SearchResultFragment resultFragment;
    private SearchView searchView;
    private Subscription searchSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mainFragment = SearchMainFragment.newInstance();
            resultFragment = SearchResultFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.container, resultFragment, "result")
                    .add(R.id.container, mainFragment, "main")
                    .hide(resultFragment)
                    .commit();
        } else {
            mainFragment = (SearchMainFragment) fm.findFragmentByTag("main");
            resultFragment = (SearchResultFragment) fm.findFragmentByTag("result");
        }

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.QueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query.trim());
                return false;
            }
        });
        searchView.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    showMain();
                }
            }
        });
    }

    public void search(String keyword) {
        KeywordCache.addKeyword(keyword).subscribe();
        searchView.setQuery(keyword, false);
        searchView.clearFocus();
        getSupportFragmentManager().beginTransaction().hide(mainFragment).show(resultFragment).commit();
        getSupportFragmentManager().executePendingTransactions();
        load(keyword, 0, false);
    }

    public void searchMore(String keyword, int offset) {
        load(keyword, offset, true);
    }

    private void load(final String keyword, int offset, final boolean append) {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        Observable<List<SearchResult>> request = SearchApi.searchArticles(keyword, offset);
        searchSubscription = request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SearchResult>>() {
                    @Override
                    public void call(List<SearchResult> results) {
                        resultFragment.showResults(keyword, results, append);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtils.showTip(SearchActivity.this, R.string.load_failed);
                        if (append) {
                            resultFragment.showResults(keyword, new ArrayList<SearchResult>(), true);
                        }
                    }
                });
    }

    private void showMain() {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        resultFragment.clearResults();
        getSupportFragmentManager().beginTransaction().hide(resultFragment).show(mainFragment).commit();
        mainFragment.loadSearchHistory();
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
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return SearchActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }
}
