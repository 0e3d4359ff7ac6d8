/*
 * Shows a DanmuView as a floating overlay across the top half of the screen while the service
 * runs. onStartCommand builds the window layout and adds a new DanmuView to the WindowManager, and
 * onDestroy removes the view kept in danmuView, so the two calls pair up.
 */
package fm.jiecao.danmu.library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DMService extends Service {

    WindowManager windowManager;
    DanmuView danmuView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.format = 1;
        // With both flags set, touches and key input pass through to whatever is beneath the
        // overlay.
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Half the display height, for example a 1920 px display gives a 960 px tall overlay,
        // anchored at the top by the gravity below.
        params.height = DanmuView.getScreenHeight(this) / 2;

        params.gravity = Gravity.TOP;
        danmuView = new DanmuView(getApplicationContext());

        windowManager.addView(danmuView, params);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Takes the overlay view out of the window before the service goes away.
        windowManager.removeView(danmuView);
        super.onDestroy();
    }
}
