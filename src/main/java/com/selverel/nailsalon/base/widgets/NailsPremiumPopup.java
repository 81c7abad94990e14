package com.selverel.nailsalon.base.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

/**
 * Full-screen overlay that slides a poster image up from below, or falls back to a dialog when
 * there is no bitmap. The first bitmap poster is built once and cached, so later show calls only
 * replay the slide-in. It starts hidden.
 */
public class NailsPremiumPopup extends FrameLayout {
  final static String TAG = NailsPremiumPopup.class.getSimpleName();

  int mPopupPixelCount;

  ImageView mPremiumPoster;
  View mCloseButton;
  FrameLayout mContentContainer;

  boolean mIsShowing;
  double mPercentSize;

  View mPurchaseButton;
  String mPremiumPackageName;

  int [] purchaseTranslationXY;

  public NailsPremiumPopup(Context context, AttributeSet attrs) {
    super(context, attrs);

    // This value is passed to BitmapUtils.decode as the pixel-count argument. Devices with a
    // memory class under 64 get a different value.
    if (DeviceInfo.getMemoryClass() < 64) {
      mPopupPixelCount = -2;
    } else {
      mPopupPixelCount = -1;
    }
    mPercentSize = .9;

    // Start GONE with mIsShowing false so the first show call is not ignored.
    hide();
  }

  /**
   * Sets fraction of screen size the poster should take up
   *
   * @param percent The percent of the screen size, ranging from 0.0 to 1.0.
   */
  public void setPercentSize(double percent) {
    // Both ends are accepted. With restrictSize, 0.0 gives a zero-sized poster. The new value only
    // affects a poster not yet built, because a cached poster keeps its layout.
    if (percent < 0.0 || percent > 1.0) {
       throw new IllegalArgumentException("Must range from 0.0 and 1.0, percent = " + percent);
    }
    mPercentSize = percent;
  }

  /**
   * Shows premium poster with default title and message
   *
   * @param assetPath The asset path to premium poster
   */
  public void show(String assetPath) {
    show(R.string.dialog_premium_title, R.string.dialog_premium_message, assetPath);
  }

  /**
   * Shows premium poster with default title and message
   *
   * @param bmp The bitmap to use as the poster
   */
  public void show(Bitmap bmp, boolean restrictSize) {
    show(bmp, R.string.dialog_premium_title, R.string.dialog_premium_message, restrictSize);
  }

  /**
   * Shows an asset file as a premium poster with given title, message, and asset poster.
   *
   * @param titleResId The resource Id of the title string
   * @param messageResId The resource Id of the message string
   * @param assetPath The asset path to premium poster
   */
  public void show(int titleResId, int messageResId, String assetPath) {
    // Calls made while showing do nothing. Once a poster is cached, assetPath and the strings are
    // ignored.
    if (!mIsShowing) {
      if (mPremiumPoster == null) {
        // Decode bitmap from assetPath
        Bitmap bmp = null;
        try {
          // An IO failure or OutOfMemoryError leaves bmp null, which sends the call to the dialog
          // fallback.
          bmp = BitmapUtils.decode(assetPath, Bitmap.Config.RGB_565, false, mPopupPixelCount );
        } catch (IOException e) {
          e.printStackTrace();
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
        }
        show(bmp, titleResId, messageResId, true);
      } else {
        // This popup is cached
        slideInPopup();
      }
    }
  }

