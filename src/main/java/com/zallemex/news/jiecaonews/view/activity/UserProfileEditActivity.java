package com.zallemex.news.jiecaonews.view.activity;

import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.mime.TypedFile;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Edits the signed-in user's profile: the avatar (picked or captured, then cropped square and
 * JPEG-compressed), nickname, gender, birthday with the derived age and constellation, signature
 * and invite code. Saving stores the profile locally first and then uploads it.
 */
public class UserProfileEditActivity extends BaseActivity {

    /**
     * When this boolean extra is true, leaving without a successful save logs the account out.
     * Choosing save clears the flag.
     */
    public static final String EXTRA_FORCE_LOGOUT = "ExtraForceLogoutIfNotSaveProfile";
    /**
     * This boolean extra only decides whether the invite code row is shown, and the app settings
     * check in onCreate can still hide the row.
     */
    public static final String EXTRA_USER_PROFILE = "ExtraUserProfile";

    /**
     * Request codes for onActivityResult. They must stay distinct from each other.
     */
    private static final int REQUEST_PICK_IMAGE = 0xb;
    private static final int REQUEST_CROP_IMAGE = 0xc;
    private static final int REQUEST_CAPTURE_IMAGE = 0xd;
    /**
     * Width and height in pixels asked of the crop activity. The crop aspect is fixed at 1:1.
     */
    private static final int AVATAR_SIZE = 640;

    /**
     * Base names of JPEG files in the "jiecao" directory on external storage. The same names are
     * reused on every run, so each new capture or crop overwrites the previous file.
     */
    private static final String TEMP_CAPTURED_AVATAR = "tempCapturedAvatar";
    private static final String TEMP_CROPPED_AVATAR = "tempCropedAdatar";
    private static final String TEMP_COMPRESSED_AVATAR = "tempCompressedAvatar";

    private static final String TAG = UserProfileEditActivity.class.getSimpleName();

    @InjectView(R.id.fl_head_container)
    FrameLayout flHeadContainer;
    @InjectView(R.id.avatar)
    ImageView mAvatarImageView;
    @InjectView(R.id.iv_icon_bg)
    ImageView mIconImageViewBg;
    @InjectView(R.id.icon)
    ImageView mIconImageView;
    @InjectView(R.id.nickname)
    EditText mNicknameEditView;
    @InjectView(R.id.gender)
    RadioGroup mGenderRadioGroup;
    @InjectView(R.id.constellation)
    TextView mConstellationTextView;
    @InjectView(R.id.age)
    TextView mAgeTextView;
    @InjectView(R.id.signature)
    EditText mSignEditView;
    @InjectView(R.id.invidecode)
    EditText mInvidecodeEditView;
    @InjectView(R.id.invide_layout)
    LinearLayout invideCodeLayout;

    private UserProfile userProfile;
    private Calendar birthday;
    /**
     * Set only after the cropped image was compressed into its temp file. Null means there is no
     * new avatar to upload.
     */
    private File avatarFile;
    private boolean forceLogout;
    /**
     * Set in onDestroy so that the delayed finish after a successful upload does nothing once the
     * activity is gone.
     */
    private boolean destroyed;
    private LoadingDialog uploadDialog;
    private Subscription uploadSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        AccountManager2.UserAccount account = AccountManager2.getUserAccount(this);
        if (account == null || !account.isValid()) {
            finish();
        }

        userProfile = UserManager.getInstance(UserProfileEditActivity.this).getUserProfile();

        populateViews();

