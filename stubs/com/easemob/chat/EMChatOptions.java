// Stand-in for the Easemob IM SDK notification options: the stand-in shows no notifications.
package com.easemob.chat;

public class EMChatOptions {

    public void setNotifyBySoundAndVibrate(boolean enabled) {
    }

    public void setNotificationEnable(boolean enabled) {
    }

    public void setShowNotificationInBackgroud(boolean enabled) {
    }
}
