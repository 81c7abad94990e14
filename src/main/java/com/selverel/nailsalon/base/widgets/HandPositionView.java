/*
 * A full-screen view where the user lines up a photo of a hand under one of four hand outlines,
 * then turns the outline's nail placements into transforms on that photo. init inflates the
 * layout, sizes the container and bottom bar, loads each outline's per-nail matrices from a plist,
 * wires the buttons and selects openRight. setHandPicture loads the photo and shows the view. Done
 * chains each nail matrix through the overlay's and the photo's view transforms, fills a Hand for
 * the delegate and closes. Back and Done both end in close, which hides the view and tells the
 * delegate.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.data.PListParser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.math.NumberUtils;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

public class HandPositionView extends FrameLayout
{
    /**
     * Log lines from this view appear under HandCamera's simple class name.
     */
    public static final String TAG = HandCamera.class.getSimpleName();

    /**
     * Only the plist path is built from this prefix; the enum constants spell the same prefix out
     * in full.
     */
    public static final String assetFilePath = "asset://libs/HandCamera/";

    /**
     * Each constant pairs a popup button id with its icon and overlay image; declaration order is
     * the index used to read outlineTransforms.plist.
     */
    public static enum HandOutline {

        // These values have hardcoded order in outlineTransforms.plist
        // if these are changed make sure to change the order of values in the file to match
        openRight("right hand - opened", false, R.id.hand_position_outline_button_open_right,
                  "asset://libs/HandCamera/openhandIcon.png",
                  "asset://libs/HandCamera/HandOutline/openhand.png"),
        openLeft("left hand - opened", true, R.id.hand_position_outline_button_open_left,
                 "asset://libs/HandCamera/openhandLeftIcon.png",
                 "asset://libs/HandCamera/HandOutline/openhandLeft.png"),
        closedRight("right hand - closed", false, R.id.hand_position_outline_button_closed_right,
                    "asset://libs/HandCamera/closedhandIcon.png",
                    "asset://libs/HandCamera/HandOutline/closedhand.png"),
        closedLeft("left hand - closed", true, R.id.hand_position_outline_button_closed_left,
                   "asset://libs/HandCamera/closedhandLeftIcon.png",
                   "asset://libs/HandCamera/HandOutline/closedhandLeft.png");

        public final String name;
        public final boolean isLeft;
        public final int viewId;
        public final String iconFilePath;
        public final String overlayFilePath;
        /**
         * Enum constants exist once per process, so these matrices are shared by every
         * HandPositionView and are overwritten each time one runs init.
         */
        public final Matrix outlineToNailPos[] = new Matrix[Hand.NUMBER_OF_NAILS];

        HandOutline(String name, boolean isLeft, int viewId, String iconFilePath, String overlayFilePath)
        {
            this.name = name;
            this.isLeft = isLeft;
            this.viewId = viewId;
            this.iconFilePath = iconFilePath;
            this.overlayFilePath = overlayFilePath;
        }
    }

    /**
     * Read once when the class loads; other methods still query DeviceInfo directly for the same
     * sizes.
     */
    private static final int screenWidth = DeviceInfo.getScreenWidth();
    private static final int screenHeight = DeviceInfo.getScreenHeight();
    private static final double ppc = DeviceInfo.ppc();

    /**
     * Field initializers run after super() and before the constructor calls init, so this color is
     * ready for the button setup.
     */
    final int mButtonPressedColor = getResources()
                                           .getColor(R.color.button_pressed_color);
    NewHandListener mDelegate;

    HandOutline mCurrentOutline;
    Matrix mOverlayToScreenMatrix;

    LinearLayout mHandOutlinePopup;

    LabelledImageButton mModeButton;

    TextView mDoneButton;
    SmartTextView mCountDownView;

    BitmapView mHandView;
    BitmapView mHandOverlay;
    
    Hand mNewHand;
    /**
     * Applied to mNewHand before its nail bitmap sizes are read to centre the nail matrices.
     */
    Hand.NailShape mDefaultNailShape = Hand.NailShape.CIRCLE;

    Typeface mTypeFace;

    public HandPositionView(Context context)
    {
        super(context);
        init();
    }

    public HandPositionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HandPositionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor; the setup calls must stay in order, since setHandOverlay sets
     * the mode button's image and needs setupModeButton to have run.
     */
    public void init()
    {
        LayoutInflater inflater =
                (LayoutInflater) getContext()
                                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hand_position, this);

        setBackgroundColor(Color.BLACK);

        mTypeFace = FontUtils.getHeroTypeFace();

        RelativeLayout container = (RelativeLayout) findViewById(R.id.hand_position_container);
        // Container and bottom bar together fill the screen height.
        container.getLayoutParams().height =
                DeviceInfo.getScreenHeight() - LayoutManager.handCameraBottomBarHeight;

        RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.hand_position_bottom_bar);
        bottomBar.getLayoutParams().height =
                LayoutManager.handCameraBottomBarHeight;

        setupHandBitmapViews();
        setupNailPositionMatrices();
        setupOutlinePopup();
        setupBottomBar();
        setupBackButton();
        setupDoneButton();
        setupModeButton();

        // Cleared so setHandOverlay's "already selected" check cannot skip loading the default
        // outline.
        mCurrentOutline = null;
        // pick a default hand outline
        setHandOverlay(HandOutline.openRight);
    }

    private void setupHandBitmapViews()
    {
        mHandOverlay = (BitmapView)
                findViewById(R.id.hand_position_outline_overlay);
        mHandOverlay.autoFitMethod = BitmapView.FIT_WHOLE;

        mHandView = (BitmapView) findViewById(R.id.hand_position_hand_view);
        mHandView.autoFitMethod = BitmapView.FIT_WHOLE;
        mHandView.setMinTouches(4);
    }

    /**
     * Builds one Android Matrix per nail for every outline from the plist, then wraps it so it
     * acts about the nail bitmap's centre.
     */
    private void setupNailPositionMatrices()
    {
        mNewHand = new Hand();
        mNewHand.setNailShape(mDefaultNailShape);

        ArrayList<Object> outlineData =
                PListParser.parseToArray(assetFilePath +
                                         "HandOutline/outlineTransforms.plist");

        String str, strData[];
        float iosCoeff[], andCoeff[];

        int i = 0;
        for (HandOutline hand : HandOutline.values())
        {
            // Odd positions hold the values of a flat key/value list, so outline i reads element
            // 2i+1; closedRight (i = 2) reads element 5.
            ArrayList<Object> handData =
                    (ArrayList<Object>) outlineData.get(2 * i + 1);

            for (int j = 0; j < Hand.NUMBER_OF_NAILS; j++)
            {
                // Same key/value layout per nail; nail 0 reads element 1 and nail 4 reads element
                // 9.
                str = (String) handData.get(2 * j + 1);
                // remove round brackets
                str = str.substring(1, str.length() - 1);
                // extract numbers
                strData = str.split("[,]");
                // ios transform matrix is column major
                // convert to float
                iosCoeff = new float[strData.length];
                for (int k = 0; k < strData.length; k++)
                    iosCoeff[k] = Float.parseFloat(strData[k]);
                // android transform matrix is row major
                // arrange ordering accordingly
                andCoeff = new float[]{iosCoeff[0], iosCoeff[2], iosCoeff[4],
                        iosCoeff[1], iosCoeff[3], iosCoeff[5],
                        0, 0, 1};
                hand.outlineToNailPos[j] = new Matrix();
                hand.outlineToNailPos[j].setValues(andCoeff);
                // Index 0 is the thumb, which uses the thumb bitmap size rather than the nail
                // size.
                int nailWidth, nailHeight;
                // thumb has different size than other nails
                if (j == 0)
                {
                    nailWidth = mNewHand.getThumbBitmapSize()[0];
                    nailHeight = mNewHand.getThumbBitmapSize()[1];
                }
                else
                {
                    nailWidth = mNewHand.getNailBitmapSize()[0];
                    nailHeight = mNewHand.getNailBitmapSize()[1];
                }
                // Pre- and post-translating by half the nail size makes rotation and scale act
                // about the nail centre: with identity coefficients the two cancel, and the centre
                // (w/2,h/2) lands at (tx+w/2, ty+h/2).
                hand.outlineToNailPos[j].preTranslate(-nailWidth / 2f,
                        -nailHeight / 2f);

                hand.outlineToNailPos[j].postTranslate(nailWidth / 2f,
                        nailHeight / 2f);

                // Logs all nine coefficients of every nail matrix.
                for (int k = 0; k < andCoeff.length; k++)
                    Log.d(TAG, hand.name + " nail " + j + " matrix coeff " + k + " " + andCoeff[k]);
            }
            // i follows enum order, so the plist entries must be in that order.
            i++;
        }
    }

    private void setupOutlinePopup()
    {
        mHandOutlinePopup = (LinearLayout) findViewById(R.id.hand_position_outline_popup);
        ReloadableBitmapDrawable bg =
                new ReloadableBitmapDrawable("asset://libs/popbackground.png");
        bg.maxPixelCount = MemoryManager.getDefaultPixelCount();
        ViewUtils.setBackgroundDrawable(mHandOutlinePopup, bg);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mHandOutlinePopup.getLayoutParams();
        params.width =
                (int) NumberUtils.clamp(screenWidth * .2, ppc * 2.5, 0.0);
        params.height =
                (int) NumberUtils.clamp(screenHeight * .5, ppc * 5, 0.0);
        // Margin on all four sides is 10% of the popup width.
        int m = (int) (params.width * .1);
        params.setMargins(m, m, m, m);
        int p = (int) NumberUtils.clamp(params.height * .05, ppc * .5, 0.0);
        mHandOutlinePopup.setPadding(0, p, 0, p);

        // Hidden until the mode button toggles it.
        mHandOutlinePopup.setVisibility(GONE);

        for (final HandOutline hand : HandOutline.values())
        {
            // Each outline's button is looked up by its viewId; tapping selects that outline but
            // leaves the popup open.
            ImageButton handBtn = (ImageButton) findViewById(hand.viewId);
            ViewUtility.setupImageButton(handBtn, hand.iconFilePath);

            handBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setHandOverlay(hand);
                }
            });
        }
    }

    private void setupBottomBar()
    {
        RelativeLayout bottomBar = (RelativeLayout)
                findViewById(R.id.hand_position_bottom_bar);

        int p = (int)
                NumberUtils.clamp(DeviceInfo.getScreenHeight() * .005,
                        ppc * .5, 0.0);
        bottomBar.setPadding(0, p, 0, p);
    }

    private void setupBackButton()
    {
        LabelledImageButton backButton = (LabelledImageButton)
                findViewById(R.id.hand_position_back_button);

        // Back button takes 20% of the screen width.
        backButton.getLayoutParams().width =
                (int) (DeviceInfo.getScreenWidth() * 0.2);

        backButton.setImage("asset://libs/back.png",
                            MemoryManager.getDefaultPixelCount(),
                            mButtonPressedColor);

        backButton.setText(getResources().getString(R.string.label_back),
                mTypeFace, Gravity.CENTER);
        backButton.setTextColor(getResources().getColor(R.color.text_color));

        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Drops the photo before closing; the delegate then gets onGetNewHandDone without
                // any onNewHand.
                mHandView.setBitmap(null);
                close();
            }
        });
    }

    private void setupDoneButton()
    {
        mDoneButton = (TextView)
                findViewById(R.id.hand_position_done_button);
        // Text size and vertical padding are both 20% of the bar height, horizontal padding twice
        // that; a 100 px bar gives 20 px text and 40/20 px padding.
        mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (LayoutManager.handCameraBottomBarHeight * .2));
        int p = (int) (LayoutManager.handCameraBottomBarHeight * .2);
        mDoneButton.setPadding(p * 2, p, p * 2, p);
        mDoneButton.setTypeface(mTypeFace);

        mDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // disable button while hand processing is taking place
                mDoneButton.setEnabled(false);
                // onHandPositioned re-enables the button at its end.
                onHandPositioned();
            }
        });
    }

    private void setupModeButton()
    {
        mModeButton = (LabelledImageButton)
                findViewById(R.id.hand_position_mode_button);

        mModeButton.getLayoutParams().width =
                (int) (DeviceInfo.getScreenWidth() * 0.2);


        mModeButton.setText(getResources().getString(R.string.label_mode),
                mTypeFace, Gravity.CENTER);
        mModeButton.setTextColor(getResources().getColor(R.color.text_color));

        mModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleHandOutlinePopup();
            }
        });
    }

    protected void toggleHandOutlinePopup()
    {
        if (mHandOutlinePopup.getVisibility() == GONE)
            mHandOutlinePopup.setVisibility(VISIBLE);
        else
            mHandOutlinePopup.setVisibility(GONE);
    }

    /**
     * Does nothing when the outline is already current, so repeat taps neither reload the drawable
     * nor reset zoom limits.
     */
    protected void setHandOverlay(HandOutline hand)
    {
        if (mCurrentOutline != hand)
        {
            ReloadableBitmapDrawable overlayDr =
                    new ReloadableBitmapDrawable(hand.overlayFilePath);
            overlayDr.maxPixelCount = -1;
            mHandOverlay.setDrawable(overlayDr);

            mModeButton.setImage(hand.iconFilePath,
                    MemoryManager.getDefaultPixelCount(),
                    mButtonPressedColor);

            mOverlayToScreenMatrix = new Matrix();

            // set limits on zooming
            float wRatio =
                    (float) DeviceInfo.getScreenWidth() / overlayDr.getIntrinsicWidth();
            float hRatio =
                    DeviceInfo.getScreenHeight() * .9f / overlayDr.getIntrinsicHeight();
            // ratio is the scale that fits the overlay inside the full screen width and 90% of its
            // height; on a 1080x1920 screen with a 540x1200 overlay, wRatio 2.0 and hRatio 1.44
            // give 1.44.
            float ratio = Math.min(wRatio, hRatio);

            float minZoomRatio = .1f;
            float maxZoomRatio = 1f;

            // Zoom then ranges from 10% to 100% of that fit scale, 0.144 to 1.44 in the example.
            mHandOverlay.setMinZoom(minZoomRatio * ratio);
            mHandOverlay.setMaxZoom(maxZoomRatio * ratio);
            
            mCurrentOutline = hand;
        }
        else Log.d(TAG, "hand already selected");
    }

    public void setDelegate(NewHandListener delegate)
    {
        mDelegate = delegate;
    }

    /**
     * A null picture is ignored and the view stays hidden.
     */
    public void setHandPicture(Bitmap handPicture)
    {
        if (handPicture != null)
        {
            mHandView.setBitmap(handPicture);
            // Set after setBitmap so the new photo is fitted whole.
            mHandView.autoFitMethod = BitmapView.FIT_WHOLE;

            show();
        }
    }

    /**
     * The delegate hears of the start before the view becomes visible; close does the reverse
     * order.
     */
    public void show()
    {
        if (mDelegate != null)
            mDelegate.onGetNewHandStart(this);

        setVisibility(VISIBLE);
    }

    public void close()
    {
        setVisibility(GONE);
        
        if (mDelegate != null)
            mDelegate.onGetNewHandDone(this);
    }

    /**
     * Returning true keeps touches from reaching views behind this full-screen view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // consume all touch events
        return true;
    }

    /**
     * Each nail transform maps nail bitmap coordinates to outline coordinates, then to view
     * coordinates via the overlay, then back into the photo's bitmap coordinates through the
     * inverse of the photo's view transform.
     */
    public void onHandPositioned()
    {
        Bitmap bmp = mHandView.getBitmap();
        if (mDelegate != null)
        {
            Log.d(TAG, "onHandPositioned: image size: " +
                        bmp.getWidth() + " x " + bmp.getHeight());
            Matrix overlayToView = new Matrix();
            mHandOverlay.getInnerTransformMatrix(overlayToView);
            Matrix handBitmapToView = new Matrix();
            Matrix viewToHandBitmap = new Matrix();
            mHandView.getInnerTransformMatrix(handBitmapToView);
            handBitmapToView.invert(viewToHandBitmap);

            // Copies via set so postConcat never alters the shared per-outline matrices.
            Matrix nailsToImage[] = new Matrix[mCurrentOutline.outlineToNailPos.length];
            for (int i = 0; i < nailsToImage.length; i++)
            {
                nailsToImage[i] = new Matrix();
                nailsToImage[i].set(mCurrentOutline.outlineToNailPos[i]);
                // postConcat applies after what is already in the matrix, giving the order
                // outline, then overlay-to-view, then view-to-photo.
                nailsToImage[i].postConcat(overlayToView);
                nailsToImage[i].postConcat(viewToHandBitmap);
            }
            // The same Hand created during init is filled and passed on for every Done press.
            mNewHand.setOriginalBitmap(bmp);
            mNewHand.setAllNailTransforms(nailsToImage);
            mNewHand.isLeftHand = mCurrentOutline.isLeft;

            mDelegate.onNewHand(this, mNewHand);
        }
        else Log.e(TAG, "delegate to receive hand not set");

        // Runs whether or not a delegate was set, so the view always closes.
        close();

        // re-enable button
        mDoneButton.setEnabled(true);
    }
}
