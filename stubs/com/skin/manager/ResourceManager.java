// Stand-in for the skin manager's resource lookup: in night mode a colour of the loaded skin
// replaces the app's resource of the same name where the skin has one.
package com.skin.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.Map;

public class ResourceManager {

    private volatile Map<String, Integer> skinColors = Collections.emptyMap();

    void setSkinColors(Map<String, Integer> colors) {
        skinColors = colors;
    }

    public int getColor(Context context, int resId) {
        Integer night = skinned(context, resId);
        return night != null ? night : context.getResources().getColor(resId, context.getTheme());
    }

    public Drawable getDrawable(Context context, int resId) {
        Integer night = skinned(context, resId);
        return night != null ? new ColorDrawable(night) : context.getResources().getDrawable(resId, context.getTheme());
    }

    public ColorStateList getColorStateList(Context context, int resId) {
        Integer night = skinned(context, resId);
        return night != null ? ColorStateList.valueOf(night) : context.getResources().getColorStateList(resId, context.getTheme());
    }

    private Integer skinned(Context context, int resId) {
        if (!SettingsManager.getInstance().isNightMode()) {
            return null;
        }
        return skinColors.get(context.getResources().getResourceEntryName(resId));
    }
}
