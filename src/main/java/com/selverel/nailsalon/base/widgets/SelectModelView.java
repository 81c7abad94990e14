/*
 * Builds a model picker panel that starts hidden, from the select_model layout, and sizes its
 * content, header, close and confirm buttons as fractions of dimensions read from LayoutManager. A
 * horizontally snapping scroll holds five thumbnail pages loaded from assets, and its page-change
 * callback keeps the bubble indicator in step. Confirming reports the current page to the delegate
 * as a one-based model index and then hides the panel, while closing only hides it.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.HorizontalSnapScrollView;
import com.selverel.libs.widget.ScrollBubbleView;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;

public class SelectModelView extends FrameLayout {
  public static final String TAG = SelectModelView.class.getSimpleName();
  public static final int NUM_MODELS = 5;

  int mWidth = 0;
  int mHeight = 0;
  /**
   * Base asset folder: each image path is this prefix plus a file name such as "model3_thumb.jpg"
   * or "confirm.png".
   */
  String assetFilePath = "asset://libs/Models/";
  Typeface mTypeFace = FontUtils.getHeroTypeFace();
  HorizontalSnapScrollView mModelScroll;
  ScrollBubbleView mScrollBubbles;

  public SelectModelView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public SelectModelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SelectModelView(Context context) {
    super(context);
    init();
  }

  private void init() {

    /** Load layouts **/
    this.setVisibility(GONE);
    // Sizes are read once at construction, so later changes to the LayoutManager values do not
    // resize this view.
    mHeight = LayoutManager.selectModelHeight;
    mWidth = LayoutManager.selectModelWidth;
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.select_model, this);

    RelativeLayout content = (RelativeLayout) findViewById(R.id.select_model_content);
    content.getLayoutParams().width = mWidth;
    content.getLayoutParams().height = mHeight;

    LinearLayout scrollCont = (LinearLayout) findViewById(R.id.select_model_scroll_container);
    // The scroll area takes 90% of the width and 70% of the height, so 1000x800 content gives a
    // 900x560 container.
    scrollCont.getLayoutParams().width = (int) (mWidth * 0.9);
    scrollCont.getLayoutParams().height = (int) (mHeight * 0.7);

    /** Setup layout fields **/
    setupHeader();
    setupCloseButton();
    // Bubbles must exist before setupModelScroll installs a listener that writes to
    // mScrollBubbles, and mModelScroll must exist before smoothScrollToBeginning below.
    setupBubbles();
    setupModelScroll();
    setupDeleteButton();
    setupConfirmButton();


    /** Go to first model **/
    mModelScroll.smoothScrollToBeginning();

  }

  private void setupCloseButton() {
    ImageButton closeButton = (ImageButton) findViewById(R.id.select_model_close);
    closeButton.getLayoutParams().height = (int) (mWidth * 0.10);
    closeButton.getLayoutParams().width = (int) (mWidth * 0.10);
    // Padding is 30% of the button side on each edge; with mWidth 1000 the button is 100px square,
    // padded 30px, leaving a 40px image area.
    int pad = (int) (mWidth * 0.10 * 0.30);
    closeButton.setPadding(pad, pad, pad, pad);
    ViewUtility.setupImageButton(closeButton, assetFilePath + "closex.png");
    closeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });
  }

  private void setupHeader() {
    TextView header = (TextView) findViewById(R.id.select_model_header);
    int pad = (int) (mHeight * 0.03);
    header.setPadding(0, pad, 0, pad);
    header.setTypeface(mTypeFace);
    // Text size is in raw pixels and equals the vertical padding; a height of 800 gives 24px text
    // with 24px above and below.
    header.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mHeight * 0.03));
  }

  private void setupModelScroll() {
    mModelScroll = (HorizontalSnapScrollView) findViewById(R.id.select_model_scroll);
    mModelScroll.setVerticalScrollBarEnabled(false);
    mModelScroll.setHorizontalScrollBarEnabled(false);

    // Pages are added in order, so page index i shows model i+1, with asset names numbered model1
    // through model5.
    for (int i = 0; i < NUM_MODELS; ++i) {
      int modelIndex = i + 1;
      String filepath = assetFilePath + "model" + modelIndex + "_thumb.jpg";
      mModelScroll.addPage(makeModelPage(filepath));
    }
    
    mModelScroll.setOnPageChangeListener(new HorizontalSnapScrollView.OnPageChangeListener() {
      @Override
      public void onPageChange(HorizontalSnapScrollView caller, int newPageIndex) {
        // Page and bubble indexes are both zero-based, so they map one to one.
        mScrollBubbles.setCurrentIndex(newPageIndex);
      }
    });
  }
  
  private void setupBubbles() {
    mScrollBubbles = (ScrollBubbleView) findViewById(R.id.select_model_bubbles);
    mScrollBubbles.setNumberOfBubbles(NUM_MODELS);
    mScrollBubbles.setRadiusAndSpacing(DeviceInfo.dpToPixels(4), DeviceInfo.dpToPixels(10));
    mScrollBubbles.setBubbleColor(getContext().getResources().getColor(R.color.scroll_bubble_highlight), getContext().getResources().getColor(R.color.scroll_bubble_unhighlight));
  }

  private void setupDeleteButton() {
  }

  private void setupConfirmButton() {
    ImageButton confirmBtn = (ImageButton) findViewById(R.id.select_model_confirm);
    confirmBtn.getLayoutParams().width = (int) (mWidth * 0.50);
    confirmBtn.getLayoutParams().height = (int) (mHeight * 0.10);
    int leftRightPad = (int) (mWidth * 0.50 * 0.20);
    // Both paddings derive from the button width: with mWidth 1000 the button is 500px wide,
    // padded 100px left and right and 25px top and bottom.
    int topBottomPad = (int) (mWidth * 0.50 * 0.05);
    confirmBtn.setPadding(leftRightPad, topBottomPad, leftRightPad, topBottomPad);
    ViewUtility.setupImageButton(confirmBtn, assetFilePath + "confirm.png");
    confirmBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a delegate a confirm tap does nothing and the panel stays open.
        if (mDelegate != null) {
          Log.d(TAG, "chose model: " + getCurrentModelIndex());
          mDelegate.onModelSelected(getCurrentModelIndex());
          close();
        }
      }
    });
  }

  protected ImageView makeModelPage(String filepath) {
    ImageView modelImageView = new ImageView(getContext());
    modelImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    modelImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // use a bitmapDrawable to get low quality thumbnail version
    ReloadableBitmapDrawable modelDr = new ReloadableBitmapDrawable(filepath);
    // Caps the decoded pixel count so the thumbnail loads at reduced resolution and uses less
    // memory.
    modelDr.maxPixelCount = MemoryManager.getPixelCountForPhotoThumb();
    modelImageView.setImageDrawable(modelDr);

    return modelImageView;
  }

  protected int getCurrentModelIndex() {
    // Converts the zero-based page index to the one-based numbering used in the asset names and
    // passed to onModelSelected.
    return mModelScroll.getCurrentPageIndex() + 1;
  }

  // delegation
  public static interface Delegate {
    public void onModelSelected(int modelIndex);
  }

  Delegate mDelegate = null;

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public void show() {
    // Only visibility changes, so scroll position and delegate carry over between close and show.
    setVisibility(VISIBLE);
  }

  public void close() {
    setVisibility(GONE);
  }
}
