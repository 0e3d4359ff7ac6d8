/*
 * Subscribes to or unsubscribes from one series in the background, then reports the outcome to an
 * optional Listener along with the list position and series id. The request's status is reduced to
 * an integer, with -1 standing for no response or an exception. Whatever the outcome,
 * ListenerRegistry is told when the task finishes or is cancelled.
 */
package com.zallemex.news.jiecaonews.subscribe;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;

public class SeriesSubscribeTask extends TimeoutTask {

    private static final String TAG = SeriesSubscribeTask.class.getSimpleName();
    
    public interface Listener {
        void onSuccess(int position, long seriesId, boolean subscribe);

        void onFailure(int position, long seriesId, boolean subscribe);
    }

    private int position;
    private long seriesId;
    private Listener listener;
    private boolean subscribe;
    
    
    public long getSeriesId() {
        return seriesId;
    }
    
    public boolean isSubscribe() {
        return subscribe;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SeriesSubscribeTask(int position, long seriesId, boolean subscribe) {
        this.position = position;
        this.seriesId = seriesId;
        this.subscribe = subscribe;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestSubscription((Void[]) params);
    }

    protected Integer requestSubscription(Void... params) {
        PBAboutStatus.PBCommonStatus pbCommonStatus = null;
        try {
            if (this.subscribe) {
                pbCommonStatus = RestPool.getApiService().subscribeSeries(
                        seriesId);
            } else {
                pbCommonStatus = RestPool.getApiService().unsubscribeSeries(
                        seriesId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null status, for example after a caught network exception, becomes -1, so handleResult
        // treats it like status 1.
        return pbCommonStatus == null ? -1 : pbCommonStatus.getStatus();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }

    protected void handleResult(Integer result) {
        if (listener != null) {
            // Status 0 means success, and -1 or 1 means failure. Any other code calls neither
            // method, though the registry is still notified below.
            switch (result) {
                case 0:
                    listener.onSuccess(position, seriesId, subscribe);
                    break;
                case -1:
                case 1:
                    listener.onFailure(position, seriesId, subscribe);
                    break;
                default:
            }
        }
        ListenerRegistry.getInstance().onTaskFinished();
    }
    
    @Override
    protected void onCancelled() {
        ListenerRegistry.getInstance().onTaskCancelled();
    }
    
    /**
     * Equality depends only on seriesId. A subscribe task and an unsubscribe task for the same
     * series, at any positions, are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean r = false;
        if(o instanceof SeriesSubscribeTask) {
            SeriesSubscribeTask other = (SeriesSubscribeTask)o;
            if(seriesId == other.seriesId) {
                r = true;
            }
        }
        return r;
    }
    
}
