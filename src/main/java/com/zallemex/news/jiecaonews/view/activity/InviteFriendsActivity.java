/*
 * Lets a signed-in user copy or share an invite code. On create it shows the profile avatar and
 * requests the code from the server, and only a successful reply fills the code and description
 * views and builds the shared ShareContent. Until then inviteCode is empty and shareContent null,
 * so copying and all five share buttons do nothing. Each share method rewrites the content URL
 * with its own channel and sends it through a Umeng ShareAction with one common listener.
 * onActivityResult forwards results to the share SDK, and a global loading dialog set on create is
 * cleared on destroy.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jakewharton.rxbinding.view.RxView;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutInvitation;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;

import fm.jiecao.share.config.ShareConfig.ShareChannel;
import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * 邀请好友
 */
public class InviteFriendsActivity extends BaseActivity {

    /**
     * Takes no extras; everything shown comes from the stored profile and the invite request.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Null until the invite reply succeeds; each share method checks it and then overwrites its
     * url field.
     */
    private ShareContent shareContent;
    private UMShareListener shareListener;
    private ShareUtil shareHelper;

    @InjectView(R.id.avatar)
    ImageView ivAvatar;

    @InjectView(R.id.invide_code)
    TextView tvInvideCode;

    @InjectView(R.id.copy)
    TextView tvCopy;

    @InjectView(R.id.desc)
    TextView tvDesc;

    /**
     * Set together from the first invitation of a successful reply; shareUrl serves as a template
     * whose {channel} part each share method replaces.
     */
    private String inviteCode;
    private String desc;
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the four @InjectView fields and the click hooks through the generated injector;
        // the avatar and text views are used right below.
        ButterKnife.inject(this);

        UserProfile user = UserManager.getInstance(this).getUserProfile();
        // With no stored profile the screen closes before any request is made or share setup done.
        if (user == null) {
            finish();
            return;
        }

        // The avatar field wins; icon is used only when avatar is null or empty.
        if (TextUtils.isEmpty(user.avatar)) {
            ImageOptions.display(user.icon, ivAvatar, ImageOptions.circleOptions());
        } else {
            ImageOptions.display(user.avatar, ivAvatar, ImageOptions.circleOptions());
        }

        // initShare runs before the request, so shareHelper and shareListener already exist once
        // any share button can act.
        initShare();
        UserApi.getInviteCode()
                .subscribe(new Action1<PBAboutInvitation.PBInvitationResponse>() {
                    @Override
                    public void call(PBAboutInvitation.PBInvitationResponse pbInvitationResponse) {
                        onInviteLoaded(pbInvitationResponse);
                    }

                    private void onInviteLoaded(PBAboutInvitation.PBInvitationResponse pbInvitationResponse) {
                        // Success needs status code 0 and at least one invitation, and only the
                        // one at index 0 is used. A non-zero code or an empty list shows a failure
                        // toast but, unlike the error path, keeps the screen open.
                        if (pbInvitationResponse.getStatus().getCode() == 0
                                && pbInvitationResponse.getJcdataCount() > 0) {
                            PBAboutInvitation.PBInvitation invitation = pbInvitationResponse.getJcdata(0);
                            inviteCode = invitation.getInviteCode();
                            desc = invitation.getDesc();
                            shareUrl = invitation.getShareUrl();

                            tvInvideCode.setText(inviteCode);
                            tvDesc.setText(desc);

                            //-- build share content
                            buildShareContent();

                        } else {
                            ToastUtils.showShortToast(InviteFriendsActivity.this, "邀请码获取失败");
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onInviteError(throwable);
                    }

                    // A thrown error shows the same toast, logs it and closes the screen.
                    private void onInviteError(Throwable t) {
                        ToastUtils.showShortToast(InviteFriendsActivity.this, "邀请码获取失败");
                        Logger.error("InviteFriends ", "邀请码获取失败 : " + t);
                        finish();
                    }
                });

        // throttleFirst passes a tap and drops the others for two seconds: taps at 0 s, 1 s and
        // 2.5 s copy twice, at 0 s and 2.5 s. Delivery is moved to the main thread because copying
        // shows a toast.
        RxView.clicks(tvCopy)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onCopyClicked(aVoid);
                    }

