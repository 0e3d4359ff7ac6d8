/*
 * Shows the user's messages in a pull-to-refresh ListView. The list is first filled from a cached
 * protobuf page, then refreshed from the API each time the page becomes visible. Refresh and
 * load-more both run a MessagesTask: it fetches 20 messages in the background, overwrites the
 * cache, converts each protobuf message to an ArticleBase and adds it to the shared messages list
 * that the adapter shows. A refresh clears the list first, while LoadMoreTask keeps it. The
 * fetching and loadingMore flags and the single currentTask keep loads from overlapping, and
 * onPause cancels the running task and resets the indicators.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cache.store.CacheMgr;
import com.google.protobuf.InvalidProtocolBufferException;
import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.MessageListAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.pojo.message.ArticleBase;
import com.zallemex.news.jiecaonews.pojo.message.ArticleInfo;
import com.zallemex.news.jiecaonews.pojo.message.ArticlePraiseMsgItem;
import com.zallemex.news.jiecaonews.pojo.message.TimedRecord;
import com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.RewardContentActivity;
import com.zallemex.news.jiecaonews.view.activity.SendCommentActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessageFragment extends Fragment implements ScrollableFragment {
    /**
     * Key for the raw bytes of the last fetched page: onViewCreated reads it and fetchMessages
     * writes it.
     */
    public static final String MESSAGE_CACHE_KEY = "CACHE_MESSAGE";
    /**
     * Lowest footerIndex (adapter.getCount() - 1) at which reaching the bottom starts load-more.
     * An adapter count of 20, one full page, gives 19 and passes; a count of 12 gives 11 and never
     * loads more.
     */
    private static final int LOAD_MORE_MIN_COUNT = 19;
    private static final int FOOTER_VIEW_TYPE = 4;
    private final String TAG = MessageFragment.class.getSimpleName();
    private ListView listView;
    private List<ArticleBase> messages = new ArrayList<ArticleBase>();
    private MessageListAdapter adapter;
    /**
     * Updated in onScroll and compared with footerIndex when scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * True from loadMoreMessages until showMessages or onPause clears it; the scroll listener
     * starts no second load-more while it is set.
     */
    private boolean loadingMore;
    private View loadMoreView;
    /**
     * Most recently started task, refresh or load-more; refreshMessages cancels and replaces it,
     * and onPause cancels it.
     */
    private MessagesTask currentTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    /**
     * Set in fetchMessages and cleared in showMessages or onPause; scrollToTopAndRefresh skips
     * starting a refresh while it is true.
     */
    private boolean fetching;
    private Toolbar toolbar;

    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message, null);
        // The toolbar belongs to the host activity; setUserVisibleHint clears its title.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        listView = (ListView) root.findViewById(R.id.list_view);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1,
                R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);

        // The footer is attached before setAdapter and kept hidden; only loadMoreMessages makes it
        // visible.
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        listView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);
        listView.setFooterDividersEnabled(false);

        emptyView = root.findViewById(R.id.empty);

        // The adapter gets the fragment's own list instance, so the tasks change messages directly
        // and then call notifyDataSetChanged. The list is a field that outlives the view, so a
        // recreated view may start with items already in it, which is why the empty view is hidden
        // here.
        adapter = new MessageListAdapter(messages);
        adapter.setMessages(messages);
        if (!messages.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh also clears the app's push notifications before reloading.
                MiPushClient.clearNotification(getActivity());
                refreshMessages();
            }
        });

        //点击评论，显示回复、进入原文、取消选项
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long rowId) {
                // Rejects taps past the last message, such as the load-more footer row.
                if (position >= messages.size()) {
                    return;
                }
                ArticleBase msgItem = messages.get(position);
                if (msgItem instanceof UserArticleInfo) {
                    UserArticleInfo articleInfo = ((UserArticleInfo)msgItem);
                    // Level 1 opens the user-content view with coverUrl, levels 3 and 4 open
                    // reward content, and any other level does nothing.
                    if (articleInfo.level == 1) {
                        UgcContentActivity.createView(getActivity(), ((UserArticleInfo) msgItem).coverUrl, "消息中心");
                    } else if (articleInfo.level == 3 || articleInfo.level == 4) {
                        RewardContentActivity.start(getActivity(), RewardItem.fromEntity(articleInfo));
                    }
                } else if (msgItem instanceof ArticleInfo) {

                } else {
                    // Any item that is neither UserArticleInfo nor ArticleInfo gets a reply /
                    // open-article / cancel dialog, themed to match night mode.
                    int theme = SettingsManager.getInstance().isNightMode() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), theme).create();
                    // show() comes before setContentView because AlertDialog installs its own
                    // layout when first shown; setting the window content afterwards keeps the
                    // custom layout.
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setContentView(R.layout.dialog_comment_message_click);
                    //去掉背景变暗
                    window.setFlags(
                            ~WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    window.setAttributes(lp);
                    //获得当前帐号id
                    AccountManager2.UserAccount registry = AccountManager2.getUserAccount(getActivity());
                    String id = registry.getUid();
                    if (messages.size() != 0) {
                        // Items in this branch are taken to be ArticlePraiseMsgItem; the cast
                        // throws for any other ArticleBase subtype.
                        final ArticlePraiseMsgItem msgPraiseItem = (ArticlePraiseMsgItem) messages.get(position);
                        //根据id判断是否显示回复
                        if(!TextUtils.isEmpty(id)) {
                            // Reply is hidden on the user's own messages; an empty uid skips this
                            // check and leaves reply visible.
                            if (id.equals(msgPraiseItem.userId)) {
                                window.findViewById(R.id.reply).setVisibility(View.GONE);
                            }
                        }
                        // Message types 4, 6 and 8 also hide reply, whoever sent them.
                        if (msgPraiseItem.msgType == 4 || msgPraiseItem.msgType == 8
                                || msgPraiseItem.msgType == 6) {
                            window.findViewById(R.id.reply).setVisibility(View.GONE);
                        }

                        window.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Only TimedRecord items open the comment composer; for any other
                                // item the tap just closes the dialog.
                                if(msgPraiseItem instanceof TimedRecord){
                                    //回复进入评论发送界面
                                    SendCommentActivity.start(getActivity(), (TimedRecord) msgPraiseItem);
                                }
                                dialog.dismiss();
                            }
                        });
                        //进入原文
                        window.findViewById(R.id.to_artical).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ArticlePraiseMsgItem item = msgPraiseItem;
                                // Types 1 and 4 open the article detail, types 5 to 8 open the
                                // user-content view with articleId, and any other type only closes
                                // the dialog.
                                switch (item.msgType) {
                                    case 1:
                                    case 4:
                                        DetailArticle.start(getActivity(), item.articleId);
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        UgcContentActivity.createView(getActivity(), item.articleId, "消息中心");
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }

        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The cache fills the list only while it is empty, so items kept from an earlier view
            // are not added twice.
            byte[] messageCache = CacheMgr.read(MESSAGE_CACHE_KEY, null);
            if (messageCache != null && this.messages.isEmpty()) {
                PBAboutMsg.PBMsgs messages = PBAboutMsg.PBMsgs.parseFrom(messageCache);
                if (messages != null) {
                    for (PBAboutMsg.PBMsg msg : messages.getMsgList()) {
                        ArticleBase item = PbItemConverter.toBaseMessageItem(msg);
                        if (item != null) {
                            this.messages.add(item);
                        }
                    }
                    // adapter is set in onCreateView, which runs before this callback, so this
                    // branch refreshes the list and hides the empty view.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    }
                }

            }
        } catch (InvalidProtocolBufferException e) {
            // A cache that fails to parse is only logged; the list stays as it was until the next
            // fetch.
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            EventTracker.logEnd(getActivity(), "提醒");
            // Every time the page becomes visible it reloads. refreshMessages does nothing while
            // getView() is null, which covers calls made before the view exists.
            refreshMessages();
        }
        // Runs on every visibility change, visible or not.
        if (toolbar != null)
            toolbar.setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logEvent(getActivity(), "MESSAGE_PAGE_RESUME");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flags and both indicators are reset together with the cancel, so a later refresh or
        // scroll to the bottom can start a new load.
        if (currentTask != null) {
            currentTask.cancel(true);
            fetching = false;
            loadingMore = false;
            swipeRefreshLayout.setRefreshing(false);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    private void refreshMessages() {
        // Null before onCreateView and after the view is destroyed; nothing is fetched then.
        if (getView() != null) {
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                ToastUtils.showNetworkError(getActivity());
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                // A refresh replaces any running task, including a load-more in progress.
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                currentTask = new MessagesTask();
                // Refresh always asks for the first page with this fixed anchor time and flag
                // "true"; load-more passes the oldest item's time and "false".
                currentTask.executeCompat("1970-01-01 08:00:00", "true");
            }
        }
    }

    private void loadMoreMessages() {
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            // Offline, only the swipe indicator is reset. loadingMore stays false, so a later
            // scroll to the bottom can retry.
            swipeRefreshLayout.setRefreshing(false);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
            loadingMore = true;
            currentTask = new LoadMoreTask();
            String timestamp = "1970-01-01 08:00:00";
            // The next page is anchored on the oldest loaded item's time. An empty list
            // falls back to the refresh anchor.
            if (messages != null && messages.size() > 0) {
                timestamp = messages.get(messages.size() - 1).time;
            }
            currentTask.executeCompat(timestamp, "false");
        }
    }

    private void ignoreAllMessages() {
        if (!messages.isEmpty()) {
            try {
                RestPool.getApiService().clearMessages(messages.get(0).id, new Callback<PBAboutStatus.PBCommonStatus>() {

                    @Override
                    public void success(PBAboutStatus.PBCommonStatus pbCommonStatus, Response response) {
                        handleStatus(pbCommonStatus, response);
                    }

                    public void handleStatus(PBAboutStatus.PBCommonStatus pbCommonStatus, Response response) {
                        Logger.debug(TAG, "ignore message result, status=" + pbCommonStatus.getStatus() + ",msg=" + pbCommonStatus.getMsg());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Logger.warn(TAG, "failed to ignore message:" + retrofitError.getMessage());
                    }
                });
            } catch (Exception e) {
                Logger.debug(TAG, "failed to ignore messages:" + e.getMessage());
            }
        }
    }

    /**
     * Takes params {anchorTime, flag} and passes both straight to getMessages. Whether the result
     * replaces or extends the list depends on clearOnLoad.
     */
    private class MessagesTask extends TimeoutTask<String, Void, List<ArticleBase>> {

        boolean clearOnLoad = true;

        @Override
        protected List<ArticleBase> doInBackground(String... params) {
            return fetchMessages(params);
        }

        @Override
        protected void onPostExecute(List<ArticleBase> messages) {
            showMessages(messages);
        }

        protected List<ArticleBase> fetchMessages(String... params) {
            List<ArticleBase> items = new ArrayList<ArticleBase>();
            // With fewer than two params it returns an empty list without setting fetching, and
            // showMessages treats that as no results.
            if (params == null || params.length < 2) {
                return items;
            }
            fetching = true;
            try {
                // Blocking call on the background thread with a fixed page size of 20, the size
                // that LOAD_MORE_MIN_COUNT is set against.
                PBAboutMsg.PBMsgs messages = RestPool.getApiService().getMessages(params[0], params[1], 20, 1);
                if (messages != null) {
                    // Load-more pages overwrite the cache too, so it always holds the last page
                    // fetched, not the whole list.
                    CacheMgr.write(MESSAGE_CACHE_KEY, messages.toByteArray());
                    for (PBAboutMsg.PBMsg msg : messages.getMsgList()) {
                        ArticleBase item = PbItemConverter.toBaseMessageItem(msg);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                } else {
                    CacheMgr.write(MESSAGE_CACHE_KEY, null);
                }
            } catch (Exception e) {
                // On failure it returns whatever was converted before the exception, usually
                // nothing. For a refresh, that clears the list and shows the empty view.
                Logger.debug(TAG, "get messages list failed");
                e.printStackTrace();
            }
            return items;
        }

        protected void showMessages(List<ArticleBase> items) {
            fetching = false;
            // The list is cleared before the result is checked, so a refresh that returns nothing
            // leaves the list empty.
            if (clearOnLoad) {
                MessageFragment.this.messages.clear(); adapter.notifyDataSetChanged();
            }
            if (items == null || items.size() == 0) {
                if (MessageFragment.this.messages.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
                loadingMore = false;
                loadMoreView.setVisibility(View.GONE);
                return;
            }
            // New items go after the existing ones, so a load-more page extends the list from the
            // oldest item on.
            MessageFragment.this.messages.addAll(items);
            adapter.notifyDataSetChanged();
            if (messages.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            swipeRefreshLayout.setRefreshing(false);
            loadingMore = false;
            loadMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Differs from MessagesTask only in keeping the current items, so the fetched page is
     * appended.
     */
    private class LoadMoreTask extends MessagesTask {


        public LoadMoreTask() {
            clearOnLoad = false;
        }
    }

    //滑动到底部停止时加载更多
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Load-more starts only when scrolling stops on the last row, the list holds at least
            // a full page (footerIndex >= 19) and no load-more is running.
            int totalItem = adapter.getCount();
            int footerIndex = totalItem - 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && lastVisiblePosition == footerIndex
                    && footerIndex >= LOAD_MORE_MIN_COUNT
                    && !loadingMore) {
                loadMoreMessages();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Index of the last visible data row, with header and footer rows removed. With no
            // headers, one footer, firstVisibleItem 0 and 21 visible rows (20 messages plus
            // footer): 0 + 21 - 0 - 1 - 1 = 19, which equals footerIndex when the adapter count is
            // 20.
            lastVisiblePosition = firstVisibleItem + visibleItemCount - ((ListView) view).getHeaderViewsCount() - 1 - ((ListView) view).getFooterViewsCount();
        }
    };

    @Override
    public void scrollToTopAndRefresh() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
            // The list still scrolls to the top, but no new refresh starts while a fetch is
            // running.
            if (!fetching) {
                swipeRefreshLayout.setRefreshing(true);
                refreshMessages();
            }
        }
    }
}
