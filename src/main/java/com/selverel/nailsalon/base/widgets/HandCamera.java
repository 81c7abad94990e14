package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.libs.data.PListParser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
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
import com.selverel.utils.DialogUtils;

import java.util.ArrayList;

/**
 * Combination of a full screen CameraView and the HandOutline image and
 * controls.
 */
public class HandCamera extends FrameLayout implements CameraView.Delegate {
	public final static String TAG = HandCamera.class.getSimpleName();

	public final static String assetFilePath = "asset://libs/HandCamera/";

	/**
	 * Declaration order matters: setupNailPositionMatrices pairs each constant with the plist
	 * entry at the same position.
	 */
	public static enum HandOutline {
		openRight("right hand - opened", false, R.id.hand_outline_button_open_right, assetFilePath + "openhandIcon.png", assetFilePath + "HandOutline/openhand.png"),
		openLeft("left hand - opened", true, R.id.hand_outline_button_open_left, assetFilePath + "openhandLeftIcon.png",
				assetFilePath + "HandOutline/openhandLeft.png"),
		closedRight("right hand - closed", false, R.id.hand_outline_button_closed_right, assetFilePath + "closedhandIcon.png",
				assetFilePath + "HandOutline/closedhand.png"),
		closedLeft("left hand - closed", true, R.id.hand_outline_button_closed_left, assetFilePath + "closedhandLeftIcon.png",
				assetFilePath + "HandOutline/closedhandLeft.png");

		// matrices for transforming a points in the local coordinate system of
		// the hand outline (i.e. the original pixel coordinate system of the
		// hand outline image file) to each of the 5 nail photo positions on the
		// hand.. matrix at position [0] is for the thumb.
		public final Matrix[] outlineToNailPos = new Matrix[Hand.NUMBER_OF_NAILS];

		/**
		 * This field is a readable label used in log output, not Enum.name().
		 */
		public final String name; // just for readability
		public final boolean isLeft;
		/**
		 * Id of the popup button that selects this outline.
		 */
		public final int viewId;

		public final String iconFilePath, overlayFilePath;

		HandOutline(String name, boolean isLeft, int viewId, String iconFilePath,
				String overlayFilePath) {
			this.name = name;
			this.isLeft = isLeft;
			this.viewId = viewId;
			this.iconFilePath = iconFilePath;
			this.overlayFilePath = overlayFilePath;
		}
	}

	/**
	 * Read once when the class is initialized; later screen size changes are not picked up by
	 * these sizes.
	 */
	private final static int screenWidth = DeviceInfo.getScreenWidth();
	private final static int screenHeight = DeviceInfo.getScreenHeight();
	private final static double ppc = DeviceInfo.ppc();

	CameraView mCameraView;
	ImageButton mCaptureButton;
	NewHandListener mDelegate;
	
	final int mButtonPressedColor = getResources().getColor(R.color.button_pressed_color);
	Hand.NailShape mDefaultNailShape = Hand.NailShape.CIRCLE;
	BitmapView mHandOverlay;
	Matrix mOverlayToScreenMatrix;
	LinearLayout mHandOutlinePopup;
	Hand mNewHand;
	HandOutline mCurrentOutline;
	LabelledImageButton mBackButton, mModeButton;
	SmartTextView mCountDownView;
	CountDownTimer mCountDownTimer;
	Typeface mTypeFace;

	public HandCamera(Context context) {
		super(context);
		init();
	}

