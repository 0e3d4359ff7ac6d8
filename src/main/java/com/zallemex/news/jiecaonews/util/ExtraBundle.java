/*
 * buildBundle packs an int type and a string under the fixed keys "type" and "data", so a receiver
 * reads them back with those same keys.
 */
package com.zallemex.news.jiecaonews.util;

import android.os.Bundle;

public class ExtraBundle {

    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";

    public static final int TYPE_1 = 0x01;
    public static final int TYPE_2 = 0x02;
    public static final int TYPE_3 = 0x03;

    public static Bundle buildBundle(int type,String data){
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE,type);
        bundle.putString(KEY_DATA, data);
        return bundle;
    }

}
