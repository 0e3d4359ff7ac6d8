/*
 * Loads images through one shared Volley request queue and an in-memory LRU bitmap cache, both
 * built lazily from the application context and kept in static fields. URLs starting with http go
 * through Volley's normal loader, while any other string is read as a local file path, decoded,
 * rotated by its EXIF angle and cached under that path. DisplayBuilder makes an ImageListener that
 * puts results into an ImageView. That listener uses the static loader's cache and context, so one
 * of the getters must have run before a response arrives.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.zallemex.news.jiecaonews.JieCaoApplication;

public class ImageLoader {


    /**
     * Suffix added to a request URL to form the cache key of its transformed bitmap.
     */
    public static String scaleSuffix = "_scale";

    private static RequestQueue requestManager;


    private static BitmapLoader bitmapLoader;

    private static Context context;

    private ImageLoader() {

    }

    /**
     * Builds the queue and the loader together, so whichever getter runs first initialises both.
     */
    private static void init(Context ctx) {
        context = ctx;
        requestManager = Volley.newRequestQueue(ctx);
        // The memory class is in megabytes and sizeOf counts bytes, so the limit is in bytes: a
        // memory class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes, about 8 MB of bitmaps.
        int memClass = ((ActivityManager) ctx.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 8;

        bitmapLoader = new BitmapLoader(requestManager, new BitmapLruCache(cacheSize));
    }

    public static RequestQueue getRequestManager() {
        if (requestManager != null) {
            return requestManager;
        }
        init(JieCaoApplication.getAppContext());
        return requestManager;
    }

    public static BitmapLoader getImageLoader() {
        if (bitmapLoader != null) {
            return bitmapLoader;
        }
        init(JieCaoApplication.getAppContext());
        return bitmapLoader;
    }

    public static class BitmapLoader extends com.android.volley.toolbox.ImageLoader {

        /**
         * The same instance handed to Volley, kept so local decodes and the transform step share
         * Volley's cache.
         */
        BitmapLruCache cache;

        public BitmapLoader(RequestQueue requestQueue, BitmapLruCache cache) {
            super(requestQueue, cache);
            this.cache = cache;
        }

        @Override
        public ImageContainer get(String requestUrl, ImageListener listener) {
            // Only strings starting with "http", which includes "https", reach the network;
            // everything else is treated as a file path.
            if (requestUrl.startsWith("http")) {
                return super.get(requestUrl, listener);
            } else {
                // Local files are decoded here, downsampled and rotated by their EXIF orientation.
                Bitmap bitmap = null;
                // A local path is decoded synchronously on the calling thread; a cache hit returns
                // the stored, already rotated bitmap.
                if (cache.getBitmap(requestUrl) == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 7;
                    bitmap = BitmapFactory.decodeFile(requestUrl, options);

                    if (bitmap != null) {
                        cache.put(requestUrl + "_tmp", bitmap);
                    }
                    // A nonzero angle yields a filtered, rotated copy, and that copy is what gets
                    // cached under the path.
                    int rotation = ExifHelper.getRotation(requestUrl);
                    if (bitmap != null && rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }


                    // A file that cannot be decoded makes the method return null without calling
                    // the listener at all.
                    if (requestUrl == null || bitmap == null) {
                        return null;
                    }
                    cache.put(requestUrl, bitmap);

                } else {
                    bitmap = cache.getBitmap(requestUrl);
                }

                // Local results arrive with isImmediate false, and the method still returns null,
                // so no container is handed back for a local path.
                listener.onResponse(new ImageContainer(bitmap, requestUrl, requestUrl, null), false);


            }
            return null;
        }
    }

    public static class BitmapLruCache extends LruCache implements ImageCache {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return bitmapSize((String) key, (Bitmap) value);
        }

        /**
         * Byte count matching the budget set in init: a 100 x 50 ARGB_8888 bitmap has 400-byte
         * rows, so it weighs 400 * 50 = 20,000.
         */
        protected int bitmapSize(String url, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }


        @Override
        public Bitmap getBitmap(String url) {
            return (Bitmap) get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * Display options for one ImageView; resource ids left at 0 mean none, and every flag starts
     * off.
     */
    public static class DisplayBuilder {
        private ImageView imageView;
        private int placeholderRes;
        private int errorRes;
        private boolean thumbnail;
        private boolean transform;
        private boolean checkTag;
        private boolean fadeIn;

        public DisplayBuilder(ImageView imageView) {
            this.imageView = imageView;
        }

        public DisplayBuilder setPlaceholder(int resId) {
            placeholderRes = resId;
            return this;
        }

        public DisplayBuilder setErrorImage(int resId) {
            errorRes = resId;
            return this;
        }

        public DisplayBuilder enableTransform() {
            transform = true;
            return this;
        }

        public DisplayBuilder enableTagCheck() {
            checkTag = true;
            return this;
        }

        public DisplayBuilder enableFadeIn() {
            fadeIn = true;
            return this;
        }

        public DisplayBuilder enableThumbnail() {
            thumbnail = true;
            return this;
        }

        /**
         * The listener reads the builder's fields at callback time, so setters called after this
         * still apply.
         */
        public ImageListener buildListener() {
            return new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Volley first calls back with a null bitmap when the image is not cached yet;
                    // that call shows the placeholder, if one is set.
                    if (response.getBitmap() != null) {
                        // With tag checking on, the view's tag must already be set to the
                        // requested URL; a response for another URL, as on a recycled row, is
                        // dropped.
                        boolean same = !checkTag || imageView.getTag().toString().equals(response.getRequestUrl());
                        if (same) {
                            Bitmap bitmap = response.getBitmap();
                            if (transform) {
                                // Keyed by URL plus scaleSuffix, so processBitmap runs once per
                                // URL while that entry stays cached.
                                if (bitmapLoader.cache.getBitmap(response.getRequestUrl() + scaleSuffix) != null) {
                                    bitmap = bitmapLoader.cache.getBitmap(response.getRequestUrl() + scaleSuffix);
                                } else {
                                    bitmap = ImageFormatUtils.processBitmap(bitmap);

                                    bitmapLoader.cache.putBitmap(response.getRequestUrl() + scaleSuffix, bitmap);
                                }
                            }

                            if (thumbnail) {
                                // An 80 dp square thumbnail, recomputed on each response because
                                // it is not cached.
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, DisplayUtils.dpToPx(context, 80.0F), DisplayUtils.dpToPx(context, 80.0F));
                            }

                            imageView.setImageBitmap(bitmap);

                            if (fadeIn) {
                                com.nineoldandroids.animation.ObjectAnimator.ofFloat(imageView, "alpha", new float[]{0.0F, 1.0F}).setDuration(500L).start();
                            }
                        }

                    } else if (placeholderRes != 0) {
                        imageView.setImageResource(placeholderRes);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorRes != 0) {
                        imageView.setImageResource(errorRes);
                    }
                }
            };
        }


    }


}
