/*
 * Hidden panel for picking a color by hand. Its parts are sized as fractions of LayoutManager's
 * match-color width and height. Once the view has a size, it sets up the color picker image, with
 * itself as delegate, and the vertical seekbar, which passes its fraction of the maximum to the
 * picker as the saturation level. Each picked color is stored and painted onto the select button.
 * Pressing select closes the panel and hands the stored color to the MatchColorListener.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.libs.widget.VerticalSeekBar;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.ViewUtility;

public class MatchColorPickerView extends FrameLayout
        implements ColorPickerImageView.Delegate {

    /**
     * Copied from LayoutManager in init; every size below is a fraction of these two values.
     */
    int mHeight = 0;
    int mWidth = 0;
    ColorPickerImageView mColorPicker;
    SmartTextView mSelectButton;
    VerticalSeekBar mVerticalSeekBar;

    Typeface mTypeFace = FontUtils.getHeroTypeFace();
    MatchColorListener mDelegate = null;
    /**
     * Black until the picker reports a color, so pressing select before any pick reports black.
     */
    int mSelectedColor;

    public MatchColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MatchColorPickerView(Context context) {
        super(context);
        init();
    }

    public MatchColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The panel starts hidden, and show() makes it visible.
        setVisibility(GONE);

        mHeight = LayoutManager.matchColorHeight;
        mWidth = LayoutManager.matchColorWidth;

        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.match_color_picker_view, this);

        FrameLayout content = (FrameLayout) findViewById(R.id.match_color_picker_content_container);
        int pad;
        // 5% of the width on each side, which is 30px at a width of 600; setClipToPadding(false)
        // lets children draw inside that padding.
        pad = (int) (mWidth * 0.05);
        content.setPadding(pad, pad, pad, pad);
        content.setClipToPadding(false);

        setupCloseButton();
        setupHeader();

        LinearLayout pickerContainer = (LinearLayout) findViewById(R.id.match_color_picker_image_seekbar_container);
        // 80% of each dimension: a 600x800 panel gives a 480x640 picker area.
        pickerContainer.getLayoutParams().width = (int) (mWidth * 0.8f);
        pickerContainer.getLayoutParams().height = (int) (mHeight * 0.8f);

        setupSelectButton();
        // The picker and the seekbar are only looked up here; their setup waits for onSizeChanged,
        // because it needs their measured sizes.
        mColorPicker = (ColorPickerImageView) findViewById(R.id.match_color_picker_image);
        mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.match_color_picker_seekbar);
        setupSelectButton();

        mSelectedColor = Color.BLACK;
    }

    void setupCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.match_color_picker_close);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (mWidth * .1), (int) (mWidth * .1));
        // The negative right margin of 3% of the width, -18px at a width of 600, moves the button
        // past the right edge of its parent.
        params.setMargins(0, 0, (int) (mWidth * .03 * -1), 0);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        closeButton.setLayoutParams(params);
        ViewUtility.setupImageButton(closeButton, "asset://libs/close.svg");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    void setupHeader() {
        TextView header = (TextView) findViewById(R.id.match_color_picker_header);
        int topbotpad;
        // The same 3% of the height is used for the vertical padding and the pixel text size: a
        // height of 800 gives 24px for each.
        topbotpad = (int) (mHeight * 0.03);
        header.setPadding(0, topbotpad, 0, topbotpad);
        header.setTypeface(mTypeFace);
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mHeight * 0.03));
    }

    /**
     * Passing this as the delegate sends the picker's color choices to onNewColorSelected.
     */
    private void setupColorPickerImage() {
        mColorPicker.setup(mColorPicker.getMeasuredWidth(),
                mColorPicker.getMeasuredHeight(), this);
    }

    private void setupVerticalSeekBar() {
        int width = mVerticalSeekBar.getMeasuredWidth();
        int height = mVerticalSeekBar.getMeasuredHeight();
        int colorBgFill = mVerticalSeekBar.getContext().getResources().getColor(
                R.color.seekbar_fill);
        int colorProgress = mVerticalSeekBar.getContext().getResources().getColor(
                R.color.progress_fill_dark);
        ViewUtility.applyThemeToSeekBar(mVerticalSeekBar, width, height, colorBgFill, colorProgress);
        mVerticalSeekBar.setPercentOfMax(0.5);
        mVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Turns progress into a fraction of the maximum: 50 of 100 gives a saturation of
                // 0.5.
                float saturation = (float)progress/seekBar.getMax();
                mColorPicker.setSaturationLevel(saturation);
            }
        });
    }

    void setupSelectButton() {
        mSelectButton = (SmartTextView) findViewById(R.id.match_color_picker_select);
        // 30% of the width by 10% of the height, with padding of 1% of the height, which is 8px at
        // a height of 800.
        mSelectButton.getLayoutParams().width = (int) (mWidth * 0.3);
        mSelectButton.getLayoutParams().height = (int) (mHeight * 0.1);
        int padding = (int) (mHeight * 0.1 * .1);
        mSelectButton.setPadding(padding, padding, padding, padding);
        mSelectButton.setTypeface(mTypeFace);
        mSelectButton.setTextSizePercentage(0.6f, 0.4f);
        mSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes before the delegate gets the color, so the delegate's code runs
                // after the panel is hidden.
                close();
                if (mDelegate != null) {
                    mDelegate.onMatchColor(mSelectedColor);
                }
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void close() {
        setVisibility(GONE);
    }
    public void setDelegate(MatchColorListener delegate) {
        mDelegate = delegate;
    }

    /**
     * A touch that no child takes, such as one on the backdrop, closes the panel and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        close();
        return true;
    }

    /**
     * Setup happens here because the measured sizes exist only now; it runs again on every size
     * change and replaces the seekbar listener each time.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setupColorPickerImage();
        setupVerticalSeekBar();
    }

    @Override
    public void onNewColorSelected(ColorPickerImageView view, int newColor) {
        mSelectedColor = newColor;
        mSelectButton.setBackgroundColor(newColor);
        int r, g, b;
        r = Color.red(newColor);
        g = Color.green(newColor);
        b = Color.blue(newColor);
        // The text color is the inverse of each channel, so it contrasts with the background:
        // 200,50,0 gives 55,205,255.
        mSelectButton.setTextColor(Color.rgb(255-r, 255-g, 255-b));
    }
}
