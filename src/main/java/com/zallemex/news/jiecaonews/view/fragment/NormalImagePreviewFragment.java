/*
 * Shows one remote image in a zoomable PhotoView and can save the loaded bitmap to external
 * storage. newInstance packs the URL and a show-save flag into arguments, and onCreateView reads
 * them back and starts the load. The loading listener swaps between placeholder, error and final
 * images and keeps the delivered bitmap in loadedBitmap. saveImage2Sdcard reads that bitmap,
 * writes it to a file on a worker thread and reports the outcome through the handler, which shows
 * a toast. A tap on the photo closes the host activity with a zoom-out exit animation.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.ImageFormatUtils;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.anim.FadeInAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class NormalImagePreviewFragment extends Fragment {

    private static final String TAG = NormalImagePreviewFragment.class.getSimpleName();

    /**
     * Set from the arguments in onCreateView. The save thread reads it again to choose a file
     * extension.
     */
    private String imageUrl;
    /**
     * Holds the bitmap as the loader delivered it, before any down-scaling, so a save writes the
     * full-size image. It stays null until a load completes, and while it is null the save button
     * only shows a failure tip.
     */
    private Bitmap loadedBitmap;

    /**
     * showSave false hides the save button when the view is built.
     */
    public static NormalImagePreviewFragment newInstance(String imageUrl, boolean showSave) {
        NormalImagePreviewFragment fragment = new NormalImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        args.putBoolean("showSave", showSave);
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.photo_view)
    PhotoView mPhotoView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_normal_image_preview, null);
        ButterKnife.inject(this, view);

        // A tap anywhere on the photo closes the host activity.
        mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                close();
            }
        });

        Bundle args = getArguments();
        imageUrl = args.getString("imageUrl");

        // If the key is missing, the default of true keeps the save button visible.
        boolean showSave = args.getBoolean("showSave", true);
        if(!showSave) {
            view.findViewById(R.id.save).setVisibility(View.GONE);
        }

        loadImage(imageUrl);
        return view;
    }

    private void loadImage(String imageUrl) {
        // A null, empty or whitespace-only URL shows a toast and finishes the host activity
        // without starting a load.
        if (imageUrl == null || TextUtils.isEmpty(imageUrl.trim())) {
            Toast.makeText(getActivity(), "获取图片URL失败", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        ImageOptions.load(imageUrl, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Placeholders use CENTER so the small drawable is shown at its own size, not
                // stretched.
                mPhotoView.setScaleType(ImageView.ScaleType.CENTER);
                mPhotoView.setImageResource(R.drawable.photo_loading);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                mPhotoView.setScaleType(ImageView.ScaleType.CENTER);
                mPhotoView.setImageResource(R.drawable.photo_loading_error);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // This is stored before the local variable is reassigned to a scaled copy, so the
                // field keeps the original.
                loadedBitmap = bitmap;
                if(bitmap != null) {
                    mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();

                    // Scale down so neither side exceeds 4096 pixels
                    if(width > 4096 || height > 4096) {
                        // Both sides are scaled by the same factor. For example, 5000×3000 becomes
                        // 4096×2458 and 6000×8000 becomes 3072×4096.
                        float scale = Math.min(4096f / width, 4096f / height);
                        // Math.max(1, ...) keeps each side at least one pixel. For example,
                        // 10000×1 has scale 0.4096, and the height rounds to 0 and is raised to 1.
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
                    }

                    mPhotoView.setImageBitmap(bitmap);
                    // On API 14 and later FadeInAnimator fades the image in over 1000 ms. Older
                    // versions use a 500 ms AlphaAnimation, and setFillAfter keeps the view fully
                    // opaque after it ends.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        new FadeInAnimator(mPhotoView).start(1000);
                    } else {
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        mPhotoView.startAnimation(animation);
                    }

                } else {
                    // A null bitmap on completion falls back to the loading placeholder.
                    mPhotoView.setScaleType(ImageView.ScaleType.CENTER);
                    mPhotoView.setImageResource(R.drawable.photo_loading);
                }
            }
        });
    }

    private final int MSG_SAVE_SUCCESS = 1;
    private final int MSG_SAVE_FAILURE = 2;

    /**
     * The Handler is bound to the looper of the thread that creates the fragment. Messages posted
     * by the save thread are handled there, which is where the toasts are shown.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE_SUCCESS:
                    // On success obj carries the directory path, not the file's own path.
                    String path = (String) msg.obj;
                    ToastUtils.showTipLong(getActivity(), "图片保存到" + path);
                    break;

                case MSG_SAVE_FAILURE:
                    ToastUtils.showTipLong(getActivity(), "图片保存失败!");
                    break;

                default:
                    break;
            }
        }
    };

    @OnClick(R.id.save)
    public void saveImage2Sdcard() {
        // A save first needs a loaded bitmap and then available external storage. Each missing
        // condition shows its own tip.
        if(loadedBitmap != null) {
            if(KeyboardUtils.isExternalStorageAvailable()) {
                final Context appContext = getActivity().getApplicationContext();
                // The directory is created under the external storage root. If it cannot be
                // created, createNewFile in the thread throws and the failure message is sent.
                final File saveDir = new File(Environment.getExternalStorageDirectory(), "jiecao" + File.separator + "images");

                if(!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                new Thread() {
                    public void run() {
                        try {
                            // The extension comes from the image URL. A missing or unsupported
                            // extension is saved as jpg, and the compress format follows the
                            // chosen extension.
                            String imgFormat = ImageFormatUtils.getExtension(imageUrl);
                            if(imgFormat == null || !ImageFormatUtils.isSupportedExtension(imgFormat)) {
                                imgFormat = "jpg";
                            }

                            // The current time in milliseconds names the file, so repeated saves
                            // get different names.
                            final File file = new File(saveDir, System.currentTimeMillis() + "." + imgFormat);
                            file.createNewFile();
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                // Quality 100 asks for the least lossy output. The finally block
                                // closes the stream even when compress throws.
                                loadedBitmap.compress(ImageFormatUtils.getCompressFormat(imgFormat), 100, out);
                            } finally {
                                out.close();
                            }
                            // Success is reported as soon as the file is written, before the
                            // gallery insertion and the scan broadcast.
                            Message msg = Message.obtain();
                            msg.what = MSG_SAVE_SUCCESS;
                            msg.obj = saveDir.getPath();
                            handler.sendMessage(msg);

                            try {
                                // Adds a copy to the MediaStore image table. A
                                // FileNotFoundException here is only printed and does not change
                                // the reported result.
                                MediaStore.Images.Media.insertImage(appContext.getContentResolver(),
                                        file.getAbsolutePath(), file.getName(), null);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // Asks the media scanner to index the new file so it appears in
                            // gallery apps.
                            appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

                        } catch (Exception e) {
                            Logger.error(TAG, "Save picture falied");
                            handler.sendEmptyMessage(MSG_SAVE_FAILURE);
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                ToastUtils.showTipLong(getActivity(), getString(R.string.external_storage_not_available));
            }
        } else {
            ToastUtils.showTipLong(getActivity(), getString(R.string.save_failed));
        }
    }

    /**
     * Calling overridePendingTransition after finish replaces the exit transition. The 0 gives no
     * enter animation for the screen revealed, and the closing one plays zoom_out_alpha.
     */
    public void close() {
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.zoom_out_alpha);
    }
}
