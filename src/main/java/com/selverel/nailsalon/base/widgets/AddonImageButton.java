/*
 * A FrameLayout that holds an image button plus optional overlays for delete and lock. setImage
 * creates the button once at child index 0, so overlays added before or after it draw on top, and
 * it forwards clicks to a listener that is also told whether the button is locked. addDelete and
 * addLock each create a 3×3 GridImageView overlay once and show an asset icon on it. addLock also
 * marks the button as locked. Later calls reuse the existing children and only replace drawables
 * and listeners.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.widget.GridImageView;

public class AddonImageButton extends FrameLayout {

    ImageButton mImageButton;
    GridImageView mDeleteOverlay;
    GridImageView mPremiumOverlay;
    /**
     * Set only by addLock and never cleared in this class. Its value is passed to the listener on
     * every click.
     */
    boolean mLocked;
    OnClickListener mClickListener;

    public AddonImageButton(Context context)
    {
        super(context);
        init();
    }

    public AddonImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mLocked = false;
    }

    public void setImage(ReloadableBitmapDrawable imageDrawable, boolean addOverlay, OnClickListener clickListener)
    {
        if(mImageButton == null)
        {
            mImageButton = new ImageButton(getContext());
            mImageButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mImageButton.setBackgroundColor(Color.TRANSPARENT);
            mImageButton.setPadding(0,0,0,0);
            mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so a later setImage can swap
                    // listeners without creating a new button.
                    if(mClickListener != null)
                    {
                        mClickListener.onClick(AddonImageButton.this, v, mLocked);
                    }

                }
            });

            // Index 0 keeps the button below any overlay, whichever order the methods are called
            // in.
            addView(mImageButton, 0);
        }

        mImageButton.setImageDrawable(imageDrawable);
        mClickListener = clickListener;
    }

    public void addDelete(View.OnClickListener clickListener)
    {
        if(mDeleteOverlay == null)
        {
            mDeleteOverlay = new GridImageView(getContext());
            mDeleteOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mDeleteOverlay.formatGrid(3, 3);

            addView(mDeleteOverlay);
        }

        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable("asset://libs/buttonDelete.png");
        dr.maxPixelCount = -1;
        mDeleteOverlay.setDrawable(dr);
        mDeleteOverlay.setDisplayIndices(0, 2);

        mDeleteOverlay.setClickable(true);
        mDeleteOverlay.setOnClickListener(clickListener);
    }

    public void addLock()
    {
        if(mPremiumOverlay == null)
        {
            mPremiumOverlay = new GridImageView(getContext());
            mPremiumOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mPremiumOverlay.formatGrid(3, 3);

            addView(mPremiumOverlay);
        }

        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable("asset://libs/star.svg");
        dr.maxPixelCount = -1;

        mPremiumOverlay.setDrawable(dr);
        mPremiumOverlay.setDisplayIndices(1, 1);

        // From here on, clicks report locked = true. The click itself still goes to the listener,
        // which decides how a locked item responds.
        mLocked = true;
    }

    public interface OnClickListener {
        public void onClick(AddonImageButton addonButton, View clickedView, boolean locked);
    }

}
