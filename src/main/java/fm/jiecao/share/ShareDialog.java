/*
 * Shows a dialog fragment at the bottom of the screen that shares content to social platforms
 * through the Umeng share SDK, with optional extra buttons from the caller. newInstance packs
 * flags and content into arguments; onCreate reads them back into shareBean, or builds an
 * app-sharing bean from resources, and creates the SDK callback. onCreateView connects each
 * platform view to onClick. A click starts the matching shareTo method, reports a channel name to
 * the channel listener and dismisses the dialog. The SDK callback later reports success or failure
 * to the result listener.
 */
package fm.jiecao.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import fm.jiecao.share.ShareResources;
import fm.jiecao.share2.ShareButton;
import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = ShareDialog.class.getSimpleName();

    /**
     * Channel names given to listeners. toChannelName returns "unknown" for any platform outside
     * its seven cases.
     */
    public static class ShareChannel {
        public static String CHANNEL_QQ = "qq";
        public static String CHANNEL_QZONE = "qzone";
        public static String CHANNEL_WX_MOMENTS = "wx_moments";
        public static String CHANNEL_WX_CHAT = "wx_chat";
        public static String CHANNEL_WEIBO = "weibo";
        public static String CHANNEL_SMS = "sms";
        public static String CHANNEL_T_WEIBO = "t_weibo";
        public static String CHANNEL_UNKNOWN = "unknown";

        public static String toChannelName(SHARE_MEDIA platform) {
            String rv = CHANNEL_UNKNOWN;
            switch (platform) {
            case SINA:
                rv = CHANNEL_WEIBO;
                break;
            case WEIXIN:
                rv = CHANNEL_WX_CHAT;
                break;
            case WEIXIN_CIRCLE:
                rv = CHANNEL_WX_MOMENTS;
                break;
            case QQ:
                rv = CHANNEL_QQ;
                break;
            case QZONE:
                rv = CHANNEL_QZONE;
                break;
            case SMS:
                rv = CHANNEL_SMS;
                break;
            case TENCENT:
                rv = CHANNEL_T_WEIBO;
                break;
            default:
                break;
            }
            return rv;
        }
    }

    private static final String ARG_SHARE_BEAN = "ShareBean";
    private static final String ARG_SHARE_APP = "shareApp";
    private static final String ARG_SHARE_LOCK_PGC = "shareLockPGC";

    /**
     * Receives the platform, the bean and a success flag from the SDK callback; when it is null,
     * results are dropped.
     */
    private ShareResultListener resultListener;
    /**
     * Receives the channel name chosen by a click before the dialog closes; when it is null,
     * nothing is told.
     */
    private ShareChannelListener channelListener;

    private TextView titleView;
    private TextView messageView;
    private ShareUtil shareMediaBuilder;

    private String shareMessage;
    private ShareContent shareBean;
    private boolean shareApp;
    private boolean shareLockPgc;
    private Context appContext;
    private UMShareListener umShareListener;

    private View dividerView;
    /**
     * Read once, when onCreateView builds the layout; buttons added after that appear only if the
     * view is created again.
     */
    private List<ShareButton> customButtons = new ArrayList<>();

    public ShareDialog() {
    }

    /**
     * The content is stored only when shareApp is false. When it is true, createShareBean builds
     * the bean from resources, so content may then be null. Stored content must be Serializable.
     */
    public static ShareDialog newInstance(boolean shareApp,ShareContent content,boolean shareLockPgc) {
        ShareDialog sd = new ShareDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_SHARE_APP, shareApp);
        arguments.putBoolean(ARG_SHARE_LOCK_PGC, shareLockPgc);
        if (!shareApp) {
            arguments.putSerializable(ARG_SHARE_BEAN, content);
        }
        sd.setArguments(arguments);
        return sd;
    }


    /**
     * A null list is ignored.
     */
    public void addCustomButtons(List<ShareButton> buttons) {
        if (buttons != null)
            customButtons.addAll(buttons);
    }

    /**
     * No null check here; a null button would fail later in inflateCustomButton when its fields
     * are read.
     */
    public void addCustomButton(ShareButton button) {
        customButtons.add(button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, ShareResources.Style.ShareDialogStyle);
        appContext = getActivity().getApplicationContext();

        shareMediaBuilder = new ShareUtil(getActivity());

        getArgs();

        initUmShareListener();

        //init dialog
        Config.dialog = new com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog.Builder(getActivity())
                .setSize(100)
                .setBackgroundColor(Color.WHITE)
                .setTextColor(0xFF444444)
                .build();
    }

    private void getArgs() {
        Bundle arguments = getArguments();
        // shareApp must be read before createShareBean, because it chooses which branch builds the
        // bean.
        shareApp = arguments.getBoolean(ARG_SHARE_APP);
        shareLockPgc = arguments.getBoolean(ARG_SHARE_LOCK_PGC);
        shareBean = createShareBean(arguments);
    }

    private ShareContent createShareBean(Bundle arguments) {
        // The app bean uses the download URL resource with "?" appended, the share title, the tips
        // text, the logo drawable and plain mode; the other fields are null.
        return shareApp ? new ShareContent(
                getResources().getString(ShareResources.StringRes.apk_download_url_from_tencent_weibo) + "?",
                getResources().getString(ShareResources.StringRes.share_title),
                getResources().getString(ShareResources.StringRes.share_app_tips),
                ShareResources.DrawableRes.ic_logo_share_app,
                null,
                null,
                ShareUtil.MODE_PLAIN,
                null,
                null
        )
                :
                (ShareContent) arguments.getSerializable(ARG_SHARE_BEAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's own layout parameters are not applied.
        View share2View = inflater.inflate(ShareResources.LayoutRes.fragment_dialog_share2, null);

        messageView = (TextView) share2View.findViewById(ShareResources.IdRes.message);
        titleView = (TextView) share2View.findViewById(ShareResources.IdRes.title);

        // When sharing the app, the title keeps the layout's default text.
        if (!shareApp) {
            titleView.setText(appContext.getString(ShareResources.StringRes.share));
        }

        // shareMessage can be set only through the deprecated setters, and only if they are called
        // before this runs.
        if (!TextUtils.isEmpty(shareMessage)) {
            messageView.setText(shareMessage);
        }

        // The message is shown only when sharing the app; lock mode below can still show it.
        messageView.setVisibility(shareApp ? View.VISIBLE : View.GONE);

        View weixinView = share2View.findViewById(ShareResources.IdRes.weixin);
        View qqView = share2View.findViewById(ShareResources.IdRes.qq);
        View weiboView = share2View.findViewById(ShareResources.IdRes.sina);

        weixinView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        weiboView.setOnClickListener(this);
        share2View.findViewById(ShareResources.IdRes.qzone).setOnClickListener(this);
        share2View.findViewById(ShareResources.IdRes.cancel).setOnClickListener(this);
        share2View.findViewById(ShareResources.IdRes.weichat_friends).setOnClickListener(this);

        // Lock mode shows the lock view, replaces the title and message, and hides the QQ, WeChat
        // chat and Weibo views, leaving QZone and WeChat moments.
        if (shareLockPgc) {
            share2View.findViewById(ShareResources.IdRes.share_lock_caojie).setVisibility(View.VISIBLE);
            titleView.setText(appContext.getString(ShareResources.StringRes.share_lock));
            messageView.setText(appContext.getString(ShareResources.StringRes.share_lock_message));
            messageView.setVisibility(View.VISIBLE);
            qqView.setVisibility(View.GONE);
            weixinView.setVisibility(View.GONE);
            weiboView.setVisibility(View.GONE);
        }

        // Must be found before inflateCustomButtons, which makes it visible.
        dividerView = share2View.findViewById(ShareResources.IdRes.custom_buttons_divider);
        inflateCustomButtons(inflater, (LinearLayout) share2View.findViewById(ShareResources.IdRes.custom_container));

        return share2View;
    }

    private void inflateCustomButtons(LayoutInflater inflater, ViewGroup container) {
        // With no custom buttons, the divider keeps its visibility from the layout.
        if (customButtons == null || customButtons.size() <= 0)
            return;

        dividerView.setVisibility(View.VISIBLE);
        for (ShareButton button : customButtons) {
            inflateCustomButton(inflater, container, button);
        }
    }

    private void inflateCustomButton(LayoutInflater inflater, ViewGroup container, ShareButton button) {
        // Each button gets a fifth of the screen width and the container's full height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getButtonWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        View buttonContainer = inflater.inflate(ShareResources.LayoutRes.layout_custom_button, null);

        ImageView imageView = (ImageView) buttonContainer.findViewById(ShareResources.IdRes.custom_icon);
        TextView textView = (TextView) buttonContainer.findViewById(ShareResources.IdRes.custom_title);

        // labelId goes to setText(int), so it must be a string resource id.
        imageView.setImageResource(button.iconId);
        textView.setText(button.labelId);
        buttonContainer.setOnClickListener(button.clickListener);

        container.addView(buttonContainer, params);
    }

    private int getButtonWidth() {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // displayWidth / 5 is integer division, so 1083 gives 216; the added 0.5f then truncates
        // back to that same value.
        return (int) (((float) (displayWidth / 5)) + 0.5f);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // A transparent background and bottom gravity make the content sit at the screen's bottom
        // edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: full width, content height and no decor padding, so the sheet spans
        // the screen edge to edge.
        if (getDialog() != null) {
            Window dialogWindow = getDialog().getWindow();
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setAttributes(params);
        }
    }

    @Deprecated
    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    @Deprecated
    public void setShareMessageRes(int resId) {
        // Needs the fragment attached, because it calls getResources.
        this.shareMessage = getResources().getString(resId);
    }


    private void dismissDialog() {
        dismiss();
    }

    private void shareToWeixin() {
        // Replaces the {channel} placeholder in shareBean.title in place. Later shares from the
        // same bean find no placeholder and keep the first channel, and the result listener gets
        // this changed bean. Here title is the target URL, text becomes the share title, and url
        // becomes the share text, with a fixed fallback when url is empty.
        shareBean.title = shareBean.title.replace("{channel}", ShareChannel.CHANNEL_WX_CHAT);

        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(umShareListener)
                .withTitle(shareBean.text)
                .withText(TextUtils.isEmpty(shareBean.url) ? "星河影音" : shareBean.url)
                .withTargetUrl(shareBean.title)
                .withMedia(shareMediaBuilder.buildImage(shareBean.imagePath, shareBean.imageResId, shareBean.imageUrl)).share();
    }

    private void shareToWeixinCircle() {
        // Same placeholder replacement as for WeChat chat, but url is used for both the share
        // title and the text.
        shareBean.title = shareBean.title.replace("{channel}", ShareChannel.CHANNEL_WX_MOMENTS);

        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener)
                .withTitle(shareBean.url)
                .withText(shareBean.url)
                .withTargetUrl(shareBean.title)
                .withMedia(shareMediaBuilder.buildImage(shareBean.imagePath, shareBean.imageResId, shareBean.imageUrl)).share();
    }

    private void shareToQq() {
        // The share text is url followed by a fixed suffix; title is again the target URL.
        shareBean.title = shareBean.title.replace("{channel}", ShareChannel.CHANNEL_QQ);

        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ)
                .setCallback(umShareListener)
                .withTitle(shareBean.text)
                .withText(shareBean.url + "（分享自#星河影音#）")
                .withTargetUrl(shareBean.title)
                .withMedia(shareMediaBuilder.buildImage(shareBean.imagePath, shareBean.imageResId, shareBean.imageUrl)).share();
    }

    private void shareToQzone() {
        // Uses a fixed share title rather than the bean's text.
        shareBean.title = shareBean.title.replace("{channel}", ShareChannel.CHANNEL_QZONE);

        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE)
                .setCallback(umShareListener)
                .withTitle("星河影音")
                .withText(shareBean.url + "（分享自#星河影音#）")
                .withTargetUrl(shareBean.title)
                .withMedia(shareMediaBuilder.buildImage(shareBean.imagePath, shareBean.imageResId, shareBean.imageUrl)).share();
    }

    private void shareToSina() {
        shareBean.title = shareBean.title.replace("{channel}", ShareChannel.CHANNEL_WEIBO);
        // Shows a short toast before the share starts. The text joins url, the title with its
        // channel filled in, and a fixed suffix with a link.
        Toast.makeText(getActivity(), "分享中...", Toast.LENGTH_SHORT).show();

        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(umShareListener)
                .withTitle(shareBean.text)
                .withText(shareBean.url
                        + shareBean.title
                        + " （分享自@星河影音） 更多精彩内容 http://videoapp.example")
                .withTargetUrl(shareBean.title)
                .withMedia(shareMediaBuilder.buildImage(shareBean.imagePath, shareBean.imageResId, shareBean.imageUrl)).share();
    }

    private void initUmShareListener() {
        // Only onResult reports success; error and cancel both report false with the same bean.
        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                if (resultListener != null) {
                    resultListener.onShareResult(share_media, shareBean, true);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                if (resultListener != null) {
                    resultListener.onShareResult(share_media, shareBean, false);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                if (resultListener != null) {
                    resultListener.onShareResult(share_media, shareBean, false);
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI so the SDK can finish its platform login and
        // share callbacks.
        UMShareAPI.get(getContext()).onActivityResult(requestCode, resultCode, data);
    }


    public interface ShareResultListener {
        void onShareResult(SHARE_MEDIA share_media, ShareContent shareBean, boolean successful);
    }

    public interface ShareChannelListener {
        void onChannelSelected(String channel);
    }

    public void setResultListener(ShareResultListener l) {
        this.resultListener = l;
    }

    public void setChannelListener(ShareChannelListener l) {
        this.channelListener = l;
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the dialog without telling the channel listener.
        if (v.getId() == ShareResources.IdRes.cancel) {
            dismissDialog();
        } else {
            handleShareClick(v.getId());
        }
    }

    private void handleShareClick(int identifier) {
        // Any id not matched below reports "Unknown", in a different case from CHANNEL_UNKNOWN,
        // and still closes the dialog.
        String channel = "Unknown";
        if (ShareResources.IdRes.weixin == identifier) {
            shareToWeixin();
            channel = ShareChannel.CHANNEL_WX_CHAT;
        } else if (ShareResources.IdRes.weichat_friends == identifier) {
            shareToWeixinCircle();
            channel = ShareChannel.CHANNEL_WX_MOMENTS;
        } else if (ShareResources.IdRes.qq == identifier) {
            shareToQq();
            channel = ShareChannel.CHANNEL_QQ;
        } else if (ShareResources.IdRes.qzone == identifier) {
            shareToQzone();
            channel = ShareChannel.CHANNEL_QZONE;
        } else if (ShareResources.IdRes.sina == identifier) {
            shareToSina();
            channel = ShareChannel.CHANNEL_WEIBO;
        }

        // Called right after the share starts, before any SDK result arrives, so it reports the
        // channel that was chosen, not whether sharing succeeded.
        notifyChannel(channel);

        dismiss();
    }

    private void notifyChannel(String channel) {
        if (channelListener != null) {
            channelListener.onChannelSelected(channel);
        }
    }

}
