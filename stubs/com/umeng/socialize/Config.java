// Stand-in for the Umeng social SDK configuration: holds the progress dialog, never shows it.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {

    public static Dialog dialog;
}