        if (getIntent().hasExtra(EXTRA_FORCE_LOGOUT)) {
            forceLogout = getIntent().getBooleanExtra(EXTRA_FORCE_LOGOUT, false);
        }
        if(getIntent().getBooleanExtra(EXTRA_USER_PROFILE,false)){
            invideCodeLayout.setVisibility(View.VISIBLE);
        }
        // This check runs last, so any state other than 1 hides the invite code row even when the
        // extra asked to show it.
        if(AppSettings.getInstance(this).getInviteCodeState()!=1){
            invideCodeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the form from the cached profile. When no profile is cached, only the header sizing
     * happens.
     */
    private void populateViews() {

        // Makes the header square at full screen width, which matches the 1:1 avatar crop.
        int screenWidth = KeyboardUtils.getScreenWidth(this);
        ViewGroup.LayoutParams params = flHeadContainer.getLayoutParams();
        params.height = screenWidth;
        params.width = screenWidth;
        flHeadContainer.setLayoutParams(params);

        if (userProfile != null) {
            // Becomes true when a full avatar URL exists. In that case the placeholder icon and
            // its background are hidden and the full avatar is shown.
            boolean showAvatarHint = false;
            if (userProfile.avatar != null && !TextUtils.isEmpty(userProfile.avatar.trim())) {
                showAvatarHint = true;
            }
            mIconImageView.setVisibility(showAvatarHint ? View.GONE : View.VISIBLE);
            mIconImageViewBg.setVisibility(showAvatarHint ? View.GONE : View.VISIBLE);
            // if avatar not null, display it. or display the icon placeholder
            if (!showAvatarHint) {
                mAvatarImageView.setBackgroundResource(R.drawable.profile_bg_me);
                // Without a full avatar, the thumbnail, if there is one, is drawn circular in the
                // icon view over the profile background.
                if (userProfile.icon != null && !TextUtils.isEmpty(userProfile.icon)) {
                    ImageOptions.display(userProfile.icon, mIconImageView, ImageOptions.circleOptions());

                }
            } else {
                ImageOptions.display(userProfile.avatar, mAvatarImageView, ImageOptions.defaultOptions());
            }
            if (userProfile.nickname != null && !TextUtils.isEmpty(userProfile.nickname.trim())) {
                mNicknameEditView.setText(userProfile.nickname.trim());
                mNicknameEditView.setSelection(mNicknameEditView.getText().length());
            }

            // Gender codes: 1 is female and 0 is male. Any other value leaves no button checked.
            if (userProfile.gender == 1) {
                mGenderRadioGroup.check(R.id.gender_female);
            } else if (userProfile.gender == 0) {
                mGenderRadioGroup.check(R.id.gender_male);
            }

            // The birthday is stored as "yyyy-MM-dd". A string that fails to parse leaves birthday
            // null, so age and constellation stay blank and saveProfile refuses to save until a
            // date is picked.
            Date date = null;
            // parse birthday, and display it
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date = userProfile.birthday == null ? null : sdf.parse(userProfile.birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                birthday = GregorianCalendar.getInstance();
                birthday.setTime(date);
                // Age counts calendar years only and ignores month and day. A birth year 10 before
                // the current year shows 10 even before the birthday has come round.
                mAgeTextView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)
                        - birthday.get(Calendar.YEAR)));
                if(!TextUtils.isEmpty(userProfile.constellation)){
                    mConstellationTextView.setText(userProfile.constellation);
                }else{
                    mConstellationTextView.setText(DateAndTextUtils.getZodiacSign
                            (birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DATE)));
                }

            }
            mSignEditView.setText(userProfile.sign);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // The title asks for confirmation when leaving would log the user out.
        if (forceLogout) {
            getSupportActionBar().setTitle(R.string.edit_profile_confirm);
        } else {
            getSupportActionBar().setTitle(R.string.edit_profile);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back leaves without saving, so the forced logout applies.
        forceLogoutIfNeeded();
    }

    private void forceLogoutIfNeeded() {
        if (forceLogout) {
            AccountManager2.logout2();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared. Clearing first keeps the items from being
        // added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                forceLogoutIfNeeded();
                finish();
                break;

            case R.id.finish_to_save:
                // An empty nickname blocks saving. A whitespace-only nickname passes this check,
                // but saveProfile does not copy it into the profile.
                if(TextUtils.isEmpty(mNicknameEditView.getText().toString())){
                    ToastUtils.showTipLong(this,"请补全信息");
                    break;
                }
                saveProfile();
                AnalyticsEvents.logEvent(this, "PROFILE_EDIT_SAVED");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_profile_edit;
    }

    /**
     * Copies the form into userProfile. A blank nickname or signature keeps the old value, and no
     * checked gender keeps the old gender. Requires a birthday to be set.
     */
    private void saveProfile() {
        // check profile
        if (birthday == null) {
            ToastUtils.showTip(this, R.string.birthday_null_hint);
            return;
        }
        if (userProfile == null) {
            ToastUtils.showTipLong(this, "上传失败");
            return;
        }

        String nickname = mNicknameEditView.getText().toString();
        if (nickname != null && !TextUtils.isEmpty(nickname.trim())) {
            userProfile.nickname = nickname;
        }

        int genderId = mGenderRadioGroup.getCheckedRadioButtonId();

        if (genderId == R.id.gender_female) {
            userProfile.gender = 1;
        } else if (genderId == R.id.gender_male) {
            userProfile.gender = 0;
        }

        String sign = mSignEditView.getText().toString();
        if (sign != null && !TextUtils.isEmpty(sign.trim())) {
            userProfile.sign = sign;
        }
        // The invite code is always overwritten. An empty field clears it, and buildProfileParams
        // then leaves it out.
        userProfile.inviteCode = mInvidecodeEditView.getText().toString().trim();

        // update user profile
        UserManager.getInstance(this).setUserProfile(userProfile);
        UserManager.getInstance(UserProfileEditActivity.this).saveUserProfile(userProfile.userId, userProfile);

        // upload user profile
        uploadProfile();
        showUploadDialog();
    }

    private void showUploadDialog() {
        uploadDialog = new LoadingDialog.Builder(this).setSize(100).setBackgroundColor(Color.WHITE)
                .setMessage(getString(R.string.upload_profile_hint)).setTextColor(Color.DKGRAY).build();
        uploadDialog.show();
    }

    /**
     * Dismisses the progress dialog. Only on success does it show a toast and finish after 800 ms,
     * which leaves time to read the toast. On failure the screen stays open so the user can try
     * again.
     */
    private void onUploadFinished(boolean isSuccess) {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }

        if (isSuccess) {
            // Saved: neither the delayed finish nor a later back press logs the user out.
            forceLogout = false;
            ToastUtils.showTipLong(UserProfileEditActivity.this, isSuccess ? "上传成功" : "上传失败");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable still runs after the activity is destroyed. This check
                    // stops a late logout and a second finish.
                    if (!destroyed) {
                        forceLogoutIfNeeded();
                        finish();
                    }
                }
            }, 800L);
        }
    }

    @OnClick({
            R.id.age, R.id.constellation
    })
    public void pickBirthday() {
        int y = 1995;
        // Calendar months start at 0, so 5 opens the picker on June when no birthday is set.
        int m = 5;
        int d = 15;
        if (birthday != null) {
            y = birthday.get(Calendar.YEAR);
            m = birthday.get(Calendar.MONTH);
            d = birthday.get(Calendar.DAY_OF_MONTH);
        }

        int theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        if (com.skin.manager.SettingsManager.getInstance().isNightMode()) {
            theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }

        final DatePickerDialog dpDialog = new DatePickerDialog(UserProfileEditActivity.this, theme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar current = GregorianCalendar.getInstance();
                        Calendar selected = GregorianCalendar.getInstance();
                        selected.set(year, monthOfYear, dayOfMonth);

                        // A date later than now is rejected with a hint, and age, constellation
                        // and birthday stay unchanged.
                        if (selected.getTimeInMillis() > current.getTimeInMillis()) {
                            ToastUtils.showTip(UserProfileEditActivity.this, R.string.invalid_birthday_hint);
                            return;
                        }

                        // Uses the same calendar-year age as populateViews.
                        mAgeTextView.setText(String.valueOf(current.get(Calendar.YEAR) - year));
                        mConstellationTextView.setText(DateAndTextUtils.getZodiacSign
                                (monthOfYear + 1, dayOfMonth));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        if (birthday == null) {
                            birthday = GregorianCalendar.getInstance();
                        }
                        // Only year, month and day change. The time of day is kept, but the
                        // formatted string drops it.
                        birthday.set(year, monthOfYear, dayOfMonth);
                        if (userProfile != null) {
                            // The profile fields change at once, before any save.
                            userProfile.birthday = sdf.format(birthday.getTime());
                            userProfile.constellation = DateAndTextUtils.getZodiacSign
                                    (monthOfYear + 1, dayOfMonth);
                        }
                    }
                }, y, m, d);
        dpDialog.show();
    }

    public void selectAvatar(View v) {
        final AlertDialog dialog = new AlertDialog.Builder(UserProfileEditActivity.this,
                R.style.SigninDialog).create();
        // The window content is set after show(), because the dialog installs its own layout when
        // it is first shown.
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_profile_select_avatar);
        // clear the dim behind the dialog
        window.setFlags(~WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams
                .FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        window.findViewById(R.id.pickupPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatarFromGallery();

                dialog.dismiss();
            }
        });
        window.findViewById(R.id.capturePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureAvatar();

                dialog.dismiss();
            }
        });
    }

    private void pickAvatarFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * The camera writes straight to the temp file named in EXTRA_OUTPUT, so no returned data is
     * read. Nothing happens when no camera app resolves the intent.
     */
    private void captureAvatar() {
        Uri pictureUri = getTempFileUri(TEMP_CAPTURED_AVATAR);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes are ignored. Each handler returns early unless the result is
        // RESULT_OK.
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                onPickResult(resultCode, data);
                break;
            case REQUEST_CROP_IMAGE:
                onCropResult(resultCode);
                break;
            case REQUEST_CAPTURE_IMAGE:
                onCaptureResult(resultCode);
                break;
        }
    }

    private void onPickResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri imgUri = data.getData();
        if (imgUri != null) {
            cropAvatar(imgUri, AVATAR_SIZE, AVATAR_SIZE);
        }
    }

    private void onCaptureResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // Reads from the same temp path that was handed to the camera. getTempFileUri creates the
        // file when it is missing, so a non-null Uri does not show that the camera wrote anything.
        Uri imgUri = getTempFileUri(TEMP_CAPTURED_AVATAR);
        if (imgUri != null) {
            cropAvatar(imgUri, AVATAR_SIZE, AVATAR_SIZE);
        } else {
            ToastUtils.showTipLong(this, "获取图片失败");
        }
    }

    /**
     * Decodes the cropped file and writes it as JPEG at quality 80 into the compressed temp file.
     * avatarFile is set only when that write succeeds, but the preview shows the decoded bitmap
     * either way. Any exception is logged and leaves avatarFile unchanged.
     */
    private void onCropResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri imgUri = getTempFileUri(TEMP_CROPPED_AVATAR);
        if (imgUri != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imgUri.getPath());
                if (bitmap != null) {
                    Uri compressedUri = getTempFileUri(TEMP_COMPRESSED_AVATAR);
                    if (compressedUri != null) {
                        OutputStream out = getContentResolver().openOutputStream(compressedUri);
                        boolean compressed;
                        try {
                            compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                        if (compressed) {
                            avatarFile = new File(compressedUri.getPath());
                        }
                    }
                }
                mAvatarImageView.setImageBitmap(bitmap);
                // hide placeholder icon
                mIconImageView.setVisibility(View.GONE);
                mIconImageViewBg.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showTipLong(this, "截取图片失败");
        }
    }

    /**
     * Starts the system crop action at 1:1 with a fixed output size. With return-data false, the
     * cropped image goes to the temp file rather than into the result intent. The result returns
     * under REQUEST_CROP_IMAGE.
     */
    private void cropAvatar(Uri imgUri, int outputX, int outputY) {
        Uri outputFile = getTempFileUri(TEMP_CROPPED_AVATAR);
        if (outputFile == null) {
            ToastUtils.showTipLong(this, "存储卡不可用");
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imgUri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
        intent.putExtra("noFadeDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);

        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Called only after a successful upload. getTempFileUri creates any missing file before this
     * check, so all three files end up deleted.
     */
    private void deleteTempFiles() {
        String[] tempFiles = new String[]{
                TEMP_CAPTURED_AVATAR, TEMP_COMPRESSED_AVATAR, TEMP_CROPPED_AVATAR
        };
        for (String tempFile : tempFiles) {
            Uri fileUri = getTempFileUri(tempFile);
            if (fileUri != null) {
                File file = new File(fileUri.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns a file Uri for fileName + ".jpg" in the "jiecao" directory on external storage when
     * it is mounted, creating the directory and an empty file as needed. Returns null only when
     * creating the file throws.
     */
    private Uri getTempFileUri(String fileName) {

        File dirPath = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dirPath = new File(Environment.getExternalStorageDirectory(), "jiecao");
            if (!dirPath.exists()) {
                dirPath.mkdir();
            }
        }
        File outputImage = new File(dirPath, fileName + ".jpg");
        if (!outputImage.exists()) {
            try {
                outputImage.createNewFile();
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
                return null;
            }
        }
        return Uri.fromFile(outputImage);
    }

    /**
     * uploadAvatar writes the returned URLs into userProfile. buildProfileParams can send the new
     * avatar only if it runs after that. Both upload steps report failure by throwing
     * RuntimeException, whose message the error callback shows.
     */
    private void uploadProfile() {

        uploadSubscription =rx.Observable.just(avatarFile)
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        // Null when no new avatar was cropped.
                        return file != null;
                    }
                })
                .map(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        return uploadAvatar(file);
                    }
                })
                .concatWith(rx.Observable.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return uploadProfileInfo();
                    }
                }))
                .takeLast(1)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        onUploadFinished(true);
                        // Temp files are removed only after success, so a failed upload can be
                        // retried with the same avatarFile.
                        deleteTempFiles();//上传成功后清除文件
                        EventTracker.logUserProfile(getApplicationContext(), UserManager.getInstance(getApplicationContext()).getUserProfile());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onUploadFinished(false);
                        ToastUtils.showTipLong(UserProfileEditActivity.this,
                                throwable == null ? "上传失败" : throwable.getMessage());
                    }
                });
    }

    /**
     * Blocking upload. It throws RuntimeException with a user-facing message on a network error, a
     * missing status, a nonzero status (carrying the server message) or an empty picture list. On
     * success it stores the first picture's URL and thumbnail in userProfile and saves it locally.
     */
    private boolean uploadAvatar(File avatarFile) {

        TypedFile file = new TypedFile("image/jpeg", avatarFile);
        PBAboutPicUpload.PBPicUploadResult result;
        try {
            result = RestPool.getImageUploadService().uploadUserProfileAvatar(file);
        } catch (Exception e) {
            Logger.error(TAG, "Upload user avatar network failed:" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("头像上传失败");
        }
        if (result == null || result.getStatus() == null) {
            Logger.error(TAG, "Upload avatar failed, reason: can not get response status.");
            throw new RuntimeException("上传头像失败");
        }

        PBAboutStatus.PBCommonStatus status = result.getStatus();
        // Status 0 means success. Any other value carries the server's message.
        if (status.getStatus() != 0) {
            Logger.error(TAG, "Upload avatar failed, reason:" + status.getMsg());
            throw new RuntimeException(status.getMsg());
        }

        if (result.getPicListCount() <= 0) {
            Logger.info(TAG, "Upload avatar success, but no avatar url returned");
            throw new RuntimeException("上传头像失败");
        }

        String picUrl = result.getPicList(0).getUrl();
        String thumbUrl = result.getPicList(0).getThumb();
        userProfile.avatar = picUrl;
        userProfile.icon = thumbUrl;
        UserManager.getInstance(this).saveUserProfile(userProfile.userId, userProfile);
        Logger.info(TAG, "Upload avatar success, url:" + picUrl);
        return true;
    }

    /**
     * Sends the fields for userProfile.userId. Throws on a network failure, a null status or a
     * nonzero status.
     */
    private boolean uploadProfileInfo() {
        PBAboutStatus.PBCommonStatus status = null;
        try {
            status = RestPool.getApiService().uploadUserProfileInfo(
                    userProfile.userId, buildProfileParams(userProfile));
        } catch (Exception e) {
            Logger.error(TAG, "Upload user profile info network failed:" + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("更新资料失败");
        }

        if (status == null) {
            throw new RuntimeException("更新资料失败");
        }
        if (status.getStatus() != 0) {
            throw new RuntimeException(status.getMsg());
        }

        Logger.info(TAG, "Upload profile info success!");
        return true;
    }

    /**
     * Only non-blank fields are sent, and the invite code goes under the key "invite". Gender is
     * always sent, because the string form of an int is never blank.
     */
    private Map<String, String> buildProfileParams(UserProfile profile) {
        Map<String, String> params = new HashMap<>();
        if (isNotBlank(profile.nickname)) {
            params.put("nickname", profile.nickname);
        }
        if (isNotBlank(profile.avatar)) {
            params.put("avatar", profile.avatar);
        }
        if (isNotBlank(String.valueOf(profile.gender))) {
            params.put("gender", String.valueOf(profile.gender));
        }
        if (isNotBlank(profile.birthday)) {
            params.put("birthday", profile.birthday);
        }
        if (isNotBlank(profile.constellation)) {
            params.put("constellation", profile.constellation);
        }
        if (isNotBlank(profile.sign)) {
            params.put("sign", profile.sign);
        }
        if(isNotBlank(profile.inviteCode)){
            params.put("invite",profile.inviteCode);
        }

        return params;
    }

    /**
     * True only for non-null text that still has characters after trim().
     */
    private boolean isNotBlank(String text) {
        return text != null && !TextUtils.isEmpty(text.trim());
    }

}
