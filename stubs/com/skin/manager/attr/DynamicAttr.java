// Stand-in for the skin manager's view attribute: one view, one kind, one resource.
package com.skin.manager.attr;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.skin.manager.ResourceManager;

public class DynamicAttr {

    private final Context context;
    private final View view;
    private final AttrType type;
    private final int resId;

    DynamicAttr(Context context, View view, AttrType type, int resId) {
        this.context = context;
        this.view = view;
        this.type = type;
        this.resId = resId;
    }

    public void apply(ResourceManager resources) {
        if (type == AttrType.BACKGROUD) {
            view.setBackground(resources.getDrawable(context, resId));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(resources.getColorStateList(context, resId));
        }
    }
}
