package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.widget.BitmapView;
import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.widgets.ItemDisplay.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows an ItemDisplay over a bitmap. Quick taps can add items or report item clicks. Touch points
 * are mapped through mInverse into content coordinates before any test.
 */
public class AddonView extends BitmapView {
    static final String TAG = AddonView.class.getSimpleName();

    Matrix mMatrix = new Matrix();
    Matrix mInverse = new Matrix();
    ItemDisplay itemDisplay;
    boolean mAddItemOnTouchEnabled = false;
    float mInitialItemToViewRatio = -1; // whether we want to zoom to the item we're initiating
    Bitmap itemBitmap = null;
    AddItemOnTouchListener mAddItemOnTouchListener;
    OnItemClickListener mOnItemClickListener;
    RectF mItemBounds;
    Vector2D mItemCenter;
    float mItemHitRegionRatio ; // "grow" the item, or the region clickable. 1 = no "growth"
    ArrayList<Item> mItemsHit; // scratch array, in case any item gets hit two will be detected
    int mInitialItemW = -1;
    int mInitialItemH = -1;

    public interface AddItemOnTouchListener{
        /**
         * Called when item was added to view after touch
         * @param item the item that was added. In most cases, you probably want to call
         *             setTouchable, setUserData with this item. you may also want to call
         *             setEditable on the index of the item.
         */
        public void onAddedItemOnTouch(Item item);

        public void onItemLimitReached(int itemLimit);
    }

    public interface OnItemClickListener{
        public void onItemClick(Item item, int index);
    }

    Vector2D touchPoint = new Vector2D();
    long mTouchDownTime = 0l;
    boolean touchHandled=false;
    /**
     * A touch-up or move within 150 ms of the down counts as part of a tap.
     */
    long RECENT_TOUCHDOWN_THRESHOLD = 150l;
    int mItemLimit = 10; // front-end limit on number of items

    public AddonView(Context context) {
        super(context);

        initAddonView();
    }