                    private void onCopyClicked(Void aVoid) {
                        copyInviteCode();
                    }
                });
    }

    private void copyInviteCode() {
        // Before the code has loaded this returns quietly, with no toast.
        if (isInviteCodeEmpty()) {
            return;
        }

        EventTracker.logEnd(this, "邀请_邀请码复制");

        // 复制
        final ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text joins the code, a fixed description and shareUrl as stored, with no
        // channel put into it.
        String text = "邀请码:" + inviteCode + ", 下载[示例影音]，开启不一样的逗比世界。用我的邀请码获取红包。" + shareUrl;
        c.setText(text);
        ToastUtils.showShortToast(this, "复制成功");
    }

    @OnClick(R.id.weixin)
    public void share2Weixin() {
        if (isInviteCodeEmpty()) {
            return;
        }
        if (shareContent == null) {
            return;
        }

        // The url field is overwritten on every share, so shareContent holds the last platform's
        // link; only this method falls back to a fixed name when the text is empty.
        shareContent.url = shareUrl.replace("{channel}", ShareChannel.CHANNEL_WX_CHAT);
        new ShareAction(this).setPlatform(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN)
                .setCallback(shareListener)
                .withTitle(shareContent.title)
                .withText(TextUtils.isEmpty(shareContent.text) ? "示例影音" : shareContent.text)
                .withTargetUrl(shareContent.url)
                .withMedia(shareHelper.buildImage(shareContent.imagePath, shareContent.imageResId, shareContent.imageUrl))
                .share();

    }

    @OnClick(R.id.weichat_friends)
    public void share2WeixinFriends() {
        if (isInviteCodeEmpty()) {
            return;
        }
        if (shareContent == null) {
            return;
        }

        // Unlike the chat share, the text goes out as it is, with no fallback for an empty value.
        shareContent.url = shareUrl.replace("{channel}", ShareChannel.CHANNEL_WX_MOMENTS);
        new ShareAction(this).setPlatform(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(shareListener)
                .withTitle(shareContent.title)
                .withText(shareContent.text)
                .withTargetUrl(shareContent.url)
                .withMedia(shareHelper.buildImage(shareContent.imagePath, shareContent.imageResId, shareContent.imageUrl))
                .share();
    }

    @OnClick(R.id.qq)
    public void share2QQ() {
        if (isInviteCodeEmpty()) {
            return;
        }
        if (shareContent == null) {
            return;
        }

        shareContent.url = shareUrl.replace("{channel}", ShareChannel.CHANNEL_QQ);
        // QQ and Qzone both append the same fixed attribution to the text.
        new ShareAction(this).setPlatform(com.umeng.socialize.bean.SHARE_MEDIA.QQ)
                .setCallback(shareListener)
                .withTitle(shareContent.title)
                .withText(shareContent.text + "（分享自#示例影音#）")
                .withTargetUrl(shareContent.url)
                .withMedia(shareHelper.buildImage(shareContent.imagePath, shareContent.imageResId, shareContent.imageUrl))
                .share();
    }

    @OnClick(R.id.qzone)
    public void share2Qzone() {
        if (isInviteCodeEmpty()) {
            return;
        }
        if (shareContent == null) {
            return;
        }

        shareContent.url = shareUrl.replace("{channel}", ShareChannel.CHANNEL_QZONE);
        new ShareAction(this).setPlatform(com.umeng.socialize.bean.SHARE_MEDIA.QZONE)
                .setCallback(shareListener)
                .withTitle(shareContent.title)
                .withText(shareContent.text + "（分享自#示例影音#）")
                .withTargetUrl(shareContent.url)
                .withMedia(shareHelper.buildImage(shareContent.imagePath, shareContent.imageResId, shareContent.imageUrl))
                .share();
    }

    @OnClick(R.id.sina)
    public void share2Weibo() {
        if (isInviteCodeEmpty()) {
            return;
        }
        if (shareContent == null) {
            return;
        }

        shareContent.url = shareUrl.replace("{channel}", ShareChannel.CHANNEL_WEIBO);
        // Only the Weibo path shows a short in-progress toast before starting the share.
        Toast.makeText(this, "分享中...", Toast.LENGTH_SHORT).show();
        // Besides the target URL, the Weibo text itself carries the channel URL followed by an
        // attribution line.
        new ShareAction(this).setPlatform(com.umeng.socialize.bean.SHARE_MEDIA.SINA)
                .setCallback(shareListener)
                .withTitle(shareContent.title)
                .withText(shareContent.text + shareContent.url + " （分享自@示例影音） 更多精彩内容 http://media.example")
                .withTargetUrl(shareContent.url)
                .withMedia(shareHelper.buildImage(shareContent.imagePath, shareContent.imageResId, shareContent.imageUrl))
                .share();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so this is true both before the reply and when
     * the reply gave an empty code.
     */
    private boolean isInviteCodeEmpty() {
        if (TextUtils.isEmpty(inviteCode)) {
            return true;
        }
        return false;
    }

    private void buildShareContent() {
        // Built from shareUrl, the fixed description, a fixed title and the share logo drawable,
        // in plain mode; the share methods later replace its url per platform.
        shareContent = new ShareContent(shareUrl, getShareDesc(), "示例影音", R.drawable.ic_logo_share_app, null, null, ShareUtil.MODE_PLAIN, null, null);
    }

    private void initShare() {
        shareHelper = new ShareUtil(this);
        // One listener serves all five platforms: success logs an event keyed by the platform's
        // enum name and shows a long tip, while error and cancel only show their own tip.
        shareListener = new UMShareListener() {

            @Override
            public void onResult(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
                EventTracker.logEventWithPairs(InviteFriendsActivity.this, "邀请_分享成功", "平台", share_media.name());
                ToastUtils.showTipLong(InviteFriendsActivity.this, "分享成功");
            }

            @Override
            public void onError(com.umeng.socialize.bean.SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtils.showTipLong(InviteFriendsActivity.this, "分享失败");
            }

            @Override
            public void onCancel(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
                ToastUtils.showTipLong(InviteFriendsActivity.this, "分享取消");
            }
        };
        // Config.dialog is a static setting of the share SDK, so this dialog, built with this
        // activity, stays there until onDestroy sets it to null.
        Config.dialog = new com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog.Builder(this)
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setTextColor(Color.DKGRAY).build();
    }

    /**
     * Returns a constant; the builder adds nothing beyond the single string.
     */
    private String getShareDesc() {
        StringBuilder sb = new StringBuilder();
        sb.append("下载[示例影音]，开启不一样的逗比世界。用我的邀请码获取红包。");

        return sb.toString();
    }

    @Override
    protected String getPageName() {
        return InviteFriendsActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_friends;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the toolbar title is set only when an action bar is present.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("邀请好友");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen, and the event still goes on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cleared before the base teardown so the static field no longer points at a dialog tied
        // to this activity.
        Config.dialog = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platforms that answer through an activity result reach shareListener only after this
        // hand-off to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
