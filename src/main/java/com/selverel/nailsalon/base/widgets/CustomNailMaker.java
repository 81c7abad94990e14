/*
 * A popup view that lets the user paint, stamp and erase a nail image on a CreateNailView, which
 * does all the drawing while this class wires the controls to it. init inflates the layout, sizes
 * it from LayoutManager dimensions and sets up the header, undo, close, primary toolbar, secondary
 * toolbar and save button in a fixed order. The brush, stamp and eraser buttons each swap one view
 * into the secondary toolbar and switch the drawing mode, and seek bar progress maps linearly onto
 * stroke widths. The camera button starts the gallery or camera through the activity given to
 * setActivity, and results come back through onSignal or onActivityResult as a background bitmap.
 * Save passes the finished nail to the listener and closes the popup.
 */
package com.selverel.nailsalon.base.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.NewPhotoManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.FlurryTracking;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.GalleryUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Popup that lets the user create their own nail by painting, stamping and erasing,
 * optionally on top of a photo.
 */
public class CustomNailMaker extends FrameLayout implements LabelledSeekBar.OnSeekBarChangeListener,
                                                            SignalManager.SignalListener,
                                                            GalleryUtils.OnFileObtainedListener, 
                                                            ColorPickerPopup.Delegate {

    public static final String TAG = CustomNailMaker.class.getSimpleName();

    /**
     * Drawing surface that every tool, undo, close and save routes through; it is assigned in init
     * before any setup step that calls into it.
     */
    CreateNailView mCreateNailView = null;
    RelativeLayout mSecondToolbarContainer = null;
    /**
     * The one view currently shown in the secondary toolbar. Tool handlers compare against it by
     * reference to ignore a click on the active tool, and changeSecondToolbarContent removes
     * exactly this view.
     */
    ViewGroup mSecondToolbarContent = null;
    LabelledSeekBar mBrushSizeSeekBar = null;
    LabelledSeekBar mEraserSizeSeekBar = null;
    LinearLayout mStampsSelector = null;
    
    OnNailSavedListener mOnNailSavedListener = null;
    
    /**
     * Stays null until a stamp is picked or the stamp tool is first opened; the stamp tool handler
     * treats null as the cue to default to the heart stamp.
     */
    ImageButton mSelectedStamp;
    /**
     * Tool button that currently has the highlighted background; it starts as the brush button.
     */
    ImageButton mSelectedToolButton;
    int mSelectedButtonColor;
    int mUnselectedButtonColor;
    ImageButton mColorButton;

    ColorPickerPopup mColorPickerPopup;
    ReloadableBitmapDrawable mColorIconBackground;
    
    
    /**
     * Computed in init as fractions of mWidth; for example, a width of 800 gives a brush range of
     * 8 to 80 pixels.
     */
    protected int MAX_BRUSH_SIZE;
    protected int MIN_BRUSH_SIZE;
    protected int MIN_ERASE_SIZE;
    protected int MAX_ERASE_SIZE;
    
    /**
     * Last progress of each seek bar, kept so that switching modes can restore the right width.
     * Brush and eraser both write the same stroke-width setter on CreateNailView.
     */
    int savedBrushSeekBarProgress;
    int savedEraseSeekBarProgress;

    /**
     * Popup size copied from LayoutManager in init; paddings, button widths and size limits are
     * all fractions of these values.
     */
    int mWidth;
    int mHeight;
    
    /**
     * Holds the activity without keeping it alive. getActivity returns null if setActivity was
     * never called or the activity has been collected.
     */
    WeakReference<Activity> mActivityRef;
    /**
     * True while a gallery or camera request is pending, and cleared at the start of
     * onActivityResult whatever the result.
     */
    boolean mGettingPhoto;
    /**
     * Created in startCamera and recreated in onActivityResult if it is not held, then dropped
     * once the photo has been fetched.
     */
    PhoneCameraHelper mPhoneCamera;

    Paint mSelectedButtonPaint;
    /**
     * Gray SRC_IN filter that keeps each icon's alpha but fills it with gray. It is copied into
     * every icon drawable's press paint to give the pressed look.
     */
    Paint mPressedButtonPaint;

    public static final int NUM_STAMPS = 5;
    public static final String iconFilePath = "asset://libs/CustomNailCreate/";
    public static final int mSavedNailSize = 50;
    /**
     * Callback for when the user saves the created nail.
     *
     */
    public interface OnNailSavedListener{
        /**
         * Called only when a listener is set and CreateNailView.getNail returned a non-null
         * bitmap.
         */
        void onNailSaved(Bitmap newNail);
    }
    
    /**
     * Constructor used for layout inflation; init does all the setup.
     */
    public CustomNailMaker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Order matters here. The dimensions and paints must exist before the setup methods read them,
     * and the layout must be inflated before any findViewById. mCreateNailView and
     * mColorPickerPopup are assigned before setupPrimaryToolBar, because that method calls
     * setColor and reads the picker's selected color.
     */
    private void init() {
        Log.d(TAG, "setting up nail maker popup window");
        mWidth = LayoutManager.customNailMakerWidth;
        mHeight = LayoutManager.customNailMakerHeight;
        mGettingPhoto = false;
        
        // Brush and eraser size limits are relative to the width of the popup.
        MAX_BRUSH_SIZE = (int) (0.1 * mWidth);
        // The int casts truncate, so a width of 105 gives a minimum of 1 pixel, not 1.05.
        MIN_BRUSH_SIZE = (int) (0.01 * mWidth);
        
        MAX_ERASE_SIZE = (int) (0.1 * mWidth);
        MIN_ERASE_SIZE = (int) (0.01 * mWidth);
        mSelectedButtonColor = (getContext().getResources().getColor(R.color.selected_button_background));
        mUnselectedButtonColor = (getContext().getResources().getColor(R.color.unselected_button_background));
        mSelectedButtonPaint = new Paint();
        mSelectedButtonPaint.setColorFilter(new PorterDuffColorFilter(mSelectedButtonColor, PorterDuff.Mode.LIGHTEN));
        mPressedButtonPaint = new Paint();
        // Replaces an icon's colors with gray while keeping its shape.
        mPressedButtonPaint.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
        
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly under this FrameLayout.
        inflater.inflate(R.layout.create_nail_popup, this);
        
        RelativeLayout popupContent = (RelativeLayout) findViewById(R.id.create_nail_container);
        // Forces the content container to the fixed pixel size taken from LayoutManager.
        popupContent.getLayoutParams().width = mWidth;
        popupContent.getLayoutParams().height = mHeight;
        
        setupUndoButton();
        setupCloseButton();
        setupMainHeader();
        mCreateNailView = (CreateNailView) findViewById(R.id.create_nail_view);
        mColorPickerPopup = (ColorPickerPopup) findViewById(R.id.color_picker_popup);
        mColorPickerPopup.setDelegate(this);
        setupPrimaryToolBar();
        setupSecondaryToolbar();
        setupSaveButton();
    }
    
    /**
     * Set up header text
     */
    void setupMainHeader(){
        SmartTextView header = (SmartTextView) findViewById(R.id.custom_nail_header);
        header.setTypeface(FontUtils.getHeroTypeFace());
        header.setTextSizePercentage(1.f, .5f);
    }
    
    void setupUndoButton(){
        ImageButton undoButton = (ImageButton) findViewById(R.id.custom_nail_undo);
        // The undo button takes 15% of the popup width; the close button below uses the same
        // share.
        undoButton.getLayoutParams().width = (int) (.15 * mWidth);
        setupImageButton(undoButton, iconFilePath + "undo.svg");
        undoButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                mCreateNailView.undoPreviousStroke();
            }
        });
    }
    
    void setupCloseButton(){
        ImageButton closeButton = (ImageButton) findViewById(R.id.custom_nail_close);
        closeButton.getLayoutParams().width = (int) (.15 * mWidth);
        setupImageButton(closeButton, "asset://libs/close.svg");
        closeButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                // Closing resets the drawing, so any unsaved work is discarded.
                close();
            }
        });
    }
    
    void setupPrimaryToolBar() {
        ImageButton btn;
        
        RelativeLayout primeBarCont = (RelativeLayout) findViewById(R.id.create_nail_toolbar_primary);
        int primeBarLeftRightPad = (int) (0.05 * mWidth);
        // Equals 1% of the height; for example, a height of 1000 gives 10 pixels.
        int primeBarTopBottomPad = (int) (0.1 * mHeight * 0.1);
        primeBarCont.setPadding(primeBarLeftRightPad, primeBarTopBottomPad, 
                primeBarLeftRightPad, primeBarTopBottomPad);
        
        btn = ((ImageButton) findViewById(R.id.create_nail_camera_button));
        setupImageButton(btn, iconFilePath+"cam.svg");

        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onPhotoButtonClicked();
                FlurryTracking.createNailMenu("Camera");
            }
        });

        ImageButton brushBtn = ((ImageButton) findViewById(R.id.create_nail_brush_button));
        setupImageButton(brushBtn, iconFilePath+"paintbrush.svg");

        brushBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Clicking the brush while it is already active changes nothing, but the click is
                // still tracked.
                if (mSecondToolbarContent != mBrushSizeSeekBar) {
                    changeSecondToolbarContent(mBrushSizeSeekBar);
                    // setBrushMode also reapplies the saved brush width, which the eraser may have
                    // overwritten.
                    setBrushMode();
                    ImageButton prevSelectedBtn = mSelectedToolButton;
                    mSelectedToolButton = (ImageButton) v;
                    // Highlights the clicked button and resets the background of the previously
                    // selected one.
                    setSelected(mSelectedToolButton, prevSelectedBtn);
                }
                FlurryTracking.createNailMenu("Brush");
            }
        });

        btn = ((ImageButton) findViewById(R.id.create_nail_stamp_button));
        setupImageButton(btn, iconFilePath+"stamp.svg");
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (mSecondToolbarContent != mStampsSelector) {
                    changeSecondToolbarContent(mStampsSelector);
                    setStampMode();
                    ImageButton prevSelectedBtn = mSelectedToolButton;
                    mSelectedToolButton = (ImageButton) v;
                    setSelected(mSelectedToolButton, prevSelectedBtn);
                    // If no stamp has been picked yet, default to the heart stamp.
                    if (mSelectedStamp == null) {
                        mCreateNailView.setStamp(CreateNailView.Stamp.heart);
                        // Finds the button through the Stamp enum tag that setupStampsSelector set
                        // on each stamp button.
                        mSelectedStamp = (ImageButton) mStampsSelector.findViewWithTag(CreateNailView.Stamp.heart);
                        setSelected(mSelectedStamp, null);
                    }
                }
                FlurryTracking.createNailMenu("Stamp");
            }
        });

        mColorButton = ((ImageButton) findViewById(R.id.create_nail_color_button));

        int colorLeftRightPad = (int) (0.02 * mWidth);
        int colorTopBottomPad = (int) (0.02 * mHeight);
        mColorButton.setPadding(colorLeftRightPad, colorTopBottomPad, colorLeftRightPad, colorTopBottomPad);
        int colorPixCount = MemoryManager.getPixelCountForSmallIcon();
        // The mask layer is kept in a field so setColor can tint it with the current stroke color.
        mColorIconBackground = new ReloadableBitmapDrawable("asset://libs/CustomNailCreate/createNailColorMask.png");
        mColorIconBackground.maxPixelCount = colorPixCount;
        ReloadableBitmapDrawable colorDr = new ReloadableBitmapDrawable("asset://libs/CustomNailCreate/createNailColor.png");
        colorDr.maxPixelCount = colorPixCount;
        colorDr.setHasState(true);
        colorDr.getPressPaint().set(mPressedButtonPaint);
        // Bottom layer is the tinted color mask; top layer is the icon with press state. Both sit
        // in one drawable so the button scales them together.
        LayerDrawable colorLayerDrawable = new LayerDrawable(new Drawable[]{mColorIconBackground, colorDr}); 
        //adding the background allows for fit center without breaking state changes

        mColorButton.setImageDrawable(colorLayerDrawable);

        mColorButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                mColorPickerPopup.show();
                FlurryTracking.createNailMenu("Color");
            }
        });

        // Keep color initialization below button references above, as this
        // function tints the icon background of mColorButton.
        setColor(mColorPickerPopup.mColorPicker.getSelectedColor());

         btn = ((ImageButton) findViewById(R.id.create_nail_erase_button));
         setupImageButton(btn, iconFilePath+"eraser.svg");
        
         btn.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                if (mSecondToolbarContent != mEraserSizeSeekBar) {
                    changeSecondToolbarContent(mEraserSizeSeekBar);
                    setEraseMode();
                    ImageButton prevSelectedBtn = mSelectedToolButton;
                    mSelectedToolButton = (ImageButton) v;
                    setSelected(mSelectedToolButton, prevSelectedBtn);
                }
                FlurryTracking.createNailMenu("Eraser");
            }
        });
        
        // The brush starts selected, matching the brush seek bar that setupSecondaryToolbar puts
        // in the secondary toolbar.
        setSelected(brushBtn, null);
        mSelectedToolButton = brushBtn;
        
    }
    
    void setupSecondaryToolbar() {
        Context context = getContext();
        mSecondToolbarContainer = (RelativeLayout) findViewById(R.id.create_nail_toolbar_secondary);
        int leftRightPadding = (int) (0.05 * mWidth);
        int topBottomPadding = (int) (0.01 * mHeight);
        mSecondToolbarContainer.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);

        mBrushSizeSeekBar = new LabelledSeekBar(context, context.getResources().getString(R.string.label_brush_size));
        mBrushSizeSeekBar.setOnSeekBarChangeListener(this);
        float defaultBrushProgressPercent = 0.5f;
        mBrushSizeSeekBar.setProgressPercent( defaultBrushProgressPercent );
        // The default saved progress is half the maximum, truncated; for example, a maximum of 101
        // gives 50.
        savedBrushSeekBarProgress = (int) (mBrushSizeSeekBar.getMaxProgress() * defaultBrushProgressPercent);
        // Applies the brush width at once, so the view has a width before the seek bar is ever
        // moved.
        setBrushSizeFromSeekbarProgress(mBrushSizeSeekBar, savedBrushSeekBarProgress);
        mEraserSizeSeekBar = new LabelledSeekBar(context, context.getResources().getString(R.string.label_eraser_size));
        mEraserSizeSeekBar.setOnSeekBarChangeListener(this);
        float defaultEraseProgressPercent = 0.5f;
        mEraserSizeSeekBar.setProgressPercent( defaultEraseProgressPercent );
        savedEraseSeekBarProgress = (int) (mEraserSizeSeekBar.getMaxProgress() * defaultEraseProgressPercent);
        // Both size setters write the same stroke width on CreateNailView, so this eraser call
        // wins. With equal defaults and equal ranges, the width matches the brush width anyway.
        setEraseSizeFromSeekbarProgress(mEraserSizeSeekBar, savedEraseSeekBarProgress);

        // The stamp row is built here but not attached; it is only swapped in when the stamp tool
        // is chosen.
        setupStampsSelector();

        mSecondToolbarContainer.addView(mBrushSizeSeekBar);
        // The brush seek bar is the initial content, and handlers compare against this reference.
        mSecondToolbarContent = mBrushSizeSeekBar;
    }

    private void setupStampsSelector() {
        Context context = getContext();
        mStampsSelector = new LinearLayout(context);
        mStampsSelector.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mStampsSelector.setBackgroundResource(R.drawable.border);
        ImageButton stampButton;
        // One button per Stamp enum value, added to the row in declaration order.
        for (final CreateNailView.Stamp stamp : CreateNailView.Stamp.values()) {
            stampButton = makeStampImageButton(context, stamp.iconFileName);
            // The tag lets the stamp tool handler look up the heart button with findViewWithTag.
            stampButton.setTag(stamp);

            stampButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setStamp(stamp);
                    ImageButton prevSelectedStampBtn = mSelectedStamp;
                    mSelectedStamp = (ImageButton) v;
                    setSelected(mSelectedStamp, prevSelectedStampBtn);
                    FlurryTracking.createNailStamp(stamp.name);
                }
            });

            mStampsSelector.addView(stampButton);
        }
        // No stamp is marked at first; opening the stamp tool then selects the heart stamp.
        mSelectedStamp = null;
    }
    
    void setupSaveButton(){
        RelativeLayout saveBtnCont = (RelativeLayout) findViewById(R.id.create_nail_save_button_container);
        int contTopBottomPad = (int) (0.02 * mHeight);
        // With 30% padding on each side, the save button gets the middle 40% of the width.
        int contLeftRightPad = (int) (0.3 * mWidth);
        saveBtnCont.setPadding(contLeftRightPad, contTopBottomPad,
                contLeftRightPad, contTopBottomPad);
        
        SmartTextView saveBtn = (SmartTextView) findViewById(R.id.create_nail_save_button);
        saveBtn.setTypeface(FontUtils.getHeroTypeFace());
        saveBtn.setTextSizePercentage(.5f, .5f);
        saveBtn.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                // If getNail returns null, the listener is skipped, but the popup still closes and
                // resets the drawing.
                Bitmap savedNail = mCreateNailView.getNail();
                if (mOnNailSavedListener != null && savedNail != null) {
                    mOnNailSavedListener.onNailSaved(savedNail);
                }
                close();
            }
        });
        
    }

    Activity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    /**
     * Album is always offered, Camera only when the device reports a front or back camera, and
     * Cancel comes last.
     */
    void onPhotoButtonClicked(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ArrayList<String> arrayBuilder = new ArrayList<String>();
        arrayBuilder.add(getResources().getString(R.string.dialog_album));

         if(DeviceInfo.hasBackFacingCamera() || DeviceInfo.hasFrontFacingCamera()){
             arrayBuilder.add(getResources().getString(R.string.dialog_camera));
         }

        
         arrayBuilder.add(getResources().getString(R.string.dialog_cancel));

         final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Matches by label text, not by index, because the camera entry may be missing and
                // shift the positions. Cancel matches neither branch, so it starts nothing.
                String whichStr = items[which];
                if (whichStr.equals(getResources().getString(R.string.dialog_album)))
                    startGallery();
                else if (whichStr.equals(getResources().getString(R.string.dialog_camera)))
                    startCamera();
            }
        })
        .show();
    }
    
    private ImageButton makeStampImageButton(Context context, String drawableName) {
        ImageButton imgBtn = new ImageButton(context);
        imgBtn.setBackgroundColor(Color.TRANSPARENT);
        float imgBtnWeight = 0.2f;
        // Zero width with a 0.2 weight makes the LinearLayout share the row among the stamp
        // buttons by weight. Since every weight is equal, each button gets an equal slice.
        imgBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, imgBtnWeight));
        setupImageButton(imgBtn, "asset://libs/NailStamps/" + drawableName);
        return imgBtn;
    }
    
    /**
     * Each icon is capped at the small-icon pixel count. Paint.set copies the shared pressed
     * paint's settings into the drawable's own press paint.
     */
    private void setupImageButton(ImageButton imageButton, String drawablePath) {
        ReloadableBitmapDrawable imgBtnDr = new ReloadableBitmapDrawable(drawablePath);
        imgBtnDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
        imgBtnDr.setHasState(true);
        imgBtnDr.getPressPaint().set(mPressedButtonPaint);
        imageButton.setImageDrawable(imgBtnDr);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    
    /**
     * Updates the UI for selecting a view
     */
    protected void setSelected(ImageButton selectedBtn, ImageButton prevSelectedBtn) {
        // Selection is shown only through the background color; the previous button, if any, goes
        // back to the unselected color.
        selectedBtn.setBackgroundColor(mSelectedButtonColor);
        if (prevSelectedBtn != null) {
            prevSelectedBtn.setBackgroundColor(mUnselectedButtonColor);
        }
    }

    /**
     * Update the UI for changing the settings.
     */
    protected void changeSecondToolbarContent(
            ViewGroup newContent) {
        // The container holds only one of the brush bar, eraser bar or stamp row at a time, so the
        // current one is removed before the new one is added.
        mSecondToolbarContainer.removeView(mSecondToolbarContent);

        mSecondToolbarContainer.addView(newContent);
        mSecondToolbarContent = newContent;
    }
    
    public void setActivity(Activity act){
        mActivityRef = new WeakReference<Activity>(act);
    }
    
    public boolean isGettingPhoto(){
        return mGettingPhoto;
    }

    public void setOnNailSavedListener(OnNailSavedListener listener) {
        mOnNailSavedListener = listener;
    }

    /////////////////// State setting functions
    public void close() {
        // Resets the drawing before hiding, so the next show starts from an empty nail.
        mCreateNailView.reset();
        setVisibility(View.GONE);
    }

    public void setEraseMode() {
        mCreateNailView.setEraseMode();
        // Reapplies the saved eraser width, because the brush may have overwritten the shared
        // stroke width.
        setEraseSizeFromSeekbarProgress(mEraserSizeSeekBar, savedEraseSeekBarProgress);
    }

    public void setBrushMode() {
        mCreateNailView.setBrushMode();
        setBrushSizeFromSeekbarProgress(mBrushSizeSeekBar, savedBrushSeekBarProgress);
    }

    public void setStampMode() {
        // Stamp mode leaves the stroke width as it was.
        mCreateNailView.setStampMode();
    }

    public void setStamp(CreateNailView.Stamp stamp) {
        mCreateNailView.setStamp(stamp);
    }
    
    public void setColor(int color) {
        // Guards against calls made before init has assigned the drawing view.
        if ( mCreateNailView != null ) {
            mCreateNailView.setStrokeColor(color);
            // SRC_IN tints the mask with the chosen color, so the color button shows the current
            // stroke color; invalidate makes it redraw.
            mColorIconBackground.setColorFilter( color, PorterDuff.Mode.SRC_IN );
            mColorButton.invalidate();
        } else {
            Log.e(TAG, "Attemped to set color before create nail view was initialized");
        }
    }

    public void show() {
        // If the drawing view does not report ready, the call does nothing and the popup stays
        // hidden.
        if (mCreateNailView.isReady()) {
            setVisibility(VISIBLE);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touches so they don't reach the views behind the popup.
        return true;
    }

    ///////////////////////// seek bar listener /////////////////////////
    public void onProgressChanged(LabelledSeekBar view, int progress,
                                  boolean fromUser) {

        // Routes by which seek bar fired, and stores its progress so a later mode switch can
        // restore it.
        if (view.equals(mBrushSizeSeekBar)) {
            savedBrushSeekBarProgress = progress;
            setBrushSizeFromSeekbarProgress(view, progress);
        } else if (view.equals(mEraserSizeSeekBar)) {
            savedEraseSeekBarProgress = progress;
            setEraseSizeFromSeekbarProgress(view, progress);
        }
    }

    protected void setBrushSizeFromSeekbarProgress (LabelledSeekBar seekBar, int progress) {
        Log.d(TAG, "Brush seekbar at "+progress);
        // Use linear interpolation between the MIN and MAX brush sizes.
        // lerp(v0, v1, t) = v0 + t*(v1-v0)
        float progressPercent = seekBar.getPercentProgress(progress);
        // Worked example: with a minimum of 8, a maximum of 80 and 25% progress, the width is
        // 8*0.75 + 80*0.25 = 26.
        int interpolatedBrushSize = (int) (MIN_BRUSH_SIZE*(1-progressPercent) + MAX_BRUSH_SIZE*progressPercent);
        mCreateNailView.setBrushStrokeWidth(interpolatedBrushSize);
    }
    protected void setEraseSizeFromSeekbarProgress (LabelledSeekBar seekBar, int progress) {
        Log.d(TAG, "Erase seekbar at "+progress);
        float progressPercent = seekBar.getPercentProgress(progress);
        // Uses the same interpolation over the eraser range and writes the same stroke-width
        // setter as the brush.
        int interpolatedEraseSize = (int) (MIN_ERASE_SIZE*(1-progressPercent) + MAX_ERASE_SIZE*progressPercent);
        mCreateNailView.setBrushStrokeWidth(interpolatedEraseSize);
    }

    /**
     * The tracking callbacks are required by the listener interface but not needed here.
     */
    public void onStartTrackingTouch(LabelledSeekBar view, int progress) {}

    public void onStopTrackingTouch(LabelledSeekBar view, int progress) {}

    ////////////////////// ColorPickerPopup delegate methods
    public void onNewColorSelected(int newColor) {
        // The color picker reports a new color here, and it is applied to both the stroke and the
        // color button.
        setColor(newColor);
    }
    
    /////////////////// getting camera and photo work

    void startGallery() {
        // The flag is raised once the gallery intent has been started; onActivityResult clears it.
        GalleryUtils.startGalleryIntent(getActivity(), this);
        mGettingPhoto = true;
    }

    void startCamera() {
        mPhoneCamera = new PhoneCameraHelper(this);
        // The flag takes takePhoto's return value, so it stays false if the camera could not be
        // started.
        mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
    }
    
    ///////////////////////// Signal receiver /////////////////////////    
    public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
        // Only the onActivityResult signal is handled. Its params hold the request code, the
        // result code and the Intent, in that order.
        if (signalName.equals("onActivityResult")) {
            int requestCode = SignalManager.toInt(params[0]);
            int resultCode = SignalManager.toInt(params[1]);
            Intent data = (Intent) params[2];

            onActivityResult(requestCode, resultCode, data);
        }
    }    
    
    ///////////////////////// activity result /////////////////////////
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, so a cancelled or unknown result still ends the pending state.
        mGettingPhoto = false;
        // A successful gallery result is handed to GalleryUtils, which reports the file through
        // OnFileObtained. A non-OK gallery result falls through to the camera check below.
        if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
            Log.d(TAG, "Request code is for gallery.");
            if (resultCode == Activity.RESULT_OK) {
                GalleryUtils gallery = new GalleryUtils(getActivity(), this);
                gallery.start(requestCode, resultCode, data, this);
                return;
            }
        }

        if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
            Log.d(TAG, "Request code is for camera.");
            if (resultCode == Activity.RESULT_OK) {
                // Recreates the helper if it is not held, so the result can still be read.
                if (mPhoneCamera == null)
                    mPhoneCamera = new PhoneCameraHelper(this);

                Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(), requestCode, resultCode, data);
                // Dropped after one use; the next camera request creates a fresh helper.
                mPhoneCamera = null;

                if (cameraBmp != null){
                    mCreateNailView.setBackgroundBitmap(cameraBmp);
                }
                else
                    DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
            }
        }
    }
    
    @Override
    public void OnFileObtained(String fileName) {
        // Gallery results arrive here with a path to decode.
        decodeFileForBitmap(fileName);
    }

    void decodeFileForBitmap(String filePath){
        // A null path shows the bad-photo dialog and leaves the background unchanged.
        if (filePath == null) {
            DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
        }
        else{
            // A path that needs the internet is refused while the device is offline.
            if (NewPhotoManager.isInternetRequired(filePath) && !DeviceInfo.isInternetConnected()){
                DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_photo_title, R.string.dialogok_needinternet_photo_message);
            }
            else{
                Bitmap galleryBmp = null;
                try{
                    // Decoding is capped at the photo-thumbnail pixel count.
                    galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath, MemoryManager.getPixelCountForPhotoThumb());
                } catch (FileNotFoundException e){
                    DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
                } catch (IOException e){
                    DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
                }catch (OutOfMemoryError e ){
                    // Out of memory shows its own dialog and reports the event to MemoryManager.
                    DialogUtils.showOk(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
                    MemoryManager.onOutOfMemoryDetected(true);
                }
                
                // Any failure above leaves galleryBmp null, so the background keeps its current
                // image.
                if( galleryBmp != null ) {
                    mCreateNailView.setBackgroundBitmap( galleryBmp );
                }
            }
        }
    }
}
