package fm.jiecao.share.config;

import fm.jiecao.share.ShareDialog;

public class ShareConfig {

    /**
     * The channel names of ShareDialog.ShareChannel.
     */
    public static class ShareChannel extends ShareDialog.ShareChannel {
    }
}
