/*
 * Shows a pull-to-refresh list of series fetched from the REST service, and opens SeriesActivity
 * for a tapped row. refresh() checks the network and then runs SeriesLoadTask, which fetches in
 * the background and, on the UI thread, replaces the contents of dataList, passes the list to
 * ListenerRegistry, redraws the adapter and stops the spinner. dataList and the adapter are
 * created in onCreateView before the first refresh, because the task's result step writes into
 * them. The fragment is on the EventBus from onCreate to onDestroy, where a type-1 message jumps
 * the list to the top, and it is a ListenerRegistry listener only between onResume and onPause, so
 * outside data changes redraw rows only while it is in the foreground.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.SeriesDiscoverListAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.SeriesActivity;

import java.util.ArrayList;
import java.util.List;

public class SeriesFragment extends Fragment implements ListenerRegistry.OnDataChangeListener, ScrollableFragment {

    private static final String logTag = SeriesFragment.class.getSimpleName();

    private ListView listView; private SwipeRefreshLayout refreshLayout;
    private ArrayList<PBAboutSeries.PBSeries> dataList; private SeriesDiscoverListAdapter adapter;
    private SeriesLoadTask seriesLoadTask;

    /**
     * Only event type 1 is acted on; any other type is ignored.
     */
    public void onEvent(EventMessage event) {
        if (event.type == 1) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series, null);
        listView = (ListView) view.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        listView.setHeaderDividersEnabled(false);       // disable divider between header and list item

        listView.setOnItemClickListener(itemClickListener);

        dataList = new ArrayList<>();
        adapter = new SeriesDiscoverListAdapter(getActivity(), dataList);
        listView.setAdapter(adapter);

        // The spinner is turned on by hand because a programmatic refresh() does not trigger the
        // swipe gesture's indicator.
        refreshLayout.setRefreshing(true);
        refresh();
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The analytics event is sent on each switch to visible, not only the first.
        if (isVisibleToUser) {
            EventTracker.logEnd(getActivity(), "PGC_系列_进入模块");
        }
    }

    public void refresh() {
        EventTracker.logEnd(getActivity(), "PGC_系列_刷新");
        // Without a network no task is started, and the spinner is stopped here, since no task
        // will stop it.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            refreshLayout.setRefreshing(false);
            return;
        }

        seriesLoadTask = new SeriesLoadTask();
        seriesLoadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null if onResume runs before a view was created; otherwise rows are
        // redrawn in case shared data changed while paused.
        if (adapter != null) adapter.notifyDataSetChanged();
        ListenerRegistry.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ListenerRegistry.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
        ToastUtils.dismissTip();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (dataList != null && dataList.size() > 0) {
                // ListView positions count header views, so they are removed to get the dataList
                // index; with one header, a tap at position 1 maps to index 0.
                position = position - ((ListView) parent).getHeaderViewsCount();
                PBAboutSeries.PBSeries series = dataList.get(position);
                if (series != null) {
                    Intent intent = new Intent(getActivity(), SeriesActivity.class);
                    intent.putExtra("seriesId", series.getId());
                    intent.putExtra("seriesName", series.getName());
                    startActivity(intent);
                }
            }
        }
    };

    class SeriesLoadTask extends TimeoutTask<Void, Void, List<PBAboutSeries.PBSeries>> {
        @Override
        protected List<PBAboutSeries.PBSeries> doInBackground(Void... params) {
            List<PBAboutSeries.PBSeries> seriesList = null;
            PBAboutSeries.PBSeriesList seriesListResult = null;

            // Any exception from the fetch is only logged, so the task returns null rather than
            // failing.
            try {
                seriesListResult  = RestPool.getApiService().fetchSeriesList();
            } catch (Exception e) {
                Logger.warn(logTag, "get series list failed");
            }

            if (seriesListResult != null) {
                seriesList = seriesListResult.getSeriesListList();
            }

            return seriesList;
        }

        @Override
        protected void onPostExecute(List<PBAboutSeries.PBSeries> seriesList) {
            // A null or empty result leaves the previously shown items in place instead of
            // clearing the list.
            if (seriesList != null && seriesList.size() > 0) {
                SeriesFragment.this.dataList.clear();
                SeriesFragment.this.dataList.addAll(seriesList);
                ListenerRegistry.getInstance().updateSeriesList(seriesList);
                SeriesFragment.this.adapter.notifyDataSetChanged();
            }
            // The spinner is stopped whether or not data arrived.
            refreshLayout.setRefreshing(false);
            super.onPostExecute(seriesList);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task never reaches onPostExecute, so the spinner is stopped here too.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDataChanged(long id) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToTopAndRefresh() {
        // Without a view yet there is nothing to scroll or refresh, so the call does nothing.
        if (listView != null) {
            listView.smoothScrollToPosition(0);
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }
}
