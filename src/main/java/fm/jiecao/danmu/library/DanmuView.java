/*
 * Renders danmu as views that slide across an overlay. Lists posted as ADD_DANMU_LIST are appended
 * to a shared queue, and a background DispatchThread pops items one at a time, sleeps for a delay
 * that grows with text length, then posts each one back as ADD_DANMU. onEventMainThread receives
 * that on the UI thread, and addDanmu builds the item's view, animates it and removes it when the
 * animation ends. Pops, appends and clears synchronize on the queue, and the running flag keeps a
 * single dispatch thread going while items remain.
 */
package fm.jiecao.danmu.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class DanmuView extends FrameLayout {
    FrameLayout container;
    /**
     * Pending items shared between the UI thread and DispatchThread.
     */
    LinkedList<DanmuItem> queue = new LinkedList<>();
    /**
     * True while a DispatchThread is expected to drain the queue. The thread sets it false when it
     * finds the queue empty, which lets the next list start a new thread.
     */
    private boolean running = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    public static String LOG_TAG = "DanmuManunalLog";

    public DanmuView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (FrameLayout) inflater.inflate(DanmuResources.LayoutResources.layout_danmu, null);
        addView(container);
        // Registered at construction so events reach the view even before it is attached to a
        // window.
        de.greenrobot.event.EventBus.getDefault().register(this);

        screenWidth = getScreenWidth(context);
        screenHeight = getScreenHeight(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checked first because onDetachedFromWindow unregisters, and EventBus throws if the same
        // subscriber registers twice.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops events from reaching a view that is no longer in a window.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Runs until it finds the queue empty, so one thread serves any number of lists that arrive
     * while it runs.
     */
    public class DispatchThread extends Thread {
        @Override
        public void run() {
            running = true;
            while (running) {
                // With fewer than 10 items pending, it asks subscribers for more through
                // REQUEST_DANMUS. The request is posted again on every pass until the queue
                // refills.
                if (queue.size() < 10) {
                    de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.REQUEST_DANMUS));
                }
                DanmuItem d;
                synchronized (queue) {
                    // An empty queue ends the thread and clears running under the lock, so a list
                    // that arrives afterwards sees running false and starts a new thread.
                    if (queue.size() <= 0) {
                        running = false;
                        break;
                    }
                    d = queue.pop();
                }
                try {
                    int length = d.text.length();

                    // add delay to show danmus one by one
                    if (length > 25) {
                        length = 25;
                    }
                    // Extra wait is 20 ms per character, capped at 25 characters. A 30-character
                    // text adds 500 ms and a 10-character one adds 200 ms, on top of the item's
                    // own delay.
                    d.delay += length * 20;
                    Thread.sleep(d.delay);

                    // Posted rather than shown directly, so EventBus delivers it to
                    // onEventMainThread on the UI thread, where views may be changed.
                    de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.ADD_DANMU).setData(d));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                     // Short pause between items.
                     Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * EventBus calls this on the main thread for each posted DanmuEvent. Codes other than the
     * three handled here are ignored.
     */
    public void onEventMainThread(DanmuEvent e) {
        if (e.what == DanmuEvent.ADD_DANMU) {
            addDanmu((DanmuItem) e.data);
        } else if (e.what == DanmuEvent.ADD_DANMU_LIST) {
            synchronized (queue) {
                // The cast expects data to be a List of DanmuItem, as addDanmus posts it.
                queue.addAll((List<DanmuItem>) e.data);
                // Starts a thread only when none is running. Setting running here, inside the
                // lock, keeps a second list that arrives before the thread starts from launching
                // another.
                if (!running) {
                    running = true;
                    new DispatchThread().start();
                }
            }
        } else if (e.what == DanmuEvent.CLEAR_DANMUS) {
            synchronized (queue) {
                // Drops pending items only, and views already animating finish their run.
                queue.clear();
            }
        }

    }

    /**
     * Runs on the UI thread, since it adds views to the container.
     */
    public void addDanmu(final DanmuItem item) {

        //弹幕item
        final View view = createDanmuView(item);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(view, flp);

        //动画设置
        TranslateAnimation animation = new TranslateAnimation(item.startX, item.endX, item.startY, item.endY);

        // Texts longer than 8 characters gain 120 ms per character, capped at 20. A 12-character
        // text adds 1440 ms and a 30-character one adds 2400 ms, while texts of 8 or fewer keep
        // item.duration.
        if(item.text.length() > 8) {
            int length = item.text.length();
            if (length > 20) {
                length = 20;
            }
            item.duration += (length) * 120;
        }
        // The offsets are pixel deltas from the view's spot in the container, and endX was already
        // reduced by the view's width in createDanmuView.
        animation.setDuration(item.duration);
        view.setAnimation(animation);
        animation.start();

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Reports how many items are still queued each time one starts showing.
                de.greenrobot.event.EventBus.getDefault().post(new DanmuEvent().setWhat(DanmuEvent.ON_DANMU_SHOWN).setData(Integer.valueOf(queue.size())));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view at the end keeps finished items from piling up in the
                // container.
                container.removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Builds a plain text bubble when avatarUrl is empty, otherwise the icon-and-text layout with
     * the avatar loaded by the image loader. Either way it measures the view and subtracts its
     * width from item.endX, so an item ending at 0 stops at -200 for a 200 px wide view.
     */
    public View createDanmuView(DanmuItem item) {
        View view;
        if (TextUtils.isEmpty(item.avatarUrl)) {
            final TextView t = new TextView(getContext());
            view = t;
            t.setText(item.text);
            t.setBackgroundResource(DanmuResources.DrawableResources.danmu_bg);
            t.setTextColor(Color.rgb(255, 255, 255));
            t.setGravity(Gravity.CENTER);
            int dw = measureWidth(t);
            item.endX -= dw ;
        } else {
            // icon+text
            view = LayoutInflater.from(getContext()).inflate(DanmuResources.LayoutResources.dm_text_icon, null);
            final TextView tv = (TextView) view.findViewById(DanmuResources.IdResources.tv_text);
            ImageView iv = (ImageView) view.findViewById(DanmuResources.IdResources.iv_avatar);

            tv.setText(item.text);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.avatarUrl, iv, getDefaultDisplayAvatarOption());
            item.endX -= measureWidth(view);
        }
        return view;
    }

    /**
     * Measures with the screen size as an upper bound, so the view reports its wrap-content width
     * before any layout pass.
     */
    private int measureWidth(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth();
    }


    /**
     * Shows the placeholder drawable while loading, caches in memory and on disk, and draws the
     * image with rounded corners of radius 90.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions getDefaultDisplayAvatarOption() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(DanmuResources.DrawableResources.danmu_default_circle_grey_shape)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(90))
                .build();
    }

    /**
     * Both helpers read the default display through the given context's window manager.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        return width;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        return height;
    }
}
