/*
 * Shake-to-discover screen: an accelerometer reading above a threshold, or a tap on the go button,
 * plays a shake animation that ends by requesting a random article over a Volley queue. A loaded
 * article fills the result card, and tapping the card opens the detail screen; onActivityResult
 * hides the card again. The isAnimating flag keeps repeated sensor events from stacking
 * animations, and the sensor listener is registered only between onResume and onPause. Requests
 * are tagged with TAG so onDetach can cancel them. A nested TimeoutTask offers a second, blocking
 * fetch path that feeds the same onArticleLoaded handler.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.subscribe.TimeoutTask;
import com.zallemex.news.jiecaonews.net.request.ArticleRequest;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.DetailArticle;

import java.text.SimpleDateFormat;
import java.util.Random;

public class ShakeFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    private static final String TAG = ShakeFragment.class.getSimpleName();
    private SensorManager sensorManager;
    private Vibrator vibrator;
    /**
     * True from the moment a shake starts until its animation ends; startShakeAnimation returns
     * early while it is set, so a burst of sensor events plays only one animation.
     */
    private boolean isAnimating;

    /**
     * Acceleration limit in m/s² compared against the absolute x and y readings; a reading of 12.0
     * on either axis triggers a shake, while 10.9 on both does not.
     */
    private static final long SHAKE_THRESHOLD = 11;
    /**
     * Vibration length in milliseconds for each accepted shake.
     */
    private static final long VIBRATE_MS = 100;

    ImageView shakePic;
    Button goButton;
    View resultContainer;
    TextView titleView;
    TextView seriesNameView;
    ImageView iconView;


    View promptContainer;
    ProgressBar progressBar;
    TextView promptText;

    private com.android.volley.RequestQueue requestQueue;
    /**
     * Last task started by startLookupTask, kept so that a newer lookup can cancel it first.
     */
    private FetchRandomArticleTask lookupTask;

    public static final int REQUEST_CODE_DETAIL = 100;
    /**
     * Article shown in the result card; it is handed to the detail screen on click and
     * overwritten, even with null, by each onArticleLoaded call.
     */
    private NewsListItem resultItem;


    /**
     * Prompts loaded in onCreateView; pickSuccessPrompt draws one of them at random.
     */
    private String[] successPrompts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The system services are fetched here, so sensor use in onResume and vibration in
        // startShakeAnimation rely on this having run first.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        View view = inflater.inflate(R.layout.fragment_shake, container, false);
        shakePic = (ImageView) view.findViewById(R.id.shake_pic);

        goButton = (Button) view.findViewById(R.id.go);
        resultContainer = view.findViewById(R.id.shake_resule_container);
        titleView = (TextView) view.findViewById(R.id.title);
        seriesNameView = (TextView) view.findViewById(R.id.series_name);
        iconView = (ImageView) view.findViewById(R.id.icon);


        promptContainer = view.findViewById(R.id.traveling_prompt_container);
        progressBar = (ProgressBar) view.findViewById(R.id.travaling_probress_bar);
        promptText = (TextView) view.findViewById(R.id.travaling_prompt_text);

        // Both clickable views route to this fragment's onClick, which dispatches on the view id.
        resultContainer.setOnClickListener(this);
        goButton.setOnClickListener(this);

        // Initial state: an idle prompt without a spinner, and no result card.
        showPrompt(false, getActivity().getString(R.string.prepare_shake_prompt));
        resultContainer.setVisibility(View.GONE);

        successPrompts = getActivity().getResources().getStringArray(R.array.shake_loop_up_success_prompt);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared request queue is set only here, so requestRandomArticle must not run before
        // onActivityCreated; onDetach cancels on the same queue.
        requestQueue = ImageLoader.getRequestManager();

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logEvent(getActivity(), "GUESS_LIKE_RESUME");
        // Registering in onResume and unregistering in onPause keeps shake detection off while the
        // fragment is not in the foreground.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;

        // Only the x and y axes are tested, and either one past SHAKE_THRESHOLD is enough; values
        // (12.0, 0.5, 9.8) start a shake, while (3.0, 4.0, 15.0) do not.
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            //  z轴有一定的重力加速度，所以不考虑在内
            if ((Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD)) {
                startShakeAnimation();
            }
        }

    }

    @Override
    public void onDetach() {
        if (requestQueue != null) {
            // Drops pending article requests tagged in requestRandomArticle, so their listeners do
            // not fire after the fragment is detached.
            requestQueue.cancelAll(TAG);
        }
        super.onDetach();
    }

    private void startShakeAnimation () {
        // Ignores calls made before the views exist and calls made while an animation is running.
        if (shakePic == null || isAnimating) {
            return;
        }
        isAnimating = true;
        // The phone vibrates before the network check, so an offline shake still buzzes. It then
        // shows a network error and clears the flag so that the next shake is accepted.
        vibrator.vibrate(VIBRATE_MS);

        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetworkError(getActivity());
            isAnimating = false;
            return;
        }


        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The old result is hidden and the spinner prompt shown as the animation begins,
                // so the lookup appears to start during the shake.
                resultContainer.setVisibility(View.GONE);
                showPrompt(true, getActivity().getString(R.string.shake_looking_up_prompt));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag clears before the request is queued, so a new shake can start while the
                // previous request is still pending.
                isAnimating = false;
                requestRandomArticle();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        shakePic.startAnimation(shakeAnim);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Cancels a still-running lookup before starting a fresh one, so only the newest task is live;
     * the cancelled task reports through onCancelled as a failed lookup.
     */
    private void startLookupTask () {
        AnalyticsEvents.logEvent(getActivity(), "SHAKE_TO_GUESS_LIKE");
        if (lookupTask != null && !lookupTask.isCancelled()) {
            lookupTask.cancel(true);
        }
        lookupTask = new FetchRandomArticleTask();
        lookupTask.execute(new Void[0]);
    }


    private void requestRandomArticle () {
        // A response carrying a non-null article is converted with a "yyyy-MM-dd HH:mm:ss" date
        // format and shown. A null article produces no UI change, so the spinner prompt stays.
        ArticleRequest request = new ArticleRequest(null);
        request.setListener(new com.android.volley.Response.Listener<PBAboutArticle.PBArticle>() {
            @Override
            public void onResponse(PBAboutArticle.PBArticle pbArticle) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (pbArticle != null) {
                    NewsListItem newsListItem = PbItemConverter.toNewsListItem(pbArticle, format);
                    onArticleLoaded(newsListItem);
                }
            }
        });
        // The tag lets onDetach cancel this request with cancelAll(TAG).
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * The prompt text is always made visible; showProgress decides only whether the spinner shows.
     */
    private void showPrompt (boolean showProgress,  String prompt) {
        promptContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        promptText.setVisibility(View.VISIBLE);
        promptText.setText(prompt);
    }


    private void showResult (final NewsListItem item) {
        // Returns early once the fragment has lost its activity, because loading the animation
        // needs a context.
        if (getActivity() == null) {
            return;
        }

        resultContainer.setVisibility(View.VISIBLE);
        titleView.setText(item.getTitle());
        seriesNameView.setText(item.getSeriesName());
        // A null, empty or whitespace-only cover URL falls back to the default news image instead
        // of loading one over the network.
        if (item.getCoverUrl() != null
                && !TextUtils.isEmpty(item.getCoverUrl().trim())) {
            ImageOptions.displayDefault(item.getCoverUrl(), iconView);
        } else {
            iconView.setImageResource(R.drawable.news_list_default);
        }

        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_bottom_and_fade_in);
        resultContainer.startAnimation(slideIn);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go :
                // The go button follows the same path as a physical shake, including the
                // isAnimating and network checks.
                startShakeAnimation();
                break;
            case R.id.shake_resule_container :
                AnalyticsEvents.logEvent(getActivity(), "SHAKE_GUESS_RESULT_CLICK");
                Intent intent = new Intent(getActivity(), DetailArticle.class);
                intent.putExtra("item", resultItem);


                // The detail screen is started through the host activity with REQUEST_CODE_DETAIL
                // and receives resultItem under the extra key "item".
                getActivity().startActivityForResult(intent, REQUEST_CODE_DETAIL);
                break;
        }
    }


    /**
     * Common end point for both fetch paths, where a null item means the lookup failed.
     */
    private void onArticleLoaded (NewsListItem newsListItem) {
        // Results that arrive after the fragment is detached are dropped.
        if (getActivity() != null) {
            resultItem = newsListItem;
            if (resultItem != null) {
                showPrompt(false, pickSuccessPrompt());
                showResult(newsListItem);
            } else {
                showPrompt(false, getActivity().getString(R.string.shake_look_up_failed_prompt));
            }
        }
    }


    private String pickSuccessPrompt () {
        String prompt = null;
        if (successPrompts != null && successPrompts.length  > 0) {
            Random random = new Random();
            // nextInt(length) yields an index from 0 to length - 1, so with three prompts i is 0,
            // 1 or 2. A missing or empty array falls back to the default success string.
            int i = random.nextInt(successPrompts.length);
            prompt = successPrompts[i];
        } else {
            prompt = getActivity().getString(R.string.shake_look_up_syccess_prompt_default);
        }
        return prompt;
    }

    /**
     * Ignores requestCode and resultCode: any returning result hides the card and shows a fixed
     * prompt, provided the views exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultContainer != null) {
            resultContainer.setVisibility(View.GONE);
            showPrompt(false, "换个姿势，再来一发！");
        }

    }

    /**
     * Background fetch path that loads the article off the main thread and delivers it, or reports
     * failure, through onArticleLoaded.
     */
    private class FetchRandomArticleTask extends TimeoutTask {

        public FetchRandomArticleTask () {
            // Timeout of 10 * 1000 = 10000 ms, handed to TimeoutTask.
            setTimeout(10 * 1000);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The execute argument arrives as Object[] and is cast back to Void[] for
            // loadTimeMachineArticle.
            return loadTimeMachineArticle((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {

            deliverResult((NewsListItem) o);
        }

        protected NewsListItem loadTimeMachineArticle (Void... voids) {
            try {
                // Blocking API call. Any exception is printed and becomes a null result, the same
                // outcome as a null article.
                PBAboutArticle.PBArticle pbArticle = RestPool.getApiService().takeTimeMachine();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (pbArticle != null) {
                    NewsListItem item = PbItemConverter.toNewsListItem(pbArticle, format);
                    return item;
                }
            } catch (Exception e) {e.printStackTrace();}

            return null;
        }

        protected void deliverResult (NewsListItem item) {
            // Runs the base onPostExecute before handing the item to onArticleLoaded.
            super.onPostExecute(item);
            onArticleLoaded(item);
        }

        @Override
        protected void onCancelled() {
            // Cancellation is reported as a failed lookup, so the spinner prompt is replaced with
            // the failure text.
            super.onCancelled();
            onArticleLoaded(null);
        }
    }
}
