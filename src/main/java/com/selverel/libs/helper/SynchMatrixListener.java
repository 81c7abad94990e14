package com.selverel.libs.helper;

import android.graphics.Matrix;

import com.selverel.libs.widget.BitmapView;

import java.util.ArrayList;

/**
 * Keeps the content-to-view matrices of several BitmapViews equal: whenever one view's matrix
 * changes (pan, zoom, fit, showRect), the others are given the same matrix and so get their own
 * onMatrixChanged. Changes made while passing a matrix on are not passed on again.
 */
public class SynchMatrixListener implements BitmapView.OnMatrixChangeListener {
    private final ArrayList<BitmapView> mViews = new ArrayList<>();
    private boolean mSynching;

    public SynchMatrixListener() {
    }

    public void add(BitmapView view) {
        if (!mViews.contains(view)) {
            mViews.add(view);
            view.addOnMatrixChangeListener(this);
        }
    }

    @Override
    public void onMatrixChange(BitmapView source, Matrix matrix) {
        if (mSynching) {
            return;
        }
        mSynching = true;
        try {
            for (BitmapView view : mViews) {
                if (view != source) {
                    view.setInnerTransformMatrix(matrix);
                }
            }
        } finally {
            mSynching = false;
        }
    }
}
