package fm.jiecao.share.core;

import fm.jiecao.share.ShareDialog;

public class ShareConstants {

    /**
     * The channel names of ShareDialog.ShareChannel.
     */
    public static class ShareChannel extends ShareDialog.ShareChannel {
    }
}
