/*
 * Shows one image full-screen. The URL extra, from the launching intent or a later one, picks a
 * GIF fragment or a still-image fragment, and that fragment replaces whatever is in the container.
 * A missing or blank URL closes the screen instead, and back closes it with a zoom-out exit
 * animation.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.view.fragment.GifPreviewFragment;
import com.zallemex.news.jiecaonews.view.fragment.NormalImagePreviewFragment;

public class ImagePreviewActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URL = "ExtraImageUrl";
    public static final String EXTRA_SHOW_SAVE = "ExtraShowSave";

    private static final String TAG = ImagePreviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class gets a new bundle holding only isImagePreview=false instead of
        // savedInstanceState, so saved state is not passed up.
        Bundle data = new Bundle();
        data.putBoolean("isImagePreview", false);
        super.onCreate(data);
        showPreview(getIntent());
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() keeps returning the first intent; the new one
        // only drives this preview.
        showPreview(intent);
    }

    private void showPreview(Intent intent) {
        String imageUrl = getImageUrl(intent);
        // When the extra is absent, the save option defaults to on.
        boolean showSave = intent.getBooleanExtra(EXTRA_SHOW_SAVE, true);
        if (imageUrl == null || TextUtils.isEmpty(imageUrl.trim())) {
            finish();
        } else {
            Fragment fragment;
            // The check is on the lowercased ending, so a.GIF and a.gif both go to the GIF
            // fragment, which takes no save flag; a name like image_gif with no dot also matches.
            if (imageUrl.toLowerCase().endsWith("gif")) {
                fragment = GifPreviewFragment.newInstance(imageUrl);
            } else {
                fragment = NormalImagePreviewFragment.newInstance(imageUrl, showSave);
            }
            // replace removes any fragment already in the container, so a later intent shows its
            // image in place of the old one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    private String getImageUrl(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_IMAGE_URL)) {
            return intent.getStringExtra(EXTRA_IMAGE_URL);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        ToastUtils.dismissTip();
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return ImagePreviewActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_preview;
    }

    @Override
    public void onBackPressed() {
        // Zero means no enter animation; the exit animation applies to this closing screen because
        // it is set right after finish.
        finish();
        overridePendingTransition(0, R.anim.zoom_out_alpha);
    }

    public static void start(Context context, String imageUrl, boolean showSave) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        intent.putExtra(EXTRA_SHOW_SAVE, showSave);
        context.startActivity(intent);
    }
}
