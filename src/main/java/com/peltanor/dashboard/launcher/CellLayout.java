/*
 * Lays out shortcut tiles on a fixed grid. addTile stores each tile's cell as its view tag.
 * onMeasure gives every child exactly one cell's size, and onLayout reads the tag to place it.
 */
package com.peltanor.dashboard.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The shortcut grid: mCountX columns by mCountY rows of equal cells, each tile placed at its cell.
 */
public class CellLayout extends ViewGroup {
    /**
     * Static, so every grid and Launcher.addShortcut's free-cell scan share these counts; changing
     * them changes both.
     */
    public static int mCountX = 4;
    public static int mCountY = 5;

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTile(View tile, int cellX, int cellY) {
        tile.setTag(new int[]{cellX, cellY});
        addView(tile);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Example: a 1080×1500 area gives each tile exactly 270×300 px.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / mCountX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / mCountY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Integer division drops the remainder: a width of 1081 gives 270 px cells, leaving 1 px
        // unused at the right.
        int cellWidth = (r - l) / mCountX;
        int cellHeight = (b - t) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The tag set by addTile.
            int[] cell = (int[]) child.getTag();
            // Example: cell (2,1) with 270×300 cells has its top-left corner at (540, 300).
            int left = cell[0] * cellWidth;
            int top = cell[1] * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
