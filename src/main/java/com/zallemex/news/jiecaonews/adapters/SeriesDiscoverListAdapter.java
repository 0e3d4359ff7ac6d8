/*
 * Shows discoverable series with an icon, name, last-update text, a score as stars and a subscribe
 * button. Subscription state is read from the shared listener registry. A button tap submits a
 * subscribe or unsubscribe task to that registry with this adapter as its callback. The callbacks
 * update the registry, show a toast and redraw, so every row re-reads its state. A tap made while
 * logged out is remembered in pendingSeries and ownerId so retrySubscribe can replay it later.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries.PBSeries;
import com.zallemex.news.jiecaonews.subscribe.SeriesSubscribeTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SeriesDiscoverListAdapter extends BaseAdapter implements SeriesSubscribeTask.Listener {
    private static final String TAG = "SeriesDiscoverListAdapter";
    private LayoutInflater inflater;
    private ArrayList<PBSeries> series;
    private Activity activity;
    /**
     * Position in the list of the series whose tap was made while logged out. It is sent back
     * through the task callbacks.
     */
    private int ownerId;
    /**
     * Last series tapped while logged out. It is overwritten by each such tap and never cleared
     * here, so retrySubscribe can replay it more than once.
     */
    private PBSeries pendingSeries;

    static class SeriesViewHolder {
        ImageView icon;
        RatingBar ratingBar;
        TextView title;
        TextView date;
        Button subscribeButton;
    }

    public SeriesDiscoverListAdapter(final Activity activity, final ArrayList<PBSeries> series) {
        inflater = activity.getLayoutInflater();
        this.series = series;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PBSeries item = series.get(position);
        // A null entry returns the incoming convertView unchanged, which may itself be null.
        if (item != null) {
            convertView = bindItemView(convertView, item, position);
        }
        return convertView;
    }

    private View bindItemView(View convertView, final PBSeries item, final int position) {
        SeriesViewHolder holder;
        if (convertView == null) {
            holder = new SeriesViewHolder();
            convertView = inflater.inflate(R.layout.item_series_discover, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.series_item_iv_icon);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
            holder.title = (TextView) convertView.findViewById(R.id.series_item_tv_title);
            holder.date = (TextView) convertView.findViewById(R.id.series_item_tv_date);
            holder.subscribeButton = (Button) convertView.findViewById(R.id.series_item_btn_subscribe);
            convertView.setTag(holder);
        } else {
            holder = (SeriesViewHolder) convertView.getTag();
        }
        // The icon view is tagged with its URL alongside the image load.
        holder.icon.setTag(item.getIcon());
        ImageOptions.displayDefault(item.getIcon(), holder.icon);
        holder.title.setText(item.getName());
        holder.date.setText("最近更新：" + formatUpdateTime(item.getLastUpdateTime()));
        // Maps a score on a 0–20 scale to 0–5 stars. For example, a score of 16 gives 5 × 16 / 20
        // = 4.0 stars.
        holder.ratingBar.setRating(5.0F * item.getScore() / 20.0F);

        // The button state comes from the registry, not from the item's own flag, which is only
        // logged.
        final boolean isSubscribed = ListenerRegistry.getInstance().isSubscribed(item.getId());
        Logger.debug(TAG, "isSubscribed:" + item.getIsSubscribed());
        // A subscribed series hides its button with INVISIBLE, so the row keeps its layout space.
        setViewInvisible(holder.subscribeButton, isSubscribed);

        holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own toggle, seeded from the registry on every bind, so a
            // redraw resets it to the registry's state.
            boolean subscribed = isSubscribed;

            @Override
            public void onClick(View v) {
                // A logged-out tap records the series and position for retrySubscribe and shows a
                // login prompt without toggling anything.
                if (!AccountManager2.getUserAccount(activity).isValid()) {
                    pendingSeries = item;
                    ownerId = position;
                    AnalyticsEvents.logEvent(activity, "CLICK_SUBSCRIBE_WITH_UNLOGIN");
                    ToastUtils.showTipLong(activity, "请登录后再进行操作");
                } else {
                    subscribed = !subscribed;
                    AnalyticsEvents.logEvent(activity, subscribed ? "CLICK_SUBSCRIBE_SERIES" : "CLICK_UNSUBSCRIBE_SERIES");
                    SeriesSubscribeTask task = new SeriesSubscribeTask(position, item.getId(), subscribed);
                    task.setListener(SeriesDiscoverListAdapter.this);
                    ListenerRegistry.getInstance().submit(task);
                    // The button is hidden or shown immediately, before the task reports back. The
                    // callback's redraw then re-reads the registry.
                    setViewInvisible(v, subscribed);
                }
            }
        });
        return convertView;
    }

    public void retrySubscribe() {
        if (pendingSeries != null) {
            // Decides the direction from the item's own flag. A flag below 1, such as 0, requests
            // a subscribe, and a flag of 1 or more requests an unsubscribe.
            boolean isSubscribed = pendingSeries.getIsSubscribed() < 1;
            SeriesSubscribeTask task = new SeriesSubscribeTask(ownerId, pendingSeries.getId(), isSubscribed);
            task.setListener(this);
            ListenerRegistry.getInstance().submit(task);
        }
    }

    @Override
    public void onSuccess(int position, long seriesId, boolean isSubscribe) {
        // The position is checked against the current list and series id because the list may have
        // changed while the task ran. A mismatch skips the registry update and toast but still
        // redraws.
        if (position < series.size() && seriesId == series.get(position).getId()) {
            if (isSubscribe) {
                ListenerRegistry.getInstance().markSubscribed(seriesId);
            } else {
                ListenerRegistry.getInstance().markUnsubscribed(seriesId);
            }
            ToastUtils.showTipLong(activity, series.get(position).getName() + (isSubscribe ? "关注成功" : "取消关注成功"));
        }
        // Redraws on every outcome so each row re-reads the registry.
        notifyDataSetChanged();
    }

    @Override
    public void onFailure(int position, long seriesId, boolean isSubscribe) {
        // A failure leaves the registry unchanged, so the following redraw returns the button to
        // its state before the tap.
        if (position < series.size() && seriesId == series.get(position).getId()) {
            ToastUtils.showTipLong(activity, series.get(position).getName() + (isSubscribe ? "关注失败" : "取消关注失败"));
        }
        notifyDataSetChanged();
    }

    private void setViewInvisible(View v, boolean b) {
        v.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getCount() {
        // Treats a null or empty list as zero rows, and getItem returns null for it.
        return hasNoSeries() ? 0 : series.size();
    }

    @Override
    public Object getItem(int position) {
        return hasNoSeries() ? null : series.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean hasNoSeries() {
        return series == null || series.size() <= 0;
    }

    /**
     * Parses a timestamp in date-space-time form. If it falls on today's calendar date in local
     * time, only the time part is returned, otherwise only the date part, each with a trailing
     * space. A parse failure yields an empty string.
     */
    private String formatUpdateTime(String updateTime) {
        String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(updateTime);
            Date now = new Date();
            boolean isToday = date.getDate() == now.getDate()
                    && date.getMonth() == now.getMonth()
                    && date.getYear() == now.getYear();
            result = isToday ? updateTime.split(" ")[1] + " " : updateTime.split(" ")[0] + " ";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
