// Stand-in for the skin manager's resource lookup: in night mode a resource named
// "<name>_night" of the app replaces "<name>" where it exists.
package com.skin.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceManager {

    public int getColor(Context context, int resId) {
        return context.getResources().getColor(skinned(context, resId), context.getTheme());
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(skinned(context, resId), context.getTheme());
    }

    public ColorStateList getColorStateList(Context context, int resId) {
        return context.getResources().getColorStateList(skinned(context, resId), context.getTheme());
    }

    private int skinned(Context context, int resId) {
        if (!SettingsManager.getInstance().isNightMode()) {
            return resId;
        }
        Resources res = context.getResources();
        int night = res.getIdentifier(res.getResourceEntryName(resId) + "_night",
                res.getResourceTypeName(resId), res.getResourcePackageName(resId));
        return night != 0 ? night : resId;
    }
}