	public HandCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HandCamera(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Create the CameraView and setup the user interface.
	 * 
	 */
	public void init() {
		// inflate the hand camera layout.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hand_camera, this);

		setBackgroundColor(Color.BLACK);
		
		mTypeFace = FontUtils.getHeroTypeFace();

		// size the camera container and the bottom bar
		RelativeLayout cameraCont = (RelativeLayout) findViewById(R.id.hand_camera_container);
		// The camera area fills the screen height left above the bottom bar.
		cameraCont.getLayoutParams().height = DeviceInfo.getScreenHeight()
				- LayoutManager.handCameraBottomBarHeight;

		RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.hand_camera_bottom_bar);
		bottomBar.getLayoutParams().height = LayoutManager.handCameraBottomBarHeight;

		// config the sub views
		setupCameraView();
		setupCountDownNumber();
		setupHandOverlay();
		// The enum's matrices are shared by every HandCamera, so each construction rewrites them
		// with the same values. This also creates mNewHand, which later captures reuse.
		setupNailPositionMatrices();
		setupOutlinePopup();
		setupBottomBar();
		setupBackButton();
		setupCaptureButton();
		setupModeButton();

		// show the default outline.
		mCurrentOutline = null;
		// mCurrentOutline was just cleared so this call always loads the overlay. It must come
		// after setupHandOverlay and setupModeButton, because setHand uses both views.
		setHand(HandOutline.openRight);
	}

	/**
	 * Create the CameraView.
	 * 
	 */
	private void setupCameraView() {

		// Without a back camera mCameraView stays null. show() then only displays a dialog, and
		// the countdown skips capture.
		if (!DeviceInfo.hasBackFacingCamera())
			mCameraView = null;
		else {
			mCameraView = new CameraView(getContext());
			mCameraView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			mCameraView.setPreviewFitMode(CameraView.PreviewFitMode.FULL_SCREEN, 0, 0);
			mCameraView.setImageSizeLimit(MemoryManager.getPixelCountForPhoto());

			// set as delegate to receive callback when image taken
			mCameraView.setDelegate(this);

			// add to view hierarchy at index 0 so it's the "underlay"
			addView(mCameraView, 0);
		}
	}

	private void setupCountDownNumber() {
		mCountDownView = (SmartTextView) findViewById(R.id.hand_camera_countdown);

		RelativeLayout.LayoutParams cntDnParams = (RelativeLayout.LayoutParams) mCountDownView
				.getLayoutParams();
		// 20% of the screen width, clamped by 2.50 * ppc and 1.0 * ppc; a 1080 px wide screen
		// gives 216 before clamping. The height copies the width, so the view is square.
		cntDnParams.width = (int) NumberUtils.clamp(0.2 * screenWidth, 2.50 * ppc, 1.0
				* ppc);
		cntDnParams.height = cntDnParams.width;

		// Top margin is 10% of the width, e.g. 216 gives 21.
		int cntDnTopMargins = (int) (cntDnParams.width * 0.1);
		cntDnParams.setMargins(0, cntDnTopMargins, 0, 0);
		mCountDownView.setText("3");
		mCountDownView.setTextSizePercentage(0.5f, 0.5f);
		mCountDownView.setVisibility(View.GONE);
		mCountDownView.setTypeface(mTypeFace);
	}

	/**
	 * Get reference to the BitmapView used to show the hand outline overlay. Note
	 * the actually setting of the hand outline images are not done. This just
	 * configs how they are displayed within this view.
	 */
	private void setupHandOverlay() {
		mHandOverlay = (BitmapView) findViewById(R.id.hand_outline_overlay);

		// These settings control how the outline is fitted and touched inside the view; the image
		// itself is set later in setHand.
		mHandOverlay.autoFitMethod = BitmapView.FIT_WHOLE;
		mHandOverlay.setMinTouches(4);
	}

