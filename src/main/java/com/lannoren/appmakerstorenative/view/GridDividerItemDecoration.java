package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Dividers between the cells of a grid: every cell gets the divider along its right and bottom
 * edge. The divider's thickness is its drawable's intrinsic width (vertical lines) and intrinsic
 * height (horizontal lines); a drawable without a height uses its width for both.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    /**
     * orientation is the grid's scroll direction (LinearLayoutManager.HORIZONTAL or VERTICAL);
     * the divider is drawn the same way for both. It starts as the theme's list divider.
     */
    public GridDividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setDrawable(Drawable drawable) {
        divider = drawable;
    }

    private int dividerWidth() {
        // Drawable.getIntrinsicWidth() returns -1 when a drawable has no intrinsic size, so the
        // width is clamped to 0. A 0 width adds no right offset and draws no vertical lines.
        return divider == null ? 0 : Math.max(0, divider.getIntrinsicWidth());
    }

    private int dividerHeight() {
        if (divider == null) {
            return 0;
        }
        int height = divider.getIntrinsicHeight();
        // A height of 0 or -1 falls back to the width. A drawable 2 px wide with no height gives 2
        // px horizontal lines too.
        return height > 0 ? height : dividerWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every cell, including the last row and column, gets these offsets. They are the space
        // onDraw paints into.
        outRect.set(0, 0, dividerWidth(), dividerHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int width = dividerWidth();
        int height = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Margins are included so the lines sit outside the child's margins, where
            // getItemOffsets made room.
            int left = child.getLeft() - params.leftMargin;
            int right = child.getRight() + params.rightMargin;
            int top = child.getTop() - params.topMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            if (height > 0) {
                // The horizontal line runs "width" past the cell's right edge to fill the corner
                // where the two lines meet. With right = 100 and width = 2, it spans to 102.
                divider.setBounds(left, bottom, right + width, bottom + height);
                divider.draw(c);
            }
            if (width > 0) {
                // The vertical line stops at the cell's bottom; the corner below it is filled by
                // the horizontal line above.
                divider.setBounds(right, top, right + width, bottom);
                divider.draw(c);
            }
        }
    }
}
