/*
 * Fragment base that requires subclasses to supply a layout resource id and an array of span
 * counts.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.support.v4.app.Fragment;

public abstract class ResourceFragment extends Fragment {
    public abstract int[] getSpanCounts ();
    public abstract int getLayoutId ();
}