  /**
   * Shows a bitmap as a premium poster with given title and message strings.
   *
   * @param bmp The bitmap to use as the poster
   * @param titleResId The resource Id of the title string
   * @param messageResId The resource Id of the message string
   */
  public void show(Bitmap bmp, int titleResId, int messageResId, boolean restrictSize) {
    if (!mIsShowing) {
      if (mPremiumPoster == null) {
        int poster_width, poster_height, close_size;

        // The dialog path never sets mPremiumPoster, so each later show builds a new dialog, and
        // the asset overload decodes again.
        if (bmp == null) {

          // onNoPoster
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          builder.setTitle(titleResId)
            .setMessage(messageResId)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int i) {
                goToPremium();
              }
            })
            .setNegativeButton(R.string.later, null)
            .show()
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface d) {
                hide();
              }
            });
          mIsShowing = true;
        } else {
          // onLoadPoster
          if (restrictSize) {
            // The poster is fitted by the tighter screen side. Example: a 1000x500 poster (ratio
            // 2.0) on a 720x1280 screen (ratio 0.5625) at 0.9 is width-bound. That gives width
            // 648, height 324, and close_size 45.
            double poster_ratio = (double) bmp.getWidth() / (double) bmp.getHeight();
            double screen_ratio = (double) DeviceInfo.getScreenWidth() / (double) DeviceInfo.getScreenHeight();
            if (poster_ratio > screen_ratio) {
              // use width
              poster_width = (int) (DeviceInfo.getScreenWidth() * mPercentSize);
              poster_height = (int) (poster_width / poster_ratio);
            } else {
              // use height
              poster_height = (int) (DeviceInfo.getScreenHeight() * mPercentSize);
              poster_width = (int) (poster_height * poster_ratio);
            }
            close_size = (int) (poster_width * .07);
          } else {
            // Without restriction the poster wraps its bitmap, so the close size comes from the
            // bitmap's pixel width.
            poster_width = ViewGroup.LayoutParams.WRAP_CONTENT;
            poster_height = ViewGroup.LayoutParams.WRAP_CONTENT;
            close_size = (int) (bmp.getWidth() * .07);
          }
          LayoutParams post_params = new FrameLayout.LayoutParams(poster_width, poster_height);
          post_params.gravity = Gravity.CENTER;

          mPremiumPoster = new ImageView(getContext());
          mPremiumPoster.setLayoutParams(post_params);
          mPremiumPoster.setImageBitmap(bmp);

          // The whole poster acts as the purchase control only when mPurchaseButton is null.
          if (mPurchaseButton == null) {
            mPremiumPoster.setClickable(true);
            mPremiumPoster.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                goToPremium();
              }
            });
          }

          // The close button only appears if addCloseButton ran before this first build. The
          // container wraps the poster, so TOP|RIGHT places the button at the poster's corner, not
          // the screen's.
          if (mCloseButton != null) {
            LayoutParams close_params = new FrameLayout.LayoutParams(close_size, close_size);
            close_params.gravity = Gravity.TOP | Gravity.RIGHT;
            mCloseButton.setLayoutParams(close_params);
            int close_padding = (int) (close_size * .05);
            mCloseButton.setPadding(close_padding, close_padding, close_padding, close_padding);
            mCloseButton.setBackgroundColor(Color.TRANSPARENT);

            mContentContainer = new FrameLayout(getContext());
            LayoutParams cont_return_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cont_return_params.gravity = Gravity.CENTER;
            mContentContainer.setLayoutParams(cont_return_params);

            mContentContainer.addView(mPremiumPoster);
            mContentContainer.addView(mCloseButton);

            this.addView(mContentContainer);
          } else {
            addView(mPremiumPoster);
          }

          // The animation moves from one full own-height below to the resting position, over 500
          // ms.
          mSlideUpAnimation = new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
          mSlideUpAnimation.setDuration(500);


          slideInPopup();
        }
      } else {
        // This popup is cached
        slideInPopup();
      }
    }
  }

  TranslateAnimation mSlideUpAnimation;

  private void slideInPopup() {


    if ( mIsShowing == false ) {
        // The container holds the poster when a close button exists, so checking either view is
        // enough.
        if ( mPremiumPoster != null || this.mContentContainer != null )
        {
            this.setVisibility(View.VISIBLE);
            // without a close button the poster is added directly, with no container
            View content = mContentContainer != null ? mContentContainer : mPremiumPoster;
            content.startAnimation(mSlideUpAnimation);
            mIsShowing = true;
        }
        else
        {
            // poster or content container is null, something went wrong
            Log.e(TAG, "mPremiumPoster or mContentContainer is null");
        }
    }
  }

  /**
   * Only visibility and the flag change. The cached views stay for the next show.
   */
  public void hide() {
    this.setVisibility(View.GONE);
    mIsShowing = false;
  }

  /**
   * This is true only after a bitmap poster was built; the dialog path never caches.
   */
  public boolean isCached() {
    return (mPremiumPoster != null);
  }

  public void addCloseButton(String assetFile) {
    // Null removes the close button from posters built after this call.
    if (assetFile == null) {
      mCloseButton = null;
    } else {
      ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(assetFile);
      dr.setHasState(true);
      // The pressed state is tinted solid gray through SRC_IN.
      dr.getPressPaint().setColorFilter(
          new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
      dr.maxPixelCount = -1;

      ImageButton close = new ImageButton(getContext());
      close.setImageDrawable(dr);
      close.setOnClickListener(new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The close click goes through onBackPressed, so it hides only while the popup is shown.
          onBackPressed();
        }
      });
      mCloseButton = close;
    }
  }

  /**
   * Call onBackPressed to hide popup
   * 
   * @return true if popup consumed event
   */
  public boolean onBackPressed() {
    boolean handled = false;
    // isShown also requires every ancestor to be visible.
    if (isShown()) {
      hide();
      handled = true;
    }
    return handled;
  }

  public void setPremiumPackageName(String pName) {
    mPremiumPackageName = pName;
  }

  private void goToPremium() {
    // A missing name only logs, and the popup stays open.
    if (mPremiumPackageName == null || mPremiumPackageName.length() == 0) {
      Log.e(TAG, "You need to set premium package name");
    } else {
      hide();
      AppKeys.gotoAppStore(getContext(), mPremiumPackageName);
      FlurryAgent.logEvent("premium_purchase_selected");
    }
  }

  /**
   * Any touch reaching this view, including touches outside the poster, hides it. The touch is
   * consumed, so views beneath never see it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    hide();
    return true;
  }
}
