/*
 * Runs one BackgroundWork's perform on an AsyncTask worker thread, then calls the listener's
 * onComplete on the main thread once it returns; the task produces no value.
 */
package com.zallemex.news.jiecaonews.service;

import android.os.AsyncTask;

public class PlaybackTask extends AsyncTask<Void,Void,Void>
{
    BackgroundWork work; TaskCompleteListener listener;

    public PlaybackTask(BackgroundWork work, TaskCompleteListener listener)
    {
        this.work = work;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground (Void... params)
    {
        work.perform();
        return null;
    }

    @Override
    protected void onPostExecute (Void result)
    {
        listener.onComplete();
    }

    public interface TaskCompleteListener
    {
        public void onComplete ();
    }
}
