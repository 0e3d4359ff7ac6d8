/*
 * Static entry point that apps call to drive the danmu overlay. start and stop control DMService,
 * while the add, clear and request methods post DanmuEvents on the default EventBus, where
 * DanmuView picks them up. danmuEnabled is shared state that only addDanmus consults.
 */
package fm.jiecao.danmu.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class DanmuManager {

    public static boolean ready = true;

    public static boolean serviceStarted = false;
    public static boolean danmuEnabled = true;
    public static Object instance;

    /**
     * Skips startService when the service is already listed as running, because each
     * onStartCommand adds another overlay view.
     */
    public static void start(Context context) {
        if (!isServiceRunning(context)) {
            context.startService(new Intent(context, DMService.class));
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, DMService.class));
    }

    public static void setDanmuEnabled(boolean enabled) {
        DanmuManager.danmuEnabled = enabled;
    }

    public static void requestDanmus() {
        de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.REQUEST_DANMUS));
    }

    public static void clearDanmus() {
        de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.CLEAR_DANMUS));
    }

    /**
     * When danmuEnabled is false the items are dropped without notice, while clear and request
     * events are still posted.
     */
    public static void addDanmus(List<DanmuItem> items) {
        if (danmuEnabled) {
            de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.ADD_DANMU_LIST).setData(items));
        }
    }

    /**
     * Wraps the single item in a list so it goes through the same enabled check and queue as
     * addDanmus.
     */
    public static void addDanmu(DanmuItem item) {
            List<DanmuItem> items = new ArrayList<>();
            items.add(item);
            addDanmus(items);
    }

    public static boolean isServiceRunning(Context mContext) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 2048 running services, and an empty list returns false straight away.
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(2048);

        if (!(serviceList.size() > 0)) {
            return false;
        }
        // Matches DMService by its fully qualified class name and stops at the first hit.
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals("fm.jiecao.danmu.library.DMService")) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
