/*
 * Runs one cold start under Robolectric: it clears process-wide state, starts the local Server,
 * launches from the launcher through the guide to MainActivity, then waits up to ten seconds for
 * the home feed to show a title the back end serves.
 */
package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertTrue;

import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void stopServer() {
        Server.stop();
    }

    @Test
    public void theLauncherLeadsThroughTheGuideToTheHomeFeedFromTheBackEnd() throws Exception {
        AppHost.freshProcess();
        AppHost.startServer();
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(activity).toString().contains("一分钟看懂潮汐")));
        System.out.println(AppHost.texts(activity));
    }
}
