/*
 * Camera panel that takes the average color inside a centered crosshair box. The box is sized from
 * LayoutManager's match-color width, and its bounds in screen pixels are kept in mColorRange. If
 * the device has no camera, or the camera fails, mCameraView is null, so show() displays a
 * no-camera dialog and the capture button does nothing. Capture disables the button until close().
 * The captured bitmap comes back through CameraView.Delegate, the box is mapped into image
 * coordinates, a native call averages its pixels, and the color goes to the MatchColorListener
 * before the panel closes.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.nativelink.JNIWrapper;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

public class MatchColorView extends FrameLayout
        implements CameraView.Delegate {

    public static final String TAG = MatchColorView.class.getSimpleName();

    CameraView mCameraView;
    /**
     * Left, top, right, bottom in screen pixels for a box the size of the overlay, centered on the
     * screen.
     */
    int[] mColorRange;
    int mHeight = 0;
    int mWidth = 0;
    /**
     * Prefix for the crosshair and capture-button assets.
     */
    String assetFilePath = "asset://libs/ShadeMatch/";
    Typeface mTypeFace = FontUtils.getHeroTypeFace();
    MatchColorListener mDelegate = null;

    ImageButton mCaptureBtn;

    public MatchColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MatchColorView(Context context) {
        super(context);
        init();
    }

    public MatchColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setVisibility(GONE);

        mHeight = LayoutManager.matchColorHeight;
        mWidth = LayoutManager.matchColorWidth;

        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.match_color_view, this);

        FrameLayout content = (FrameLayout) findViewById(R.id.match_content_container);
        int pad = (int) (mWidth * 0.05);
        // Padding is horizontal only, 5% of the width on each side.
        content.setPadding(pad, 0, pad, 0);
        content.setClipToPadding(false);

        setupCloseButton();
        setupHeader();
        setupOverlay();
        // A null mCameraView marks "no camera", which show(), close() and the capture button all
        // check.
        if (!DeviceInfo.hasBackFacingCamera() && !DeviceInfo.hasFrontFacingCamera())
            mCameraView = null;
        else
            setupCameraView();
        setupCaptureButton();
    }

    void setupCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.match_close);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (mWidth * .1), (int) (mWidth * .1));
        params.setMargins(0, (int) (mWidth * .02 * -1), (int) (mWidth * .05 * -1), 0);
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
        TextView header = (TextView) findViewById(R.id.match_header);
        int topbotpad;
        topbotpad = (int) (mHeight * 0.03);
        header.setPadding(0, topbotpad, 0, topbotpad);
        header.setTypeface(mTypeFace);
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mHeight * 0.03));
    }

    void setupOverlay() {
        ImageView overlay = (ImageView) findViewById(R.id.match_camera_overlay);
        int w = (int) (mWidth * 0.2);
        int h = (int) (mWidth * 0.2);
        // With a 1080x1920 screen and mWidth 600, w = h = 120, so the range is 480,900,600,1020.
        mColorRange = new int[]{
                (int) (DeviceInfo.getScreenWidth() * 0.5 - w * 0.5),
                (int) (DeviceInfo.getScreenHeight() * 0.5 - h * 0.5),
                (int) (DeviceInfo.getScreenWidth() * 0.5 + w * 0.5),
                (int) (DeviceInfo.getScreenHeight() * 0.5 + h * 0.5)
        };
        overlay.getLayoutParams().width = w;
        overlay.getLayoutParams().height = h;
        ReloadableBitmapDrawable overDr;
        overDr = new ReloadableBitmapDrawable(assetFilePath + "crosshairs.png");
        // Limits the loaded crosshair bitmap to MemoryManager's pixel budget for small icons.
        overDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
        overlay.setImageDrawable(overDr);
    }

    void setupCameraView() {
        mCameraView = (CameraView) findViewById(R.id.match_camera_view);
        // The preview fits inside the full width and 70% of the height.
        mCameraView.setPreviewFitMode(CameraView.PreviewFitMode.FIT_CENTER,
                mWidth, (int)(mHeight*.7f));
        mCameraView.setDelegate(this);
    }

    private void setupCaptureButton() {
        mCaptureBtn = (ImageButton) findViewById(R.id.match_capture_button);
        mCaptureBtn.getLayoutParams().width = (int) (mWidth * 0.3);
        mCaptureBtn.getLayoutParams().height = (int) (mHeight * 0.15);
        int padding = (int) (mHeight * 0.12 * .1);
        mCaptureBtn.setPadding(padding, padding, padding, padding);
        ViewUtility.setupImageButton(mCaptureBtn, assetFilePath + "capture.svg");
        mCaptureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraView != null) {
                    // The button stays disabled until close(), so only one capture can be pending
                    // at a time.
                    mCaptureBtn.setEnabled(false);
                    mCameraView.capture();
                }
            }
        });
    }

    public void setDelegate(MatchColorListener delegate) {
        mDelegate = delegate;
    }

    public void show() {
        if (mCameraView == null) {
            DialogUtils.showOk(this.getContext(), R.string.dialogok_no_camera_access_title,
                    R.string.dialogok_no_camera_access_message);
        }
        else {
            // The camera may be acquired only while the panel is shown; close() turns this off
            // again.
            mCameraView.setEnableGetCamera(true);
            setVisibility(VISIBLE);
        }
    }

    public void close() {
        setVisibility(GONE);
        // Makes capture work again the next time the panel is shown.
        mCaptureBtn.setEnabled(true);
        if (mCameraView != null)
            mCameraView.setEnableGetCamera(false);
    }

    @Override
    public void onPictureCaptured(CameraView caller, Bitmap bmp, Matrix screenToImageMatrix) {
        int left = mColorRange[0];
        int top  = mColorRange[1];
        int right   = mColorRange[2];
        int bottom  = mColorRange[3];
        // Three corners are mapped: top-left, bottom-left and top-right.
        float[] colorRangeCoords = new float[] {
                left, top,
                left, bottom,
                right, top
        };
        screenToImageMatrix.mapPoints(colorRangeCoords);
        left = (int) colorRangeCoords[0];
        top  = (int) colorRangeCoords[1];
        // right is the x of the mapped top-right point and bottom is the y of the mapped
        // bottom-left point. With a matrix that scales by 0.5, the corners 480,900 / 480,1020 /
        // 600,900 give left 240, top 450, right 300, bottom 510.
        right   = (int) colorRangeCoords[4];
        bottom  = (int) colorRangeCoords[3];
        // The first three entries of the result are used as red, green and blue.
        int[] rgb = JNIWrapper.jniGetAverageColor(
                bmp,
                new int[]{left,top, right,bottom});

        int matchColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        if (mDelegate != null)
            mDelegate.onMatchColor(matchColor);
        close();
    }

    @Override
    public void onCameraFail(CameraView caller) {
        DialogUtils.makeToast(R.string.toast_camera_failed);
        // From now on, show() displays the no-camera dialog, and the capture button stays disabled
        // until close().
        mCameraView = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed so it never reaches views behind the panel.
        return true;
    }
}
