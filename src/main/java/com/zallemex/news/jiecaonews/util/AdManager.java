/*
 * Chooses, loads and places ads for the news app: splash ads from its own operation ad list or
 * from the Baidu or Tencent SDKs, and feed ads spliced into news lists. Colon-separated settings
 * strings drive the choice. Their second and third fields weigh Baidu against Tencent, and for
 * splash the first field switches own ads on. init or refreshFeedAds pulls the own ad list and
 * fills a shared pool of feed items. insertAds then draws from that pool per category and
 * remembers how far each category has got. SDK results arrive through listeners and land in the
 * same pool.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.pojo.FeedAdItem;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.subscribe.ApkDownloadTask;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.activity.WebBrowserActivity;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import fm.jiecao.adlibrary.AdLoader;
import fm.jiecao.adlibrary.pb.AppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; all pool and position state lives on this single instance.
     */
    private static AdManager instance;
    /**
     * Number of news items between feed ads. setInsertInterval keeps it above zero because
     * insertAds divides by it.
     */
    private int insertInterval = 6;
    public final static String SPLASH_AD_ID = "BAIDU_SPLASH_AD_ID";
    public final static String FEED_AD_ID = "BAIDU_FEED_AD_ID";
    /**
     * Static choice between Baidu and Tencent for feed ads. updateRandomStatus rerolls it, and
     * loadFeedAds reads it when picking which SDK to ask.
     */
    public static boolean useBaiduNative = true;
    /**
     * Pool of converted feed ads from all sources. insertAds reads it by index while SDK listener
     * callbacks append to it.
     */
    private CopyOnWriteArrayList<FeedNewsItem> feedItems = new CopyOnWriteArrayList<FeedNewsItem>();
    /**
     * Per category id, the index of the next unused ad in feedItems, so later pages of the same
     * category continue with fresh ads.
     */
    private Map<String,Integer> insertPositions = new HashMap<String, Integer>();
    /**
     * Set by loadFeedAds so that the first batch to arrive replaces the old pool and any later
     * batch of the same load appends to it.
     */
    private boolean needClear;

    private AdManager(){

    }

    public static AdManager getInstance(){
        if(instance == null){
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Fetches the own ad list, starts with an empty pool and no remembered positions, then
     * requests feed ads. SDK ads arrive later through listeners, so an insertAds call soon after
     * may find few or none.
     */
    public void init(Context context){

        Logger.debug(TAG," initing... ");
        AdLoader.fetchAdList(AppConfig.apiHost,0);
        feedItems = new CopyOnWriteArrayList<FeedNewsItem>();
        insertPositions = new HashMap<String, Integer>();
        loadFeedAds();
    }

    /**
     * Unlike init, keeps the pool and saved positions. The old pool stays in use until the first
     * new batch clears it.
     */
    public void refreshFeedAds(){
        AdLoader.fetchAdList(AppConfig.apiHost,0);
        loadFeedAds();
    }

    public void setInsertInterval(int interval){
        if(interval <=0){
            Logger.error(TAG,"Invalide interval! ");
        }else{
            insertInterval = interval;
        }
    }

    /**
     * Parses the splash config the same way showSplashAd does. Returns true when own ads are
     * enabled and available, or when either SDK field is non-zero. A config with fewer than three
     * fields means no splash.
     */
    public boolean hasSplashAd(){
        String random = AppSettings.getSplashAdConfig(JieCaoApplication.getAppContext());
        String[] config = random.split(":");
        if(config==null || config.length<3){
            return false;
        }

        boolean jiecaoPer = Integer.valueOf(config[0])!=0;
        boolean baiduPer = Integer.valueOf(config[1])!=0;
        boolean tencentPer = Integer.valueOf(config[2])!=0;
        Logger.info(TAG," BaiduSplashAdStatus:" + baiduPer + ",JiecaoSplashAdStatus:" + jiecaoPer);

        List<AppAd> appAds = AdLoader.getAppAds();
        if((jiecaoPer && (appAds != null && appAds.size()>0))|| baiduPer || tencentPer){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true when a splash path was started and false when none applies; the ad itself
     * appears later and is reported through callback. With own ads off or empty, only the Baidu
     * field enables the SDK branch, where isRandomHit picks Baidu or Tencent.
     */
    public boolean showSplashAd(ViewGroup container,AdCallback callback){

        if(container==null){
            return false;
        }

        String random = AppSettings.getSplashAdConfig(JieCaoApplication.getAppContext());
        String[] config = random.split(":");
        if(config==null || config.length<3){
            return false;
        }

        boolean jiecaoPer = Integer.valueOf(config[0])!=0;
        boolean baiduPer = Integer.valueOf(config[1])!=0;
        boolean tencentPer = Integer.valueOf(config[2])!=0;
        Logger.info(TAG," BaiduSplashAdStatus:" + baiduPer + ",JiecaoSplashAdStatus:" + jiecaoPer);

        List<AppAd> appAds = AdLoader.getAppAds();
        // Drawn up front from the Baidu/Tencent weights, but used only when an SDK path is taken.
        boolean positiveBaidu = isRandomHit();

        if(appAds==null || appAds.size()==0 || !jiecaoPer){ //没有配置自有的广告
            if(baiduPer){
                //use baidu splash ad
                if(positiveBaidu){
                    showBaiduSplash(container,callback);
                }else{
                    showTencentSplash(container,callback);
                }
                return true;
            }
            return false;

        }else{ //自有广告开
            //random select
            int count = appAds.size();
            // The SDK side counts as one extra slot. With 2 own ads and Baidu on, count is 3:
            // index 2 (1 chance in 3) goes to an SDK, while 0 or 1 shows that own ad.
            if(baiduPer){   //将百度算作一个广告
                count += 1;
            }
            Random random1 = new Random();
            int index = random1.nextInt(count);

            // Only reachable when baiduPer added the extra slot, since without it index is always
            // below appAds.size().
            if(index >= appAds.size()){

                if(baiduPer){
                    if(positiveBaidu){
                        //use baidu splash ad
                        showBaiduSplash(container,callback);
                    }else{
                        //use tencent splash ad
                        showTencentSplash(container,callback);
                    }

                }
            }else{
                AppAd ad = appAds.get(index);
                showOperationAd(container, ad, callback);
            }
            return true;
        }

    }

    /**
     * Rerolls useBaiduNative from the feed config, whose fields 1 and 2 are the Baidu and Tencent
     * weights. Missing fields or both weights zero fall back to Baidu. With weights 3 and 1 the
     * percent is 75, so a nextInt(100) draw below 75 picks Baidu three times in four.
     */
    public static void updateRandomStatus(){
        String ratio  = AppSettings.getFeedAdConfig(JieCaoApplication.getAppContext());
        String[] config = ratio.split(":");
        if(config== null || config.length<3){
            useBaiduNative = true;
        }else{
            int baiduRatio = Integer.valueOf(config[1]);
            int tencentRatio = Integer.valueOf(config[2]);

            if(baiduRatio == 0 && tencentRatio==0){
                useBaiduNative = true;
            }else{
                //随机看使用百度还是腾讯
                int percent = (baiduRatio*100)/(baiduRatio+tencentRatio);
                Random random = new Random();
                int rnd = random.nextInt(100);

                if(rnd < percent){ //hit
                    useBaiduNative = true;
                }else{
                    useBaiduNative = false;
                }
            }
        }
    }

    /**
     * Same weighting as updateRandomStatus, but on the splash config, and it returns the choice
     * instead of storing it; true means Baidu. With weights 2 and 1 the percent is 66 (integer
     * division), so about 66 draws in 100 pick Baidu.
     */
    public static boolean isRandomHit(){
        String random = AppSettings.getSplashAdConfig(JieCaoApplication.getAppContext());
        String[] config = random.split(":");
        if(config== null || config.length<3){
            return true;
        }
        int baiduPer = Integer.valueOf(config[1]);
        int tencentPer = Integer.valueOf(config[2]);

        if(baiduPer+tencentPer==0){
            return true;
        }else{
            //随机看使用百度还是腾讯
            int percent = (baiduPer*100)/(baiduPer+tencentPer);
            Random random1 = new Random();
            int rnd = random1.nextInt(100);

            if(rnd < percent){ //hit
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Splices pooled ads into destItems in place, one after every insertInterval news items. It
     * continues from the category's saved pool index unless isRefresh restarts at 0. It stops
     * early when the pool runs out, saves the new index, and on refresh reloads the pool for next
     * time.
     */
    public void insertAds(String catId,boolean isRefresh,List<FeedNewsItem> destItems){

        if(destItems == null || destItems.size() == 0){
            Logger.info(TAG,"Items that is prepared to be inserted is null");
            return;
        }

        Integer pos = insertPositions.get(catId);
        if(pos == null || isRefresh){
            pos = 0;
        }

        // Ads per batch: 13 items with interval 6 give 2, and a 5-item batch gives none.
        int insertCount = destItems.size() / insertInterval;
        for(int i=0;i<insertCount;i++){
            if(pos < feedItems.size()){
                // Slot counted in original items. The + i below adds one for each ad already
                // inserted, since each one shifted the later items right.
                int insertPos = (i+1)*insertInterval;
                FeedNewsItem item = feedItems.get(pos++);
                // insertPos is compared with the grown list. A 6-item batch with interval 6
                // therefore gets no ad, though one is still taken from the pool.
                if(insertPos < destItems.size()) {
                    destItems.add(insertPos + i, item);
                    // Holds only for an ad placed right after the batch's last original item. With
                    // 12 items and interval 6, the second ad goes to index 13, the list then has
                    // 14 entries, and 12 == 14 - 2. That ad takes the publishTime of the item
                    // before it.
                    if(insertPos == destItems.size()-insertCount){
                        FeedNewsItem compareItem = destItems.get(insertPos + i - 1);
                        if(compareItem!=null){
                            item.publishTime = compareItem.publishTime;
                        }
                    }
                }
            }else{
                break;
            }
        }

        insertPositions.put(catId,pos);

        if(isRefresh){
            // Reloads after placing, so this refresh used the old pool and the next call sees the
            // new one once it arrives.
            refreshFeedAds();
        }
    }

    /**
     * Needs the feed config to have three fields, else loads nothing. Own operation ads go in
     * synchronously and claim the clear. Then, if the Baidu weight is non-zero, one SDK is asked,
     * chosen by useBaiduNative, so the Baidu weight alone gates both SDKs.
     */
    private void loadFeedAds(){

        needClear = true;
        String random = AppSettings.getFeedAdConfig(JieCaoApplication.getAppContext());
        String[] config = random.split(":");
        if(config== null || config.length<3){
            return;
        }
        //operation ad
        List<FeedNewsItem> operationItems = convertOperationItems(AdLoader.getPopupAds());
        if(operationItems != null && operationItems.size() > 0) {
            if (needClear) {
                feedItems.clear();
                needClear = false;
            }
            feedItems.addAll(operationItems);
        }

        boolean baiduPer = Integer.valueOf(config[1])!=0;
        Logger.info(TAG, " BaiduFeedAdStatus:" + baiduPer);

        if(baiduPer){
            if(useBaiduNative){
                loadBaiduFeedAds();
            }else{
                loadTencentFeedAds();
            }
        }

    }

    /**
     * Requests Baidu native ads. onNativeLoad converts the results and adds them to the pool,
     * clearing it first if no other batch of this load came before. A failure only logs and leaves
     * the pool as it was.
     */
    private void loadBaiduFeedAds(){

        BaiduNative baidu = new BaiduNative(JieCaoApplication.getAppContext(), FEED_AD_ID,
                new BaiduNative.BaiduNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(List<NativeResponse> items) {
                        if (needClear) {
                            feedItems.clear();
                            needClear = false;
                        }
                        feedItems.addAll(convertBaiduItems(items));
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode reason) {
                        Logger.error(TAG,"onNativeFail reason:" + reason.name());
                    }
                });

        RequestParameters requestParameters = new RequestParameters.Builder()
                .setAdsType(3).confirmDownloading(true)
                .build();
        baidu.makeRequest(requestParameters);

    }

    /**
     * Same pattern for the Tencent SDK. convertTencentItems filters the loaded list to app ads
     * before they join the pool. Status changes and no-ad results are ignored.
     */
    private void loadTencentFeedAds(){

        //广点通
        NativeAD.NativeAdListener mListener = new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> list) {
                if (needClear) {
                    feedItems.clear();
                    needClear = false;
                }
                List<FeedNewsItem> items = convertTencentItems(list);
                feedItems.addAll(items);
            }
            @Override
            public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

            }
            @Override
            public void onNoAD(int i) {

            }
        };

        NativeAD broker = new NativeAD(JieCaoApplication.getAppContext(), "GDT_APP_ID",//appid
                "GDT_NATIVE_POS_ID", mListener);//posid
        broker.loadAD(10);

    }


    /**
     * Marks the container with SPLASH_AD_ID and lets the Baidu SplashAd draw into it. The display
     * event is logged as soon as the request is made, before onAdPresent confirms it. callback
     * gets onShown on present and onFailed on failure; dismissal only logs.
     */
    private void showBaiduSplash(final ViewGroup container ,final AdCallback callback){
        container.setTag(SPLASH_AD_ID);
        //百度
        SplashAdListener listener = new SplashAdListener() {
            @Override
            public void onAdPresent() {
                Logger.info(TAG, " onAdPresent");
                if(callback!=null){
                    callback.onShown();
                }
            }

            @Override
            public void onAdDismissed() {
                Logger.info(TAG, " onAdDismissed");
            }

            @Override
            public void onAdFailed(String s) {
                Logger.info(TAG, " onAdFailed:" + s);
                if(callback!=null){
                    callback.onFailed();
                }
            }

            @Override
            public void onAdClick() {
                Logger.debug(TAG, " onAdClick ");
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("来源","百度");
                params.put("广告ID",SPLASH_AD_ID);
                EventTracker.logEventWithMap(container.getContext(), "开屏_广告_点击", params);
            }
        };
        new SplashAd(container.getContext(), container, listener,
                SPLASH_AD_ID, true, SplashAd.SplashType.REAL_TIME);
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("来源","百度");
        params.put("广告ID",SPLASH_AD_ID);
        EventTracker.logEventWithMap(container.getContext(), "开屏_广告_展示", params);

    }

    /**
     * container's context must be an Activity because of the cast below. callback must be non-null
     * on this path, since onNoAD calls it directly. After dismissal this path opens MainActivity
     * itself, and the display event is logged with an empty ad id.
     */
    private void showTencentSplash(final ViewGroup container,final AdCallback callback){

        SplashADListener l = new SplashADListener() {
            @Override
            public void onADPresent() {
                //showing
            }

            @Override
            public void onADDismissed() {
                //jump to Main Activity
                container.getContext().startActivity(new Intent(container.getContext(),MainActivity.class));
            }

            @Override
            public void onNoAD(int i) {
                callback.onFailed();
            }
        };

        new SplashAD((Activity) container.getContext(), container, "GDT_APP_ID",
                "GDT_SPLASH_POS_ID", l);

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("来源","广点通");
        params.put("广告ID","");
        EventTracker.logEventWithMap(container.getContext(), "开屏_广告_展示", params);
    }


    /**
     * Shows an own ad as a full-size, stretched ImageView inside container, tagged with the ad id.
     * Display is logged at once, while callback hears onShown only after the image loads and
     * onFailed if loading fails.
     */
    private void showOperationAd(final ViewGroup container,final AppAd ad,final AdCallback callback){
        if(ad==null){
            return;
        }
        //operation ad
        container.setTag(String.valueOf(ad.adId));
        final Context c = container.getContext();
        final ImageView iv = new ImageView(c);
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Links ending in .apk are downloaded through ApkDownloadTask. Any other link
                // opens through an ACTION_VIEW intent, falling back to WebBrowserActivity when no
                // activity resolves it.
                if(ad.adUrl.endsWith(".apk")){
                    Toast.makeText(c, "正在下载 ~~", Toast.LENGTH_SHORT).show();
                    ApkDownloadTask downloadTask = new ApkDownloadTask(c);
                    String url;
                    if(TextUtils.isEmpty(ad.adUrl)){
                        url = AppConfig.newsHostUrl + "apk/bluewhale.apk";
                    }else{
                        url = ad.adUrl;
                    }
                    // From API 11, AsyncTask runs tasks one at a time by default, so the thread
                    // pool executor lets this download run beside other tasks.
                    if (Build.VERSION.SDK_INT >= 11)
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    else
                        downloadTask.execute(url);
                }else{
                    Uri uri  = Uri.parse(ad.adUrl );
                    Intent intent  = new Intent(Intent.ACTION_VIEW,uri);
                    if(c.getPackageManager().resolveActivity(intent, 1)!=null){
                        c.startActivity(intent);
                    }else{
                        Intent intentToWeb = new Intent(c,WebBrowserActivity.class);
                        intentToWeb.putExtra("url",ad.adUrl);
                        c.startActivity(intentToWeb);
                    }
                }
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("来源","蓝鲸");
                params.put("广告ID",""+ ad.adId);
                EventTracker.logEventWithMap(c, "开屏_广告_点击", params);
            }
        });

        // Added before the image loads, so the view sits in place with no bitmap until
        // onLoadingComplete.
        container.addView(iv);
        ImageOptions.load(ad.icon, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                iv.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onShown();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("来源","蓝鲸");
        params.put("广告ID",""+ ad.adId);
        EventTracker.logEventWithMap(c, "开屏_广告_展示", params);
    }

    /**
     * Maps each Baidu response to a FeedAdItem, reusing fields: intro repeats the icon URL,
     * audioUrl carries the app package, and the raw response is kept on the item. A null list
     * gives an empty list.
     */
    private List<FeedNewsItem> convertBaiduItems(List<NativeResponse> items){
        List<FeedNewsItem> newItems = new ArrayList<FeedNewsItem>();

        if(items!=null){

            for(NativeResponse res :items){
                FeedAdItem newsItem = new FeedAdItem();
                newsItem.title = res.getTitle();
                newsItem.coverUrl = res.getIconUrl();
                newsItem.intro = res.getIconUrl();
                newsItem.audioUrl = res.getAppPackage();
                newsItem.tag = res.getDesc();
                newsItem.nativeResponse = res;
                newsItem.summary = "本广告由百度通提供";
                newsItem.type = 43;

                newItems.add(newsItem);
            }

        }

        return newItems;

    }

    /**
     * Keeps only responses where isAPP() is true, so non-app ads are dropped. Here intro holds the
     * image URL rather than the icon.
     */
    private List<FeedNewsItem> convertTencentItems(List<NativeADDataRef> items){
        List<FeedNewsItem> newItems = new ArrayList<FeedNewsItem>();

        if(items!=null){

            for(NativeADDataRef res :items){

                if(res.isAPP()){

                    FeedAdItem newsItem = new FeedAdItem();
                    newsItem.title = res.getTitle();
                    newsItem.coverUrl = res.getIconUrl();
                    newsItem.intro = res.getImgUrl();
                    newsItem.summary = "本广告由广点通提供";
                    newsItem.tag = res.getDesc();
                    newsItem.nativeAdData = res;
                    newsItem.type = 43;

                    newItems.add(newsItem);
                }

            }

        }

        return newItems;

    }

    /**
     * Turns own ads into plain FeedNewsItems, with audioUrl holding the ad link. Types 62 and 63
     * become 41 and 42, 64 stays 64, and any other type keeps the item's default type.
     */
    private List<FeedNewsItem> convertOperationItems(List<AppAd> items){
        List<FeedNewsItem> newItems = new ArrayList<FeedNewsItem>();

        if(items!=null){

            FeedNewsItem newItem;

            for(AppAd item : items){
                newItem = new FeedNewsItem();
                newItem.id = String.valueOf(item.adId);
                newItem.title = item.name;
                newItem.coverUrl = item.icon;
                newItem.intro = item.icon;
                newItem.audioUrl = item.adUrl;
                newItem.tag = item.description;
                // map the ad library's type to the feed item type
                if(item.type == 62){
                    newItem.type = 41;
                }else if(item.type == 63){
                    newItem.type = 42;
                }else if(item.type == 64){
                    newItem.type = 64;
                }
                newItems.add(newItem);
            }
        }

        return newItems;
    }

    /**
     * Outcome of a splash attempt: onShown when the ad is displayed, onFailed when it could not
     * be.
     */
    public interface AdCallback{
        public void onShown();
        public void onFailed();
    }


}
