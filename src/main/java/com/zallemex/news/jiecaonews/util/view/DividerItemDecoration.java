/*
 * Draws a divider drawable between RecyclerView items laid out by a LinearLayoutManager.
 * getItemOffsets reserves the divider's intrinsic height above each item, or its width to the left
 * in horizontal lists. onDrawOver then paints the divider into that gap on top of the children. A
 * null divider turns both off.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerItemDecoration(Context context, AttributeSet attrs){
        // Takes the divider from the theme's android:listDivider attribute. If the theme defines
        // none, the divider is null and nothing is reserved or drawn.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Drawable divider){
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if(divider == null){
            return;
        }
        // No offset when getChildAdapterPosition(view) is below 1, in line with the draw loop starting at child 1.
        if(parent.getChildAdapterPosition(view) < 1){
            return;
        }

        // Only one side is padded, so a vertical list of n items grows by n - 1 divider heights.
        if(getOrientation(parent) == LinearLayoutManager.VERTICAL){
            outRect.top = divider.getIntrinsicHeight();
        }else{
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(divider == null){
            super.onDrawOver(c, parent, state);
            return;
        }

        //Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        // Vertical dividers span the list's width inside its padding, and horizontal ones span its
        // height inside its padding. The other two bounds are set per child in the loop below.
        if(orientation == LinearLayoutManager.VERTICAL){
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        }else{ //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Child 0 gets no divider. Each divider fills the space reserved before its child, outside
        // the margin: with top 200, margin 8 and size 2 it covers 190 to 192.
        for(int i = 1; i < childCount; i++){
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if(orientation == LinearLayoutManager.VERTICAL){
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            }else{ //horizontal
                left = child.getLeft() - params.leftMargin - size;
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Subclasses such as GridLayoutManager pass this check. Any other layout manager throws
     * IllegalStateException from both getItemOffsets and onDrawOver whenever a divider is set.
     */
    private int getOrientation(RecyclerView parent){
        if(parent.getLayoutManager() instanceof LinearLayoutManager){
            LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
            return layoutManager.getOrientation();
        }else{
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
