/*
 * Receives push callbacks from the Xiaomi push SDK and relays command results to the application's
 * handler. A successful register result stores the registration ID in AppSettings and subscribes
 * to the "all" topic. It then posts a message that MessageHandler turns into a device-token upload
 * through AccountManager2. Received messages and other command results only update this receiver's
 * fields, and every command result is still posted, carrying the result text. Arriving
 * notifications are reported to AccountManager after the SDK's own handling.
 */
package com.zallemex.news.jiecaonews.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.util.AccountManager;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class JCPushMessageReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;
    /**
     * Stays -1 until the first onCommandResult call copies the SDK result code into it.
     */
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;

    private static final String TAG = JCPushMessageReceiver.class.getSimpleName();

    private static final int UPLOAD_DEVICE_TOKEN = 1;

    public JCPushMessageReceiver() {
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.v(TAG, "onReceiveMessage is called. " + message.toString());
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Message.obtain hands back a message with what 0, so only a single-argument register
        // result marks it for upload; every other result is still posted, with what 0.
        Message msg = Message.obtain();
        if (arguments != null) {
            if ("register".equals(command)) {
                if (arguments.size() == 1) {
                    mRegId = arguments.get(0);
                    AppSettings.setRegId(context.getApplicationContext(), mRegId);
                    MiPushClient.subscribe(context, "all", null);
                    msg.what = UPLOAD_DEVICE_TOKEN;
                    msg.obj = mRegId;
                    Logger.error(TAG, "RegId:" + mRegId);
                }
            } else if ("set-alias".equals(command) || "unset-alias".equals(command)) {
                if (arguments.size() == 1) {
                    mAlias = arguments.get(0);
                }
            } else if ("subscribe-topic".equals(command) || "unsubscibe-topic".equals(command)) {
                if (arguments.size() == 1) {
                    mTopic = arguments.get(0);
                    Logger.debug(TAG, "Subscribe topic sucessed:" + mTopic);
                }
            } else if ("accept-time".equals(command)) {
                if (arguments.size() == 2) {
                    mStartTime = arguments.get(0);
                    mEndTime = arguments.get(1);
                }
            }
        }
        mResultCode = message.getResultCode();
        mReason = message.getReason();
        // For a register result, obj already holds the registration ID that handleMessage casts to
        // String; overwriting it with the message text would upload that text as the token.
        if (msg.what != UPLOAD_DEVICE_TOKEN) {
            msg.obj = message.toString();
        }
        JieCaoApplication.getHandler().sendMessage(msg);
    }

    /**
     * Handles the messages posted by onCommandResult: a what of UPLOAD_DEVICE_TOKEN carries the
     * registration ID string in obj, which is uploaded with 0 as the second argument.
     */
    public static class MessageHandler extends Handler {

        private Context context;

        public MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DEVICE_TOKEN:
                    String deviceToken = (String) msg.obj;
                    AccountManager2.uploadDeviceToken2(deviceToken, 0);
                    break;
                // Any other what value, including 0 for non-register results, lands here, and obj
                // is cast to String.
                default:
                    String message = (String) msg.obj;
                    break;
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);

        AccountManager.getInstance().onNotificationArrived();
    }
}
