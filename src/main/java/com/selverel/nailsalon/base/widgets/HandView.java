/*
 * Shows a hand photo with separately painted nails and user-placed accessories as three stacked
 * full-size layers: a BitmapView for the hand, an AddonView with one item per nail, and an
 * AddonView of accessories on top, all registered with one SynchMatrixListener. The Hand model
 * holds nail state; NailColoring renders nail bitmaps from it, and the redraw methods push those
 * bitmaps into the nail layer's items while resetNailTransforms copies each nail's transform into
 * its item. setNailMode and setAccessoryMode switch which layer's items take touches. saveForUndo
 * and undo keep a bounded list of Hand copies, and getFinalBitmap flattens everything at the hand
 * bitmap's original size.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.nailsalon.base.NailColoring;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Hand.NailLength;
import com.selverel.nailsalon.base.data.Hand.NailShape;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.widgets.AddonView.AddItemOnTouchListener;
import com.selverel.nailsalon.base.widgets.AddonView.OnItemClickListener;
import com.selverel.nailsalon.base.widgets.ItemDisplay.Item;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;

public class HandView extends FrameLayout {

    static final String TAG = HandView.class.getSimpleName();
    /**
     * True after setNailMode and false after setAccessoryMode; it decides whether this view
     * intercepts every touch and routes it to the layers itself.
     */
    boolean isNailMode;

    /**
     * Capacity of the undo list; once it is full, saveForUndo drops the oldest entry before adding
     * a new one.
     */
    public static final int MAX_UNDO_SIZE = 10;

    /**
     * setAccessoryMode multiplies the hand bitmap's original width and height by the two size
     * ratios to get a new accessory's starting size, and passes the third value unchanged as its
     * initial zoom. For example, a GEM on a 1000 x 800 hand starts at 50 x 40 pixels.
     */
    public enum AccessoryType {
        
        GEM (0.05f, 0.05f, 0.1f),
        RING (0.10f, 0.03f, -1.0f);  
        
        public float initWidthRatio;
        public float initHeightRatio;
        public float initialItemToViewRatio;
        
        AccessoryType(float initWidthRatio, float initHeightRatio, float initialItemToViewRatio) {
            this.initWidthRatio = initWidthRatio;
            this.initHeightRatio = initHeightRatio;
            this.initialItemToViewRatio = initialItemToViewRatio;
        }
    }
    
    /**
     * callbacks to pass events to controller
     */
    public interface Delegate {
        /**
         * called when an accessory has been added by touch
         */
        public void onAccessoryAdded();
    }
    
    Hand mHand;
    BitmapView mHandBitmapView;
    NailColoring mNailColoring;
    AddonView mNailAddonView;
    AddonView mAccessories;
    
    SynchMatrixListener mSynchronizer;
    ArrayList<Hand> _undoArray;
    /**
     * Passed to the accessory layer as its item limit; the limit-reached dialog shows this number.
     */
    int mAddItemLimit = 25;
    
    /**
     * Target width of the close and anchor icons, set to 0.7 times DeviceInfo.ppc() in init.
     */
    int mCloseBmpWidth;
    int mAnchorBmpWidth;
    
    Delegate mDelegate;
    
    public HandView(Context context) {
        super(context);
        init();
    }

    public HandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Children are added bottom to top, so each later layer draws above the earlier ones. The
     * accessory layer is added only after its icons are set. initNailAddonView runs last because
     * it needs mHand and mNailColoring.
     */
    private void init() {
        
        _undoArray = new ArrayList<Hand>();
        
        // hand drawing - bottom of all
        mHandBitmapView = new BitmapView(getContext());
        FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        handParams.gravity = Gravity.CENTER;
        mHandBitmapView.setLayoutParams(handParams);
        addView(mHandBitmapView);
        
        // nail drawing - middle
        mNailAddonView = new AddonView(getContext());
        FrameLayout.LayoutParams nailsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        nailsParams.gravity = Gravity.CENTER;
        mNailAddonView.setLayoutParams(nailsParams);
        addView(mNailAddonView);
        
        // accessories (stickers, etc) - top
        mAccessories = new AddonView(getContext());
        FrameLayout.LayoutParams accParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        accParams.gravity = Gravity.CENTER;
        mAccessories.setLayoutParams(accParams);
        mAccessories.setAddItemLimit(mAddItemLimit);
        // Reaching the limit shows a dialog with the limit formatted into the message. An
        // accessory added by touch notifies the delegate, if one is set.
        mAccessories.setOnItemLimitReachedListener(new AddItemOnTouchListener() {                
            @Override
            public void onItemLimitReached(int itemLimit) {
                
                String message = String.format(getContext().getResources().getString(R.string.hand_item_limit_reached_message), itemLimit);
                
                DialogUtils.showOk(getContext(), 
                        getContext().getResources().getString(R.string.hand_item_limit_reached_title),
                        message);
                
            }
            @Override
            public void onAddedItemOnTouch(Item item) {
                if (mDelegate != null)
                    mDelegate.onAccessoryAdded();
            }
        });
        
        mCloseBmpWidth = (int) (DeviceInfo.ppc()*0.7);
        mAnchorBmpWidth = (int) (DeviceInfo.ppc()*0.7);
        
        Bitmap closeBmp = null;
        try {
            // If decoding throws IOException the trace is printed, and if it throws
            // OutOfMemoryError MemoryManager is told. In both cases closeBmp stays null and no
            // close icon is set.
            closeBmp = BitmapUtils.decode("asset://libs/close_dark.png", Config.ARGB_8888, false, MemoryManager.getDefaultPixelCount());         
        } catch (IOException e) {
           e.printStackTrace();
        } 
        catch(OutOfMemoryError e) {
            MemoryManager.onOutOfMemoryDetected(true);
        }
           
        if (closeBmp != null) {
            // The height keeps the source aspect ratio: a 100 x 120 source with a 70 px target
            // width gives 70 / 100 * 120 = 84.
            int closeBmpHeight = (int) ((float)mCloseBmpWidth / closeBmp.getWidth() * closeBmp.getHeight());
            closeBmp = BitmapUtils.resize(closeBmp, mCloseBmpWidth, closeBmpHeight, Config.ARGB_8888);
            mAccessories.getItemDisplay().setCloseBitmap(closeBmp);
        } else {
            Log.e(TAG, "Close bitmap didn't load");
        }
        
        Bitmap anchorBmp = null;
        try {
            // Same failure handling as the close icon: on error anchorBmp stays null and no adjust
            // bitmap is set.
            anchorBmp = BitmapUtils.decode("asset://libs/anchor.png", Config.ARGB_8888, false, MemoryManager.getDefaultPixelCount());      
        } catch (IOException e) {
           e.printStackTrace();
        } 
        catch(OutOfMemoryError e) {
            MemoryManager.onOutOfMemoryDetected(true);
        }
           
        if (anchorBmp != null) {
            int anchorBmpHeight = (int) ((float)mAnchorBmpWidth / anchorBmp.getWidth() * anchorBmp.getHeight());
            anchorBmp = BitmapUtils.resize(anchorBmp, mAnchorBmpWidth, anchorBmpHeight, Config.ARGB_8888);
            mAccessories.getItemDisplay().setAdjustBitmap(anchorBmp);
        } else {
            Log.e(TAG, "Anchor bitmap didn't load");
        }
        
        addView(mAccessories);
        
        // All three layers are registered with the same listener, in stacking order.
        mSynchronizer = new SynchMatrixListener();
        mSynchronizer.add(mHandBitmapView);
        mSynchronizer.add(mNailAddonView);
        mSynchronizer.add(mAccessories);
        
        mHand = new Hand();
        mNailColoring = new NailColoring();
        
        // pre-populate the nail addon view
        initNailAddonView();
        
    }
    
    /**
     * Does nothing until the Hand has an original bitmap. Both addon layers get that bitmap's size
     * as their content size, so it matches the hand layer.
     */
    public void resetHandBitmap() {
            
        if (mHand.getOriginalBitmap() != null) {
            Log.d(TAG, "original bitmap size: " + mHand.getOriginalBitmap().getWidth() + " x " + mHand.getOriginalBitmap().getHeight());
            
            final Bitmap handBmp = mHand.getOriginalBitmap();

            mHandBitmapView.setBitmap(handBmp);
            mHandBitmapView.autoFitMethod = BitmapView.FIT_WHOLE;

            // set size of the content
            mNailAddonView.setContentSize(handBmp.getWidth(), handBmp.getHeight());
            mAccessories.setContentSize(handBmp.getWidth(), handBmp.getHeight());
             
            // set zoom limit for each motion layer
            float wRatio = ((float) DeviceInfo.getScreenWidth())/handBmp.getWidth();
            float hRatio = (DeviceInfo.getScreenHeight()*0.9f)/handBmp.getHeight();
            // The larger of the two screen-to-bitmap ratios sets the zoom range, from half to ten
            // times. For a 1080 x 1920 screen and a 1000 x 2000 bitmap, wRatio is 1.08 and hRatio
            // is 1728 / 2000 = 0.864. That gives ratio 1.08, a minimum zoom of 0.54 and a maximum
            // of 10.8, applied identically to all three layers.
            float ratio = Math.max(wRatio, hRatio);
                       
            float minZoomRatio = 0.5f;
            float maxZoomRatio = 10.f;
            
            mHandBitmapView.setMinZoom(ratio*minZoomRatio);
            mHandBitmapView.setMaxZoom(ratio*maxZoomRatio);
            
            mNailAddonView.setMinZoom(ratio*minZoomRatio);
            mNailAddonView.setMaxZoom(ratio*maxZoomRatio);
            
            mAccessories.setMinZoom(ratio*minZoomRatio);
            mAccessories.setMaxZoom(ratio*maxZoomRatio);
        }
    }
    
    /**
     * Resets the hand, then renders nail 0 (the thumb) once and nail 1 once; nails 1 and up all
     * share that second bitmap. getItem(i) right after addItem relies on items being appended in
     * order.
     */
    void initNailAddonView() {
        // sets the initial transform and click listeners for the nails
        mHand.reset();
        Bitmap thumbBitmap = mNailColoring.renderNail(mHand, 0);
        Bitmap nailBitmap = mNailColoring.renderNail(mHand, 1);
        
        mNailAddonView.clearAll();
        for (int i=0; i<Hand.NUMBER_OF_NAILS; i++) {
            
            if (i == 0) 
                mNailAddonView.addItem(thumbBitmap);
            else
                mNailAddonView.addItem(nailBitmap);
            
            Item nailItem = mNailAddonView.getItemDisplay().getItem(i);
            nailItem.setMatrix(mHand.getNailAt(i).getAdjustedTransform());
            
            mNailAddonView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(Item item, int index) {
                    
                    // A tap switches to a single-nail paint mode only when not painting all nails.
                    // PaintMode.values()[index] requires PaintMode's first NUMBER_OF_NAILS
                    // constants to be in nail order.
                    if (mHand.getPaintMode() != PaintMode.ALL) {
                        Log.d(TAG, "clicked on nail " + index);
                        if (index >= 0 && index < Hand.NUMBER_OF_NAILS) {
                            mHand.setPaintMode(PaintMode.values()[index]);
                        }
                    }
                    
                }
            });
            
            // Logs the nine values of each nail's 3x3 transform, for debugging only.
            float[] values = new float[9];
            mHand.getNailAt(i).getAdjustedTransform().getValues(values);
            for (int j=0; j<9; j++)
                Log.d(TAG, "nail " + i + " matrix values: " + values[j]);
            
        }
        // Nails are fixed in place and have no close button; setNailMode then makes them the
        // touchable items.
        mNailAddonView.getItemDisplay().setAllowMovement(false);
        mNailAddonView.getItemDisplay().canCloseItem = false;
        setNailMode();
    }
    
    void resetAccessories() {
        mAccessories.clearAll();
    }
    
    public void setDelegate(Delegate deleg) {
        mDelegate = deleg;
    }
    
    /**
     * Merges the hand bitmap, the nails and the accessories into a single bitmap
     * @return a bitmap object or null if out of memory
     */
    public Bitmap getFinalBitmap() {
        
        // Requires the Hand's original bitmap to be set, because its width and height are read
        // directly. Layers are drawn in the same order as on screen, and drawFinal paints each
        // layer into the original-size canvas.
        Bitmap finalBmp = null;
        Bitmap hand = mHand.getOriginalBitmap();
        
        try {
            finalBmp = BitmapUtils.createBitmap(hand.getWidth(), hand.getHeight(), Config.ARGB_8888);
        }
        catch(OutOfMemoryError e) {
            MemoryManager.onOutOfMemoryDetected(false);
            return finalBmp;
        }
        
        Canvas finalCanvas = new Canvas(finalBmp);
        finalCanvas.drawBitmap(hand, 0, 0, null);
        mNailAddonView.drawFinal(finalCanvas);
        mAccessories.drawFinal(finalCanvas);
        
        return finalBmp;
    }
    
    public void setAccessoryMode(Bitmap accessory, AccessoryType type)
    {
        mAccessories.setAddItemBitmap(accessory);
        // Also requires an original bitmap. Accessory items become movable, closable and
        // touchable, while nail items stop taking touches. With isNailMode false,
        // onInterceptTouchEvent lets touches reach the children directly.
        int initW = (int) (mHand.getOriginalBitmap().getWidth()*type.initWidthRatio);
        int initH = (int) (mHand.getOriginalBitmap().getHeight()*type.initHeightRatio);
        mAccessories.setAddItemInitialSize(initW, initH);
        mAccessories.setAddItemInitialZoom(type.initialItemToViewRatio);
        
        mAccessories.setEnableAddItemOnTouch(true);
        mAccessories.getItemDisplay().setAllowMovement(true);
        mAccessories.getItemDisplay().canCloseItem = true;

        for (int i=0; i<mAccessories.getItemDisplay().getItemCount(); i++)
            mAccessories.getItemDisplay().getItem(i).setTouchable(true);
        
        for (int i=0; i<Hand.NUMBER_OF_NAILS; i++)
        	mNailAddonView.getItemDisplay().getItem(i).setTouchable(false);
        
        isNailMode = false;
    }

    /**
     *  Set hand to nail mode for nail painting
     */
    public void setNailMode() {

        // Turns off adding accessories by touch and freezes existing accessories. Nail items
        // become touchable, and their hit region ratio is set to 1.5.
        mAccessories.setAddItemBitmap(null);
        mAccessories.setEnableAddItemOnTouch(false);
        
        mAccessories.getItemDisplay().setAllowMovement(false);
        mAccessories.getItemDisplay().canCloseItem = false;

        for (int i=0; i<mAccessories.getItemDisplay().getItemCount(); i++)
            mAccessories.getItemDisplay().getItem(i).setTouchable(false);

        for (int i=0; i<Hand.NUMBER_OF_NAILS; i++)
        	mNailAddonView.getItemDisplay().getItem(i).setTouchable(true);
        
        mNailAddonView.setItemHitRegionRatio(1.5f);
        isNailMode = true;
    }
    
    public void redrawHand() {
        
        // In ALL mode the thumb (item 0) gets the render for index 0, and items 1 and up share one
        // render for index 1. In a single-nail mode only the nail whose index equals the mode's
        // ordinal is redrawn. A null render leaves the old bitmap in place.
        if (mHand.getPaintMode().equals(PaintMode.ALL)) {
            Bitmap thumbBmp = mNailColoring.renderNail(mHand, 0);
            if (thumbBmp != null) {
                Item nailItem = mNailAddonView.getItemDisplay().getItem(0);
                nailItem.setBitmap(thumbBmp);
            }
            
            Bitmap nailBmp = mNailColoring.renderNail(mHand, 1);
            if (nailBmp != null) {
                for (int i=1; i<Hand.NUMBER_OF_NAILS; ++i) {
                    Item nailItem = mNailAddonView.getItemDisplay().getItem(i);
                    nailItem.setBitmap(nailBmp);
                }
            }
        } else {
            redrawNail( mHand.getPaintMode().ordinal() );
        }
        
    }
    
    /**
     * Re-renders one nail from the current Hand state and swaps the bitmap into the item at the
     * same index; a null render keeps the previous bitmap.
     */
    public void redrawNail(int nailIndex)
    {
        Log.d(TAG, "nail index to redraw: " + nailIndex);

        Bitmap nailBmp = mNailColoring.renderNail(mHand, nailIndex);
        if (nailBmp != null) {
            Item nailItem = mNailAddonView.getItemDisplay().getItem(nailIndex);
            nailItem.setBitmap(nailBmp);
        }
    }

    /**
     * Copies each nail's adjusted transform into its item's matrix. It is needed after anything
     * that changes nail transforms, such as shape, length, a model load or a reset.
     */
    public void resetNailTransforms() {
        for (int i=0; i<Hand.NUMBER_OF_NAILS; ++i) {
            Item nailItem = mNailAddonView.getItemDisplay().getItem(i);
            nailItem.setMatrix(mHand.getNailAt(i).getAdjustedTransform());
        }
    }
    
    // #################################
    //  getters and setters
    // #################################
    public void setPaintMode(PaintMode mode)
    {        
        mHand.setPaintMode(mode);
    }
    
    public PaintMode getPaintMode() { return mHand.getPaintMode(); }
    
    public PaintMode getLastSinglePaintMode() { return mHand.getLastSinglePaintMode(); }
    
    public Hand getHand() { return mHand; }
    
    public NailShape getNailShape() { return mHand.getNailShape(); }
    public void setNailShape(NailShape shape) {
        mHand.setNailShape(shape);
        
        // Shape changes both the transforms and the rendered bitmaps, so each nail is redrawn
        // after its matrix is reset; a length change only resets the transforms.
        resetNailTransforms();
        for (int i=0; i<Hand.NUMBER_OF_NAILS; ++i) {
            redrawNail(i);
        }
    }
    public NailLength getNailLength() { return mHand.getNailLength(); }
    public void setNailLength(NailLength length) {
        mHand.setNailLength(length);
        
        resetNailTransforms();
    }
    
    /**
     * Records nothing unless mHand.canDraw(). The list never holds more than MAX_UNDO_SIZE entries
     * because index 0 is evicted first. It must be called before a change for undo to restore the
     * state prior to it.
     */
    public void saveForUndo() {
        
        if (mHand.canDraw())
        {
            if (_undoArray.size() >= MAX_UNDO_SIZE) {
                _undoArray.remove(0); // remove the oldest one from the stack
            }
            
            Hand undoHand = new Hand();
            undoHand.copyForUndo(mHand);
            _undoArray.add(undoHand);
        }
    }
    
    /**
     * restores the last hand state saved onto the undo stack
     */
    public void undo() {
        
        // Restores the most recently saved copy and redraws every nail individually, then pops
        // that entry so the next undo goes one step further back. An empty list only shows a
        // toast.
        if (!_undoArray.isEmpty()) {
            Hand prevHand = _undoArray.get(_undoArray.size()-1);
            
            mHand.copyForUndo(prevHand);
            for (int i=0; i<Hand.NUMBER_OF_NAILS; ++i) {
                redrawNail(i);
            }
            
            // remove the state from the stack after we restored from that state 
            _undoArray.remove(_undoArray.size()-1);
        }
        else {
            DialogUtils.makeToast(getContext().getResources().getString(R.string.hand_no_more_undo));
        }
 
    }
    
    /**
     * Replaces the list, dropping every saved state.
     */
    public void purgeUndos() {
        _undoArray = new ArrayList<Hand>();
    }
    
    /**
     * resets the hand object and redraws the whole thing
     */
    public void clear()
    {        
        // Resets the Hand, then redraws, repositions and removes all accessories, so the view
        // matches the default state.
        mHand.reset();
        redrawHand();
        resetNailTransforms();
        resetAccessories();
    }
    
    public void loadModel(int modelIndex) {
        
        // Loading the model changes the original bitmap, so resetHandBitmap runs before redrawing
        // to update the content sizes and zoom limits.
        mHand.loadModel(modelIndex);
        resetHandBitmap();
        redrawHand();
        resetNailTransforms();
    }

    public void loadTransformAdjustments(Hand adjustHand) {
        // Copies only transforms from the given hand and repositions the nail items; bitmaps are
        // not re-rendered.
        mHand.copyTransforms(adjustHand);
        resetNailTransforms();
    }

    public void loadNewAdjustedHand(Hand adjustHand) {
        // The Hand is reset first, so any state that copyForAdjust does not set starts from reset
        // values before the full refresh.
        mHand.reset();

        mHand.copyForAdjust(adjustHand);
        resetHandBitmap();
        redrawHand();
        resetNailTransforms();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {        
        // In nail mode every touch is taken from the children and handled in onTouchEvent;
        // otherwise children receive touches normally.
        return isNailMode ? true : false ;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean touchHandled = false;
        // Offers the event to the nail layer, then the accessories, then the hand bitmap, stopping
        // at the first that handles it. The FrameLayout's own handling is then tried, and the
        // result is true if either path handled the event.
        if (isNailMode) {
            touchHandled = mNailAddonView.dispatchTouchEvent(event);
            if (!touchHandled)
                touchHandled = mAccessories.dispatchTouchEvent(event);
            if (!touchHandled) {
                touchHandled = mHandBitmapView.dispatchTouchEvent(event);
            }
        }
        
        if (!touchHandled && !super.onTouchEvent(event))
            touchHandled = false;
        else
            touchHandled = true;
        
        return touchHandled;
    }
}