	/**
	 * Setup the matrices that define the various outline image locations and
	 * orientations on the various hand photos saved in
	 * "asset://libs/HandCamera/HandOutline/outlineTransforms.plist"
	 */
	private void setupNailPositionMatrices() {
		mNewHand = new Hand();
		mNewHand.setNailShape(mDefaultNailShape);

		// read transforms plist asset file
		ArrayList<Object> outlineData = PListParser.parseToArray(assetFilePath
				+ "HandOutline/outlineTransforms.plist");

		// read each hand transform
		int i = 0;
		for (HandOutline hand : HandOutline.values()) {

			// offset 1 for index and every odd index after; above approach
			// only works due to repeatable pattern of "int, string" per hand.
			int handIndex = 1 + (i * 2);
			// The plist parses to a flat array that alternates a key and its value, so hand i's
			// data sits at odd index 2i+1. Hands are matched by enum declaration order, so
			// reordering HandOutline would pair outlines with the wrong transforms.
			ArrayList<Object> handData = (ArrayList<Object>) outlineData.get(handIndex);

			// read each nail transform within a single hand with index starting
			// at 1 with similar approach as done above
			for (int j = 0; j < Hand.NUMBER_OF_NAILS; j++) {
				int nailIndex = 1 + (j * 2);

				// get the string data and parse to float values.
				String nailDataRaw = (String) handData.get(nailIndex);

				// drop the first and the last character, the brackets
				nailDataRaw = nailDataRaw.substring(1, nailDataRaw.length() - 1);

				String[] nailDataStrings = nailDataRaw.split("[,]");
				float[] iosFloats = new float[nailDataStrings.length];

				for (int k = 0; k < nailDataStrings.length; k++) {
					// A malformed number throws here and aborts construction of the view.
					iosFloats[k] = Float.parseFloat(nailDataStrings[k]);
				}

				// last row of iOS matrix is always the same
				// convert to android matrix
				float[] andFloats = new float[] { iosFloats[0], iosFloats[2], iosFloats[4],
						iosFloats[1], iosFloats[3], iosFloats[5], 0, 0, 1 };

				// add the transform to the hand
				hand.outlineToNailPos[j] = new Matrix();
				// The six parsed values are laid out so that x' = v0*x + v2*y + v4 and y' = v1*x +
				// v3*y + v5. Entries 0, 2, 4 therefore form the first row and 1, 3, 5 the second,
				// with a fixed affine last row. Fewer than six values throws.
				hand.outlineToNailPos[j].setValues(andFloats);

				// apply the transform about the center of the nail bitmap
				int nailWidth;
				int nailHeight;
				// Index 0 is the thumb, which uses its own bitmap size, so its centre offset
				// differs from the other four nails.
				if (j == 0) {
					nailWidth = mNewHand.getThumbBitmapSize()[0];
					nailHeight = mNewHand.getThumbBitmapSize()[1];
				} else {
					nailWidth = mNewHand.getNailBitmapSize()[0];
					nailHeight = mNewHand.getNailBitmapSize()[1];
				}

				float halfNailWidth = (float) nailWidth / 2;
				float halfNailHeight = (float) nailHeight / 2;
				// The transform is applied about the nail bitmap centre: points are shifted by
				// minus half the size, transformed, then shifted back. For a 100 x 60 nail the
				// shift is (-50, -30) before the transform and (+50, +30) after.
				hand.outlineToNailPos[j].preTranslate(-halfNailWidth, -halfNailHeight);
				hand.outlineToNailPos[j].postTranslate(halfNailWidth, halfNailHeight);

				for (int k = 0; k < andFloats.length; k++) {
					Log.d(TAG, hand.name + " nail " + j + " matrix coeff " + k + " "
							+ andFloats[k]);
				}
			}
			i++;
		}
	}

