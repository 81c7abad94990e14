package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Divides the view into a rows x columns grid and draws its drawable in one cell, fitted and
 * centred with its aspect kept. Only touches that start inside that cell are handled, so the
 * rest of the view lets taps through to the views beneath.
 */
public class GridImageView extends View {

    private int mRows = 1;
    private int mColumns = 1;
    private int mRow;
    private int mColumn;
    private Drawable mDrawable;
    private final Rect mCell = new Rect();

    public GridImageView(Context context) {
        super(context);
    }

    public void formatGrid(int rows, int columns) {
        mRows = Math.max(1, rows);
        mColumns = Math.max(1, columns);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        if (mDrawable != null) mDrawable.setCallback(null);
        mDrawable = drawable;
        if (drawable != null) drawable.setCallback(this);
        invalidate();
    }

    /** The cell the drawable is drawn in: row from the top, column from the left, both 0-based. */
    public void setDisplayIndices(int row, int column) {
        mRow = row;
        mColumn = column;
        invalidate();
    }

    private Rect cellRect() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft() + w * mColumn / mColumns;
        int top = getPaddingTop() + h * mRow / mRows;
        mCell.set(left, top, left + w / mColumns, top + h / mRows);
        return mCell;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable == null) return;
        Rect cell = cellRect();
        int dw = mDrawable.getIntrinsicWidth();
        int dh = mDrawable.getIntrinsicHeight();
        if (dw > 0 && dh > 0) {
            float scale = Math.min(cell.width() / (float) dw, cell.height() / (float) dh);
            int w = Math.round(dw * scale);
            int h = Math.round(dh * scale);
            int l = cell.centerX() - w / 2;
            int t = cell.centerY() - h / 2;
            mDrawable.setBounds(l, t, l + w, t + h);
        } else {
            mDrawable.setBounds(cell);
        }
        mDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !cellRect().contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }
}
