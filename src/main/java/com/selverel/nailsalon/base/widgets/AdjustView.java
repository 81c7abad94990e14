/*
 * An overlay for placing and sizing nail shapes over a hand photo, one nail at a time, in
 * PaintMode order from ordinal 0 (the thumb) to ordinal 4. startAdjustHand or startAdjustNewHand
 * copies the given hand into a private working Hand, shows the view and calls start. start loads
 * the photo, adds one addon item per nail and zooms to the thumb. The back and next buttons move
 * the selection, and the seek bars resize the selected nail by syncing matrices between the addon
 * item and the hand in both directions. After the last nail, finish hands the working hand to the
 * delegate, and close hides the view and drops the photo.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.NailColoring;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.nailsalon.base.widgets.ItemDisplay.Item;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

public class AdjustView extends FrameLayout {
    public static final String TAG = AdjustView.class.getSimpleName();

    /**
     * Filled from LayoutManager in init before any setup method runs, because the button and
     * padding sizes are derived from them.
     */
    int mWidth = 0, mHeight = 0;
    /**
     * Chooses which Delegate callback finish calls; each start method sets it.
     */
    boolean isNewHand = true;

    Hand.NailShape mDefaultNailShape = Hand.NailShape.CIRCLE;
    /**
     * Working copy built by the start methods; every edit lands here, and this object is what the
     * delegate receives.
     */
    Hand mAdjustHand;

    /**
     * finish calls this with no null check, so setDelegate must run before the last nail is
     * confirmed.
     */
    Delegate mDelegate;

    /**
     * onNewAdjusted answers startAdjustNewHand sessions; onAdjustedHand answers startAdjustHand
     * sessions.
     */
    public static interface Delegate {
        public void onAdjustedHand(AdjustView adjustView, Hand adjustedHand);
        public void onNewAdjusted(AdjustView adjustView, Hand adjustedHand);
    };

    RectF mZoomRectF;
    BitmapView mHandBitmapView;
    AddonView mNailAddonView;
    /**
     * Set to 0.7 times DeviceInfo.ppc(); the anchor image is scaled to this width and keeps its
     * aspect ratio.
     */
    int mAnchorBmpWidth;
    SynchMatrixListener mSynchronizer;

    LabelledSeekBar mLengthBar;
    LabelledSeekBar mWidthBar;

    Typeface mTypeFace;

    public AdjustView(Context context) {
        super(context);
        init();
    }

    public AdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdjustView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.adjust_view, this);

        mTypeFace = FontUtils.getHeroTypeFace();

        mHeight = LayoutManager.adjustViewHeight;
        mWidth = LayoutManager.adjustViewWidth;
        LinearLayout contents = (LinearLayout) findViewById(R.id.adjust_view_content);
        contents.getLayoutParams().height = mHeight;
        contents.getLayoutParams().width = mWidth;

        // Stays hidden until show is called by a start method.
        setVisibility(INVISIBLE);

        setupMainHeader();

        setupBackButton();
        setupNextButton();

        setupScrollZoomViews();

        setupSeekBars();
    }

    void setupMainHeader() {
        SmartTextView header = (SmartTextView) findViewById(R.id.adjust_header);
        header.setTypeface(mTypeFace);
        header.setTextSizePercentage(1f, 0.5f);
    }

    private void setupBackButton() {
        ImageButton backButton = (ImageButton) findViewById(R.id.adjust_back_button);
        // The button is 10% of the view width and its padding is 30% of that, so mWidth 1000 gives
        // a 100 px button with 30 px padding on each side.
        backButton.getLayoutParams().width = (int) (mWidth * 0.1);
        int pad = (int) (mWidth * 0.1 * 0.3);
        backButton.setPadding(pad, pad, pad, pad);

        ViewUtility.setupImageButton(backButton, "asset://libs/back.png");

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the thumb (ordinal 0), back closes without calling finish, so the delegate is
                // never told about the edits.
                PaintMode currentNail = mAdjustHand.getLastSinglePaintMode();
                if (isFirst(currentNail)) {
                    close();
                } else {
                    PaintMode prevNail = getPrev(currentNail);
                    zoomTo(prevNail);
                }
            }
        });
    }

    private void setupNextButton() {
        ImageButton nextButton = ((ImageButton) findViewById(R.id.adjust_next_button));
        nextButton.getLayoutParams().width = (int) (mWidth * 0.1);
        int pad = (int) (mWidth * 0.1 * 0.3);
        nextButton.setPadding(pad, pad, pad, pad);

        ViewUtility.setupImageButton(nextButton, "asset://libs/next.png");

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores any drag of the current item in the hand before the selection moves,
                // while getLastSinglePaintMode still names the nail being left.
                syncNailToAddonMatrix();
                PaintMode currentNail = mAdjustHand.getLastSinglePaintMode();
                // finish runs before close, so the delegate receives the hand before close clears
                // its original bitmap.
                if (isLast(currentNail)) {
                    finish();
                    close();
                } else {
                    PaintMode nextNail = getNext(currentNail);
                    zoomTo(nextNail);
                }
            }
        });
    }

    private void setupScrollZoomViews() {
        FrameLayout zoomCont = (FrameLayout) findViewById(R.id.adjust_scroll_zoom_container);
        int pad = (int) (mWidth * 0.03);
        zoomCont.setPadding(pad, 0, pad, 0);

        mHandBitmapView = (BitmapView) findViewById(R.id.adjust_hand_view);

        mNailAddonView = (AddonView) findViewById(R.id.adjust_addon_view);

        mZoomRectF = new RectF();

        mSynchronizer = new SynchMatrixListener();
        mSynchronizer.add(mNailAddonView);
        mSynchronizer.add(mHandBitmapView);
    }

    private void setupSeekBars() {
        LinearLayout seekBarCont = (LinearLayout) findViewById(R.id.adjust_seekbar_container);
        // Vertical padding is 5% of the view height.
        int pad = (int) (mHeight * 0.05);
        seekBarCont.setPadding(0, pad, 0, pad);

        mLengthBar = (LabelledSeekBar) findViewById(R.id.adjust_length_seekbar);
        mLengthBar.setTitle(getContext().getResources().getString(R.string.label_length));
        mLengthBar.setTextOnTop(false);
        mLengthBar.setOnSeekBarChangeListener(new LabelledSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(LabelledSeekBar view, int progress) {}

            @Override
            public void onStartTrackingTouch(LabelledSeekBar view, int progress) {}

            @Override
            public void onProgressChanged(LabelledSeekBar view, int progress, boolean fromUser) {
                // Turns progress into a 0..1 fraction, so progress 50 of max 100 gives 0.5.
                float percentProg = (float) progress / view.getMaxProgress();
                setLength(percentProg);
            }
        });

        mWidthBar = (LabelledSeekBar) findViewById(R.id.adjust_width_seekbar);
        mWidthBar.setTitle(getContext().getResources().getString(R.string.label_width));
        mWidthBar.setTextOnTop(false);
        mWidthBar.setOnSeekBarChangeListener(new LabelledSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(LabelledSeekBar view, int progress) {}

            @Override
            public void onStartTrackingTouch(LabelledSeekBar view, int progress) {}

            @Override
            public void onProgressChanged(LabelledSeekBar view, int progress, boolean fromUser) {
                float percentProg = (float) progress / view.getMaxProgress();
                setWidth(percentProg);
            }
        });
    }


    /**
     * Needs mAdjustHand already set, so only the start methods call this.
     */
    void start() {
        initScrollZoomViews();
        zoomTo(PaintMode.THUMB);
    }

    /**
     * Clears items from any earlier session, then adds one item per nail carrying that nail's
     * stored adjusted transform.
     */
    private void initScrollZoomViews() {
        mNailAddonView.clearAll();
        mHandBitmapView.setBitmap(mAdjustHand.getOriginalBitmap());
        mNailAddonView.setContentSize(mAdjustHand.getOriginalBitmap().getWidth(), mAdjustHand.getOriginalBitmap().getHeight());

        // set min max zoom
        mHandBitmapView.autoFitMethod = BitmapView.FIT_WHOLE;
        // ratio is the larger of screen width over bitmap width and 90% of screen height over
        // bitmap height. For a 1080x1920 screen and a 540x1200 bitmap, wRatio is 2 and hRatio is
        // 1.44, so ratio is 2 and the zoom range is 1 to 20.
        final float wRatio = (float)DeviceInfo.getScreenWidth()/(float)mAdjustHand.getOriginalBitmap().getWidth();
        final float hRatio = DeviceInfo.getScreenHeight()*0.9f/mAdjustHand.getOriginalBitmap().getHeight();
        final float ratio = Math.max(wRatio, hRatio);
        final float minZoomRatio = 0.5f, maxZoomRatio = 10f;

        mHandBitmapView.setMinZoom(ratio * minZoomRatio);
        mHandBitmapView.setMaxZoom(ratio * maxZoomRatio);

        mNailAddonView.setMinZoom(ratio * minZoomRatio);
        mNailAddonView.setMaxZoom(ratio * maxZoomRatio);

        // display the nails
        Bitmap nailBmp = NailColoring.getPlainNail(NailColoring.NailType.NAIL, mAdjustHand.getNailShape());
        Bitmap thumbBmp;
        if (mAdjustHand.isLeftHand)
            thumbBmp = NailColoring.getPlainNail(NailColoring.NailType.THUMB_LEFT, mAdjustHand.getNailShape());
        else
            thumbBmp = NailColoring.getPlainNail(NailColoring.NailType.THUMB_RIGHT, mAdjustHand.getNailShape());
        
        // Item index i matches nail index i. Index 0 uses the left or right thumb bitmap, and the
        // other items share nailBmp.
        for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
            if (i == 0) {
                mNailAddonView.addItem(thumbBmp);
            } else {
                mNailAddonView.addItem(nailBmp);
            }

            final Item nailItem = mNailAddonView.getItemDisplay().getItem(i);
            nailItem.setMatrix(mAdjustHand.getNailAt(i).getAdjustedTransform());
        }
        
        mNailAddonView.getItemDisplay().setAllowMovement(true);
        
        // setup the anchor image
        mAnchorBmpWidth = (int) (DeviceInfo.ppc() * 0.7);
        // A failed load is only logged, and an OutOfMemoryError is also reported to MemoryManager.
        // The view then works without an anchor.
        Bitmap anchorBmp = null;
        try {
            anchorBmp = BitmapUtils.decode("asset://libs/anchor.png", Bitmap.Config.ARGB_8888, false,
                    MemoryManager.getPixelCountForSmallIcon());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            MemoryManager.onOutOfMemoryDetected(true);
        }
        if (anchorBmp != null){
            // Keeps the aspect ratio: a 200x300 source scaled to width 100 gets height 150.
            int anchorBmpHeight = (int) (((float)mAnchorBmpWidth/
                    (float)anchorBmp.getWidth()) * anchorBmp.getHeight());
            anchorBmp = BitmapUtils.resize(anchorBmp, mAnchorBmpWidth, anchorBmpHeight,
                    Bitmap.Config.ARGB_8888);
            mNailAddonView.getItemDisplay().setAdjustBitmap(anchorBmp);
        } else {
            Log.e(TAG, "Anchor bitmap didn't load");
        }
        
        mNailAddonView.getItemDisplay().canCloseItem = false;
    }

    private void zoomTo(PaintMode nail) {
        // An out-of-range nail is only logged, and execution still goes on with that index.
        if (nail.ordinal() >= Hand.NUMBER_OF_NAILS) {
            Log.e(TAG, "invalid nail to zoom to");
        }
        int nailIndex = nail.ordinal();

        setSelected(nail);
        mNailAddonView.zoomToItem(nailIndex, 0.5f);
    }

    /**
     * Sets the hand's paint mode and makes only this nail's item touchable and editable. It then
     * loads the nail's length and width percentages into the seek bars.
     */
    private void setSelected(PaintMode nail) {
        int nailIndex = nail.ordinal();

        // set the current nail and update the seek bars
        mAdjustHand.setPaintMode(nail);

        // select the given nail
        mNailAddonView.getItemDisplay().getItem(nailIndex).setTouchable(true);
        mNailAddonView.getItemDisplay().setEditable(nailIndex);

        // deselect all others
        for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
            if (i != nailIndex) {
                mNailAddonView.getItemDisplay().getItem(i).setTouchable(false);
            }
        }

        float selectedNailLengthPercent = mAdjustHand.getNailAt(nailIndex).getLengthInPercent();
        mLengthBar.setProgressPercent(selectedNailLengthPercent);

        float selectedNailWidthPercent = mAdjustHand.getNailAt(nailIndex).getWidthInPercent();
        mWidthBar.setProgressPercent(selectedNailWidthPercent);

        Log.d(TAG, "to seek bar : "+selectedNailLengthPercent+" "+selectedNailWidthPercent);
    }
    
    private boolean isFirst(PaintMode nail) {
        return nail.ordinal() == 0;
    }
    
    private boolean isLast(PaintMode nail) {
        // The last nail is fixed at ordinal 4, not derived from Hand.NUMBER_OF_NAILS.
        return nail.ordinal() == 4;
    }


    /**
     * Clamps at ordinal 4, so asking for the nail after the last returns the last.
     */
    private PaintMode getNext(PaintMode nail) {
        if (nail.ordinal() >= 4) {
            Log.d(TAG, "can't get the next nail, returning last one");
            return PaintMode.values()[4];
        } else {
            return PaintMode.values()[nail.ordinal()+1];
        }
    }

    /**
     * Clamps at ordinal 0, so asking for the nail before the first returns the first.
     */
    private PaintMode getPrev(PaintMode nail) {
        if (nail.ordinal() <= 0) {
            Log.d(TAG, "can't get the previous nail, returning first one");
            return PaintMode.values()[0];
        } else {
            return PaintMode.values()[nail.ordinal()-1];
        }
    }

    /**
     * Hand to view: copies the current nail's adjusted transform onto the matching addon item.
     */
    private void syncAddonToNailMatrix() {
        int nailIndex = mAdjustHand.getLastSinglePaintMode().ordinal();

        final Item nailItem = mNailAddonView.getItemDisplay().getItem(nailIndex);
        nailItem.setMatrix(mAdjustHand.getCurrentNail().getAdjustedTransform());
    }

    /**
     * View to hand: copies the addon item's matrix into a new Matrix and stores it as the current
     * nail's adjusted transform.
     */
    private void syncNailToAddonMatrix() {
        int nailIndex = mAdjustHand.getLastSinglePaintMode().ordinal();

        final Item nailItem = mNailAddonView.getItemDisplay().getItem(nailIndex);
        Matrix nailItemMat = new Matrix();
        nailItem.getMatrix(nailItemMat);
        mAdjustHand.getCurrentNail().setAdjustedTransform(nailItemMat);
    }

    /**
     * The order matters. A drag is first saved into the nail, then the length changes, then the
     * result is pushed back to the item. Without the first sync, the pending drag would be
     * overwritten.
     */
    private void setLength(float lengthPercent) {
        Log.d(TAG, "from seekbar - length : "+lengthPercent);
        mAdjustHand.getCurrentNail().printTransforms("before sync");
        syncNailToAddonMatrix();
        mAdjustHand.getCurrentNail().setLengthInPercent(lengthPercent);
        syncAddonToNailMatrix();
        mAdjustHand.getCurrentNail().printTransforms("after sync");
    }

    private void setWidth(float widthPercent) {
        Log.d(TAG, "from seekbar - width : "+widthPercent);
        syncNailToAddonMatrix();
        mAdjustHand.getCurrentNail().setWidthInPercent(widthPercent);
        syncAddonToNailMatrix();
    }
    
    /**
     * Logs the nine matrix values of every nail before reporting to the delegate.
     */
    private void finish() {
        for (int i=0; i<Hand.NUMBER_OF_NAILS; i++) {
            float [] values = new float[9];
            mAdjustHand.getNailAt(i).getAdjustedTransform().getValues(values);
            for (int j=0; j<values.length; j++)
                Log.d(TAG, "AdjustView nail "+i+" matrix values: "+values[j]);
        }

        if (isNewHand)
            mDelegate.onNewAdjusted(this, mAdjustHand);
        else
            mDelegate.onAdjustedHand(this, mAdjustHand);
    }
    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Builds a fresh Hand with mDefaultNailShape before copying, so edits never touch the caller's
     * hand object directly.
     */
    public void startAdjustHand(Hand hand) {
        isNewHand = false;
        mAdjustHand = new Hand();
        mAdjustHand.setNailShape(mDefaultNailShape);
        mAdjustHand.copyForAdjust(hand);
        show();
        start();
    }


    public void startAdjustNewHand(Hand hand) {
        isNewHand = true;
        mAdjustHand = new Hand();
        mAdjustHand.setNailShape(mDefaultNailShape);
        mAdjustHand.copyForAdjust(hand);

        show();
        start();
    }


    protected void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Clears the photo from both the working hand and the view, so a new session must go through a
     * start method again.
     */
    public void close() {
        setVisibility(INVISIBLE);
        mAdjustHand.setOriginalBitmap(null);
        mHandBitmapView.setBitmap(null);
    }

    /**
     * Consumes every touch so nothing reaches views beneath the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
