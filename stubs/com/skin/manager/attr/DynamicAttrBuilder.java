// Stand-in for the skin manager's attribute list builder for one view.
package com.skin.manager.attr;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DynamicAttrBuilder {

    private final View view;
    private final List<DynamicAttr> attrs = new ArrayList<DynamicAttr>();

    public DynamicAttrBuilder(Context context, View view) {
        this.view = view;
    }

    public DynamicAttrBuilder add(AttrType type, int resId) {
        attrs.add(new DynamicAttr(view, type, resId));
        return this;
    }

    public List<DynamicAttr> build() {
        return attrs;
    }
}
