/*
 * Builds one horizontal side-menu row of fixed height, with an icon taking 20% of the width and a
 * label taking 80%. Sizes and padding come from LayoutManager and the font from FontUtils. The
 * whole row is clickable with the given listener, and the icon drawable has color-filtered paints
 * for its pressed, selected and disabled states.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;

public class ImageAndTextMenuItem extends LinearLayout
{
	public static final String TAG = ImageAndTextMenuItem.class.getSimpleName();
	int height = LayoutManager.sideMenuItemHeight;
	int padding = LayoutManager.sideMenuItemSmallPadding;
	int topBottomPad = LayoutManager.sideMenuItemTopBottomPadding;
	int mTextSize = LayoutManager.sideMenuItemTextSize;
	Typeface mDefaultTypeface = FontUtils.getHeroTypeFace();
	int mDefautlTextColor = Color.WHITE;
	/**
	 * Assigned to the icon drawable's maxPixelCount.
	 */
	int mDefaultPixelCount = -1;
	
	public ImageAndTextMenuItem(Context context, String imagePath, String label, OnClickListener listener) {
		super(context);
		init(imagePath, label, listener);
	}
	
	private void init(String imagePath, String label, OnClickListener listener) {
		
		// The row fills its parent's width, and its height comes from
		// LayoutManager.sideMenuItemHeight.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		setOrientation(HORIZONTAL);
		setClickable(true);
		setOnClickListener(listener);
		
        ImageView image = new ImageView(getContext());
        // A zero width with weights 0.2 and 0.8 makes LinearLayout split the row's width by
        // weight, giving the icon one fifth and the label four fifths.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f);
        imageParams.gravity = Gravity.LEFT;
        image.setLayoutParams(imageParams);
        image.setScaleType(ScaleType.FIT_CENTER);
        image.setPadding(0, topBottomPad, 0, topBottomPad);
        ReloadableBitmapDrawable imageDr = new ReloadableBitmapDrawable(imagePath);
        imageDr.maxPixelCount =  mDefaultPixelCount;
        // Each state paint uses a SRC_IN color filter, which replaces the icon's colors with the
        // resource color while keeping the icon's alpha shape.
        imageDr.setHasState(true);
        imageDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.button_pressed_color), PorterDuff.Mode.SRC_IN));
        imageDr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.button_selected_color), PorterDuff.Mode.SRC_IN));
        imageDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_IN));
        image.setImageDrawable(imageDr);
        
        TextView text = new TextView(getContext());
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.8f));
        // The left padding is three times the small padding, to separate the label from the icon.
        text.setPadding(padding*3, 0, padding, 0);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setTypeface(mDefaultTypeface);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        text.setText(label);
        text.setTextColor(mDefautlTextColor);
        
        addView(image);
        addView(text);
	}
	
	public void setEnabled(boolean enabled)
	{
	    // Passes the enabled state to the icon and the label before setting it on the row, so the
	    // children's enabled state always matches the row.
	    for (int i=0; i<getChildCount(); ++i)
	        getChildAt(i).setEnabled(enabled);
	    super.setEnabled(enabled);
	}
}
