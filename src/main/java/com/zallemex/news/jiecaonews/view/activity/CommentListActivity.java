/*
 * Shows an article's comments in a pull-to-refresh list and lets the reader post, reply to or
 * delete comments through the bottom bar. Every fetch goes through CommentLoadTask, which asks the
 * API for up to 20 comments from a time cursor in a given order. Its result either replaces the
 * shared comments list, is inserted at the head or is appended to the tail, and that list backs
 * the adapter. Scrolling to the end pages older comments from the last item's createTime, while a
 * successful post pulls newer ones from the first item's. onPause cancels an unfinished task,
 * onResume restarts it, and hasMore and loadingMore gate paging.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.CommentListAdapter;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.CommentParams;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.BottomBarLayout;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.umeng.socialize.UMShareAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentListActivity extends BaseActivity {
    private final String tag = CommentListActivity.class.getSimpleName();
    private BottomBarLayout bottomBar;
    /**
     * Time extra, read only when no article item came with the intent; loadComments starts loading
     * one second past it.
     */
    private CharSequence time;
    private ListView listView;
    /**
     * List shared by the adapter and every load task; index 0 supplies the cursor for fetching
     * newer comments and the last index the cursor for older ones.
     */
    private List<CommentParams> comments;
    private CommentListAdapter adapter;
    private NewsListItem newsItem;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Uid of the logged-in account, re-read on every resume; comments whose userId equals it offer
     * deletion instead of a reply.
     */
    private String userId = null;
    private String articleId;
    private View emptyView;
    /**
     * Keeps bindBottomBar to one bind, whether the item came with the intent or was built from a
     * later response.
     */
    private boolean bottomBarLoaded;
    private CommentLoadTask loadTask;
    /**
     * True when opened with the "from" extra; such entries always reload in full, and the title or
     * back only closes this screen instead of opening the article.
     */
    private boolean fromOutside;
    View loadMoreView;
    /**
     * Set from the size of each page that extends the tail or replaces the list; paging stops once
     * it is false.
     */
    private boolean hasMore;
    /**
     * True from loadMoreComments until a result is handled, so another idle scroll at the end
     * cannot start an overlapping page load.
     */
    private boolean loadingMore;
    private final int startPage = 1;
    /**
     * Index of the last visible data row, written in onScroll and compared in
     * onScrollStateChanged.
     */
    private int lastVisibleIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before setListeners: it creates the comments list and adds the
        // footer, and setListeners then builds the adapter on that list and sets it on the
        // ListView.
        initViews();
        setListeners();
        loadComments(false);
    }


    @Override
    protected String getPageName() {
        return "PAGE_COMMENTS_LIST";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_list;
    }

    private void initViews() {
        bottomBar = (BottomBarLayout) findViewById(R.id.bottom_layout);
        emptyView = findViewById(R.id.empty);
        listView = (ListView) findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        // The spinner shows at once for the first load; onCommentsLoaded turns it off.
        refreshLayout.setRefreshing(true);

        listView.setHeaderDividersEnabled(false);
        listView.setOnScrollListener(scrollListener);
        loadMoreView = LayoutInflater.from(this).inflate(R.layout.load_more, null);
        // The footer is added here, before setListeners sets the adapter, since older ListView
        // versions reject addFooterView after setAdapter; it stays hidden until a page load
        // starts.
        listView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);

        int dialogTheme = SettingsManager.getInstance().isNightMode() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        progressDialog = new ProgressDialog(this, dialogTheme);
        comments = new ArrayList<>();

        fromOutside = getIntent().getBooleanExtra("from", false);
        newsItem = getIntent().getParcelableExtra("item");
        // Without an item in the intent, the article id and optional time come as plain extras,
        // and the bottom bar is bound later from the fetched article.
        if (newsItem != null) {
            articleId = newsItem.getId();
            bindBottomBar();
        } else {
            articleId = getIntent().getStringExtra("id");
            time = getIntent().getCharSequenceExtra("time");
        }
    }

    private void bindBottomBar() {
        // Called here and after every load; the flag limits it to one bind, and a null newsItem
        // defers binding to a later load.
        if (!bottomBarLoaded && newsItem != null) {
            bottomBarLoaded = true;
            bottomBar.bind(newsItem, new LocalDataStore(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A task cancelled in onPause is restarted: with comments already shown it reloads
        // everything from the sentinel cursor, otherwise loadComments picks its first-load cursor
        // again. The footer and loadingMore are reset so paging is not left blocked.
        if (loadTask != null && loadTask.isCancelled()) {
            loadMoreView.setVisibility(View.GONE);
            loadingMore = false;
            refreshLayout.setRefreshing(true);
            loadComments(!comments.isEmpty());
        }
        try {
            // Re-reading the uid on each resume lets delete rights follow account changes made
            // while this screen was hidden. If this throws NumberFormatException, userId keeps its
            // old value and only a debug line is logged.
            userId = AccountManager2.getUserAccount(this).getUid();
            if (comments != null && comments.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        } catch (NumberFormatException e) {
            Logger.debug(tag, "invalid user");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a task that has not finished is cancelled; onResume sees isCancelled and starts a
        // new one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For request codes 110 and 111, login handling runs only if the account is valid now;
            // every other result goes to UMShareAPI so its share flows can complete.
            case 110:
            case 111:
                if (AccountManager2.getUserAccount(this).isValid()) {
                    KeyboardUtils.handleLoginSuccess(this);
                    handleActivityResult(data);
                }
                break;
            default:
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * 如果用户滚动到列表底部，就加载更多旧评论
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // maxIndex is the last data row of this adapter. lastVisibleIndex excludes header and
            // footer rows, so the two compare like for like. Loading stops while a load is
            // running or when nothing more is left.
            int maxIndex = adapter.getCount() - 1;
            boolean shouldLoadMore = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && lastVisibleIndex == maxIndex && !loadingMore && hasMore;

            if (shouldLoadMore) {
                loadMoreComments();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: 15 comments, one footer, no header, first visible 10 and 6 rows visible
            // gives 10 + 6 - 0 - 1 - 1 = 14, which equals maxIndex 14 and triggers paging once
            // scrolling stops.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - ((ListView) view).getHeaderViewsCount() - 1 -
                    ((ListView) view).getFooterViewsCount();
        }
    };

    private void loadMoreComments() {
        // An empty list has no cursor, so nothing is requested.
        if (comments == null || comments.size() == 0) return;
        // The last entry gives the cursor for older comments; order "false" with the argument true
        // appends that page to the tail.
        String lastCreateTime = comments.get(comments.size() - 1).createTime;
        loadTask = new CommentLoadTask(lastCreateTime, "false");
        loadTask.execute(new Boolean[]{true});
        Logger.debug(tag, "try to load more comment data:" + lastCreateTime);
        // onCommentsLoaded clears both the flag and the footer whether the fetch worked or failed.
        loadingMore = true;
        loadMoreView.setVisibility(View.VISIBLE);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always replaces the whole list from the sentinel cursor.
                loadComments(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The load-more footer row was added without data, so getItemAtPosition returns
                // null for it and the tap is ignored.
                final CommentParams comment = (CommentParams) parent.getItemAtPosition(position);
                if (comment != null) {
                    // userId stays null until onResume finds an account, so before that every tap
                    // starts a reply.
                    if (!TextUtils.isEmpty(userId) && userId.equals(comment.userId)) {
                        // 是当前用户发的评论（可删除）
                        showDeleteConfirm(comment);
                    } else {
                        // 准备回复给这条评论
                        bottomBar.replyTo(comment, false);
                        // 延迟之后，滚动到被点中的comment
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(position);
                            }
                        }, 200);
                    }
                }
            }
        });


        // The adapter holds the same list instance the load tasks change, so notifyDataSetChanged
        // is enough to redraw.
        adapter = new CommentListAdapter(this, comments);
        listView.setAdapter(adapter);

        // The bottom bar sends the post itself and only the outcome comes back here. A null status
        // is dropped without feedback, and a request failure shows a toast.
        bottomBar.setPostCallback(new retrofit.Callback<PBAboutStatus.PBCommonStatus>() {
            @Override
            public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                handlePostStatus(status, response);
            }

            void handlePostStatus(PBAboutStatus.PBCommonStatus status, Response response) {
                if (status != null) {
                    Logger.debug(tag, "post comment back:\n" + status.toString());
                    handlePostResult(status);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ToastUtils.showTipLong(CommentListActivity.this, getString(R.string.comment_failed));
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty placeholder starts a new comment with no reply target.
                bottomBar.replyTo(null, false);
            }
        });
    }

    private void showDeleteConfirm(final CommentParams comment) {
        int theme = SettingsManager.getInstance().isNightMode() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog deleteConfirmDialog = new AlertDialog.Builder(this, theme).setMessage(R.string.should_delete_comment).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog stays up until the server answers; both callbacks
                        // dismiss it unless the activity is finishing.
                        progressDialog.show();
                        RestPool.getApiService().deleteComment(
                                comment.id,
                                new retrofit.Callback<PBAboutStatus.PBCommonStatus>() {
                                    @Override
                                    public void success(PBAboutStatus.PBCommonStatus status, Response response) {
                                        handleDeleteStatus(status, response);
                                    }

                                    void handleDeleteStatus(PBAboutStatus.PBCommonStatus status, Response response) {
                                        Logger.debug(tag, "delete comment\n" + status.toString());
                                        if (isFinishing()) return;
                                        int statusCode = status.getStatus();
                                        progressDialog.dismiss();
                                        // Status 0 removes the comment locally and then shows the
                                        // server message, 1 only shows the message and 2 asks the
                                        // user to log in; any other code just closes the dialog.
                                        switch (statusCode) {
                                            case 0:
                                                comments.remove(comment);
                                                emptyView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
                                                adapter.notifyDataSetChanged();
                                                // 继续显示返回的消息
                                            case 1:
                                                ToastUtils.showTipLong(CommentListActivity.this, status.getMsg());
                                                break;
                                            case 2:
                                                KeyboardUtils.requestLogin(CommentListActivity.this);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Logger.debug(tag, "delete comment\n" + error.toString());
                                        if (isFinishing()) return;
                                        progressDialog.dismiss();
                                        ToastUtils.showTipLong(CommentListActivity.this, getString(R.string.delete_failed) +
                                                "(" + error.getMessage() + ")");
                                    }
                                });
                    }
                }).create();
        deleteConfirmDialog.show();
    }


    private void handlePostResult(PBAboutStatus.PBCommonStatus status) {
        if (isFinishing()) return;
        int statusCode = status.getStatus();
        progressDialog.dismiss();
        // For status 0 the input is cleared, any running load is cancelled, and comments newer
        // than the head's createTime are fetched with order "true" and inserted at the head. On an
        // empty list the sentinel cursor is used instead, which makes this a full reload.
        switch (statusCode) {
            case 0:
                if (!listView.isStackFromBottom()) {
                    listView.setStackFromBottom(true);
                }
                listView.setStackFromBottom(false);

                refreshLayout.setRefreshing(true);
                bottomBar.clearInput();
                // Cancelling first keeps an older load and this one from both writing to the
                // shared list and the loadTask field.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                String mostRecentTime = comments.isEmpty() ? "1970-01-01 08:00:00" : comments.get(0).createTime;
                loadTask = new CommentLoadTask(mostRecentTime, "true");
                loadTask.execute(new Boolean[]{false});
                // 继续显示返回的消息
            case 1:
                ToastUtils.showTipLong(this, status.getMsg());
                break;
            default:
                break;
        }
    }

    /**
     * A refresh, an entry from outside, or one without a "time" extra (an article's own comments)
     * reloads from the sentinel cursor and replaces the whole list. Otherwise loading starts one
     * second past the "time" extra. If that cannot be parsed, it falls back to the full reload.
     */
    private void loadComments(boolean refresh) {
        if (refresh || fromOutside || time == null) {
            loadTask = new CommentLoadTask("1970-01-01 08:00:00", "true");
        } else {
            try {
                // Example: a time ending 10:15:59 gives a cursor ending 10:16:00 with order
                // "false", and the result is appended.
                loadTask = new CommentLoadTask(String.valueOf(plusOneSecond(time)), "false");
            } catch (ParseException e) {
                Logger.debug(tag, "convert time failed:" + time);
                loadTask = new CommentLoadTask("1970-01-01 08:00:00", "true");
            }
        }
        // Every path here appends (true); with the sentinel cursor the task clears the list first,
        // so the result still replaces it.
        loadTask.execute(new Boolean[]{true});
    }


    /**
     * Parses with pattern yyyy-MM-dd HH:mm:ss in the default time zone, adds 1000 ms and formats
     * back with the same pattern, so a value ending 23:59:59 rolls over into the next day. Throws
     * ParseException when the text does not start with that pattern.
     */
    public String plusOneSecond(CharSequence date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = sdf.parse(date.toString());
        d.setTime(d.getTime() + 1000);
        return sdf.format(d);
    }


    private void handleActivityResult(Intent data) {
        int type = KeyboardUtils.getResultType(data);
        Logger.debug(tag, "onActivityResult, type=" + type);
        switch (type) {
            default:
                break;
        }
    }

    public void onTitleClicked() {
        Logger.debug(tag, "title clicked");
        // From outside only this screen closes. Otherwise the article detail opens with the
        // current item, which may have been filled from a comment response, and this screen
        // closes.
        if (fromOutside) {
            finish();
        } else {
            Intent intent = new Intent(this, DetailArticle.class);
            intent.putExtra("item", newsItem);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onTitleClicked();
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed before teardown so it does not stay attached to a destroyed
        // window; any open tip is closed as well.
        progressDialog.dismiss();
        super.onDestroy();
        ToastUtils.dismissTip();
    }


    /**
     * 评论加载任务
     */
    private class CommentLoadTask extends TimeoutTask {
        /**
         * True only for the sentinel cursor; such a load clears the list before adding.
         */
        private boolean initialLoad = false;
        /**
         * Overwritten by the first execute argument; with no argument, results go to the tail.
         */
        private boolean appendToEnd = true;
        private String timeCursor;
        private String order;

        public CommentLoadTask(String utcTime, String sortOrder) {
            this.timeCursor = utcTime;
            this.order = sortOrder;
            initialLoad = utcTime.equals("1970-01-01 08:00:00");
        }


        /*
        * params 表示是否加入到列表尾部，true表示加到尾部，false表示加到头部
        * */
        protected List<CommentParams> fetchComments(Boolean... params) {
            if (params != null && params.length > 0) {
                appendToEnd = params[0];
            }
            try {
                // Requests at most 20 comments from timeCursor in the given order for this
                // article; onCommentsLoaded uses the same 20 to judge hasMore.
                PBAboutComment.PBComments pbComments = RestPool.getApiService().fetchCommentList(
                        timeCursor, order, 20, articleId);
                Logger.debug(tag, "comment list data:\n" + pbComments.toString());
                List<CommentParams> comments = new ArrayList<>(pbComments.getCommentList().size());
                for (PBAboutComment.PBComment pbComment : pbComments.getCommentList()) {
                    comments.add(PbItemConverter.toCommentItem(pbComment));
                }

                // When the screen opened without a titled item, the article in the response fills
                // newsItem so the bottom bar and the title click have an item to use.
                if (newsItem == null || TextUtils.isEmpty(newsItem.getTitle())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    newsItem = PbItemConverter.toNewsListItem(pbComments.getArticle(), sdf);
                }
                return comments;

            } catch (Exception e) {
                Logger.debug(tag, "get comment list failed\n" + e.getMessage());
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchComments((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentsLoaded((List<CommentParams>) result);
        }


        protected void onCommentsLoaded(List<CommentParams> pbComments) {
            // Results arriving after the activity began finishing are dropped.
            if (isFinishing()) return;
            bindBottomBar();
            if (pbComments != null) {
                if (pbComments.size() == 0) {
                    ToastUtils.showTipLong(CommentListActivity.this, "没有评论了哦亲～快来评论吧～");
                }
                // A full page of 20 suggests more may follow. A shorter page, or a failure, means
                // there is nothing more. Newer comments fetched into the head say nothing about
                // older ones, so they leave it as it is.
                if (appendToEnd || initialLoad) {
                    hasMore = pbComments.size() >= 20;
                }
                synchronized (comments) {
                    // Example: a head fetch of 3 newer comments with appendToEnd false puts them
                    // at indices 0 to 2 and moves the old rows down; a sentinel load empties the
                    // list first.
                    if (initialLoad) {
                        comments.clear();
                    }
                    if (appendToEnd) {
                        comments.addAll(pbComments);
                    } else {
                        comments.addAll(0, pbComments);
                    }
                    adapter.notifyDataSetChanged();
                }
                // 没有评论的时候需要提醒用户来评论
                emptyView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                ToastUtils.showTip(CommentListActivity.this, R.string.network_ng);
                hasMore = false;
            }

            // The spinner, the footer and loadingMore are reset after success and failure alike,
            // so paging can resume whenever hasMore allows.
            refreshLayout.setRefreshing(false);
            loadMoreView.setVisibility(View.GONE);
            loadingMore = false;
        }
    }
}