    public AddonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAddonView();
    }

    /**
     * The ItemDisplay is both the drawable and the touch listener, so its own gestures run beside
     * this view's tap handling.
     */
    private void initAddonView() {
        //create our item display
        itemDisplay = new ItemDisplay(getResources());

        setDrawable(itemDisplay);
        setOnTouchListener(itemDisplay);

        mItemBounds = new RectF();
        mItemsHit = new ArrayList<Item>();
        mItemCenter = new Vector2D();
        mItemHitRegionRatio = 1.f;
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        super.onMatrixChanged(matrix);

        // matrix has changed, so save it for later use
        mMatrix.set(matrix);
        // The inverse maps touch points from view space to content space for the add and hit
        // tests.
        mMatrix.invert(mInverse);

        itemDisplay.setSuperDimensions(getWidth(), getHeight());
        itemDisplay.setMatrix(matrix);
    }

    @Override
    public void setContentSize(int width, int height) {
        super.setContentSize(width, height);
        itemDisplay.setContentSize(width, height);
    }

    public void drawFinal(Canvas canvas){
        itemDisplay.drawFinal(canvas);
    }

    public void clearAll(){
        itemDisplay.clear();
    }

    public Item addItem(Bitmap bmp){
        return itemDisplay.addItem(bmp);
    }

    public Item addItem(Bitmap bmp, RectF where){
        return itemDisplay.addItem(bmp, where);
    }

    public Item addItem(Bitmap bmp, int fitMethod){
        return itemDisplay.addItem(bmp, fitMethod);
    }

    public void setAllowMovement(boolean allow){
        itemDisplay.setAllowMovement(allow);
    }

    public ItemDisplay getItemDisplay(){
        return itemDisplay;
    }

    public Item getItemWithUserData(Object data){
        return itemDisplay.getItemWithUserData(data);
    }

    /**
     * Set the number of items that are allowed on the view. If an {@link AddItemOnTouchListener}
     * is registered, when the item limit is reached, the listener's {@link AddItemOnTouchListener#onItemLimitReached(int)}
     * method will be called to handle that response. By default, this item limit is
     * 10
     * @param max
     */
    public void setAddItemLimit(int max){
        // Negative values become 0; at 0 every add tap reports the limit instead of adding.
        mItemLimit = max < 0 ? 0 : max;
    }

    /**
     * Get the current number of items that are allowed on the view.
     * By default, this item limit is
     * 10
     * @return
     */
    public int getAddItemLimit(){
        return mItemLimit;
    }

    /**
     * This is the same listener that receives onAddedItemOnTouch.
     */
    public void setOnItemLimitReachedListener(AddItemOnTouchListener listener){
        mAddItemOnTouchListener = listener;
    }

    public void setEnableAddItemOnTouch(boolean en){
        mAddItemOnTouchEnabled = en;
    }

    public void setAddItemBitmap(Bitmap bmp){
        itemBitmap = bmp;
    }

    /**
     * Set a specific intial item size to use when creating items by touch
     * @param width the initial width of the item
     * @param height the initial height of the item
     */
    public void setAddItemInitialSize(int width, int height){
        mInitialItemW = width;
        mInitialItemH = height;
    }

    /**
     * Set the initial item to view ratio. If set, when an item is added by touch, the
     * view will automatically be zoomed to this item ratio. Note that when view zooms to item, it
     * will do so by calling {@link #zoomToItem(int, float)}. If the ratio is <= 0, then no
     * zooming will be done on add
     * @param initialItemToViewRatio
     */
    public void setAddItemInitialZoom(float initialItemToViewRatio){
        mInitialItemToViewRatio = initialItemToViewRatio;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public void setItemHitRegionRatio(float regionToItem){
        // Negative values become 0, which collapses each hit region to its center point.
        mItemHitRegionRatio = regionToItem < 0 ? 0 : regionToItem;
    }

    /**
     * The item's bounding rect is enlarged by 1/ratio. A ratio of 0.5 shows a rect twice the
     * item's size, so the item fills half the view.
     */
    public void zoomToItem(int itemIndex, float itemToViewRatio){
        Item item = itemDisplay.getItem(itemIndex);

        // if < 0, then don't zoom. otherwise 0 would do nothing anyway
        if(itemToViewRatio > 0) {

            RectF zoomRect = new RectF();
            RectF boundRect = new RectF();
            item.getBoundingRect(boundRect);
            Log.d("Bounding rect", String.format("%f %f %f %f", boundRect.left, boundRect.top, boundRect.right, boundRect.bottom));

            zoomRect.set(boundRect);
            enlargeRect(zoomRect, 1/itemToViewRatio);

            Log.d("Zoom rect", String.format("%f %f %f %f", zoomRect.left, zoomRect.top, zoomRect.right, zoomRect.bottom));
            showRect(zoomRect, true, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;
        touchPoint.set(event.getX(), event.getY());
        // Both checks read touchPoint, so it must be set first.
        boolean shouldHandleAddItem = shouldHandleAddItem();
        boolean shouldHandleOnItemClick = shouldHandleOnItemClick();
        if(!shouldHandleAddItem && !shouldHandleOnItemClick){
            //OnItemClick does not apply, so send the event to base
            handled = super.onTouchEvent(event);
        }else {
            int eventAction = event.getActionMasked();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    // Every down is claimed so the base does not start a gesture before the tap is
                    // decided.
                    mTouchDownTime = System.currentTimeMillis();
                    touchHandled = true;
                    break;

                case MotionEvent.ACTION_UP:
                    if(recentTouchDown()) {
                        if(shouldHandleAddItem) {
                            // The limit is checked before adding; at the limit the listener is
                            // told instead.
                            if(itemDisplay.getItemCount() < mItemLimit) {
                                Item item = addItemOnTouch();

                                if (mAddItemOnTouchListener != null) {
                                    mAddItemOnTouchListener.onAddedItemOnTouch(item);
                                }

                                touchHandled = true;
                            }else{
                                if(mAddItemOnTouchListener != null){
                                    mAddItemOnTouchListener.onItemLimitReached(mItemLimit);
                                }
                            }
                        }

                        if(shouldHandleOnItemClick){
                            // When both handlers apply, the click result replaces touchHandled
                            // from the add path.
                            touchHandled = checkItemClicked();
                        }
                    }else{
                        // A slow release is not a tap and goes to the base handling.
                        touchHandled = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchHandled = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger hands the gesture to the base, for example for a pinch.
                    touchHandled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Early moves stay claimed; after 150 ms moves go to the base, so drags start
                    // late.
                    if (recentTouchDown()) {
                        touchHandled = true;
                    }else{
                        touchHandled= false;
                    }
                    break;
                default:
                    touchHandled = false;
                    break;
            }

            if (touchHandled) {
                // force cancel so that bitmap touch listeners don't fire.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }

            // The base still sees every event, cancelled or not, so its state stays consistent.
            // Its result is ORed in.
            touchHandled = touchHandled || super.onTouchEvent(event);
            handled = touchHandled;
        }

        return handled;
    }

    /**
     * True only when add-on-touch is on, a bitmap is set and the touch maps inside the content.
     * The right and bottom edges are exclusive.
     */
    protected boolean shouldHandleAddItem(){
        boolean result = false;

        if(mAddItemOnTouchEnabled && itemBitmap != null){
            // check that touch is somewhere close enough on the image for us to treat as if on image
            float[] touches = {touchPoint.x, touchPoint.y};
            mInverse.mapPoints(touches);
            Vector2D addPoint = new Vector2D(touches);
            Log.d(TAG,"shouldHandleAddItem" + addPoint.x +" " +addPoint.y+" "+itemDisplay.getIntrinsicWidth()+" "+itemDisplay.getIntrinsicHeight());
            if(addPoint.x >= 0 && addPoint.x < itemDisplay.getIntrinsicWidth() && addPoint.y >= 0 && addPoint.y < itemDisplay.getIntrinsicHeight()){
                // touch is over image, but may not necessarily be a valid add point in this logic
                result = true;
            }
        }

        return result;
    }

    protected boolean shouldHandleOnItemClick(){
        return mOnItemClickListener != null;
    }

    /**
     * With both initial sizes >= 0, the item is a rect centered on the touch. A point (100,50)
     * with size 40x20 gives (80,40,120,60). Otherwise the point overload is used.
     */
    protected Item addItemOnTouch(){
        Item item;
        float[] touches = {touchPoint.x, touchPoint.y};
        mInverse.mapPoints(touches);
        Vector2D addPoint = new Vector2D(touches);

        if(mInitialItemW >= 0 && mInitialItemH >= 0)
        {
            RectF itemRect = new RectF();
            itemRect.left = addPoint.x - (mInitialItemW * .5f);
            itemRect.top = addPoint.y - (mInitialItemH * .5f);
            itemRect.right = addPoint.x + (mInitialItemW * .5f);
            itemRect.bottom = addPoint.y + (mInitialItemH * .5f);
            itemDisplay.addItem(itemBitmap, itemRect);
        }else {
            itemDisplay.addItem(itemBitmap, addPoint);
        }

        // Assumes the new item was appended at the end of the display's list.
        int itemIndex = itemDisplay.getItemCount() - 1;
        item = itemDisplay.getItem(itemIndex); // we really should be able to get the returned one, but this use-case may also be used by classes that extend AddonView

        if(mInitialItemToViewRatio > 0){
            // caller wants the newly added item to be zoomed to fill the view
            zoomToItem(itemIndex, mInitialItemToViewRatio);

        }

        item.setTouchable(true);
        itemDisplay.setEditable(itemIndex); // automatically edit the one we just created

        return item;
    }

    /**
     * Default implementation of detecting if an {@link Item} being displayed should be considered
     * "clicked" by the user. Subclasses can and should override this behavior.
     * @return
     */
    protected boolean checkItemClicked(){

        float[] touches = {touchPoint.x, touchPoint.y};
        mInverse.mapPoints(touches);
        Vector2D clickPoint = new Vector2D(touches);

        Log.d(TAG,"touch points "+clickPoint.x+" "+clickPoint.y);
        // The scratch list is reused across taps, so it must be cleared first.
        mItemsHit.clear();
        for(int i = 0; i < itemDisplay.getItemCount(); ++i){
            Item item = itemDisplay.getItem(i);
            if(hitTest(item,clickPoint.x, clickPoint.y)){
                mItemsHit.add(item);
            }
        }

        Item item = null;
        boolean itemHit = false;
        if(mItemsHit.isEmpty()){
            itemHit = false;
        }else if(mItemsHit.size() == 1){
            item = mItemsHit.get(0);
            itemHit = true;
        }else{
            // multiple items hit! use hit resolution
            item = resolveHit(clickPoint, mItemsHit);
            itemHit = true;
        }

        if (itemHit) {
            if(mOnItemClickListener != null){
                mOnItemClickListener.onItemClick(item, itemDisplay.getItemIndex(item));
            }
        }

        return itemHit;
    }

    /**
     * Given some number of items that were hit, select which one to be considered the "click".
     * Default implementation checks which {@link Item} center is closest to hitPoint. Subclasses
     * are encouraged to override this behavior if other hit strategies are desired.
     * @param hitPoint the point that was hit
     * @param itemsHit the items that were hit by hitPoint
     * @return
     */
    protected Item resolveHit(final Vector2D hitPoint, ArrayList<Item> itemsHit){
        // Sorts the caller's list in place. mItemCenter is shared scratch, so this must not run
        // concurrently. At the same distance of 10, a 20-wide item scores 0.5 and a 100-wide item
        // scores 0.1, so the wider item sorts first.
        Collections.sort(itemsHit, new Comparator<Item>() {
            @Override
            public int compare(Item t1, Item t2) {
                t1.getCenter(mItemCenter);
                float d1 = mItemCenter.dis(hitPoint);
                float dis1 = d1 / t1.getWidth(); // normalize so that small items have precedence
                t2.getCenter(mItemCenter);
                float d2 = mItemCenter.dis(hitPoint);
                float dis2 = d2 / t2.getWidth(); // normalize so that small items have precedence
                return dis1 > dis2 ? 1 : (dis1 == dis2 ? 0 : -1);
            }
        });

        return itemsHit.get(0);
    }

    /**
     * Check if tX, tY is within Item
     * @param item
     * @param touchX
     * @param touchY
     * @return
     */
    protected boolean hitTest(Item item, float touchX, float touchY){

        // mItemBounds is reused scratch and is overwritten on every call.
        item.getBounds(mItemBounds);
        Log.d(TAG,"hitTest: item bounds "+mItemBounds.left+" "+mItemBounds.top+" "+mItemBounds.right+" "+mItemBounds.bottom);

        // enlarge the bounds based on hit test ratio
        enlargeRect(mItemBounds, mItemHitRegionRatio);
        Log.d(TAG,"hitTest: enlarged item bounds "+mItemBounds.left+" "+mItemBounds.top+" "+mItemBounds.right+" "+mItemBounds.bottom+" touch: "+touchX+" "+touchY);
        boolean hit = mItemBounds.contains(touchX, touchY);

        Log.d(TAG,"hitTest: hit? "+hit);
        return hit;
    }

    /**
     * Scales the rect about its center. A rect of 100x40 centered at (50,20) with ratio 1.5
     * becomes (-25,-10,125,50). Ratios below 1 shrink it.
     */
    protected void enlargeRect(RectF rect, float enlargeRatio){
        float oldW = rect.width();
        float oldH = rect.height();
        float newW = oldW * enlargeRatio;
        float newH = oldH * enlargeRatio;

        Vector2D centerPt = new Vector2D(rect.centerX(), rect.centerY());

        // set the bounds to new coordinates
        rect.left = centerPt.x - (newW * .5f);
        rect.top = centerPt.y - (newH * .5f);
        rect.right = centerPt.x + (newW * .5f);
        rect.bottom = centerPt.y + (newH * .5f);
    }

    /**
     * Uses wall-clock time, the same clock as mTouchDownTime.
     */
    protected boolean recentTouchDown(){
        return System.currentTimeMillis() - mTouchDownTime < RECENT_TOUCHDOWN_THRESHOLD;
    }
}
