/*
 * An unbound service whose only job is analytics: it reports a start event named after the class
 * each time it is started, and an end event when it is destroyed.
 */
package com.zallemex.news.jiecaonews.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zallemex.news.jiecaonews.util.AnalyticsEvents;

public class StartService extends Service {
    private String TAG = "StartService";
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.e(TAG, "in service on start");
        AnalyticsEvents.reportEvent(this, StartService.class.getSimpleName());
        super.onStart(intent, startId);
    }
    @Override
    public void onDestroy() {
        Log.e(TAG, "in service on destory");
        AnalyticsEvents.reportEndEvent(this, StartService.class.getSimpleName());
        super.onDestroy();
    }

}
