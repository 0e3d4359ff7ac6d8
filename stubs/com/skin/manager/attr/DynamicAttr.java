// Stand-in for the skin manager's view attribute: one view, one kind, one resource.
package com.skin.manager.attr;

import android.view.View;
import android.widget.TextView;

import com.skin.manager.ResourceManager;

import java.lang.ref.WeakReference;

public class DynamicAttr {

    private final WeakReference<View> view;
    private final AttrType type;
    private final int resId;

    DynamicAttr(View view, AttrType type, int resId) {
        this.view = new WeakReference<View>(view);
        this.type = type;
        this.resId = resId;
    }

    /** Sets the resource on the view; false once the view is gone. */
    public boolean apply(ResourceManager resources) {
        View v = view.get();
        if (v == null) {
            return false;
        }
        if (type == AttrType.BACKGROUD) {
            v.setBackground(resources.getDrawable(v.getContext(), resId));
        } else if (v instanceof TextView) {
            ((TextView) v).setTextColor(resources.getColorStateList(v.getContext(), resId));
        }
        return true;
    }
}
