/*
 * Process-wide setup and shared singletons for the app. onCreate stores the instance and a message
 * handler in static fields. It then re-initialises AppConfig for the chosen server and initialises
 * accounts, Hawk, the image loader and analytics. Push registration runs only in the main process.
 * The static getters return null until onCreate has run. consumeMainProcessFlag lets one caller
 * act once per main process. The job manager is created lazily, and extractNightSkin copies the
 * skin asset to a file the skin code can load.
 */
package com.zallemex.news.jiecaonews;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;
import com.path.android.jobqueue.JobManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.receiver.JCPushMessageReceiver;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.analytics.AnalyticsDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class JieCaoApplication extends Application {

    private static final String NIGHT_SKIN_FILE = "skin-night.apk";
    private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private static JieCaoApplication instance;
    private static Handler handler;
    /**
     * Set in onCreate and cleared by the first consumeMainProcessFlag call.
     */
    private static boolean mainProcessFlag;

    private JobManager jobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code later in onCreate can already use getContext or getAppContext.
        instance = this;
        handler = new JCPushMessageReceiver.MessageHandler(this);
        // Each process runs its own Application.onCreate, so every process computes its own flag.
        mainProcessFlag = isMainProcess();
        // Replaces the release defaults set by AppConfig's static block when settings select the
        // test server.
        AppConfig.init(AppSettings.isTestServer(this));
        AccountManager2.init(this);
        // Conceal is not used for Hawk: NoEncryption keeps its values readable without native code.
        Hawk.init(this).setEncryption(new NoEncryption()).build();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AnalyticsDispatcher.init(this, Logger.DEBUG_ENABLED);
        // Limits push registration to the main process, so other processes of the app do not
        // register again.
        if (mainProcessFlag) {
            // The answer, a registration id, reaches JCPushMessageReceiver, which uploads it.
            MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
        }
    }

    public static JieCaoApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * True once in the main process, false afterwards and in every other process.
     */
    public static synchronized boolean consumeMainProcessFlag() {
        // The read and the clear happen under the class lock, so among concurrent callers only one
        // gets true.
        boolean flag = mainProcessFlag;
        mainProcessFlag = false;
        return flag;
    }

    /**
     * Registers the locally stored chat partners with the chat SDK's conversation list.
     */
    public void initFriendStore() {
        // The chat uid is stored in lastMessage, so that uid is what gets passed to
        // getConversation for each stored conversation.
        for (ConversationItem item : new LocalDataStore().getConversations()) {
            EMChatManager.getInstance().getConversation(item.lastMessage);
        }
    }

    public synchronized JobManager getJobManager() {
        // Created on first use under the instance lock, so all callers share one JobManager.
        if (jobManager == null) {
            jobManager = new JobManager(this);
        }
        return jobManager;
    }

    /**
     * Copies the night skin from the assets to the cache dir and returns its path, or "" when
     * that fails.
     */
    public String extractNightSkin() {
        File skinFile = new File(getCacheDir(), NIGHT_SKIN_FILE);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open(NIGHT_SKIN_FILE);
            // FileOutputStream truncates any earlier copy, so every call rewrites the file from
            // the asset.
            out = new FileOutputStream(skinFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The finally block still closes both streams before this path is returned.
            return skinFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes the partly written file, so a broken skin is not left in the cache dir.
            skinFile.delete();
            return "";
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A process whose name cannot be found counts as the main one.
     */
    private boolean isMainProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager or a null process list skips the loop and ends at true.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The first entry with this pid decides. A process named
                // "com.zallemex.news.jiecaonews:remote" differs from the package name and gives
                // false.
                if (info.pid == pid && info.processName != null) {
                    return info.processName.equals(getPackageName());
                }
            }
        }
        return true;
    }
}
