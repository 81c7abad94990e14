package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scroll of pages side by side, each page as wide as this view (inside its padding).
 * On release it snaps to the nearer page, or to the next page in the direction of a fling.
 * Pages are added with addPage; the view holds them in one inner horizontal LinearLayout.
 */
public class HorizontalSnapScrollView extends HorizontalScrollView {

    public enum Page { NEXT }

    public interface OnPageChangeListener {
        void onPageChange(HorizontalSnapScrollView caller, int newPageIndex);
    }

    private LinearLayout mPages;
    private int mCurrentPage;
    private boolean mFlung;
    private OnPageChangeListener mListener;

    public HorizontalSnapScrollView(Context context) {
        super(context);
        init();
    }

    public HorizontalSnapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPages = new LinearLayout(getContext());
        mPages.setOrientation(LinearLayout.HORIZONTAL);
        addView(mPages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void addPage(View page) {
        ViewGroup.LayoutParams lp = page.getLayoutParams();
        // The width is replaced by the page width when measuring; the height is kept.
        mPages.addView(page, lp instanceof LinearLayout.LayoutParams ? lp
                : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void removeAllPages() {
        mPages.removeAllViews();
        scrollTo(0, 0);
        setCurrentPage(0);
    }

    public int getNumberOfPages() {
        return mPages.getChildCount();
    }

    public int getCurrentPageIndex() {
        return mCurrentPage;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void snapScrollTo(Page page) {
        if (page == Page.NEXT) snapToPage(mCurrentPage + 1);
    }

    public void smoothScrollToBeginning() {
        snapToPage(0);
    }

    /** Animates to the page at index (clamped to the pages there are) and makes it current. */
    private void snapToPage(int index) {
        index = Math.max(0, Math.min(index, getNumberOfPages() - 1));
        setCurrentPage(index);
        smoothScrollTo(index * getPageWidth(), 0);
    }

    private int getPageWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private void setCurrentPage(int index) {
        if (index == mCurrentPage) return;
        mCurrentPage = index;
        if (mListener != null) mListener.onPageChange(this, index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int pageWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            for (int i = 0; i < mPages.getChildCount(); i++) {
                mPages.getChildAt(i).getLayoutParams().width = pageWidth;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keep the current page in view once the pages have their new width.
        post(new Runnable() {
            public void run() {
                scrollTo(mCurrentPage * getPageWidth(), 0);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mFlung = false;
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlung) {
            int pageWidth = getPageWidth();
            if (pageWidth > 0) snapToPage((getScrollX() + pageWidth / 2) / pageWidth);
        }
        return handled;
    }

    /** A fling goes one page on, in its direction, from where the finger left the pages. */
    @Override
    public void fling(int velocityX) {
        int pageWidth = getPageWidth();
        if (pageWidth == 0) {
            super.fling(velocityX);
            return;
        }
        mFlung = true;
        int left = getScrollX() / pageWidth;
        snapToPage(velocityX > 0 ? left + 1 : left);
    }
}
