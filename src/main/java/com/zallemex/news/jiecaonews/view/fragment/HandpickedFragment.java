package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutHeadline;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.subscribe.HandpickedFeedTask;
import com.zallemex.news.jiecaonews.net.request.CacheFlushTask;
import com.zallemex.news.jiecaonews.net.request.HeadlineRequest;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.pojo.ReminderItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.util.AdManager;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.UgcTopicDetailActivity;
import com.zallemex.news.jiecaonews.view.activity.WebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class HandpickedFragment extends BaseFeedFragment {

    private static final int BANNER_INTERVAL_MS = 3000;
    private View headerView;
    private ConvenientBanner banner;
    private ViewPager viewPager;

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
    }

    @Override
    protected void onViewInflated() {
        headerView = View.inflate(getActivity(), R.layout.head_slidepage, null);
        headerView.setTag("TLXM_NEWS_HEADVIEW_TAG");
        banner = ((ConvenientBanner) headerView.findViewById(R.id.slide_banner));
        mListView.addHeaderView(headerView);
        banner.setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (bannerItems != null && position < bannerItems.size()) {
                    onBannerClick(bannerItems.get(position));
                }
            }
        });

        getCategoryLabel();
        items = new ArrayList<FeedNewsItem>();
        adapter = new FeedListAdapter(getActivity(), items, "精选");
        mListView.setAdapter(adapter);
    }

    private List<ReminderItem> bannerItems;

    private final String bannerKey = "banner_key";

    private final String logTag2 = HandpickedFragment.class.getSimpleName();

    private void getCategoryLabel() {
        bannerItems = com.orhanobut.hawk.Hawk.get(bannerKey, new ArrayList<ReminderItem>());
        banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
                    @Override
                    public Object createHolder() {
                        return new BannerViewHolder();
                    }
                }, bannerItems
        ).setPageIndicator(new int[]{R.drawable.ic_page_indicator_normal, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
    }

    @Override
    public int getCategoryId() {
        return 11;
    }

    public void onEventBackgroundThread(EventMessage event) {
        if (event.type == 7) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onEventMainThread(EventMessage event) {
        if (event.type == 11) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsEvents.logEvent(getActivity(), "PGC_HANDPICKED_PAGE_RESUME");
            EventTracker.logEnd(getActivity(), "PGC_\u7cbe\u9009_\u8fdb\u5165\u6a21\u5757");
        }
        if (banner != null) {
            if (isVisibleToUser) {
                banner.startTurning((long) BANNER_INTERVAL_MS);
            } else {
                banner.stopTurning();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            banner.startTurning((long) BANNER_INTERVAL_MS);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            banner.stopTurning();
        }
    }

    @Override
    protected void loadData() {
        HeadlineRequest headviewRequest = new HeadlineRequest(new com.android.volley.Response.Listener<PBAboutHeadline.PBHeadlines>() {
            @Override
            public void onResponse(PBAboutHeadline.PBHeadlines result) {
                if (result != null
                        && result.getHeadlinesCount() > 0) {
                    List<ReminderItem> bannerItems = new ArrayList<>();
                    for (PBAboutHeadline.PBHeadline headline : result.getHeadlinesList()) {
                        bannerItems.add(PbItemConverter.toHeadPicItem(headline));
                    }
                    if (bannerItems.size() > 0) {
                        HandpickedFragment.this.bannerItems.clear();
                        HandpickedFragment.this.bannerItems.addAll(bannerItems);
                        com.orhanobut.hawk.Hawk.put(bannerKey, HandpickedFragment.this.bannerItems);
                        getCategoryLabel();
                    }
                }
            }
        }, null);
        ImageLoader.getRequestManager().add(headviewRequest);
    }


    @Override
    protected void refreshData() {
        super.refreshData();
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if (presenter != null && presenter.getStatus() != AsyncTask.Status
                    .FINISHED) {
                presenter.cancel(true);
            }
            HandpickedFeedTask.Builder builder = new HandpickedFeedTask.Builder(getActivity());
            builder.setLastFeedId("1,2")
                    .setCursor("true")
                    .setChannelId("1970-01-01 08:00:00")
                    .setPageSize(20).setSource(null);

            presenter = builder.build();
            presenter.setCallback(this);
            presenter.loadFeed(new Void[0]);
            ImageLoader.getRequestManager().add(new CacheFlushTask(getActivity()));
            EventTracker.logEnd(getActivity(), "PGC_\u7cbe\u9009_\u5237\u65b0");

        }
    }

    @Override
    protected void startLoadMore() {
        super.startLoadMore();
        EventTracker.logEnd(getActivity(), "PGC_\u7cbe\u9009_\u52a0\u8f7d\u66f4\u591a");
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if (presenter != null && presenter.getStatus() != AsyncTask.Status
                    .FINISHED) {
                presenter.cancel(true);
            }
            HandpickedFeedTask.Builder builder = new HandpickedFeedTask.Builder(getActivity());
            String lastPublishTime = "1970-01-01 08:00:00";
            if (items != null && items.size() > 0) {
                lastPublishTime = items.get(items.size() - 1).publishTime;
            }
            builder.setLastFeedId("1,2")
                    .setCursor("false")
                    .setChannelId(lastPublishTime)
                    .setPageSize(20).setSource(null);

            presenter = builder.build();
            presenter.setCallback(this);
            presenter.loadFeed(new Void[0]);
        }
    }

    @Override
    protected String getFeedKey() {
        return "handpicked_feed_tb";
    }

    private void onBannerClick(ReminderItem item) {
        if (item.getType() == 4) {
            UgcTopicDetailActivity.startFromId(getActivity(), item.getTitle());
        } else if (item.getType() == 5) {
            EventTracker.logEventWithPairs(getActivity(),
                    "Banner\u5916\u90e8\u94fe\u63a5\u5e7f\u544a\u70b9\u51fb", "广告ID", item.getUserId());
            Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
            intent.putExtra("url", item.getTitle());
            startActivity(intent);
        } else if (item.getType() == 1 || item.getType() == 2) {
            //新闻
            NewsListItem anonItem = new NewsListItem();
            anonItem.setCoverUrl(item.getLink());
            anonItem.setTitle(item.getTag());
            anonItem.setId(item.getTitle());
            anonItem.setSeriesName(item.getExtra());
            anonItem.setSeriesId(Long.valueOf(item.getTime()));
            if ((1 != item.getType())) {
                MusicPreferences.getInstance(getActivity()).setPlayType(275);
            }
            DetailArticle.start(getActivity(), anonItem, "Banner");
        }
    }

    @Override
    public void onFeedLoaded(List<FeedNewsItem> list, boolean fromCache) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;

        }
        if (list != null && list.size() > 0) {
            // check if receive the same data
            if (items.size() > 0) {
                FeedNewsItem firstItem = items.get(0);
                if (firstItem.id != null && firstItem.id.equals(list.get(0).id)
                        && !loadingMore && !fromCache && refreshing) {
                    showRankGuide();
                }
                if (!loadingMore) {
                    items.clear();
                }
            }


            if (!fromCache) {
                AdManager.getInstance().insertAds(logTag2, !loadingMore, list);
            }
            items.addAll(list);

        }
        adapter.notifyDataSetChanged();
        loadingMore = false;
        refreshing = false;
        stopLoading();
    }

    private void showRankGuide() {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        View mView = View.inflate(getContext(), R.layout.fragment_dialog_guide_2_hot2, null);
        mView.findViewById(R.id.go_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logEnd(getContext(),
                        "PGC_\u5237\u65b0\u65e0\u6570\u636e_\u8fdb\u5165\u7a7f\u8d8a_\u70b9\u51fb");
                if (viewPager != null && viewPager.getAdapter().getCount() >= 3) {
                    viewPager.setCurrentItem(2, true);
                }
            }
        });
        de.keyboardsurfer.android.widget.crouton.Crouton.make(getActivity(), mView, R.id.container).show();
    }


    public class BannerViewHolder implements com.bigkoo.convenientbanner.holder.Holder<ReminderItem> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, ReminderItem data) {
            ImageOptions.displayDefault(data.getDesc(), imageView);
        }
    }


}
