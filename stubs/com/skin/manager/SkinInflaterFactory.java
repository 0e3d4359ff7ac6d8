// Stand-in for the skin manager's layout inflater factory: views are made by the activity's
// AppCompat delegate (or by the inflater), and those whose background or text colour is an
// sk_* resource are handed to the host's dynamicAddView, so that a skin load colours them again.
package com.skin.manager;

import android.content.Context;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.skin.manager.attr.AttrType;
import com.skin.manager.attr.DynamicAttr;
import com.skin.manager.attr.DynamicAttrBuilder;
import com.skin.manager.listener.IDynamicNewView;

import java.util.List;

public class SkinInflaterFactory implements LayoutInflater.Factory2 {

    private static final String[] PLATFORM_PACKAGES = {"android.widget.", "android.webkit.", "android.view."};

    private final IDynamicNewView host;
    private final AppCompatDelegate delegate;

    public SkinInflaterFactory(IDynamicNewView host, AppCompatDelegate delegate) {
        this.host = host;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = delegate.createView(parent, name, context, attrs);
        if (view == null) {
            view = create(name, context, attrs);
        }
        if (view != null) {
            DynamicAttrBuilder styler = new DynamicAttrBuilder(context, view);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attr = attrs.getAttributeName(i);
                AttrType type = "background".equals(attr) ? AttrType.BACKGROUD
                        : "textColor".equals(attr) ? AttrType.TEXT_COLOR : null;
                int resId = attrs.getAttributeResourceValue(i, 0);
                if (type != null && resId != 0 && context.getResources().getResourceEntryName(resId).startsWith("sk_")) {
                    styler.add(type, resId);
                }
            }
            List<DynamicAttr> skinned = styler.build();
            if (!skinned.isEmpty()) {
                host.dynamicAddView(view, skinned);
            }
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

    /** Null where no class answers the name (a fragment tag), so the inflater goes on as usual. */
    private View create(String name, Context context, AttributeSet attrs) {
        String[] prefixes = name.indexOf('.') < 0 ? PLATFORM_PACKAGES : new String[]{null};
        for (String prefix : prefixes) {
            try {
                return LayoutInflater.from(context).createView(context, name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }
}
