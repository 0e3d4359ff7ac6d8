// Stand-in for the Xiaomi push SDK client: reaches no server; register and subscribe answer the
// app's manifest-declared PushMessageReceiver on the main looper.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        // The registration id is made from the package name here; the Xiaomi SDK gets one from its
        // push service.
        answer(context, new MiPushCommandMessage("register",
                Collections.singletonList("regid-" + context.getPackageName()), 0, null));
    }

    public static void subscribe(Context context, String topic, String category) {
        answer(context, new MiPushCommandMessage("subscribe-topic",
                Collections.singletonList(topic), 0, null));
    }

    /**
     * Empty, like the two below; the Xiaomi SDK resumes or pauses push and clears notifications.
     */
    public static void resumePush(Context context, String category) {
    }

    public static void pausePush(Context context, String category) {
    }

    public static void clearNotification(Context context) {
    }

    private static void answer(Context context, final MiPushCommandMessage message) {
        final Context app = context.getApplicationContext();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers == null) {
                return;
            }
            for (ActivityInfo receiverInfo : info.receivers) {
                Class<?> type = Class.forName(receiverInfo.name);
                if (PushMessageReceiver.class.isAssignableFrom(type)) {
                    final PushMessageReceiver receiver = (PushMessageReceiver) type.newInstance();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onCommandResult(app, message);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w("MiPushClient", "no push receiver answered", e);
        }
    }
}