	/**
	 * Initially setup the hand outline popup and its buttons. Listeners
	 * defined here are used to change the hand selection state.
	 */
	private void setupOutlinePopup() {

		mHandOutlinePopup = (LinearLayout) findViewById(R.id.hand_outline_popup);
		
		// set the default size and background of the hand outline popup

		final ReloadableBitmapDrawable bg = new ReloadableBitmapDrawable("asset://libs/popbackground.png");
		bg.maxPixelCount = MemoryManager.getDefaultPixelCount();
		
		ViewUtils.setBackgroundDrawable(mHandOutlinePopup, bg);
		
		RelativeLayout.LayoutParams handPopParams = (RelativeLayout.LayoutParams) mHandOutlinePopup
				.getLayoutParams();
		// The popup size is clamped by the ppc-based size and 0.0.
		handPopParams.width = (int) NumberUtils.clamp(0.2 * screenWidth, 2.50 * ppc, 0.0);
		handPopParams.height = (int) NumberUtils.clamp(0.5 * screenHeight, 5.0 * ppc, 0.0);

		int handPopMargins = (int) (handPopParams.width * 0.1);
		handPopParams.setMargins(handPopMargins, handPopMargins, handPopMargins, handPopMargins);

		// Top and bottom padding is 5% of the popup height, clamped by 0.50 * ppc and 0.0.
		int handPopTopBottomPad = (int) NumberUtils.clamp(handPopParams.height * 0.05, 0.50
				* ppc, 0.0);
		mHandOutlinePopup.setPadding(0, handPopTopBottomPad, 0, handPopTopBottomPad);

		mHandOutlinePopup.setVisibility(View.GONE);

		// setup side effects for each of the hand outline hand buttons
		for (final HandOutline hand : HandOutline.values()) {
			ImageButton handBtn = (ImageButton) findViewById(hand.viewId);

			// setup the appearance of the button
			ViewUtility.setupImageButton(handBtn, hand.iconFilePath);

			// set up action for the button
			handBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setHand(hand);
				}
			});
		}
	}

	/**
	 * Do the initial setup of the bottom bar padding.
	 * 
	 */
	private void setupBottomBar() {
		RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.hand_camera_bottom_bar);
		// 0.5% of the screen height; a 1920 px screen gives 9.6 before clamping.
		int bottomBarTopBottomPad = (int) NumberUtils.clamp(DeviceInfo
				.getScreenHeight() * 0.005, 0.50 * ppc, 0.0);
		bottomBar.setPadding(0, bottomBarTopBottomPad, 0, bottomBarTopBottomPad);
	}

	/**
	 * Do the initial setup of the back button.
	 */
	private void setupBackButton() {
		mBackButton = (LabelledImageButton) findViewById(R.id.hand_camera_back_button);
		mBackButton.getLayoutParams().width = (int) (DeviceInfo.getScreenWidth() * 0.2);

		mBackButton.setImage("asset://libs/back.png", MemoryManager.getDefaultPixelCount(), mButtonPressedColor);
		mBackButton.setText(getResources().getString(R.string.label_back), mTypeFace, Gravity.CENTER);
		mBackButton.setTextColor(getResources().getColor(R.color.text_color));

		// setup the image button click side effects
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/**
	 * Do the initial setup of the main capture button.
	 */
	private void setupCaptureButton() {
		mCaptureButton = (ImageButton) findViewById(R.id.hand_camera_capture_button);
		mCaptureButton.getLayoutParams().width = (int) (DeviceInfo.getScreenWidth() * 0.2);

		ViewUtility.setupImageButton(mCaptureButton, assetFilePath + "capturebtn.png");

		// setup the image button click side effects
		mCaptureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// disable the buttons until the view is closed
				mCaptureButton.setEnabled(false);
				mModeButton.setEnabled(false);
				mBackButton.setEnabled(false);

				startCountDown();
			}
		});
	}

	/**
	 * Do the initial setup of the mode button.
	 */
	private void setupModeButton() {
		mModeButton = (LabelledImageButton) findViewById(R.id.hand_camera_mode_button);
		mModeButton.getLayoutParams().width = (int) (DeviceInfo.getScreenWidth() * 0.2);

		mModeButton.setText(getResources().getString(R.string.label_mode), mTypeFace, Gravity.CENTER);
		mModeButton.setTextColor(getResources().getColor(R.color.text_color));

		// setup the image button click side effects
		mModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				toggleHandOutlinePopup();
			}
		});
	}

	protected void toggleHandOutlinePopup() {
		if (mHandOutlinePopup.getVisibility() == View.GONE)
			mHandOutlinePopup.setVisibility(View.VISIBLE);
		else
			mHandOutlinePopup.setVisibility(View.GONE);
	}

	protected void setHand(HandOutline hand) {

		// update the overlay only if outline selected has changed
		if (mCurrentOutline != hand) {

			ReloadableBitmapDrawable overlayDr = new ReloadableBitmapDrawable(hand.overlayFilePath);
			overlayDr.maxPixelCount = -1; // no pixel limit for the overlay
			mHandOverlay.setDrawable(overlayDr);

			mModeButton.setImage(hand.iconFilePath, MemoryManager.getDefaultPixelCount(), mButtonPressedColor);

			// A fresh identity matrix is created on each outline change.
			mOverlayToScreenMatrix = new Matrix();

			// remember the selected outline
			mCurrentOutline = hand;

		} else {
			Log.d(TAG, "hand already selected");
		}
	}

	protected float[] getTestPoints() {
		// get transformed points

		Matrix m = new Matrix();

		float[][] iospts = {
				{ 0.15332301f, -0.19183215f, 0.19183215f,
						0.15332301f, -32.798683f, 398.32272f },
				{ 0.25957593f, -0.040672634f, 0.040672634f,
						0.25957593f, 180.22414f, -0.8668119f },
				{ 0.2828197f, 0.0035349838f, -0.0035349838f,
						0.2828197f, 352.40845f, -51.67438f },
				{ 0.24979037f, 0.027311424f, -0.027311424f,
						0.24979037f, 471.873f, 9.884943f },
				{ 0.1982308f, 0.05849121f, -0.05849121f,
						0.1982308f, 608.0641f, 163.9177f } };

		// Eight floats per transform for four mapped corners plus one trailing point: 8 * 5 + 2 =
		// 42.
		float[] testpts = new float[8 * iospts.length + 2];

		for (int i = 0; i < iospts.length; i++) {
			float[] iosvalues = iospts[i];

			// Same six-value to 3x3 layout as in setupNailPositionMatrices.
			float[] andValues = new float[] { iosvalues[0], iosvalues[2], iosvalues[4],
					iosvalues[1], iosvalues[3], iosvalues[5], 0, 0, 1 };

			// calculate destination transformed coordinates.
			float[] testpt = new float[] { 0, 0, 100, 0, 0, 100, 100, 100 };

			m.setValues(andValues);
			m.mapPoints(testpt);

			for (int j = 0; j < testpt.length; j++) {
				testpts[i * 8 + j] = testpt[j];
			}
		}

		// trailing origin point after the mapped nail corners
		testpts[iospts.length * 8] = 0;
		testpts[iospts.length * 8 + 1] = 0;

		for (int j = 0; j < testpts.length; j++) {
			Log.d(TAG, "test points dump: " + testpts[j]);
		}

		return testpts;
	}

	/**
	 * Draw a scaled and transformed view of the current default nail bitmap image
	 * onto the canvas using the transforms provided in the matrices array.
	 * 
	 * @param canvas
	 *          - canvas to draw on.
	 * @param bmpToNail
	 *          - matrices to transform bitmap to pixel locations on fingernail
	 */
	protected void drawNailsToImage(Canvas canvas, Matrix[] bmpToNail) {
		// Both bitmaps are decoded again on each call.
		Bitmap nailBmp = BitmapUtils.easyDecode("asset://libs/Nails/nail0.png");
		Bitmap thumbBmp;

		// Left-hand outlines use a mirrored thumb image; the other four nails share one bitmap.
		if (mCurrentOutline == HandOutline.closedLeft || mCurrentOutline == HandOutline.openLeft)
			thumbBmp = BitmapUtils.easyDecode("asset://libs/Nails/nail0ThumbLeft.png");
		else
			thumbBmp = BitmapUtils.easyDecode("asset://libs/Nails/nail0Thumb.png");

		// draw transformed nail to canvas (it should now be within the
		// nail bounds on the original image size).
		int i = 0;

		for (i = 0; i < bmpToNail.length; i++) {
			// Index 0 is the thumb, matching the order in outlineToNailPos.
			if (i == 0)
				canvas.drawBitmap(thumbBmp, bmpToNail[i], null);
			else
				canvas.drawBitmap(nailBmp, bmpToNail[i], null);
		}
	}

	/**
	 * Start the capture button press count down timer (a delay between button
	 * press and picture capture).
	 */
	protected void startCountDown() {
		// This 4000 ms timer ticks once per second. The text is the remaining time divided by 1000
		// with integer truncation, so 2999 ms shows "2".
		mCountDownTimer = new CountDownTimer(4000, 1000) {

			public void onTick(long millisUntilFinished) {
				mCountDownView.setVisibility(View.VISIBLE);
				mCountDownView.setText("" + millisUntilFinished / 1000);
			}

			public void onFinish() {
				mCountDownView.setText("0");
				mCountDownView.invalidate();

				// Without a camera nothing is captured and no delegate callback from CameraView
				// follows.
				if (mCameraView != null) // check if has camera
					mCameraView.capture();

				mCountDownView.setVisibility(View.GONE);
				// Restores the initial text set in setupCountDownNumber so the next countdown
				// starts from the same state.
				mCountDownView.setText("3");
			}
		}.start();
	}

	/**
	 * Set the view controller class to start/finish get a new hand photo and
	 * respond new hand view selection action with new Hand model info.
	 * 
	 * @param delegate
	 */
	public void setDelegate(NewHandListener delegate) {
		mDelegate = delegate;
	}

	/**
	 * Show this full screen hand camera hand view controller.
	 */
	public void show() {
		// make sure there is a camera to use if not show an alert and dismiss
		if (mCameraView == null) {
			DialogUtils.showOk(getContext(), R.string.dialogok_no_camera_access_title,
					R.string.dialogok_no_camera_access_message);
		} else {
			// The delegate is notified before the camera is enabled and the view is shown. Without
			// a camera it is never notified.
			if (mDelegate != null)
				mDelegate.onGetNewHandStart(this);

			mCameraView.setEnableGetCamera(true);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Close this full screen hand camera hand view controller.This disables the
	 * internal camera and hides this view. It also notifies the delegate that
	 * hand editing is complete.
	 */
	public void close() {
		// The view is hidden and the camera released before the delegate hears that the session is
		// done.
		setVisibility(View.GONE);
		mCaptureButton.setEnabled(true);
		mModeButton.setEnabled(true);
		mBackButton.setEnabled(true);
		// a countdown still running would capture on a camera opened again later
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
		mCountDownView.setVisibility(View.GONE);
		
		if (mCameraView != null)
			mCameraView.setEnableGetCamera(false);
		
		if (mDelegate != null)
			mDelegate.onGetNewHandDone(this);
	}

	/**
	 * Consume all touch events so they don't pass through this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * CameraView delegate events
	 */
	@Override
	public void onPictureCaptured(CameraView caller, Bitmap bmp, Matrix screenToImageMatrix) {

		if (mDelegate != null) {
			Log.d(TAG, "Received image from CameraView size of (w x h): " + bmp.getWidth()
					+ " x " + bmp.getHeight());

			Matrix handToView = new Matrix();

			mHandOverlay.getInnerTransformMatrix(handToView);

			// create full transform to go directly from captured image to nail
			// photos.
			Matrix[] nailsToImage = new Matrix[mCurrentOutline.outlineToNailPos.length];

			for (int i = 0; i < nailsToImage.length; i++) {
				nailsToImage[i] = new Matrix();
				nailsToImage[i].set(mCurrentOutline.outlineToNailPos[i]);
				// postConcat applies each step after the previous one: nail bitmap to outline,
				// then outline to view, then screen to captured image. Changing the order gives
				// coordinates in the wrong space.
				nailsToImage[i].postConcat(handToView);
				// convert screen pixel coords to pixel coords on bitmap
				nailsToImage[i].postConcat(screenToImageMatrix);
			}

			// setup new Hand model and notify controller listener.
			mNewHand.setOriginalBitmap(bmp);
			mNewHand.setAllNailTransforms(nailsToImage);

			// HandOutline.isLeft is used to inform Hand.isLeftHand
			mNewHand.isLeftHand = mCurrentOutline.isLeft;
			mDelegate.onNewHand(this, mNewHand);
		} else
			Log.e(TAG, "delegate to receive captured hand photos not set");

		// Runs whether or not a delegate is set, so the camera is released and the buttons are
		// re-enabled after every capture.
		close();
	}

	/**
	 * CameraView delegate events
	 */
	@Override
	public void onCameraFail(CameraView caller) {
		// A camera failure ends the session the same way as the back button.
		close();
	}
}
