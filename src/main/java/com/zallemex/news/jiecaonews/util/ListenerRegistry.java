/*
 * Keeps the set of series ids known as subscribed, tells registered listeners when one changes,
 * and runs SeriesSubscribeTask instances strictly one after another. updateSeriesList refreshes
 * the set from server data without notifying, while addSubscribed and removeSubscribed notify.
 * submit starts a task when idle. Each task must end with onTaskFinished or onTaskCancelled,
 * because running otherwise stays set and later submits only queue.
 */
package com.zallemex.news.jiecaonews.util;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries;
import com.zallemex.news.jiecaonews.subscribe.SeriesSubscribeTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Confirmed series subscriptions, their change listeners, and the queue that runs subscribe
 * tasks one at a time.
 */
public class ListenerRegistry {

    public interface OnDataChangeListener {
        void onDataChanged(long id);
    }

    private static ListenerRegistry instance;

    private final Set<Long> subscribed = new HashSet<Long>();
    private final List<OnDataChangeListener> listeners = new ArrayList<OnDataChangeListener>();
    private final LinkedList<SeriesSubscribeTask> pending = new LinkedList<SeriesSubscribeTask>();
    private SeriesSubscribeTask running;

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public void addListener(OnDataChangeListener listener) {
        // Duplicates are ignored, so a listener registered twice is still called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnDataChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean isSubscribed(long seriesId) {
        return subscribed.contains(seriesId);
    }

    public void updateSeriesList(List<PBAboutSeries.PBSeries> seriesList) {
        for (PBAboutSeries.PBSeries series : seriesList) {
            // Any value of 1 or more counts as subscribed, and 0 or below removes the id.
            // Listeners are not notified here.
            if (series.getIsSubscribed() >= 1) {
                subscribed.add(series.getId());
            } else {
                subscribed.remove(series.getId());
            }
        }
    }

    public void addSubscribed(long seriesId) {
        subscribed.add(seriesId);
        notifyListeners(seriesId);
    }

    public void removeSubscribed(long seriesId) {
        subscribed.remove(seriesId);
        notifyListeners(seriesId);
    }

    public void markSubscribed(long seriesId) {
        addSubscribed(seriesId);
    }

    public void markUnsubscribed(long seriesId) {
        removeSubscribed(seriesId);
    }

    /**
     * A task still waiting for the same series is replaced by the newer one.
     */
    public void submit(SeriesSubscribeTask task) {
        // remove uses the task's equals, so an equal task already waiting is dropped and the new
        // one goes to the tail. The running task is not affected.
        pending.remove(task);
        pending.add(task);
        if (running == null) {
            runNext();
        }
    }

    public void onTaskFinished() {
        running = null;
        runNext();
    }

    public void onTaskCancelled() {
        running = null;
        runNext();
    }

    private void runNext() {
        // poll gives null on an empty queue, which leaves running null so the next submit starts
        // at once.
        running = pending.poll();
        if (running != null) {
            // The task casts its params to Void[], so they must be one.
            running.executeCompat((Object[]) new Void[0]);
        }
    }

    private void notifyListeners(long seriesId) {
        // Iterating a copy lets a listener add or remove listeners during the callback without a
        // ConcurrentModificationException.
        for (OnDataChangeListener listener : new ArrayList<OnDataChangeListener>(listeners)) {
            listener.onDataChanged(seriesId);
        }
    }
}
