// Stand-in for the skin manager's host interface (the activity that skinned views live in).
package com.skin.manager.listener;

import android.view.View;

import com.skin.manager.attr.DynamicAttr;

import java.util.List;

public interface IDynamicNewView {

    void dynamicAddView(View view, List<DynamicAttr> attrs);
}
