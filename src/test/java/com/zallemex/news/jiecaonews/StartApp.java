package com.zallemex.news.jiecaonews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.Server;

/**
 * The start command (README): the back-end stand-in on 127.0.0.1, then the app as its host starts it
 * from the launcher, through the guide as a new user goes, to the home feed; a picture of the screen in target/screen.png and the texts on it. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.freshProcess();
        System.out.println("back-end stand-in at " + AppHost.startServer());
        try {
            MainActivity activity = AppHost.launch();
            AppHost.runUntil(() -> AppHost.texts(activity).size() > 20);
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
            for (String text : AppHost.texts(activity)) {
                System.out.println("  " + text);
            }
        } finally {
            Server.stop();
        }
    }
}
