/*
 * Builds a popup that inflates a layout with the color map view, a vertical saturation seek bar
 * and a close button, sized from LayoutManager's picker dimensions. Once the popup gets a size,
 * onSizeChanged sets up the color map view from its measured size and themes the seek bar, whose
 * progress becomes a 0..1 saturation for the picker. The popup is the picker's delegate and
 * forwards each color to its own delegate. The close button, or any touch that reaches the popup
 * itself, hides it with GONE.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.widget.VerticalSeekBar;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ViewUtility;

public class ColorPickerPopup extends FrameLayout implements ColorPickerImageView.Delegate {
    public static final String TAG = ColorPickerPopup.class.getSimpleName();
    public static final String assetFilePath = "asset://libs/CustomNailCreate/";

    /**
     * Receives the ARGB value of each color the picker reports.
     */
    public interface Delegate {
        public abstract void onNewColorSelected(int argb);
    }

    /**
     * Popup content size, read from LayoutManager in init.
     */
    int mWidth = 0, mHeight = 0;
    ColorPickerImageView mColorPicker;
    VerticalSeekBar mVerticalSeekBar;

    /**
     * May stay null, in which case colors are only logged.
     */
    Delegate mDelegate = null;

    public ColorPickerPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerPopup(Context context) {
        super(context);
        init();
    }

    /**
     * The sizes must be read before the setup helpers run, since both derive their dimensions from
     * mWidth and mHeight.
     */
    private void init() {
        mHeight = LayoutManager.colorPickerHeight;
        mWidth = LayoutManager.colorPickerWidth;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.color_picker_popup, this);

        RelativeLayout popupContent = (RelativeLayout) findViewById(R.id.color_picker_popup_content);
        popupContent.getLayoutParams().width = mWidth;
        popupContent.getLayoutParams().height = mHeight;

        setupCloseButton();
        setupImageAndSeekBarContainer();

        mColorPicker = (ColorPickerImageView) findViewById(R.id.color_picker_image);
        mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.color_picker_seekbar);
    }

    private void setupImageAndSeekBarContainer() {
        LinearLayout container = (LinearLayout) findViewById(R.id.color_picker_image_seekbar_container);
        RelativeLayout.LayoutParams contParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Margins are 7% of the popup height, the right one 10% wider, e.g. height 500 gives 35
        // and 38.
        int topBottomMargins = (int) (mHeight * .07);
        int leftRightMargins = topBottomMargins;
        contParams.setMargins(leftRightMargins, topBottomMargins, (int) (leftRightMargins * 1.1), topBottomMargins);
    }

    private void setupCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.color_picker_close);
        // The button is square at 12% of the popup width with 30% of that as padding, e.g. width
        // 500 gives 60 and 18.
        int closeButtonWidth = (int) (mWidth * .12);
        int closeButtonPad = (int) (closeButtonWidth * .3);
        closeButton.getLayoutParams().width = closeButtonWidth;
        closeButton.getLayoutParams().height = closeButtonWidth;
        closeButton.setPadding(closeButtonPad, closeButtonPad, closeButtonPad, closeButtonPad);
        ReloadableBitmapDrawable closeDr = new ReloadableBitmapDrawable(assetFilePath + "buttonClear.png");
        closeDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
        closeDr.setHasState(true);
        // SRC_IN replaces the icon's colors with gray while keeping its alpha, giving the pressed
        // look.
        closeDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
        closeButton.setImageDrawable(closeDr);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void setupColorPickerImage() {
        // Depends on the child having been measured; setup clamps whatever it gets to 20..400 per
        // side.
        mColorPicker.setup(mColorPicker.getMeasuredWidth(), mColorPicker.getMeasuredHeight(), this);
    }

    private void setupVerticalSeekBar() {
        int width = mVerticalSeekBar.getMeasuredWidth();
        int height = mVerticalSeekBar.getMeasuredHeight();
        int colorBgFill = mVerticalSeekBar.getContext().getResources().getColor(R.color.seekbar_fill);
        int colorProgress = mVerticalSeekBar.getContext().getResources().getColor(R.color.progress_fill_dark);
        Log.d(TAG, "seekbar width " + width + "seekbar height " + height);
        ViewUtility.applyThemeToSeekBar(mVerticalSeekBar, width, height, colorBgFill, colorProgress);
        // Starts at half to match the 0.5 the picker's reset applies, and is set before the
        // listener so it does not reach setSaturationLevel.
        mVerticalSeekBar.setPercentOfMax(0.5);
        mVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The float cast avoids integer division, e.g. progress 25 of max 100 gives 0.25.
                float saturation = (float) progress/seekBar.getMax();
                mColorPicker.setSaturationLevel(saturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Runs on each size change, so the picker's bitmap is allocated again and the seek bar
     * re-themed every time.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setupColorPickerImage();
        setupVerticalSeekBar();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void close() {
        setVisibility(View.GONE);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Touches not consumed by a child, such as taps outside the content, close the popup and are
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        close();
        return true;
    }

    @Override
    public void onNewColorSelected(ColorPickerImageView colorPicker, int argb) {
        Log.d(TAG, "New color: " + argb);
        // Forwards only the color, dropping the picker reference.
        if (mDelegate != null)
            mDelegate.onNewColorSelected(argb);
    }
}
