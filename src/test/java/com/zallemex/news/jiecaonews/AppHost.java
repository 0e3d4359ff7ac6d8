package com.zallemex.news.jiecaonews;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;
import com.zallemex.news.jiecaonews.view.activity.GuideV2Activity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** The host's part of a run: the back-end stand-in on this machine, AppConfig pointed at it, and the main looper. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the back-end stand-in on a free loopback port and points every AppConfig host at it. */
    public static String startServer() throws Exception {
        String base = "http://127.0.0.1:" + Server.start(0) + "/";
        System.setProperty(AppConfig.HOST_PROPERTY, base);
        AppConfig.init(false);
        return base;
    }

    /**
     * What a new app process starts with: the http.agent property that the Android runtime sets,
     * and no account, REST clients or image request queue left by an earlier test in this JVM.
     */
    public static void freshProcess() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        for (String name : new String[] {"appContext", "cookie", "httpsToken"}) {
            Field field = AccountManager2.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        AccountManager2.init(RuntimeEnvironment.getApplication());
        RestPool.clearServices();
        for (String name : new String[] {"requestManager", "bitmapLoader"}) {
            Field field = ImageLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Starts the app from the manifest's launcher as its host does, then each activity the shown one
     * opens, until MainActivity; on the guide a new user goes to its last page's start button.
     */
    public static MainActivity launch() throws Exception {
        return launch(new Intent());
    }

    /** launch() with the extras of the given intent, as a push notification's tap has them. */
    public static MainActivity launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras));
        while (!(shown instanceof MainActivity)) {
            if (shown instanceof GuideV2Activity) {
                ((ViewPager) shown.findViewById(R.id.guide_vp)).setCurrentItem(4, false);
                ShadowLooper.idleMainLooper();
                shown.findViewById(R.id.start).performClick();
            }
            ShadowActivity from = Shadows.shadowOf(shown);
            if (!runUntil(() -> from.peekNextStartedActivity() != null)) {
                throw new AssertionError(shown + " opened nothing");
            }
            shown = start(from.getNextStartedActivity());
        }
        return (MainActivity) shown;
    }

    /** Starts the activity that the intent names, as the host does. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds or ten seconds pass. */
    public static boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Taps the tab with this title on the activity's toolbar tab strip. */
    public static void tapTab(Activity activity, String title) {
        ViewGroup tabs = (ViewGroup) ((Base4RainbowActivity) activity).getTabStrip().getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The texts of the shown TextViews under the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
