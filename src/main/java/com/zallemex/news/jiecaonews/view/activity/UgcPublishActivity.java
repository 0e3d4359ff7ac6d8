/*
 * Lets the user write a post of text plus at most one image and queue it for upload. Creating the
 * screen immediately opens a single-pick image selector. Its result comes back through
 * onActivityResult, which checks that the file exists and is not too large, appends the path to
 * imagePaths, and shows an 80dp thumbnail in place of the add button. getContentState turns the
 * text box and imagePaths into a state code that the send action, back handling and publish all
 * rely on. publish hashes the chosen files, hands text, paths and hashes to a background job, and
 * finishes.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.ugc.publish.PublishUgcJob;
import com.zallemex.news.jiecaonews.util.AudioPlayer;
import com.zallemex.news.jiecaonews.util.DisplayUtils;
import com.zallemex.news.jiecaonews.util.FileMd5;
import com.zallemex.news.jiecaonews.util.ImageUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.popup.PopupButtonClick;
import com.zallemex.news.jiecaonews.util.view.popup.PopupDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class UgcPublishActivity extends BaseActivity {
    private static String logTag = UgcPublishActivity.class.getSimpleName();

    private static final int requestCapture     = 1;
    private static final int requestPickImage   = 2;
    private static final int requestSelectImage = 3;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. Only files strictly longer than this are rejected, so a
     * file of exactly 10 MiB is accepted.
     */
    private static int maxImageSize = 10 * 1024 * 1024;

    /**
     * Last value from getContentState: 0 means neither text nor image, 1 text only, 2 image only,
     * 3 both.
     */
    private int contentState;

    /**
     * Trimmed text captured by getContentState. publish sends this field, which is why it calls
     * getContentState before building the job.
     */
    private String publishContent;


    /**
     * Static and set outside this class, so it is shared by every instance and stays null until
     * something assigns it. It is only used as the value of the cancel analytics event.
     */
    public static String source;

    private String topicId = null;
    private String topicName = null;
    private File imageFile = null;

    @InjectView(R.id.et_content)
    EditText etPublishContent;
    @InjectView(R.id.image_publish)
    ImageView imgPublish;
    @InjectView(R.id.imgbt_add)
    ImageButton imgBtnAdd;
    @InjectView(R.id.image_layout)
    RelativeLayout imageLayout;

    private int publishFlag;
    /**
     * Paths handed to the upload job. A successful pick appends one path, and delete or a
     * cancelled pick clears the list.
     */
    private List<String> imagePaths;

    private String filePath;
    private Bitmap thumbnail;


    /**
     * Starts true so that backing out of the picker opened by onCreate closes this screen as well.
     * ClickAddImageButton sets it false for later picks, and nothing sets it back.
     */
    private boolean finishOnCancel = true;

    public static void start(Activity activity, String topicId, String topicName) {
        Intent starter = new Intent(activity, UgcPublishActivity.class);
        // topicName is only sent along with a topicId, so a null topicId makes onCreate read both
        // values as null.
        if(topicId != null){
            starter.putExtra("topicId", topicId);
            starter.putExtra("topicName", topicName);
        }
        activity.startActivity(starter);
        activity.overridePendingTransition(R.anim.roll_up, R.anim.roll);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_publish_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topicId = getIntent().getStringExtra("topicId");
        topicName = getIntent().getStringExtra("topicName");

        imagePaths = new ArrayList<>();
        // The picker is launched before views are injected. Its result is only delivered after
        // onCreate returns, so the fields used in onActivityResult are bound by then.
        startImagePicker();
        ButterKnife.inject(this);
    }



    private void startImagePicker() {
        AudioPlayer.getInstance().pause();
        Intent intent = new Intent(UgcPublishActivity.this, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra("show_camera", true);
        // max select image amount
        intent.putExtra("max_select_count", 1);
        // select mode
        intent.putExtra("select_count_mode", 0);
        startActivityForResult(intent, requestSelectImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set to an empty string, so the action bar shows only the up arrow and the
        // menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected String getPageName() {
        return logTag;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated prepare calls from inflating duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.publish_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                // Logged after onBackPressed even when the draft dialog keeps the user on this
                // screen.
                EventTracker.logEventWithPairs(this, "操友圈_发布_发布取消", "来源", source);
                break;
            case R.id.content_send:
                // Also refreshes publishContent and publishFlag, which publish passes to the job.
                contentState = getContentState();
                if (contentState == 0) {
                    ToastUtils.showToast(UgcPublishActivity.this, "至少一张图片或一段文字");
                } else {
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        // Disabling the item stops a second tap from queueing a second job before
                        // publish finishes the activity.
                        item.setEnabled(false);
                        publish();
                        EventTracker.logStart(this, "操友圈_发布_点击发布按钮");
                    } else {
                        ToastUtils.showToast(UgcPublishActivity.this, "节操和网都掉地上了，快捡起来吧~~");
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        contentState = getContentState();
        if (contentState != 0) {
            AudioPlayer.getInstance().pause();
            hideKeyboard();
            // The dialog opens only when there is a draft. Its tv_send button drops the image path
            // and reference and then closes without publishing.
            new PopupDialog(this, R.layout.item_popup_draft, new PopupDialog.Callback2() {
                @Override
                @PopupButtonClick(R.id.tv_send)
                public void onClick() {
                    if(imageFile != null && imageFile.exists()){
                        imageFile = null;
                        imagePaths.clear();
                    }
                    closeActivity();
                }
            }).show();
        } else {
            closeActivity();
        }
    }

    public void closeActivity() {
        // Calls the base implementation directly so the draft check in the overridden
        // onBackPressed is skipped and the dialog is not shown again. The -1 enter animation pairs
        // with the roll_down exit.
        super.onBackPressed();
        this.overridePendingTransition(-1, R.anim.roll_down);
    }

    private void publish() {
        contentState = getContentState();
        // md5List runs parallel to imagePaths: entry i is the hash of the file at imagePaths[i].
        List<String> md5List = new ArrayList<>();

        for(int i = 0; i< imagePaths.size(); i ++){
            md5List.add(FileMd5.md5(new File(imagePaths.get(i))));
        }

        // The job runs in the background and the activity finishes right away, so this screen
        // never learns whether the upload succeeded.
        JieCaoApplication.getInstance().getJobManager()
                .addJobInBackground(new PublishUgcJob(publishContent, imagePaths,
                                md5List,
                                contentState, publishFlag,
                                this.topicId, topicName));
        AppConfig.logEnabled = true;
        finish();
        overridePendingTransition(-1, R.anim.roll_down);
    }

    private int getContentState() {
        // Side effect: stores the trimmed text and always sets publishFlag to 1 before the state
        // is computed.
        publishContent = etPublishContent.getText().toString().trim();
        publishFlag = 1;

        // Example: the text "hi" plus one image gives 3. Text of only spaces trims to empty and,
        // with no image, gives 0.
        if (!TextUtils.isEmpty(publishContent) && !imagePaths.isEmpty()) {
            return 3;
        } else {
            int state = 1;
            if (TextUtils.isEmpty(publishContent)) {
                state = 0;
            }
            // This check comes after the text check, so image-only input turns 0 into 2 while
            // text-only input keeps 1.
            if (!imagePaths.isEmpty()) {
                state = 2;
            }
            return state;
        }
    }

    @OnClick(R.id.imgbt_add)
    public void ClickAddImageButton(View view) {
        hideKeyboard();
        finishOnCancel = false;
        startImagePicker();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and the window token is taken from
        // the focused view.
        if(imm.isActive() && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * 打开Gallery 选择图片
     */
    private void pickImageFromGallery() {
        try {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickIntent, requestPickImage);
        } catch (RuntimeException e) {
            finish();
            ToastUtils.showToast(JieCaoApplication.getInstance(), "打开图库失败");
        }
    }

    @OnClick(R.id.btn_del)
    public void ClickDelButton(View v) {
        if (!imagePaths.isEmpty()) {
            if (imageFile != null && imageFile.exists()) {
                imageFile = null;
            }
            // The list is cleared even when imageFile is already null, so a rejected or missing
            // file leaves nothing behind to send.
            imagePaths.clear();
        }
        // Reverses the visibility swap done in showThumbnail.
        imageLayout.setVisibility(View.GONE);
        imgBtnAdd.setVisibility(View.VISIBLE);
        releaseThumbnail();
        // Only asks the VM to collect the recycled thumbnail. It does not force a collection.
        System.gc();
    }

    private void releaseThumbnail(){
        // The null and isRecycled guard lets this run twice, once on delete and again in
        // onDestroy.
        if(thumbnail != null && !thumbnail.isRecycled()){
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Any cancelled request drops the chosen paths. The screen only closes for the first pick,
        // before the add button has been used.
        if (resultCode == Activity.RESULT_CANCELED) {
            if(imageFile != null && imageFile.exists()){
                imageFile = null;
            }
            imagePaths.clear();
            if(finishOnCancel){
                finish();
            }
        }

        switch (requestCode) {
            case requestSelectImage:
                if (resultCode == RESULT_OK) {
                    // The selector returns its choices under "select_result". A null or empty list
                    // leaves the current state unchanged.
                    List<String> paths = data.getStringArrayListExtra("select_result");
                    if(paths != null && paths.size() > 0){
                        String path = paths.get(0);
                        imageFile = new File(path);
                        if(imageFile.exists()){
                            // Example: a 12 MiB file only triggers the toast. imageFile still
                            // points at it, but its path is not added to imagePaths.
                            if(imageFile.length() > maxImageSize){
                                ToastUtils.showToast(UgcPublishActivity.this, "图片过大,请选择其他图片!");
                            }else{
                                Logger.info(logTag, "FILE exists");
                                imagePaths.add(imageFile.getPath());
                                // The degree read from the file is passed to loadBitmap along with
                                // the path.
                                int rotate = ImageUtils.readDegree(imageFile.getPath());
                                showThumbnail(imageFile.getPath(), rotate);
                            }
                        }else{
                            Logger.info(logTag, "FILE NOT exists");
                            ToastUtils.showToast(UgcPublishActivity.this, "图片文件不存在!");
                            imagePaths.clear();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filePath", filePath);
        Logger.error(logTag, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved value is only taken when filePath has not been set already.
        if(TextUtils.isEmpty(filePath)){
            filePath = savedInstanceState.getString("filePath");
        }

        Logger.error(logTag, "onRestoreInstanceState");
    }

    private void showThumbnail(String path, int degree) {
        Bitmap bitmap = ImageUtils.loadBitmap(path, degree);
        // extractThumbnail scales and center-crops the bitmap to an 80dp square, converted to
        // pixels for the screen density.
        thumbnail = ThumbnailUtils.extractThumbnail(bitmap, DisplayUtils.dpToPx(this, 80.0f), DisplayUtils.dpToPx(this, 80.0f));
        imageLayout.setVisibility(View.VISIBLE);
        // The thumbnail layout replaces the add button, so no second image can be added until
        // delete restores the button.
        imgBtnAdd.setVisibility(View.GONE);
        imgPublish.setImageBitmap(thumbnail);
    }

    @Override
    protected void onDestroy() {
        // The thumbnail is recycled before super.onDestroy, while the activity still owns it.
        releaseThumbnail();
        super.onDestroy();
    }
}
