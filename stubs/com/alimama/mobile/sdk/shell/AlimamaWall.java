// Stand-in for the Alimama app-wall SDK: an empty screen, loads no offers.
package com.alimama.mobile.sdk.shell;

import android.app.Activity;

public class AlimamaWall extends Activity {
}
