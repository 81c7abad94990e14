/*
 * Drives a step-by-step tutorial overlay: each step can spotlight views, show an instruction line,
 * animate a hand pointer toward a view and flash, enable or disable views elsewhere on screen.
 * Callers build steps with addStep and the TutorialStep setters, then call start, which shows this
 * view and applies one step; next advances, re-disabling the previous step's flashing and enabled
 * views, and hides everything after the last step. clearAll resets the shared visuals (text,
 * pointer, spotlights, flash animators) before each step is applied. Target bounds are measured
 * relative to a full-screen container, defaulting to the parent, and the pointer and spotlights
 * are placed in this view using those coordinates. A dimmed overlay layer can also host a popup
 * above the step visuals.
 */
package com.selverel.nailsalon.base.widgets.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.math.NumberUtils;
import com.selverel.math.Polygon;
import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class TutorialView extends FrameLayout{
    static final String TAG=TutorialView.class.getSimpleName();
    /**
     * How the pointer moves: showPointer uses repeatMode and duration for both translations, so
     * PRESS ping-pongs back and forth every 700 ms while SCROLL_HORIZONTAL jumps back to its start
     * and replays over 2500 ms.
     */
    public static enum PointerMotion{
        PRESS     (ObjectAnimator.REVERSE, 700),
        SCROLL_HORIZONTAL (ObjectAnimator.RESTART, 2500),
        ;
        int repeatMode;
        long duration;
        private PointerMotion(int repeatMode, long duration){
            this.repeatMode = repeatMode;
            this.duration = duration;
        }
    }
    /**
     * Callbacks: onTutorialStart fires from start before the view becomes visible,
     * onTutorialNextStep fires from next before the new step's views are applied, and
     * onTutorialFinished fires both from finish and from next when it runs past the last step.
     */
    public interface Delegate{
        public void onTutorialStart();
        public void onTutorialNextStep(TutorialView.TutorialStep step);
        public void onTutorialFinished();
    }
    /**
     * A non-static inner class, so each step belongs to a TutorialView instance; addStep() creates
     * and registers one in a single call.
     */
    public class TutorialStep{
        public Object tag;// user-defined
        public String instructions;
        public View pointToView;
        /**
         * Added to both the start and end points of the pointer path, so it shifts the whole
         * motion without changing its length.
         */
        public int[] offsetXY;// user-defined offset of the pointer
        private int repeatCount;
        public ArrayList<View> disabledViews;
        public ArrayList<View> enabledViews;
        public ArrayList<View> flashingViews;
        public PointerMotion pointerMotion;
        /**
         * spotlightViews, spotlightShapes and spotlightEnlargeRatios are parallel lists read by
         * index in setSpotlights; addDefaultSpotlight is the only path here that fills them, which
         * keeps them the same length.
         */
        private ArrayList<View> spotlightViews;
        private ArrayList<SpotlightView.DefaultSpotlightShape> spotlightShapes;
        private ArrayList<Float> spotlightEnlargeRatios;
        public TutorialStep(){
            tag = null;
            instructions = null;
            pointToView = null;
            offsetXY = new int[]{0,0};
            // By default the pointer loops until the step is cleared.
            repeatCount = ObjectAnimator.INFINITE;
            disabledViews = new ArrayList<View>();
            enabledViews = new ArrayList<View>();
            flashingViews = new ArrayList<View>();
            pointerMotion = PointerMotion.PRESS;
            spotlightViews = new ArrayList<View>();
            spotlightShapes = new ArrayList<SpotlightView.DefaultSpotlightShape>();
            spotlightEnlargeRatios = new ArrayList<Float>();
        }
        /**
         * Replaces the whole pointer setup; a null or wrong-length offsetXY is later treated as
         * {0,0} by showPointer.
         */
        public void setPointer(PointerMotion motion, View viewToPoint, int[] offsetXY, int repeatCount){
            this.pointerMotion = motion;
            this.pointToView = viewToPoint;
            this.offsetXY = offsetXY;
            this.repeatCount = repeatCount;
        }
        public void addDefaultSpotlight(View viewToEnlighten, SpotlightView.DefaultSpotlightShape shape, float enlargeRatio){
            spotlightViews.add(viewToEnlighten);
            spotlightShapes.add(shape);
            spotlightEnlargeRatios.add(enlargeRatio);
        }
    }
    int mTextSize;
    int mTextPadding;
    int mTextColor;
    Typeface mTypeface;
    ArrayList<TutorialStep> mTutorialSteps;
    /**
     * Index into mTutorialSteps; reset to 0 on finish so a later start() without an index begins
     * again from the first step.
     */
    int mCurrentStepIndex;
    ImageView mPointerView;
    int mPointerWidth;// derived from the screen width
    int[] mPointerOffset;
    SpotlightView mSpotlightView;
    TextView mInstructionsView;
    AnimatorSet mPointerAnimator;
    boolean isShowing;
    View mFullScreenContainer;
    ArrayList<ObjectAnimator> mFlashAnimators;
    FrameLayout mPopupOverlay;
    Delegate mDelegate;
    public TutorialView(Context context) {
        super(context);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        setVisibility(View.GONE);
        isShowing = false;
        mTutorialSteps = new ArrayList<TutorialStep>();
        mCurrentStepIndex = 0;
        mSpotlightView = new SpotlightView(getContext());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.CENTER;
        mSpotlightView.setLayoutParams(layout);
        addView(mSpotlightView);

        // Pointer width starts at 7% of the screen width and is passed through NumberUtils.clamp
        // with two bounds in ppc units.
        mPointerWidth = (int)NumberUtils.clamp(DeviceInfo.getScreenWidth()*0.07, 2*DeviceInfo.ppc(), 1*DeviceInfo.ppc());
        mPointerView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mPointerWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP|Gravity.LEFT;
        mPointerView.setLayoutParams(params);
        mPointerView.setAdjustViewBounds(true);
        mPointerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Subtracted from every target in showPointer, so the image is shifted left by 20% of its
        // width; for a width of 50 that is 10 px, with no vertical shift.
        mPointerOffset = new int[]{(int)(mPointerWidth*0.2),0};
        ReloadableBitmapDrawable pointerDr = new ReloadableBitmapDrawable("asset://libs/Tutorial/hand.png");
        pointerDr.maxPixelCount = MemoryManager.getPixelCountForMediumIcon();
        mPointerView.setImageDrawable(pointerDr);
        addView(mPointerView);

        mTextColor = Color.WHITE;
        // Text height is 3% of the screen height with a quarter of that as padding, e.g. 1920 px
        // gives size 57 and padding 14.
        mTextSize = (int)(DeviceInfo.getScreenHeight()*0.03);
        mTextPadding = (int)(mTextSize*0.25);
        mTypeface = FontUtils.getHeroTypeFace();
        mFlashAnimators = new ArrayList<ObjectAnimator>();
        // Added after the spotlight and pointer, so it draws above them; the instruction TextView
        // is added lazily later and therefore draws above this overlay.
        mPopupOverlay = new FrameLayout(getContext());
        FrameLayout.LayoutParams popupLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPopupOverlay.setLayoutParams(popupLayout);
        mPopupOverlay.setBackgroundColor(getResources().getColor(R.color.popup_dimscreen_color));
        ViewUtils.setAlwaysConsumeTouch(mPopupOverlay);
        mPopupOverlay.setVisibility(GONE);
        addView(mPopupOverlay);
    }
    public void setDelegate(Delegate delegate){
        mDelegate = delegate;
    }
    public void setFullScreenContainer(View fullScreenContainer){
        // A null argument is ignored, keeping any container set before; if none was ever set,
        // getViewBounds falls back to the parent.
        if (fullScreenContainer!=null) mFullScreenContainer = fullScreenContainer;
    }
    public boolean isShowing(){
        return isShowing;
    }
    public TutorialStep addStep(){
        TutorialStep step = new TutorialStep();
        mTutorialSteps.add(step);
        return step;
    }
    public TutorialStep addStep(TutorialStep step){
        mTutorialSteps.add(step);
        return step;
    }
    public int getCurrentStepIndex(){
        return mCurrentStepIndex;
    }
    public TutorialStep getCurrentStep(){
        // Requires at least one step: the index is always within range after start or next, but an
        // empty list makes get throw.
        return mTutorialSteps.get(mCurrentStepIndex);
    }
    public void start(){
        start(0);
    }
    public void start(int stepIndex){
        // An index past the end does nothing at all: no delegate call, no visibility change.
        if (mTutorialSteps.size()>stepIndex){
            mCurrentStepIndex = stepIndex;
            if (mDelegate!=null) mDelegate.onTutorialStart();
            isShowing = true;
            setVisibility(View.VISIBLE);
            doStep(mTutorialSteps.get(mCurrentStepIndex));
        }
    }
    public void finish(){
        mCurrentStepIndex = 0;
        clearAll();
        this.setVisibility(View.GONE);
        isShowing = false;
        if (mDelegate!=null) mDelegate.onTutorialFinished();
    }
    public void next(){
        // Recovers from a negative index by treating it as 0 before advancing, so the step after
        // that would be step 1.
        if (mCurrentStepIndex<0){
            Log.e(TAG, "strange step index");
            mCurrentStepIndex = 0;
        }
        mCurrentStepIndex++;
        // Example with three steps: index 2 becomes 3, which is not below the size, so the
        // tutorial closes and the index returns to 0; this repeats finish() inline.
        if (mCurrentStepIndex>=mTutorialSteps.size()){
            // finish
            mCurrentStepIndex = 0;
            clearAll();
            setVisibility(View.GONE);
            isShowing = false;
            if (mDelegate!=null) mDelegate.onTutorialFinished();
        }else{
            // next step
            TutorialStep lastStep = mTutorialSteps.get(mCurrentStepIndex-1);
            // flashViews enabled these views, so they are turned back off here along with the
            // step's explicit enabled list before the next step's settings run.
            setEnableViews(lastStep.flashingViews, false);
            setEnableViews(lastStep.enabledViews, false);
            clearAll();
            if (mDelegate!=null) mDelegate.onTutorialNextStep(mTutorialSteps.get(mCurrentStepIndex));
            setViewsForStep(mTutorialSteps.get(mCurrentStepIndex));
        }
    }
    /**
     * Applies a step without changing mCurrentStepIndex, so a later next() still advances from the
     * stored index.
     */
    public void doStep(TutorialStep step){
        if (step!=null){
            clearAll();
            setViewsForStep(step);
        }
    }
    /**
     * Order matters: flashViews enables its views, then the disabled list and finally the enabled
     * list are applied, so a view in both disabledViews and enabledViews ends enabled and a
     * flashing view listed in disabledViews ends disabled.
     */
    protected void setViewsForStep(TutorialStep step){
        setSpotlights(step.spotlightViews, step.spotlightShapes, step.spotlightEnlargeRatios);
        setInstructions(step.instructions);
        showPointer(step.pointToView, step.offsetXY, step.pointerMotion, step.repeatCount);
        flashViews(step.flashingViews);
        setEnableViews(step.disabledViews, false);
        setEnableViews(step.enabledViews, true);
    }
    /**
     * Resets everything a step can show so the next step starts from nothing; the previous step's
     * enable states are left untouched here and are reset only by next.
     */
    public void clearAll(){
        if (mInstructionsView!=null) mInstructionsView.setVisibility(View.GONE);// hide, not remove
        mPointerView.clearAnimation();
        mPointerView.setVisibility(View.GONE);
        mSpotlightView.setVisibility(View.GONE);
        mSpotlightView.mSpotlights.clear();
        stopFlashingViews();
    }
    public void setInstructions(String text){
        // The TextView is created once, on first use, and reused for every later step; clearAll
        // only hides it.
        if (mInstructionsView==null){
            mInstructionsView = new TextView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            mInstructionsView.setLayoutParams(params);
            mInstructionsView.setPadding(mTextPadding,mTextPadding,mTextPadding,mTextPadding);
            mInstructionsView.setTextColor(mTextColor);
            mInstructionsView.setTypeface(mTypeface);
            mInstructionsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mTextSize);
            addView(mInstructionsView);
        }
        if (text!=null) {
            mInstructionsView.setText(text);
            mInstructionsView.setVisibility(VISIBLE);
        }else{
            mInstructionsView.setVisibility(View.GONE);
        }
    }
    public void showPointer(View viewToPointTo, int[] offsetXY, PointerMotion motion){
        showPointer(viewToPointTo, offsetXY, motion, ObjectAnimator.INFINITE);
    }
    public void showPointer(View viewToPointTo, int[] offsetXY, PointerMotion motion, int repeatCount){
        // dst below holds startX, startY, endX, endY in container coordinates.
        if (offsetXY==null||offsetXY.length!=2) offsetXY=new int[]{0,0};
        if (viewToPointTo!=null){
            int[] dst = new int[]{0,0,0,0};
            RectF rect = getViewBounds(viewToPointTo);
            switch(motion){
                // PRESS starts 20% of the pointer width below and right of the target centre and
                // ends at the centre; e.g. centre (100,200), width 50: start (110,210), end
                // (100,200), then minus the offset of 10: start (100,210), end (90,200).
                case PRESS:
                    dst[0] = (int)(rect.centerX()+mPointerWidth*.2);
                    dst[1] = (int)(rect.centerY()+mPointerWidth*.2);
                    dst[2] = (int)rect.centerX();
                    dst[3] = (int)rect.centerY();
                    break;
                case SCROLL_HORIZONTAL:
                    // Moves from halfway between centre and right edge to halfway between centre
                    // and left edge; e.g. left 0, right 200: from x 150 to x 50 along the centre
                    // line.
                    dst[0] = (int)((rect.centerX()+rect.right)*.5);
                    dst[1] = (int)rect.centerY();
                    dst[2] = (int)((rect.centerX()+rect.left)*.5);
                    dst[3] = (int)rect.centerY();
                    break;
            }
            dst[0] += offsetXY[0];dst[1] += offsetXY[1];dst[2] += offsetXY[0];dst[3] += offsetXY[1];
            dst[0] -= mPointerOffset[0];dst[1] -= mPointerOffset[1];dst[2] -= mPointerOffset[0];dst[3] -= mPointerOffset[1];
            showPointer(dst, motion, repeatCount);
        }
    }
    /**
     * bounds must have exactly four values in the dst order above; the pointer is laid out at the
     * top-left corner, so the translations place its top-left corner at these points.
     */
    public void showPointer(int[] bounds, PointerMotion motion, int repeatCount){
        if (bounds!=null && motion!=null && bounds.length==4){
            // Any running set is cancelled first so two sets never drive the same translation and
            // alpha properties at once.
            if (mPointerAnimator!=null) mPointerAnimator.cancel();
            mPointerView.setVisibility(View.VISIBLE);
            ObjectAnimator transX = ObjectAnimator.ofFloat(mPointerView, "translationX", bounds[0], bounds[2]);
            transX.setRepeatCount(repeatCount);
            transX.setRepeatMode(motion.repeatMode);
            transX.setDuration(motion.duration);
            ObjectAnimator transY = ObjectAnimator.ofFloat(mPointerView, "translationY", bounds[1], bounds[3]);
            transY.setRepeatCount(repeatCount);
            transY.setRepeatMode(motion.repeatMode);
            transY.setDuration(motion.duration);

            // Runs only after a finite repeat count has finished; hiding and restoring alpha to 1
            // afterwards leaves the pointer opaque for the next showPointer.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mPointerView, "alpha", 1, 0);
            fadeOut.setDuration(250);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPointerView.setVisibility(View.GONE);
                    mPointerView.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mPointerView.setVisibility(View.GONE);
                    mPointerView.setAlpha(1);
                }
            });

            mPointerAnimator = new AnimatorSet();
            // Both translations run together and the fade starts only after both end. With an
            // infinite repeat count they never end, so the pointer never fades and stays until
            // clearAll or the next showPointer.
            mPointerAnimator.play(transX).with(transY).before(fadeOut);
            mPointerAnimator.start();
        }
        else{ Log.d(TAG, "showPointer: invalid location or motion"); }
    }
    /**
     * Each view is enabled and pulses its alpha between 1 and 0.2 every 700 ms forever; its
     * animator is stored in mFlashAnimators so stopFlashingViews can end it.
     */
    public void flashViews(ArrayList<View> viewsToFlash){
        Iterator<View> iter = viewsToFlash.iterator();
        while(iter.hasNext()){
            final View view = iter.next();
            view.setEnabled(true);
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.f, .2f);
            anim.setDuration(700);
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // end() from stopFlashingViews triggers this, fading the view back to full
                    // alpha from whatever value end() left.
                    view.animate().alpha(1).setDuration(700).start();// restore full alpha once flashing stops
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            anim.start();
            mFlashAnimators.add(anim);
        }
    }
    /**
     * Ends and removes each animator through the iterator, so the list is empty afterwards and the
     * same animators are never ended twice.
     */
    public void stopFlashingViews(){
        Iterator<ObjectAnimator> iter = mFlashAnimators.iterator();
        while (iter.hasNext()){
            ObjectAnimator anim = iter.next();
            anim.end();
            iter.remove();
        }
    }
    public void setEnableViews(ArrayList<View> views, boolean en){
        Iterator<View> iter = views.iterator();
        while(iter.hasNext()){
            View view = iter.next();
            view.setEnabled(en);
        }
    }
    public void setSpotlights(ArrayList<View> viewsToSpotlight, ArrayList<SpotlightView.DefaultSpotlightShape> shapes, ArrayList<Float> enlargeRatios){
        // On a count mismatch nothing is drawn; the spotlights cleared by clearAll stay cleared.
        if (viewsToSpotlight.size()!=shapes.size()){ mSpotlightView.setVisibility(View.GONE); Log.e(TAG, "spot-lighted views and shapes mismatch"); }
        else{
            if (viewsToSpotlight.isEmpty()) {
                mSpotlightView.mSpotlights.clear();
                mSpotlightView.setVisibility(View.GONE);
            }
            else{
                mSpotlightView.mSpotlights.clear();
                Iterator<View> iter = viewsToSpotlight.iterator();
                int i=0;
                while(iter.hasNext()) {
                    View view = iter.next();
                    RectF rect = getViewBounds(view);
                    // Index i walks the three parallel lists in step, so view i gets shape i and
                    // enlarge ratio i.
                    enlargeRect(rect, enlargeRatios.get(i));
                    mSpotlightView.addSpotlight(shapes.get(i), rect);
                    ++i;
                }
                mSpotlightView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Scales the rect in place about its centre; e.g. (0,0,100,50) with ratio 1.2 becomes 120 by
     * 60 around (50,25): (-10,-5,110,55).
     */
    protected void enlargeRect(RectF rect, float ratio){
        float oldW = rect.width();
        float oldH = rect.height();
        float newW = ratio*oldW;
        float newH = ratio*oldH;
        Vector2D centerPt = new Vector2D(rect.centerX(), rect.centerY());
        rect.left = centerPt.x - 0.5f*newW;
        rect.top = centerPt.y - 0.5f*newH;
        rect.right = centerPt.x + 0.5f*newW;
        rect.bottom = centerPt.y + 0.5f*newH;
    }
    protected RectF getViewBounds(View view){
        if (mFullScreenContainer==null) mFullScreenContainer = (View)getParent();
        // calculate the view bounds relative to the full-screen container
        Polygon viewPoly = FloatingLayout.viewPolygon(view);
        // The return value is not used; the corners are read back from viewPoly afterwards,
        // already in container coordinates.
        FloatingLayout.polygonInView(view, mFullScreenContainer, viewPoly);
        RectF rect = new RectF();
        // take the bounds from two opposite corners of the polygon
        rect.left = (float)viewPoly.getX(0);
        rect.top = (float)viewPoly.getY(0);
        rect.right = (float)viewPoly.getX(2);
        rect.bottom = (float)viewPoly.getY(2);
        return rect;
    }
    /**
     * Any previous popup is removed first, even when the new one is then rejected because it
     * already has a parent.
     */
    public void showPopup(View popup){
        if (popup!=null){
            mPopupOverlay.removeAllViews();
            if (popup.getParent()!=null){ Log.e(TAG, "popup already has parent"); }
            else{
                mPopupOverlay.addView(popup);
                popup.setVisibility(View.VISIBLE);
                mPopupOverlay.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Hides the overlay and detaches the popup, so the same popup view can be passed to showPopup
     * again.
     */
    public void closePopup(){
        mPopupOverlay.setVisibility(View.GONE);
        mPopupOverlay.removeAllViews();
    }
}
