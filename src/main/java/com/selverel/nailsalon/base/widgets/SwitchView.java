/*
 * Toggle switch widget that shows a SwitchDrawable, moves it from touch input or from code, and
 * reports each result to an optional OnSwitchChangeListener along with a flag saying whether a
 * touch caused it. In code, on maps to drawable position 0f and off to Float.MAX_VALUE. While
 * locked, a color filter tints the drawable and touches are cancelled and left unconsumed.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.drawable.SwitchDrawable;

public class SwitchView extends ImageView {

   SwitchDrawable mDrawable;
   boolean mIsLocked;
   /**
    * Read only when setLockSwitch(true) builds the filter, so changing it while locked shows no
    * change until the lock is applied again.
    */
   int mLockColor;

   private OnSwitchChangeListener mSwitchChangeListener;

   /**
    * No touch moves the switch until an ACTION_DOWN has been seen.
    */
   private int mPointerInFocus = MotionEvent.INVALID_POINTER_ID;

   public SwitchView(Context context) {
      super(context);
      init();
   }

   public SwitchView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   private void init() {
      mDrawable = new SwitchDrawable();
      this.setImageDrawable(mDrawable);
      mIsLocked = false;
      mLockColor = this.getResources().getColor(R.color.button_disabled_color);
   }

   public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
      mSwitchChangeListener = listener;
   }

   /**
    * Moves to 0f, the same position setSwitch(true) uses, but without settle(); the listener gets
    * the drawable's current isOn() with fromUser false.
    */
   public void reset() {
      mDrawable.moveTo( 0f );
      if (mSwitchChangeListener != null) mSwitchChangeListener.onSwitchChanged(this, mDrawable.isOn(), false);
   }

   /**
    * Goes through the drawable's own setInitialPosition instead of moveTo/settle, and notifies no
    * listener.
    */
   public void setInitialPosition(boolean on) {
      if(on)
         mDrawable.setInitialPosition( 0f );
      else
         mDrawable.setInitialPosition( Float.MAX_VALUE );
   }

   public void setLockColor(int color) {
      mLockColor = color;
   }

   /**
    * SRC_ATOP tints only the pixels the drawable already paints; unlocking clears any color
    * filter, not just the lock tint.
    */
   public void setLockSwitch(boolean lock) {
      if(lock) {
         mDrawable.setColorFilter( new PorterDuffColorFilter(mLockColor, PorterDuff.Mode.SRC_ATOP) );
         mIsLocked = true;
      }
      else {
         mDrawable.setColorFilter(null);
         mIsLocked = false;
      }
   }

   public boolean isLocked() {
      return mIsLocked;
   }

   public boolean isOn() {
      return mDrawable.isOn();
   }

   public void setSwitch(boolean on) {
      if(on) mDrawable.moveTo( 0f );
      else mDrawable.moveTo( Float.MAX_VALUE );
      // Settles after the move so the drawable ends in a resting state before isOn() is reported.
      mDrawable.settle();
      if (mSwitchChangeListener != null) mSwitchChangeListener.onSwitchChanged(this, mDrawable.isOn(), false);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      boolean consumed = true;

      if(isLocked()) {
         // cancel the current event dispatch
         // so that subsequent events are not sent
         event.setAction(MotionEvent.ACTION_CANCEL);
         super.onTouchEvent(event);
         // Returning false, in particular on ACTION_DOWN, means the rest of that gesture is not
         // delivered to this view.
         consumed = false;
      }
      else {
         final int action = event.getActionMasked();
         final int index = event.getActionIndex();


         if (action == MotionEvent.ACTION_DOWN) {
            // Track the first pointer to go down; other pointers are ignored.
            mPointerInFocus = event.getPointerId(index);

         } else if (event.getPointerId(index) == mPointerInFocus) {
            // Converts to drawable coordinates: a touch at x 40 with left padding 8 gives pos 32.
            // getX() reads pointer index 0.
            float pos = event.getX() - getPaddingLeft();
            switch (action) {
               // On release the switch jumps to the final finger position, settles, and reports
               // fromUser true.
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_POINTER_UP:
                  mDrawable.moveTo(pos);
                  mDrawable.settle();
                  if (mSwitchChangeListener != null)
                     mSwitchChangeListener.onSwitchChanged(this, mDrawable.isOn(), true);
                  break;

               case MotionEvent.ACTION_MOVE:
                  mDrawable.moveTo(pos);
                  break;

               // A cancel settles from wherever the last move left it, without a final moveTo.
               case MotionEvent.ACTION_CANCEL:
                  mDrawable.settle();
                  if (mSwitchChangeListener != null)
                     mSwitchChangeListener.onSwitchChanged(this, mDrawable.isOn(), true);
                  break;

               default:
                  break;
            }
         }
      }
      return consumed;
   }

   /**
    * Called after reset, setSwitch, a release or a cancel; fromUser is true only for the touch
    * paths.
    */
   public interface OnSwitchChangeListener {
      public void onSwitchChanged(SwitchView switchView, boolean isChecked, boolean fromUser);
   }
}
