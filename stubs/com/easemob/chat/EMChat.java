// Stand-in for the Easemob IM SDK setup entry: nothing to set up in memory.
package com.easemob.chat;

public class EMChat {

    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public void setAppInited() {
    }
}
