/*
 * Drives the app's single screen for painting nails on a hand picture: it builds the menus, the
 * product row, the template popup, the side pane and the overlay widgets, then routes most choices
 * to HandView and the Hand it holds. Setup happens in two stages: doBeforeLogoScreen runs in
 * onCreate, and init runs on the logo's first draw and then sets mActivityReady. That flag gates
 * saving preferences, replaying cached activity results and restarting the background nail-image
 * loader. Instance state carries the photo-picking flow and a saved-progress flag, so a recreated
 * activity can restore the hand and finish a pending photo result. A stepped tutorial advances
 * through the same button handlers by way of goToNextIfTagged.
 */
package com.selverel.nailsalon.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.libs.RequestCodes;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.ads.AdmobInterstitialAd;
import com.selverel.libs.ads.AdmobUtils;
import com.selverel.libs.ads.AmazonAdUtils;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.social.ImageSharer;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Hand.NailLength;
import com.selverel.nailsalon.base.data.Hand.NailShape;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.data.Nail;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.data.NailTemplate;
import com.selverel.nailsalon.base.drawable.ColorSelectedDrawable;
import com.selverel.nailsalon.base.nativelink.JNIWrapper;
import com.selverel.nailsalon.base.utils.FlurryTracking;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.nailsalon.base.utils.ProductsUsedDisplay;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.nailsalon.base.widgets.AddonImageButton;
import com.selverel.nailsalon.base.widgets.AdjustView;
import com.selverel.nailsalon.base.widgets.AutoScrollView;
import com.selverel.nailsalon.base.widgets.CustomNailMaker;
import com.selverel.nailsalon.base.widgets.FadingTextView;
import com.selverel.nailsalon.base.widgets.FollowUsMenu;
import com.selverel.nailsalon.base.widgets.HandCamera;
import com.selverel.nailsalon.base.widgets.HandPositionView;
import com.selverel.nailsalon.base.widgets.HandView;
import com.selverel.nailsalon.base.widgets.HandView.AccessoryType;
import com.selverel.nailsalon.base.widgets.ImageAndTextMenuItem;
import com.selverel.nailsalon.base.widgets.MatchColorListener;
import com.selverel.nailsalon.base.widgets.MatchColorPickerView;
import com.selverel.nailsalon.base.widgets.MatchColorView;
import com.selverel.nailsalon.base.widgets.NailsPremiumPopup;
import com.selverel.nailsalon.base.widgets.NewHandListener;
import com.selverel.nailsalon.base.widgets.SelectModelView;
import com.selverel.nailsalon.base.widgets.SlideFromEdgeSlidingPane;
import com.selverel.nailsalon.base.widgets.SwitchView;
import com.selverel.nailsalon.base.widgets.tutorial.SpotlightView;
import com.selverel.nailsalon.base.widgets.tutorial.TutorialView;
import com.selverel.nailsalon.base.widgets.tutorial.TutorialView.PointerMotion;
import com.selverel.nailsalon.base.widgets.tutorial.TutorialView.TutorialStep;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Flurry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Implements the delegate and listener interfaces of the sliding pane, custom nail maker, adjust
 * view, model picker, image sharer, color matcher, hand-photo widgets and photo manager. Each of
 * those widgets therefore calls back into this activity instead of into separate listener objects,
 * and many callbacks end by refreshing the same hand and display state.
 */
public class MainActivity 
	extends SignalActivity 
	implements SlidingPaneLayout.PanelSlideListener, 
			   CustomNailMaker.OnNailSavedListener, 
			   AdjustView.Delegate,
			   SelectModelView.Delegate,
			   ImageSharer.Delegate,
			   MatchColorListener,
			   NewHandListener,
			   NewPhotoManager.Delegate
{
	// menus
	enum Menu { COLOR, CUSTOM, STYLE, DECORATE, RINGS }
	
	/**
	 * Records which flow launched an outside activity for a photo when state was saved. onCreate
	 * restores it and init uses it to replay a cached result into the matching widget. NONE is -1,
	 * so any active flow compares greater than it, which is what the loading-view check in
	 * onCreate relies on.
	 */
	static final int GETTING_PHOTO_NONE = -1;
	static final int GETTING_PHOTO_MANAGER = 0;
	static final int GETTING_PHOTO_STUDIO = 1;	
	
	/**
	 * Number of counted product taps before an interstitial shows. The counter in
	 * addFakeNailButton shows the ad on the tap after it reaches this value, so with 30 the ad
	 * appears on the 31st counted tap and counting then restarts at 0.
	 */
	static final int SHOW_ADS_NAIL_CLICK_NUM = 30;
		
	Flurry mFlurry;
	
	//main content
	RelativeLayout mMainContentContainer;
	
	// top menu items
	RelativeLayout mTopMenu;
	ImageButton mSideMenuButton;
	
	// main bottom menu items
	LinearLayout mMainMenu;
	
	// secondary menu items
	FrameLayout mSecondaryMenu;
	/**
	 * The template button shows and hides this popup, and goToMenu hides it on every menu change.
	 */
	FrameLayout mTemplatePopupContainer;
	
	// tertiary menu items
	RelativeLayout mTertiaryMenu;
	Button mTemplateButton;
	SwitchView mSwitchButton;
	LabelledImageButton mMatchButton;
	
	// secondary menu screens
	LinearLayout mSecondaryMenuColor;
	LinearLayout mSecondaryMenuStyle;
	HorizontalScrollView mSecondaryMenuDecorate;
	HorizontalScrollView mSecondaryMenuRings;
	LinearLayout mDecorateContent;
	LinearLayout mRingContent;
	ScrollView mTemplatePopupScroller;
	
	// style menu
	LinearLayout mLengthButtonContainer;
	LinearLayout mShapeButtonContainer;
	
	// color picker & template chooser
	HorizontalScrollView mColorNailScroller;
	LinearLayout mColorNailContent;
	LinearLayout mTemplatePopupScrollContent;
	
	// messages
	FadingTextView mProductsText;
	
	// hand models
	HandView mHandView;
	SelectModelView mSelectModelView;
	
	// camera
	HandCamera mHandCamera;
	HandPositionView mHandPosition;
	AdjustView mAdjustView;
	NewPhotoManager mNewPhotoManager;
	int mGettingPhotoState;
	
	// color match
	MatchColorPickerView mMatchColorPickerView;
	MatchColorView mMatchColorView;
	
	// active image button
	View mLastSelectedAddon;
	
	// products used sidebar
	ProductsUsedDisplay mProductsUsedDisplay;
	
	// nails
	NailColoring mNailColoring;
	CustomNailMaker mCustomNailMaker;
	/**
	 * Holds custom products newest first, because createCustomNailProduct inserts at index 0. The
	 * same list is passed to Hand when saving and loading progress, and clearMatch relies on
	 * custom-then-preset order to restore the row.
	 */
	List<NailProduct> mCustomProducts;
	List<NailProduct> mNailProducts;
	List<NailTemplate> mNailTemplates;
	/**
	 * Custom products deleted this session. Their files stay on disk until purgeDeletedCustomNails
	 * runs from reset, and their paths also go into mDeletedFiles so that a later init can remove
	 * them if no reset happens first.
	 */
	ArrayList<NailProduct> mDeletedProducts = new ArrayList<NailProduct>();
	LoadPresetNailTask mLoadPresetNailTask;
	/**
	 * Counts product taps toward the next interstitial. setupAdmob resets it to 0 only when
	 * premium is off.
	 */
	int mNailClickCount;
	
	// side menu
	SlideFromEdgeSlidingPane mSlidingPaneLayout;
	RelativeLayout mSideMenu;
	
	// tutorial
	FrameLayout mCanLoadPhotoPopup;
	
	// ads
	AdmobInterstitialAd mAdmobInterstitial;
	
	// premium popup
	NailsPremiumPopup mPremiumPopup;
	
	// other
	IOLogoView mLogoView;
	TutorialView mTutorialView;
	ActivityResultBackup mActivityResultBackup;
	/**
	 * Absolute paths waiting for deletion. The set is written to preferences on pause and emptied
	 * by purgeDeletedFiles at the next init. It stays null until init runs, which is why
	 * saveDeletedFilesList checks it first.
	 */
	Set<String> mDeletedFiles;
	ImageSharer mImageSharer;
	/**
	 * Set in getShareBitmap. The share dialog calls resetSaves only when more than
	 * SHORTEST_TIME_BETWEEN_SHARE_S seconds have passed since that time.
	 */
	long mLastShareTime;		// used to avoid saving the same image repeatedly
	/**
	 * Never holds CUSTOM, because goToMenu stores COLOR in its place. As a result, tapping the
	 * custom button while the color menu is open still passes the change check and opens the maker
	 * again.
	 */
	Menu mCurMenu;

	// activity
	boolean mActivityReady = false;
	
	// set when the user ends the tutorial before it was created
	boolean mSkipTutorial = false;
	
	// usage flags (tutorial)
	boolean mDidShowTutorial;
	/**
	 * Index of the saved tutorial step, with 0 meaning none. A nonzero value while the tutorial is
	 * not marked shown makes the logo fade-out ask whether to continue, and init passes the value
	 * to TutorialView.start.
	 */
	int mLastTutorialStep;
	boolean mDidShowCanLoadPopup;
	boolean mDidOpenSideMenu;
	boolean mDidSwitch;
	
	// usage flags (misc)
	boolean mDidScrollOnce = false;
	/**
	 * True while the free custom-nail trial is unused. It is read in init, cleared by onNailSaved
	 * after a successful save, and written back on pause.
	 */
	boolean mCustomNailFreeTrial = false;
	
	// sliding pane
	// (wait to start camera until panel is closed)
	boolean startCameraOnPanelClosed = false;
	
	// progress
	boolean mLoadProgress;
	/**
	 * Set only when LoadPresetNailTask reports that it has finished. A load cut short by onPause
	 * is therefore started again by onResume.
	 */
	boolean didLoadFakeNailImages = false;
		
	//  constants 
	static final String TAG = MainActivity.class.getSimpleName();
	
	// constants (camera)
	static final String CUSTOM_NAIL_FILENAME_KEYWORD = "custom_nails";
	
	// constants (profile)
	static final String PROGRESS_DIRECTORY = "user_progress";
	static final int PROGRESS_CACHE_DURATION = 1;
	
	// constants (local store)
	static final String SHARED_PREF_TUTORIAL = "tutorial";
	static final String SHARED_PREF_KEY_SHOWN_TUTORIAL = "shown_tutorial";
	static final String SHARED_PREF_KEY_LAST_TUTORIAL_STEP = "last_tutorial_step";
	static final String SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP = "shown_load_photo_popup";
	static final String SHARED_PREF_KEY_SIDE_MENU_FOUND = "side_menu_found";
	static final String SHARED_PREF_KEY_DID_SWITCH = "did_switch";
	static final String SHARED_PREF_CUSTOM_NAIL_TRIAL_AVAILABLE = "custom_nail_free_trial";
	static final String SHARED_PREF_TO_DELETE = "delete_files";
	
	// constants
	static final String INSTANCE_STATE_GETTING_PHOTO = "getting_photo";
	static final String INSTANCE_STATE_PROGRESS_SAVED = "progress_saved";
	static final String INSTANCE_STATE_PROGRESS_TIMESTAMP = "progress_timestamp";
	
	/**
	 * Given in seconds and multiplied by 1000 before it is compared with millisecond timestamps.
	 */
	static final long SHORTEST_TIME_BETWEEN_SHARE_S = 3;
	
	// tutorial
	public static enum NailTutorialStep {
		/**
		 * Tags attached to tutorial steps. Handlers call goToNextIfTagged with one of these tags,
		 * so the tutorial advances only when the user performs the action that the current step is
		 * waiting for.
		 */
		SCROLL,
		CHOOSE_COLOR,
		CHOOSE_TEMPLATE_BUTTON,
		CHOOSE_TEMPLATE,
		CHOOSE_STYLE_BUTTON, 
		CHOOSE_LENGTH_OR_STYLE, 
		CHOOSE_ACCESSORIES_BUTTONS,
		CHOOSE_ACCESSORY,
		APPLY_ACCESSORY,
		CAN_LOAD_PHOTO
	}
	
	// activity result bundle backup
	static class ActivityResultBackup
	{
		/**
		 * Holds one result that arrived before init finished. Only the latest is kept, because
		 * each early call replaces the whole object.
		 */
		int requestCode;
		int resultCode;
		Intent data;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Cleared here so that onActivityResult, onSaveInstanceState and the pause savers all
		// treat the activity as not set up until init finishes.
		mActivityReady = false;
		
		doBeforeLogoScreen();
		
		if(savedInstanceState == null)
		{
			mGettingPhotoState = GETTING_PHOTO_NONE;
			mLoadProgress = false;
		}
		else
		{
			// The photo flow restored from the previous instance. It defaults to NONE when the key
			// is absent; onSaveInstanceState leaves the key out whenever neither widget was
			// getting a photo.
			mGettingPhotoState = savedInstanceState.getInt(INSTANCE_STATE_GETTING_PHOTO,GETTING_PHOTO_NONE);
			
			boolean progressSaved = savedInstanceState.getBoolean(INSTANCE_STATE_PROGRESS_SAVED, false);
			if(progressSaved)
			{
				long curTime = System.currentTimeMillis();
				long saveTime = savedInstanceState.getLong(INSTANCE_STATE_PROGRESS_TIMESTAMP,-1);
				// 1000*60*60*24 is 86,400,000 ms. Progress saved 2 hours earlier (7,200,000 ms) is
				// loaded, while progress a day old or older is ignored and the default hand is
				// used. A missing timestamp reads as -1, which makes the age larger than the
				// current time and so well over a day.
				if(curTime - saveTime < 1000*60*60*24) // progress can be up to a day old
					mLoadProgress = true;
			}
		}
		
		// setup the logo
		mLogoView = new IOLogoView(this, findViewById(android.R.id.content));
		// Shows the loading view instead of the logo when the restart has something to restore,
		// either a pending photo result or saved progress.
		if(mGettingPhotoState > GETTING_PHOTO_NONE || mLoadProgress)
		{
			// create with loading view
			mLogoView.showDefaultLoading();
		}
		else
		{
			// create with regular logo
			mLogoView.showDefaultLogo();
		}
		mLogoView.delegate = new IOLogoView.Delegate()
		{
			@Override
			public void onFirstDraw(IOLogoView ioLogo) 
			{
				// All view setup waits for the logo's first draw, so the logo stays on screen
				// while init inflates the layout and decodes assets. doneIniting is called only
				// after init returns.
				init();
				
				// kill the logo
				mLogoView.doneIniting();
			}
			
			@Override
			public void onFadeOutStart(IOLogoView ioLogo) {
				
			}

			@Override
			public void onFadeOutDone(IOLogoView ioLogo) 
			{
				// ask the user about an unfinished tutorial
				if(!mDidShowTutorial && mLastTutorialStep != 0)
				{
					// A nonzero saved step with the tutorial not marked shown means the user left
					// in the middle of it. Yes keeps the tutorial. No ends it now if the
					// TutorialView exists, or sets mSkipTutorial so that init's layout listener
					// finishes it as soon as it is created.
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setMessage(R.string.tutorial_skip_message);
					alert.setPositiveButton(R.string.dialog_yes, null /*dismiss dialog*/);
					alert.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// end the tutorial
							
							if(mTutorialView != null)
								mTutorialView.finish();
							else
								mSkipTutorial = true; // the tutorialView hasn't been created yet
						}
					});
					alert.show();
				}
			}
		};
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "in onResume, activity ready? " + mActivityReady + " didLoadFakeNails? " + didLoadFakeNailImages);
		
		// Before init the product row has not been built, and loadNailProducts starts the loader
		// itself. Only a resume that follows a pause which cut loading short restarts it here.
		if(mActivityReady && !didLoadFakeNailImages)
		{
			loadFakeNailImages();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// The tutorial and trial savers return early before init, and the deleted-files saver
		// returns while its set is null. Each saver that runs writes with commit. Stopping the
		// loader here pairs with the restart in onResume.
		saveDeletedFilesList();
		saveTutorialState();
		saveCustomNailFreeTrialState();
		stopLoadingFakeNailImages();
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Nothing is saved before init, because the widgets and the hand do not exist yet.
		if(mActivityReady)
		{
			// onCreate reads the state back with GETTING_PHOTO_NONE as the default.
			if(mCustomNailMaker.isGettingPhoto())
				outState.putInt(INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_STUDIO);
			
			// This is written after the studio check, so if both widgets report getting a photo,
			// the manager value wins.
			if(mNewPhotoManager.isGettingPhoto())
				outState.putInt(INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_MANAGER);
			
			// Progress is written as files in the progress directory. The bundle only records that
			// it was written and when, and onCreate checks that time against the one-day limit.
			boolean saved = saveProgress();
			
			if(saved)
			{
				outState.putBoolean(INSTANCE_STATE_PROGRESS_SAVED, saved);
				outState.putLong(INSTANCE_STATE_PROGRESS_TIMESTAMP, System.currentTimeMillis());
			}
			
			Log.d(TAG, "User progress saved? " + saved);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult Called! request code: " + requestCode);
		
		if(!mActivityReady)
		{
			/*
			 * The activity was recreated while a result
			 * was pending; keep it until init() is done.
			 */
			
			mActivityResultBackup = new ActivityResultBackup();
			mActivityResultBackup.requestCode = requestCode;
			mActivityResultBackup.resultCode = resultCode;
			mActivityResultBackup.data = data;
		}
		else
		{
			// Once the activity is ready, results are offered to FacebookHelper first. A true
			// return means it consumed the result and the superclass handler is skipped.
			if(FacebookHelper.onActivityResult(this,requestCode, resultCode, data))
			{
				Log.d(TAG, "onActivityResult handled by FacebookHelper");
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes one open overlay per press, checked in this fixed order. Only when none is
		// visible does it ask for confirmation before letting the activity finish. The null checks
		// in isShowing cover the match view that setupMatchColorView sets to null.
		if(isShowing(mAdjustView)) mAdjustView.close();
		else if(isShowing(mCustomNailMaker)) mCustomNailMaker.close();
		else if(isShowing(mMatchColorPickerView)) mMatchColorPickerView.close();
		else if(isShowing(mMatchColorView)) mMatchColorView.close();
		else if(isShowing(mHandCamera)) mHandCamera.close();
		else if(isShowing(mHandPosition)) mHandPosition.close();
		else if(isShowing(mSelectModelView)) mSelectModelView.close();
		else if(mPremiumPopup != null && mPremiumPopup.isShown()) mPremiumPopup.hide();
		else
		{
			DialogUtils.showAlert(this,R.string.confirm_exit_message,R.string.dialog_yes,R.string.dialog_no,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							MainActivity.super.onBackPressed();
						}
					});
		}
	}
	
	/**
	 * A view counts as showing only when it is non-null and VISIBLE. INVISIBLE and GONE both count
	 * as closed.
	 */
	protected boolean isShowing(View view)
	{
		return view != null && view.getVisibility() == View.VISIBLE;
	}
	
	/***
	 * These calls are for items with no dependencies. Happens while the 
	 * logo screen is still activated
	 */
	void doBeforeLogoScreen() // set-up stuff
	{
		// Only work with no view dependencies happens here, before any layout is set.
		mFlurry = new Flurry(this);
		
		// replace request code checker
		RequestCodes.registerWith(this);
	}
	
	/***
	 * Sets up all views; runs on the first draw of the logo screen
	 */
	void init()
	{
		// setup the layout
		setContentView(R.layout.activity_main);
		
		 // do setup for Admob
		setupAdmob();
		
		// purge deleted files
		purgeDeletedFiles();
		
		// These flags must be read before mActivityReady is set. The pause savers write them back
		// once the activity is ready, and writing unread defaults would overwrite the stored
		// values.
		getTutorialState();
		getCustomNailFreeTrialState();
		
		mImageSharer = new ImageSharer(getString(R.string.app_name), this, this);
		mLastShareTime = 0;
		
		// Order matters here. setupSlidingPane uses mMatchButton from the bottom menu and
		// mSideMenuButton from the top menu, and the side menu it builds creates
		// mProductsUsedDisplay. The template and hand calls made later in init need that display
		// and mNailTemplates.
		setupNewPhotoManager();
		setupTopMenu();
		setupBottomMenu();
		setupTemplatePopup();
		setupSlidingPane();
		
		setupCustomNailMaker();
		setupHandCamera();
		setupAdjustView();
		setupMatchColorView();
		setupSelectModelView();
		setupHandView();
		
		setupPremiumPopup();
		
		// Set before tryLoadingProgress and before the cached result is replayed, so the replayed
		// onActivityResult takes the ready branch instead of caching itself again.
		mActivityReady = true;
		
		tryLoadingProgress();
		
		// Only successful results are replayed. A cancelled result, or one with no recorded photo
		// flow, is dropped when the backup is cleared below.
		if(mActivityResultBackup != null 
		&& mActivityResultBackup.resultCode == RESULT_OK)
		{
			Log.d(TAG, "Found cached onActivityResult");
			// make sure to call onActivityResult after
			// init()
			if(mGettingPhotoState == GETTING_PHOTO_STUDIO)
			{
				Log.d(TAG, "Re-run onActivityResult for Create Nail");
				// The receiving widget is shown first, so it is on screen to take the replayed
				// photo.
				mCustomNailMaker.show();
				onActivityResult(mActivityResultBackup.requestCode,
						 		 mActivityResultBackup.resultCode,
						 		 mActivityResultBackup.data);
			}
			else if(mGettingPhotoState == GETTING_PHOTO_MANAGER)
			{
				Log.d(TAG, "Re-run onActivityResult for Photo Manager");
				if(mHandPosition != null)
					mHandPosition.show();
				
				onActivityResult(mActivityResultBackup.requestCode,
						 		 mActivityResultBackup.resultCode,
						 		 mActivityResultBackup.data);
			}
		}
		mActivityResultBackup = null;
		
		// Syncs the switch, the style buttons and the menu with the hand set up by
		// tryLoadingProgress, whether that hand came from saved progress or the default model.
		mSwitchButton.setInitialPosition(false);
		setNailLength(mHandView.getNailLength());
		setNailShape(mHandView.getNailShape());
		goToMenu(Menu.COLOR);
		
		// Built only while the popup has never been shown. setupHandView's accessory callback is
		// what displays it.
		if(!mDidShowCanLoadPopup)
		{
			// create popup
			mCanLoadPhotoPopup = getTutorialPopup("asset://libs/Tutorial/load_photo_popup.png");
		}
		
		/***
		 *  start the intro tutorial after the views
		 *  are laid out
		 */
		if(!mDidShowTutorial)
		{
			// The tutorial needs measured views, because setupTutorial computes pointer offsets
			// from mColorNailScroller's width, which is 0 before layout. The listener removes
			// itself on its first call, and the null check keeps the tutorial from being built
			// twice.
			mMainContentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() 
				{
					// removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older
					// versions use the deprecated removeGlobalOnLayoutListener.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
						mMainContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					else
						mMainContentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					if(mTutorialView == null)
					{
						setupTutorial();
						
						// start the tutorial, or end it at once if the user said No before it existed
						if(mSkipTutorial)
							mTutorialView.finish();
						else
							mTutorialView.start(mLastTutorialStep);
					}
				}
			});
		}
		else
		{
			// With the tutorial already done, the view is fetched without steps or a delegate, so
			// the switch popup and the load-photo popup can still use it.
			mTutorialView = (TutorialView)findViewById(R.id.tutorial_view);
		}
	}
	
	/**
	 * Returns false in this class, so every lock, ad and upgrade branch that checks it takes the
	 * non-premium path.
	 */
	public boolean isPremium()
	{
		return false;
	}
	
	void tryLoadingProgress()
	{
		// mLoadProgress is true only when onCreate found progress saved within the last day. A
		// failed load falls back to the default hand, so either branch leaves a hand loaded.
		if(mLoadProgress)
		{
			if(loadProgress())
			{
				// After a successful load, the hand bitmap and each nail are redrawn before the
				// transforms are reapplied. The selected-color strip and the products-used list
				// are then rebuilt from the restored Hand.
				mHandView.resetHandBitmap();
				for(int i = 0; i < Hand.NUMBER_OF_NAILS; i++)
					mHandView.redrawNail(i);
				mHandView.resetNailTransforms(); // apply new transforms (hand position)
				updateColorSelectedView();
				updateProductsUsedDisplay();
				Log.d(TAG, "Successfully loaded progress");
			}
			else
			{
				Log.e(TAG, "Failed to load progress");
				loadDefaultHand();
			}
		}
		else
		{
			// no saved progress to load
			loadDefaultHand();
		}
	}
	
	void loadDefaultHand()
	{
		// Model 1 with the first template (index 0) is the fallback look. mNailTemplates must
		// already have been filled by setupTemplatePopup.
		mHandView.loadModel(1);
		mHandView.resetNailTransforms(); // apply new transforms (hand position)
		onNailTemplateSelected(mNailTemplates.get(0)); // first nail template
	}
	
	boolean loadProgress()
	{
		boolean loaded = false;
		
		// Cleared first, so each restore is attempted once and a failed attempt is not retried
		// later.
		mLoadProgress = false;
		File progressDir = getProgressDirectory();
		if(progressDir == null)
		{
			Log.e(TAG, "Could not find valid progress directory");
		}
		else
		{
			// Uses the same three lists that saveProgress passes, so templates and both product
			// lists must be loaded before this runs.
			loaded = mHandView.getHand().loadProgress(progressDir,mNailTemplates,mNailProducts,mCustomProducts);
		}
		
		return loaded;
	}
	
	boolean saveProgress()
	{
		boolean saved = false;
		
		// Returns false before the hand exists, and onSaveInstanceState then records that no
		// progress was saved.
		if(mHandView==null || mHandView.getHand()==null)
			Log.e(TAG, "Not ready to save");
		else
		{
			File progressDir = getProgressDirectory();
			if(progressDir == null)
				Log.e(TAG, "Could not find valid progress directory");
			else
				saved = mHandView.getHand().saveProgress(progressDir,mNailTemplates,mNailProducts, mCustomProducts);
		}
		
		return saved;
	}
	
	File getProgressDirectory()
	{
		// The directory lives in the app's internal files area. The method returns null when mkdir
		// fails or when a plain file already has that name, and both callers log and skip the file
		// work in that case.
		File dir = new File(getFilesDir(),PROGRESS_DIRECTORY);
		if(!dir.exists())
			dir.mkdir();
		
		if(!dir.isDirectory())
			dir = null;
		
		return dir;
	}
	
	/*
	 * Get shared pref booleans and ints
	 * for the tutorial
	 */
	void getTutorialState()
	{
		Log.d(TAG,"loading shared prefs..");
		// Missing keys give first-run values: nothing shown, step 0, side menu not yet found,
		// switch never used.
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_TUTORIAL, Context.MODE_PRIVATE);
		mDidShowTutorial = sharedPref.getBoolean(SHARED_PREF_KEY_SHOWN_TUTORIAL, false);
		mLastTutorialStep = sharedPref.getInt(SHARED_PREF_KEY_LAST_TUTORIAL_STEP, 0);
		mDidShowCanLoadPopup = sharedPref.getBoolean(SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP, false);
		mDidOpenSideMenu = sharedPref.getBoolean(SHARED_PREF_KEY_SIDE_MENU_FOUND, false);
		mDidSwitch = sharedPref.getBoolean(SHARED_PREF_KEY_DID_SWITCH, false);
		
		Log.d(TAG,"loading shared prefs: did show tutorial? " + mDidShowTutorial);
	}
	
	/*
	 * Set shared pref booleans and ints
	 * for the tutorial
	 */
	void saveTutorialState()
	{
		// Skipped before init because the fields may not have been read from preferences yet, and
		// saving defaults would erase stored tutorial progress.
		if(!mActivityReady)
		{
			Log.w(TAG, "saving shared prefs: attempted to save tutorial state when activity isn't ready");
			return;
		}
		
		Log.d(TAG,"saving shared prefs..");
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_TUTORIAL,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SHARED_PREF_KEY_SHOWN_TUTORIAL, mDidShowTutorial);
		editor.putInt(SHARED_PREF_KEY_LAST_TUTORIAL_STEP, mLastTutorialStep);
		editor.putBoolean(SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP,mDidShowCanLoadPopup);
		editor.putBoolean(SHARED_PREF_KEY_SIDE_MENU_FOUND,mDidOpenSideMenu);
		editor.putBoolean(SHARED_PREF_KEY_DID_SWITCH, mDidSwitch);
		// commit writes synchronously on the calling thread, so the values are stored by the time
		// onPause continues.
		editor.commit();
		
		Log.d(TAG,"saving shared prefs: did show tutorial? " + mDidShowTutorial);
	}
	
	void getCustomNailFreeTrialState()
	{
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_CUSTOM_NAIL_TRIAL_AVAILABLE, Context.MODE_PRIVATE);
		// Defaults to true, so the trial is available until onNailSaved clears it after the first
		// successful save.
		mCustomNailFreeTrial = sharedPref.getBoolean(SHARED_PREF_CUSTOM_NAIL_TRIAL_AVAILABLE, true);
	}
	
	void saveCustomNailFreeTrialState()
	{
		if(!mActivityReady)
		{
			Log.w(TAG, "saving shared prefs: attempted to save custom nail state when activity isn't ready");
			return;
		}
		
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_CUSTOM_NAIL_TRIAL_AVAILABLE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SHARED_PREF_CUSTOM_NAIL_TRIAL_AVAILABLE, mCustomNailFreeTrial);
		editor.commit();
	}
	
	void saveDeletedFilesList()
	{
		if(mDeletedFiles == null)
		{
			Log.w(TAG, "trying to save deleted files when not ready");
			return;
		}
		
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_TO_DELETE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Writes a copy of the whole pending set, so a later change to mDeletedFiles is seen as a
		// change and written; purgeDeletedFiles empties it on the next init().
		editor.putStringSet(SHARED_PREF_TO_DELETE, new HashSet<String>(mDeletedFiles));
		editor.commit();
	}
	
	void purgeDeletedFiles()
	{
		// Runs at the start of init and deletes files the user removed in an earlier session. The
		// stored set is copied into a new HashSet because the set returned by getStringSet must
		// not be modified.
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_TO_DELETE, Context.MODE_PRIVATE);
		Set<String> defaultValue = new HashSet<String>();
		mDeletedFiles = new HashSet<String>();
		mDeletedFiles.addAll(sharedPref.getStringSet(SHARED_PREF_TO_DELETE, defaultValue));
		
		Iterator<String> iter = mDeletedFiles.iterator();
		while(iter.hasNext())
		{
			String filename = iter.next();
			File file = new File(filename);
			// Missing files are skipped without error. Each entry is removed from the set whether
			// or not a file was deleted, so the set ends up empty and the next
			// saveDeletedFilesList stores only later deletions.
			if(file.exists() && file.isFile())
			{
				// can safely delete file since user already deleted image thumbnail
				file.delete();
			}
			Log.d(TAG, "purgeDeletedFiles deleted file: " + filename);
			iter.remove();
		}
	}
	
	void setupAdmob()
	{
		// Both banner helpers use the same container. The tap counter and the interstitial are set
		// up only without premium.
		if(!isPremium())
		{
			AdmobUtils.setupBannerAd(this,R.id.ad_banner_container);
			
			AmazonAdUtils.setupAds(this,R.id.ad_banner_container);
			
			mNailClickCount = 0;
			mAdmobInterstitial = AdmobUtils.setupInterstitial(this);
		}
	}
	
	void setupTutorial()
	{
		// The switch and the side pane stay locked while the tutorial runs and are unlocked in
		// onTutorialFinished.
		mSwitchButton.setLockSwitch(true);
		mSlidingPaneLayout.setLockPane(true);
		
		// setup tutorial view
		mTutorialView = (TutorialView)findViewById(R.id.tutorial_view);
		
		// create all popups
		final FrameLayout applyPopup = getTutorialPopup("asset://libs/Tutorial/apply_sticker_popup.png");
		
		mTutorialView.setDelegate(new TutorialView.Delegate(){

			@Override
			public void onTutorialStart() 
			{
				
				// The first scroll of the product row removes this listener and, 1.5 s later,
				// advances the SCROLL step. If the tutorial has already moved past that step,
				// goToNextIfTagged does nothing.
				mColorNailScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
				{
					@Override
					public void onScrollChanged() 
					{
						mColorNailScroller.getViewTreeObserver().removeOnScrollChangedListener(this);
						Log.d(TAG,"onScrollChanged: scrolled");
						Runnable r = new Runnable()
						{
							@Override
							public void run() {
								goToNextIfTagged(MainActivity.NailTutorialStep.SCROLL);
							}
						};
						mColorNailScroller.postDelayed(r, 1500); // wait 1.5 seconds
					}
				
				});
				
				// disable (almost) all UI elements
				for(int i = 0; i < mTopMenu.getChildCount(); i++)
				{
					// Top and main menu buttons are disabled, so only the views that a step
					// enables or points at can be used. onTutorialFinished enables them again.
					mTopMenu.getChildAt(i).setEnabled(false);
				}
				
				for(int i = 0; i < mMainMenu.getChildCount(); i++)
				{
					mMainMenu.getChildAt(i).setEnabled(false);
				}
				
				// A tutorial resumed at a later step needs its menu open: the style step needs the
				// style menu, and the two accessory steps need the decorate menu.
				switch((NailTutorialStep)mTutorialView.getCurrentStep().tag)
				{
				case CHOOSE_LENGTH_OR_STYLE:
					MainActivity.this.goToMenu(Menu.STYLE);
					break;
				
				case CHOOSE_ACCESSORY:
					MainActivity.this.goToMenu(Menu.DECORATE);
					break;
					
				case APPLY_ACCESSORY:
					MainActivity.this.goToMenu(Menu.DECORATE);
					break;
					
				default:
					break;
				}
				
				// disable the remaining ones
				mMatchButton.setEnabled(false);
				mTemplateButton.setEnabled(false);
				mSwitchButton.setEnabled(false);
			}

			@Override
			public void onTutorialFinished() 
			{	
				// enable most UI elements
				
				for(int i = 0; i < mTopMenu.getChildCount(); i++)
				{
					mTopMenu.getChildAt(i).setEnabled(true);
				}
				
				for(int i = 0; i < mMainMenu.getChildCount(); i++)
				{
					mMainMenu.getChildAt(i).setEnabled(true);
				}
				
				// re-enable necessary ones
				mMatchButton.setEnabled(true);
				mTemplateButton.setEnabled(true);
				mSwitchButton.setEnabled(true);
				
				mSlidingPaneLayout.setLockPane(false);
				mSwitchButton.setLockSwitch(false);
				
				// consider the tutorial completed
				mDidShowTutorial = true;
			}

			@Override
			public void onTutorialNextStep(TutorialStep nextStep) 
			{
				// save a tutorial step in the progress
				// (but don't save if we go back to choose template)
				
				if(nextStep.tag != NailTutorialStep.CHOOSE_TEMPLATE)
				{
					mLastTutorialStep = mTutorialView.getCurrentStepIndex();
					
					if(nextStep.tag == NailTutorialStep.APPLY_ACCESSORY)
					{
						// set the showed tutorial flag here, so that the popup can
						// only be shown once
						mDidShowTutorial = true;
					}
				}
				
				// APPLY_ACCESSORY shows the sticker popup. CHOOSE_COLOR scrolls the row back to
				// the start after 100 ms, so that pointer offsets computed with the row at 0 land
				// on the intended nails.
				switch((NailTutorialStep)nextStep.tag)
				{
				case APPLY_ACCESSORY:
					mTutorialView.showPopup(applyPopup);
					break;
					
				case CHOOSE_COLOR:
					
					Runnable r = new Runnable()
					{
						@Override
						public void run() {
							
							// scroll back to the first nail before the pointer is placed
							Log.d(TAG,"smooth scrolling");
							mColorNailScroller.smoothScrollTo(0, 0);
						}
					};
					mColorNailScroller.postDelayed(r, 100);
					break;
				}
			}
		});
		
		// get references to important buttons for tutorial
		LabelledImageButton styleButton = (LabelledImageButton)mMainMenu.getChildAt(Menu.STYLE.ordinal());
		LabelledImageButton decorateButton = (LabelledImageButton)mMainMenu.getChildAt(Menu.DECORATE.ordinal());
		LabelledImageButton ringsButton = (LabelledImageButton)mMainMenu.getChildAt(Menu.RINGS.ordinal());
		
		// Offsets are measured from the scroller's center with the row scrolled to 0. With a 600
		// px scroller and 100 px thumbs, nail1offset is -300 + 100 - 50 = -250, and nail2offset is
		// -300 + 700 - 50 = 350.
		int nail1offset = // center on the first nail
						   (int)(mColorNailScroller.getWidth()*-1*0.5 // move back 1/2 the width of the scroller
						   		+ LayoutManager.productThumbWidth*1 // move to the end of the first nail
						   		- LayoutManager.productThumbWidth*0.5); // move back 1/2 the width of a nail thumb
		
		int nail2offset = // center on 7th nail
						   (int)(mColorNailScroller.getWidth()*-1*0.5 // move back 1/2 the width of the scroller
						   		+ LayoutManager.productThumbWidth*7 // move to the end of the 7th nail
						   		- LayoutManager.productThumbWidth*0.5); // move back 1/2 the width of a nail thumb
		
		// STEP 1: scroll through the color products

		TutorialStep scroll = mTutorialView.addStep();
		// Steps run in the order they are added: SCROLL, CHOOSE_COLOR, CHOOSE_TEMPLATE_BUTTON,
		// CHOOSE_TEMPLATE, CHOOSE_COLOR twice (the first nail again, then the seventh),
		// CHOOSE_STYLE_BUTTON, CHOOSE_LENGTH_OR_STYLE, CHOOSE_ACCESSORIES_BUTTONS,
		// CHOOSE_ACCESSORY and APPLY_ACCESSORY, eleven steps in all.
		scroll.tag = NailTutorialStep.SCROLL;
		scroll.instructions = getString(R.string.tutorial_instructions_scroll);
		scroll.pointToView = mColorNailScroller;
		scroll.pointerMotion = PointerMotion.SCROLL_HORIZONTAL;
		scroll.addDefaultSpotlight(mColorNailScroller, SpotlightView.DefaultSpotlightShape.RECTANGLE, 1f);

		// STEP 2: select a product, then tap select template

		TutorialStep chooseColor1 = mTutorialView.addStep();
		chooseColor1.tag = NailTutorialStep.CHOOSE_COLOR;
		chooseColor1.instructions = getString(R.string.tutorial_instructions_choose_color);
		chooseColor1.pointToView = mColorNailScroller;
		chooseColor1.offsetXY[0] = nail1offset;
		
		TutorialStep chooseTemplateButton = mTutorialView.addStep();
		chooseTemplateButton.tag = NailTutorialStep.CHOOSE_TEMPLATE_BUTTON;
		chooseTemplateButton.instructions = getString(R.string.tutorial_instructions_choose_template);
		chooseTemplateButton.pointToView = mTemplateButton;
		chooseTemplateButton.flashingViews.add(mTemplateButton);
		chooseTemplateButton.addDefaultSpotlight(mTemplateButton, SpotlightView.DefaultSpotlightShape.OVAL, 1.2f);

		// STEP 3: select a template
		
		TutorialStep chooseTemplate = mTutorialView.addStep();
		chooseTemplate.tag = NailTutorialStep.CHOOSE_TEMPLATE;
		chooseTemplate.instructions = getString(R.string.tutorial_instructions_choose_template);
		
		// Child 1 is the second template thumbnail, because loadTemplates adds one thumbnail per
		// template in plist order.
		View template = mTemplatePopupScrollContent.getChildAt(1);
		chooseTemplate.pointToView = template;
		chooseTemplate.addDefaultSpotlight(template, SpotlightView.DefaultSpotlightShape.OVAL, 1.2f);
		
		// STEP 4: select other colors products
		
		mTutorialView.addStep(chooseColor1);
		
		// Carries the same tag as chooseColor1, so any product tap advances it, whichever nail the
		// pointer shows.
		TutorialStep chooseColor2 = mTutorialView.addStep();
		chooseColor2.tag = NailTutorialStep.CHOOSE_COLOR;
		chooseColor2.instructions = getString(R.string.tutorial_instructions_choose_color);
		chooseColor2.pointToView = mColorNailScroller;
		chooseColor2.offsetXY[0] = nail2offset;

		// STEP 5: tap select style
		
		TutorialStep chooseStyle = mTutorialView.addStep();
		chooseStyle.tag = NailTutorialStep.CHOOSE_STYLE_BUTTON;
		chooseStyle.instructions = getString(R.string.tutorial_instructions_choose_style);
		chooseStyle.flashingViews.add(styleButton);
		
		// STEP 6: select nail length, or nail shape
		
		TutorialStep pickLengthOrStyle = mTutorialView.addStep();
		pickLengthOrStyle.tag = NailTutorialStep.CHOOSE_LENGTH_OR_STYLE;
		pickLengthOrStyle.instructions = getString(R.string.tutorial_instructions_pick_length_or_style);
		pickLengthOrStyle.flashingViews.add(mSecondaryMenuStyle);
		
		// STEP 7: try out accessories
		
		TutorialStep tryAccessories = mTutorialView.addStep();
		tryAccessories.tag = NailTutorialStep.CHOOSE_ACCESSORIES_BUTTONS;
		tryAccessories.instructions = getString(R.string.tutorial_instructions_try_gems_and_rings);
		tryAccessories.flashingViews.add(decorateButton);
		tryAccessories.flashingViews.add(ringsButton);
		
		// STEP 8: choose gems, rings
		
		TutorialStep chooseAccessory = mTutorialView.addStep();
		chooseAccessory.tag = NailTutorialStep.CHOOSE_ACCESSORY;
		chooseAccessory.instructions = getString(R.string.tutorial_instructions_try_gems_and_rings);
		chooseAccessory.enabledViews.add(decorateButton);
		chooseAccessory.enabledViews.add(ringsButton);
		
		// STEP 9: add gems, rings
		
		TutorialStep applyAccessory = mTutorialView.addStep();
		applyAccessory.tag = NailTutorialStep.APPLY_ACCESSORY;
		applyAccessory.instructions = getString(R.string.tutorial_instructions_try_gems_and_rings);
	}
	
	FrameLayout getTutorialPopup(String drawablePath)
	{
		// frame layout container:
		FrameLayout popup = new FrameLayout(this);
		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		popupParams.gravity = Gravity.CENTER;
		popup.setLayoutParams(popupParams);
		ViewUtils.setAlwaysConsumeTouch(popup);
		
		// popup image
		ImageView popupImage = new ImageView(this);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutManager.tutorialPopupWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		popupImage.setLayoutParams(imageParams);
		popupImage.setAdjustViewBounds(true);
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(drawablePath);
		dr.maxPixelCount = MemoryManager.getPixelCountForPhotoThumb();
		popupImage.setImageDrawable(dr);
		int drW = LayoutManager.tutorialPopupWidth;
		// The height follows the image's aspect ratio at the popup width. For example, a 400 x 300
		// image at a 600 px width gives drH = 300 * 1.5 = 450.
		int drH = (int)(dr.getIntrinsicHeight() * ((float)LayoutManager.tutorialPopupWidth / (float)dr.getIntrinsicWidth()));
		Log.d(TAG, "getTutorialPopup drawable WxH: " + drW + " x " + drH);
		
		// frame layout container for button:
		FrameLayout okContainer = new FrameLayout(this);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(drW, drH);
		// The transparent OK button fills the padded inner area of the image. With drW 600 and drH
		// 450, the padding is 270 at the top, 120 on each side and 67 at the bottom, which leaves
		// a 360 x 113 tap area.
		int padTop = (int)(drH * 0.60);
		int padLeftRight = (int)(drW *  0.20);
		int padBottom = (int)(drH * 0.15);
		okContainer.setLayoutParams(containerParams);
		okContainer.setPadding(padLeftRight, padTop, padLeftRight, padBottom);
		
		// button
		Button okButton = new Button(this);
		okButton.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		okButton.setLayoutParams(okParams);
		okButton.setBackgroundColor(Color.TRANSPARENT);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mTutorialView.closePopup();
			}
		});
		
		popup.addView(popupImage);
		popup.addView(okContainer);
		
		okContainer.addView(okButton);
		
		return popup;
	}
	
	/*
	 * This just sets up the new photo calls,
	 * not actually calling them
	 */
	void setupNewPhotoManager()
	{
		// Only created and registered here. The gallery flow starts from the album choice in
		// onPhotoButtonClicked.
		mNewPhotoManager = new NewPhotoManager(this,this);
		this.getSignals().registerAll(mNewPhotoManager);
	}
	
	/***
	 * Initializes the top menu buttons
	 */
	void setupTopMenu()
	{
		mTopMenu = (RelativeLayout)findViewById(R.id.top_menu_container);
		mTopMenu.getLayoutParams().height = LayoutManager.topMenuHeight;
		mTopMenu.setPadding(LayoutManager.topMenuPadX,
							LayoutManager.topMenuPadY,
							LayoutManager.topMenuPadX,
							LayoutManager.topMenuPadY);
		
		// side panel
		mSideMenuButton = (ImageButton)findViewById(R.id.side_menu_button);
		mSideMenuButton.getLayoutParams().width = LayoutManager.topMenuButtonWidth;
		mSideMenuButton.setPadding(LayoutManager.topMenuButtonPad,
									0,
									LayoutManager.topMenuButtonPad,
									0);
		mSideMenuButton.setBackgroundColor(Color.TRANSPARENT);
		mSideMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ReloadableBitmapDrawable sideDr = new ReloadableBitmapDrawable("asset://libs/TopBar/side_panel.svg");
		sideDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
		// The disabled paint tints the icon with the disabled color, which is what shows while the
		// tutorial disables the top menu.
		sideDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_ATOP));
		sideDr.setHasState(true);
		mSideMenuButton.setImageDrawable(sideDr);
		mSideMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(mSlidingPaneLayout.isOpen())
				{
					mSlidingPaneLayout.closePane();
				}
				else
				{
					mSlidingPaneLayout.openPane();
				}
			}
		});
		
		// share photo
		ImageButton share = (ImageButton)findViewById(R.id.share_button);
		share.getLayoutParams().width = LayoutManager.topMenuButtonWidth;
		share.setPadding(LayoutManager.topMenuButtonPad,0, LayoutManager.topMenuButtonPad,0);
		share.setBackgroundColor(Color.TRANSPARENT);
		share.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ReloadableBitmapDrawable shareDr = new ReloadableBitmapDrawable("asset://libs/TopBar/share.svg");
		shareDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
		shareDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_ATOP));
		shareDr.setHasState(true);
		share.setImageDrawable(shareDr);
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onShareClicked();
			}
		});
	}
	
	void setupBottomMenu() 
	{
		// get new menu items
		mMainMenu = (LinearLayout)findViewById(R.id.main_bottom_menu_container);
		mMainMenu.getLayoutParams().height = LayoutManager.mainBottomMenuHeight;
		mMainMenu.setPadding(LayoutManager.mainBottomMenuPadX,
				LayoutManager.mainBottomMenuPadY,
				LayoutManager.mainBottomMenuPadX,
				LayoutManager.mainBottomMenuPadY);
		
		mSecondaryMenu = (FrameLayout)findViewById(R.id.secondary_bottom_menu_container);
		mSecondaryMenu.getLayoutParams().height = LayoutManager.secondaryBottomMenuHeight;
		mSecondaryMenu.setPadding(LayoutManager.secondaryBottomMenuPadX,
								  LayoutManager.secondaryBottomMenuPadY,
								  LayoutManager.secondaryBottomMenuPadX,
								  LayoutManager.secondaryBottomMenuPadY);
		
		mTertiaryMenu = (RelativeLayout)findViewById(R.id.tertiary_bottom_menu_container);
		mTertiaryMenu.getLayoutParams().height = LayoutManager.tertiaryBottomMenuHeight;
		mTertiaryMenu.setPadding(LayoutManager.tertiaryBottomMenuPadX,
								 LayoutManager.tertiaryBottomMenuPadY,
								 LayoutManager.tertiaryBottomMenuPadX,
								 LayoutManager.tertiaryBottomMenuPadY);
		
		// load view items
		LabelledImageButton color = getMenuButton("asset://libs/BottomBar/colour.svg",
				  								  getString(R.string.bottom_menu_color),
				  								  Color.WHITE,
				  								  Color.DKGRAY,
				  								  Color.WHITE,
				  								  getResources().getColor(R.color.button_disabled_color),
				  								  LayoutManager.mainBottomMenuButtonOutsidePad,
				  								  LayoutManager.mainBottomMenuButtonInsidePad,
				  								  new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity.this.goToMenu(Menu.COLOR);
				FlurryTracking.mainMenuSelected("Color");
			}
		});
		
		LabelledImageButton custom = getMenuButton("asset://libs/BottomBar/custom.svg",
				getString(R.string.bottom_menu_custom),
				Color.WHITE,
				Color.DKGRAY,
				Color.WHITE,
				getResources().getColor(R.color.button_disabled_color),
				LayoutManager.mainBottomMenuButtonOutsidePad,
				LayoutManager.mainBottomMenuButtonInsidePad,
				new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Without premium, the first use is a trial: a dialog explains it and the maker
				// still opens. mCustomNailFreeTrial is cleared only when a nail is actually saved,
				// so cancelling keeps the trial. After that, the premium popup shows instead.
				if(isPremium())
				{
					MainActivity.this.goToMenu(Menu.CUSTOM);
				}
				else
				{
					if(MainActivity.this.mCustomNailFreeTrial)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(R.string.create_nail_trial_title);
						alert.setMessage(R.string.create_nail_trial_message);
						alert.setPositiveButton(R.string.create_nail_trial_try_it, null);
						alert.show();
						
						MainActivity.this.goToMenu(Menu.CUSTOM);
					}
					else
					{
						showPremiumPopup();
					}
				}
				FlurryTracking.mainMenuSelected("Custom");
			}
		});
		
		LabelledImageButton style = getMenuButton("asset://libs/BottomBar/style.svg",
				getString(R.string.bottom_menu_style),
				Color.WHITE,
				Color.DKGRAY,
				Color.WHITE,
				getResources().getColor(R.color.button_disabled_color),
				LayoutManager.mainBottomMenuButtonOutsidePad,
				LayoutManager.mainBottomMenuButtonInsidePad,
				new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity.this.goToMenu(Menu.STYLE);
				// The menu is switched before the tutorial advances, so the following
				// length-or-shape step finds the style menu already open.
				MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_STYLE_BUTTON);
				FlurryTracking.mainMenuSelected("Style");
			}
		});
		
		LabelledImageButton decorate = getMenuButton("asset://libs/BottomBar/decorate.svg", 
									getString(R.string.bottom_menu_decorate),
									Color.WHITE,
									Color.DKGRAY,
									Color.WHITE,
									getResources().getColor(R.color.button_disabled_color),
									LayoutManager.mainBottomMenuButtonOutsidePad,
									LayoutManager.mainBottomMenuButtonInsidePad,
									new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity.this.goToMenu(Menu.DECORATE);
				MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_ACCESSORIES_BUTTONS);
				FlurryTracking.mainMenuSelected("Decorate");
			}
		});
		
		LabelledImageButton rings = getMenuButton("asset://libs/BottomBar/rings.svg", 
								getString(R.string.bottom_menu_rings),
								Color.WHITE,
								Color.DKGRAY,
								Color.WHITE,
								getResources().getColor(R.color.button_disabled_color),
								LayoutManager.mainBottomMenuButtonOutsidePad,
								LayoutManager.mainBottomMenuButtonInsidePad,
								new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity.this.goToMenu(Menu.RINGS);
				MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_ACCESSORIES_BUTTONS);
				FlurryTracking.mainMenuSelected("Rings");
			}
		});
		
		// The order of these additions must match the Menu enum, because setupTutorial looks the
		// buttons up by ordinal.
		mMainMenu.addView(color);
		mMainMenu.addView(custom);
		mMainMenu.addView(style);
		mMainMenu.addView(decorate);
		mMainMenu.addView(rings);
		
		setupColorMenu();
		setupStyleMenu();
		setupDecorateMenu();
		setupRingsMenu();
	}
	
	void setupColorMenu()
	{
		mSecondaryMenuColor = new LinearLayout(this);
		mSecondaryMenuColor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// match button
		mMatchButton = getMenuButton("asset://libs/ShadeMatch/match.svg", 
									 getString(R.string.bottom_menu_match),
									 Color.BLACK,
									 Color.WHITE, 
									 Color.MAGENTA,
									 getResources().getColor(R.color.button_disabled_color),
									 LayoutManager.secondaryBottomMenuButtonOutsidePad,
									 LayoutManager.secondaryBottomMenuButtonInsidePad,
									 new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The match button toggles. When selected it clears the sort; otherwise it opens
				// whichever match view setupMatchColorView kept.
				if(mMatchButton.isSelected())
				{
					clearMatch();
				}
				else
				{
					if(mMatchColorPickerView != null)
						mMatchColorPickerView.show();
					else if(mMatchColorView != null)
						mMatchColorView.show();
				}
			}
		});
		
		// nail colors
		mColorNailContent = new LinearLayout(this);
		mColorNailContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mColorNailContent.setOrientation(LinearLayout.HORIZONTAL);
		mColorNailScroller = new HorizontalScrollView(this);
		// Weight 5 beside the match button's weight 1 gives the scroller 5/6 of the row, for
		// example 500 of 600 px.
		mColorNailScroller.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,5));
		mColorNailScroller.addView(mColorNailContent);
		
		// loadNailProducts also loads custom nails, whose buttons go into mColorNailContent, so
		// the row must exist first.
		loadNailProducts();
		
		mSecondaryMenuColor.addView(mMatchButton);
		mSecondaryMenuColor.addView(mColorNailScroller);
		
		mSecondaryMenu.addView(mSecondaryMenuColor);

		// template button
		mTemplateButton = (Button)findViewById(R.id.template_button);
		mTemplateButton.getLayoutParams().width = LayoutManager.tertiaryTemplateButtonWidth;
		
		ReloadableBitmapDrawable templateDr = new ReloadableBitmapDrawable("asset://libs/SecondaryMenu/shortDropDown.png");
		templateDr.setHasState(true);
		templateDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(Color.argb(127,0,0,0), PorterDuff.Mode.SRC_ATOP));
		ViewUtils.setBackgroundDrawable(mTemplateButton, templateDr);
		
		mTemplateButton.setText(R.string.bottom_menu_template);
		mTemplateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.tertiaryTemplateTextSize);
		mTemplateButton.setTypeface(FontUtils.getHeroTypeFace());
		mTemplateButton.setPadding(0, 0, (int)(LayoutManager.tertiaryTemplateButtonWidth*0.2), 0);
		mTemplateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(mTemplatePopupContainer.isShown())
					mTemplatePopupContainer.setVisibility(View.GONE);
				else
				{
					mTemplatePopupContainer.setVisibility(View.VISIBLE);
					
					// While the tutorial runs, the template-button step advances only after the
					// popup has been laid out, so the following step can point at a measured
					// thumbnail.
					if(mTutorialView != null && mTutorialView.isShowing())
					{
						mTemplatePopupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() 
							{
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
									mTemplatePopupContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								else
									mTemplatePopupContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						    
								goToNextIfTagged(NailTutorialStep.CHOOSE_TEMPLATE_BUTTON);
							}
						});
					
						
					}
				}
			}
		});
		
		// switch button
		mSwitchButton = (SwitchView)findViewById(R.id.switch_button);
		mSwitchButton.getLayoutParams().width = LayoutManager.tertiarySwitchButtonWidth;
		mSwitchButton.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener()
		{
			@Override
			public void onSwitchChanged(SwitchView caller, boolean on, boolean isUserChange) 
			{
				if(isUserChange)
				{
					if(on)
					{
						// The first user switch to single-nail mode shows the pick-nail popup
						// once, and only when no tutorial is running. mDidSwitch is set even when
						// the popup is not shown.
						if(!mDidSwitch)
						{
							mDidSwitch = true;
							FrameLayout pickNailPopup = MainActivity.this.getTutorialPopup("asset://libs/Tutorial/pick_nail_popup.png");
							
							// show the popup only when the tutorial
							// isn't currently running
							if(mTutorialView != null && !mTutorialView.isShowing())
							{
								// clear tutorial from existing popup
								mTutorialView.clearAll();
								mTutorialView.setVisibility(View.VISIBLE);
								
								// show first nail popup
								mTutorialView.showPopup(pickNailPopup);
							}
						}
						// Turning the switch on restores the last single-nail mode the hand used.
						// Turning it off paints all nails at once.
						onPaintModeSelected(mHandView.getLastSinglePaintMode());
					}
					else
					{
						onPaintModeSelected(PaintMode.ALL);
					}
				}
			}
		});
	}
	
	void setupStyleMenu()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSecondaryMenuStyle = (LinearLayout) inflater.inflate(R.layout.style_menu, null);

		TextView lengthLabel = (TextView)mSecondaryMenuStyle.findViewById(R.id.style_length_label);
		lengthLabel.setTypeface(FontUtils.getHeroTypeFace());
		lengthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.styleTextSize);
		TextView shapeLabel = (TextView)mSecondaryMenuStyle.findViewById(R.id.style_shape_label);
		shapeLabel.setTypeface(FontUtils.getHeroTypeFace());
		shapeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.styleTextSize);
		
		// load length buttons
		mLengthButtonContainer = (LinearLayout)mSecondaryMenuStyle.findViewById(R.id.style_length_button_container);
		mLengthButtonContainer.setGravity(Gravity.BOTTOM);
		
		// Each button carries its NailLength as its tag. setNailLength compares those tags to
		// choose the selected one, so every child of this container must carry one.
		for (NailLength nailLength : Hand.NailLength.values()) 
		{
			ImageButton lengthBtn = ViewUtility.getImageButton(nailLength.iconFilePath);
            
            LinearLayout.LayoutParams lengthParams = new LinearLayout.LayoutParams(LayoutManager.styleButtonWidth, LayoutManager.styleButtonHeight);
            lengthBtn.setLayoutParams(lengthParams);
            lengthBtn.setPadding(LayoutManager.styleButtonLeftRightPadding, 0, LayoutManager.styleButtonLeftRightPadding, 0);
            
            lengthBtn.setTag(nailLength);
            lengthBtn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	setNailLength((NailLength)v.getTag());
                	MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_LENGTH_OR_STYLE);
                }
            });
            mLengthButtonContainer.addView(lengthBtn);
        }
		
        mShapeButtonContainer = (LinearLayout)mSecondaryMenuStyle.findViewById(R.id.style_shape_button_container);
        mShapeButtonContainer.setGravity(Gravity.BOTTOM);
        
        // use this to position buttons in right order
        int[] shapeBtnMenuPosition = {0, 0, 1, 2};

        // Each shape is inserted at the position listed for its ordinal. Tracing {0, 0, 1, 2}: s0
        // at 0 gives [s0], s1 at 0 gives [s1, s0], s2 at 1 gives [s1, s2, s0], and s3 at 2 gives
        // [s1, s2, s3, s0].
        for (NailShape shape : Hand.NailShape.values()) 
        {
            ImageButton shapeBtn = ViewUtility.getImageButton(shape.iconFilePath);
            shapeBtn.setTag(shape);

            LinearLayout.LayoutParams shapeParams = new LinearLayout.LayoutParams(LayoutManager.styleButtonWidth, LayoutManager.styleButtonHeight);
            shapeBtn.setLayoutParams(shapeParams);
            shapeBtn.setPadding(LayoutManager.styleButtonLeftRightPadding, 0, LayoutManager.styleButtonLeftRightPadding, 0);
            
            shapeBtn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	setNailShape((NailShape)v.getTag());
                	MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_LENGTH_OR_STYLE);
                }
            });
            
            mShapeButtonContainer.addView(shapeBtn,shapeBtnMenuPosition[shape.ordinal()]);
        }
	}
	
	void setupDecorateMenu()
	{
		// gems menu
		mSecondaryMenuDecorate = new HorizontalScrollView(this);
		mSecondaryMenuDecorate.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		mDecorateContent = new LinearLayout(this);
		mDecorateContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		loadGems();
		
		mSecondaryMenuDecorate.addView(mDecorateContent);
		
		ReloadableBitmapDrawable.makeScrollReloadable(mSecondaryMenuDecorate, true);
	}
	
	void setupRingsMenu()
	{
		// rings menu
		mSecondaryMenuRings = new HorizontalScrollView(this);
		mSecondaryMenuRings.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		mRingContent = new LinearLayout(this);
		mRingContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		loadRings();
		
		mSecondaryMenuRings.addView(mRingContent);
		
		ReloadableBitmapDrawable.makeScrollReloadable(mSecondaryMenuRings, true);
	}
	
	void setupTemplatePopup()
	{
		mTemplatePopupContainer = (FrameLayout)findViewById(R.id.template_popup_container);
		mTemplatePopupScroller = (ScrollView)findViewById(R.id.template_popup_scroll_view);
		mTemplatePopupScrollContent = (LinearLayout)findViewById(R.id.template_popup_scroll_content);
		mTemplatePopupContainer.getLayoutParams().width = LayoutManager.templatePopupWidth;
		mTemplatePopupContainer.getLayoutParams().height = LayoutManager.templatePopupHeight;
		((ViewGroup.MarginLayoutParams)mTemplatePopupContainer.getLayoutParams()).leftMargin = LayoutManager.tertiaryBottomMenuHeight;
		mTemplatePopupContainer.setPadding(0, LayoutManager.templatePopupTopPad, 0, LayoutManager.templatePopupBottomPad);
		ReloadableBitmapDrawable bg = new ReloadableBitmapDrawable("asset://libs/popbackground.png");
		ViewUtils.setBackgroundDrawable(mTemplatePopupContainer, bg);
		ViewUtils.disableScrollEdgeFading(mTemplatePopupScroller);
		
		loadTemplates();
	}
	
	LabelledImageButton getMenuButton(String assetPath, String text, int defaultColor, int pressColor, int selectColor, int disableColor,
									  int viewPadding, int imagePadding, View.OnClickListener clickListener)
	{
		LabelledImageButton button = new LabelledImageButton(this);
		
		// Width 0 with weight 1 splits a row evenly. The five main buttons each take a fifth, and
		// the match button shares its row with the weight-5 scroller.
		button.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
		button.setPadding(viewPadding,viewPadding,viewPadding,viewPadding);
		button.setImage(assetPath,-1,defaultColor,pressColor,selectColor);
		button.setImageDisableColor(disableColor);
		button.setImagePadding(imagePadding,imagePadding,imagePadding,imagePadding);
		button.setText(text,FontUtils.getHeroTypeFace(),Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		button.setTextColors(defaultColor,pressColor,selectColor);
		button.setOnClickListener(clickListener);
		
		return button;
	}
	
	void loadNailProducts()
	{
		mNailColoring = new NailColoring();

		mCustomProducts = new ArrayList<NailProduct>();
		
		loadCustomNails();
		
		mNailProducts = new ArrayList<NailProduct>();
		ArrayList<Object> nails = PListParser.parseToArray("asset://libs/Products/Products.plist");
		
		int size = nails.size();
		for(int i = 0; i < size; i++)
		{
			// Each plist entry is a list of four strings: the name, the color as "r g b" or "nil",
			// a pattern file or "nil", and an image file or "nil".
			ArrayList<Object> data = (ArrayList<Object>)nails.get(i);
			
			NailProduct product = new NailProduct();
			product.index = i;
			product.isCustomProduct = false;
			product.name = (String)data.get(0);
			
			//get average color
			String colorStr = (String)data.get(1);
			// "nil" gives a transparent color and leaves avgColor unset. Otherwise the three
			// space-separated channels, such as "255 128 0", become Color.rgb(255, 128, 0) and
			// also serve as the average color.
			if(colorStr.equalsIgnoreCase("nil"))
				product.color = Color.TRANSPARENT;
			else
			{
				String[] temp = colorStr.split(" ");
				product.color = Color.rgb(Integer.parseInt(temp[0]),
										  Integer.parseInt(temp[1]),
										  Integer.parseInt(temp[2]));
				product.avgColor = product.color;
			}
			
			//get pattern
			String patternStr = (String)data.get(2);
			if(patternStr.equalsIgnoreCase("nil"))
				product.patternFilename = null;
			else
				product.patternFilename = patternStr;
			
			//get image file
			String imageStr = (String)data.get(3);
			if(imageStr.equalsIgnoreCase("nil"))
				product.imageFilename = null;
			else
				product.imageFilename = imageStr;
			
			//make some of the products locked
			product.isLocked = ((i % 3) == 2 && !isPremium());
			
			// Under the lock rule above, indices 2, 5, 8 and every third index after them are
			// locked without premium.
			mNailProducts.add(product);
		}
		
		// The loader starts here on the first build, and later restarts come from onResume.
		if(!didLoadFakeNailImages)
			loadFakeNailImages();
	}
	
	void loadFakeNailImages()
	{
		Log.d(TAG, "start loading fake nails");
		mLoadPresetNailTask = new LoadPresetNailTask();
		mLoadPresetNailTask.setDelegate(new LoadPresetNailTask.Delegate()
		{
			@Override
			public void onFakeNailImageCreated(NailProduct product) 
			{
				addFakeNailButton(product);
			}

			@Override
			public void onFinishedLoading() {
				ReloadableBitmapDrawable.makeScrollReloadable(mColorNailScroller, true);
				didLoadFakeNailImages = true;
			}
			
		});
		Log.d(TAG, "LoadPresetNailTask: executing task...");
		// Each generated image comes back through onFakeNailImageCreated, which adds a button.
		// Completion marks the load as done and makes the row reloadable.
		mLoadPresetNailTask.execute(mNailProducts);
	}
	
	void stopLoadingFakeNailImages()
	{
		Log.d(TAG, "stop loading fake nails");
		if(mLoadPresetNailTask != null)
		{
			// cancel(false) does not interrupt work that is already running. The delegate is
			// cleared and the reference dropped, so the next start creates a fresh task.
			mLoadPresetNailTask.cancel(false);
			mLoadPresetNailTask.setDelegate(null);
			mLoadPresetNailTask = null;
		}
	}
	
	void addFakeNailButton(final NailProduct product)
	{
		// Product objects serve as button tags, so a restarted loader that reports an already
		// added product adds nothing.
		if(mColorNailContent.findViewWithTag(product) != null) return;
		final AddonImageButton nailButton = new AddonImageButton(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutManager.productThumbWidth, LayoutManager.productThumbHeight);
		params.gravity = Gravity.CENTER;
		nailButton.setLayoutParams(params);
		nailButton.setPadding(LayoutManager.productThumbPadding, LayoutManager.productThumbPadding,
							  LayoutManager.productThumbPadding, LayoutManager.productThumbPadding);
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(product.nailImageFile);
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(Color.argb(127,0,0,0), PorterDuff.Mode.SRC_ATOP));
		nailButton.setImage(dr, false /*don't set scale type*/, new AddonImageButton.OnClickListener()
		{
			@Override
			public void onClick(AddonImageButton caller,
					View viewClicked, boolean locked) 
			{
				if(shouldShowPremium(locked))
					showPremiumPopup();
				else
				{
					if(!isPremium())
					{
						// Locked products show the premium popup and are not counted. Only taps
						// that select a product advance the counter.
						if(mNailClickCount == SHOW_ADS_NAIL_CLICK_NUM)
						{
							mAdmobInterstitial.showInterstitial();
							mNailClickCount = 0;
						}
						else
						{
							mNailClickCount++;
						}
					}
					
					onNailProductSelected(product);
				}
			}
		});
		nailButton.setTag(product);
		
		if(product.isLocked)
			nailButton.addLock();
		
		mColorNailContent.addView(nailButton);	
	}
	
	void loadCustomNails()
	{
		// load the existing bitmaps as nails, with delete buttons and everything
		File defaultDir = FilePaths.getDefaultSaveDirectory();
		File saveDir = new File(defaultDir, CUSTOM_NAIL_FILENAME_KEYWORD);
		if(!saveDir.exists())
			saveDir.mkdir();
		// listFiles gives no guaranteed order. Each custom product is inserted at the front of the
		// row, so the last file processed shows first, and all custom buttons come before the
		// preset buttons that are appended afterwards.
		File[] files = saveDir.listFiles();
		
		if(files == null || files.length == 0)
		{
			return;
		}
		
		for(int i=0; i<files.length; i++)
		{	
			Bitmap customPattern;
			try {
				
				// Files that fail to decode or exhaust memory are skipped, and memory failures are
				// reported to MemoryManager.
				customPattern = BitmapUtils.decode(files[i], Bitmap.Config.ARGB_8888, true, MemoryManager.getDefaultPixelCount());
				
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			} catch (OutOfMemoryError e) {
				MemoryManager.onOutOfMemoryDetected(true);
				continue;
			}
			
			String customPatternFilename = files[i].getAbsolutePath();
			
			// The id comes from the number after the last underscore in the file name. It becomes
			// the product index and the key for the cached nail image.
			int customNailId = getCustomNailId(customPatternFilename);
			createCustomNailProduct(customPattern,customNailId,customPatternFilename);	
		}
	}
	
	void loadTemplates()
	{
		mNailTemplates = new ArrayList<NailTemplate>();
		ArrayList<Object> plist = PListParser.parseToArray("asset://libs/NailTemplates/nailtemplates.plist");
		
		int size = plist.size();
		for(int i = 0; i < size; i+=2) // each template has a name and object parsed, meaning 2 entries / template
		{
			ArrayList<Object> data = (ArrayList<Object>)plist.get(i+1); // get the second entry (array)
			
			final NailTemplate template = new NailTemplate();
			template.name = (String)data.get(1);
			template.numberOfLayers = (Integer)data.get(3);
			
			// A template with n layers has n - 1 layer files at data indices 5, 7, 9 and so on.
			// With 3 layers these are data[5] and data[7]. A one-layer template leaves
			// layerFilenames null.
			int numMask = template.numberOfLayers - 1;
			for(int j = 0; j < numMask; j++)
			{
				if(template.layerFilenames == null)
					template.layerFilenames = new String[numMask];
				
				template.layerFilenames[j] = (String)data.get(5 + j*2); // layer filenames are iterated
			}
			
			template.thumbFilename = (String)data.get(data.size()-1); // get the last entry for the thumb mask
			mNailTemplates.add(template);
			
			AddonImageButton thumb = new AddonImageButton(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutManager.templateThumbWidth, LayoutManager.templateThumbHeight);
			params.gravity = Gravity.CENTER;
			thumb.setLayoutParams(params);
			thumb.setPadding(LayoutManager.templateThumbPadding, LayoutManager.templateThumbPadding,
							  LayoutManager.templateThumbPadding, LayoutManager.templateThumbPadding);
			ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable("asset://libs/NailTemplates/"+template.thumbFilename);
			dr.maxPixelCount = MemoryManager.getPixelCountForPhotoThumb();
			dr.setHasState(true);
			dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(Color.argb(127,0,0,0), PorterDuff.Mode.SRC_ATOP));
			thumb.setImage(dr, false /*don't set scale type*/, new AddonImageButton.OnClickListener()
			{
				@Override
				public void onClick(AddonImageButton caller,
						View viewClicked, boolean locked) 
				{
					if(shouldShowPremium(locked))
						showPremiumPopup();
					else
						onNailTemplateSelected(template);
				}
			});
			
			// premium lock on all templates after the first three
			boolean isLocked = (i > 5);
			// i counts plist entries at two per template, so i > 5 locks every template from the
			// fourth one (i = 6) onward.
			if(isLocked && !isPremium())
				thumb.addLock();
			
			mTemplatePopupScrollContent.addView(thumb);
		}
		
		ReloadableBitmapDrawable.makeScrollReloadable(mTemplatePopupScrollContent,true);
	}
	
	void loadGems()
	{
		ArrayList<Object> plist = PListParser.parseToArray("asset://libs/Gems/gems.plist");
		int i = 0;
		for(Object item : plist)
		{
			ArrayList<String> data = (ArrayList<String>)item;
			String name = data.get(0);
			String iconFilePath = "asset://libs/Gems/" + name + "_thumb.png";
			String imageFilePath = "asset://libs/Gems/" + name + ".png";
			// (i + 1) % 3 == 0 makes entries 2, 5, 8 and so on free, and the rest are locked
			// without premium.
			boolean isLocked = (!isPremium() && ((i + 1) % 3) != 0 ); // every third gem entry is free
			AddonImageButton.OnClickListener listener = new AddonImageButton.OnClickListener()
			{
				@Override
				public void onClick(AddonImageButton caller, View viewClicked, boolean locked) 
				{
					if(shouldShowPremium(locked))
						showPremiumPopup();
					else
					{
						// setAddon loads the full image for this button and puts the hand into
						// accessory mode, and only then does the tutorial advance.
						MainActivity.this.setAddon(caller);
						MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_ACCESSORY);
					}
				}
			};
			AddonImageButton imageButton = getAddonImageButton(iconFilePath, imageFilePath, AccessoryType.GEM, isLocked, listener);
			mDecorateContent.addView(imageButton);
			i++;
		}
	}
	
	void loadRings()
	{
		ArrayList<Object> plist = PListParser.parseToArray("asset://libs/Rings/addon_rings.plist");
		int i = 0;
		for(Object item : plist)
		{
			ArrayList<String> data = (ArrayList<String>)item;
			String name = data.get(0);
			String iconFilePath = "asset://libs/Rings/" + name + "_thumb.png";
			String imageFilePath = "asset://libs/Rings/" + name + ".png";
			boolean isLocked = (!isPremium() && ((i + 1) % 3) != 0 ); // every third ring entry is free
			AddonImageButton.OnClickListener listener = new AddonImageButton.OnClickListener()
			{
				@Override
				public void onClick(AddonImageButton caller, View viewClicked, boolean locked) 
				{
					if(shouldShowPremium(locked))
						showPremiumPopup();
					else
					{
						MainActivity.this.setAddon(caller);
						MainActivity.this.goToNextIfTagged(NailTutorialStep.CHOOSE_ACCESSORY); // tutorial
					}
				}
			};
			AddonImageButton imageButton = getAddonImageButton(iconFilePath, imageFilePath, AccessoryType.RING, isLocked, listener);
			mRingContent.addView(imageButton);
			i++;
		}
	}
	
	/**
	 * The full image path and the accessory type are stored as tags. setAddon reads them back when
	 * the button is chosen, and also when goToMenu re-selects the last one.
	 */
	AddonImageButton getAddonImageButton(String iconFilePath, Object imageTag, Object typeTag, boolean isLocked, AddonImageButton.OnClickListener listener)
	{
		AddonImageButton imageButton = new AddonImageButton(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutManager.addonButtonWidth, LayoutManager.addonButtonHeight);
		params.gravity = Gravity.CENTER;
		imageButton.setLayoutParams(params);
		imageButton.setPadding(LayoutManager.addonButtonPadding, LayoutManager.addonButtonPadding,
				LayoutManager.addonButtonPadding, LayoutManager.addonButtonPadding);
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(iconFilePath);
		dr.maxPixelCount = MemoryManager.getPixelCountForAddon();
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.button_pressed_color), PorterDuff.Mode.SRC_ATOP));
		imageButton.setTag(R.id.TAG_IMAGE_SOURCE_ID, imageTag);
		imageButton.setTag(R.id.TAG_ADDON_TYPE_ID, typeTag);
		imageButton.setImage(dr, false, listener);
		if(isLocked)
			imageButton.addLock();
		return imageButton;
	}
	
	void goToMenu(Menu menu)
	{
		// An unchanged menu is ignored, so repeated taps do nothing. CUSTOM is the exception: it
		// is stored as COLOR, so it never equals mCurMenu.
		if(mCurMenu != menu)
		{
			mTemplatePopupContainer.setVisibility(View.GONE);
			mTertiaryMenu.setVisibility(View.GONE);
			// Each secondary menu view is created once during setup and swapped in and out of
			// mSecondaryMenu here.
			mSecondaryMenu.removeAllViews();
			
			switch(menu)
			{
				case COLOR:
					// necessary for switch button to work
					mHandView.setNailMode();
					
					mTertiaryMenu.setVisibility(View.VISIBLE);
					
					mSecondaryMenu.addView(mSecondaryMenuColor);
					break;
					
				case CUSTOM:
					menu = Menu.COLOR;	// set state to color menu
					
					// do not go to a custom menu since there is none
					// necessary for switch button to work
					mHandView.setNailMode();
					
					mTertiaryMenu.setVisibility(View.VISIBLE);
					
					mSecondaryMenu.addView(mSecondaryMenuColor);
					mCustomNailMaker.show();
					break;
					
				case STYLE:
					mHandView.setNailMode();
					
					mSecondaryMenu.addView(mSecondaryMenuStyle);
					break;
					
				case DECORATE:
					// Re-selecting the last addon puts the hand back into accessory mode with that
					// image. If none has been chosen yet, setAddon does nothing and the hand keeps
					// its current mode.
					mSecondaryMenu.addView(mSecondaryMenuDecorate);
					
					// reset selected and un-selected view colors
					setAddon((AddonImageButton)mLastSelectedAddon);
					
					break;
					
				case RINGS:	
					mSecondaryMenu.addView(mSecondaryMenuRings);
					
					// reset selected and un-selected view colors
					setAddon((AddonImageButton)mLastSelectedAddon);
					
					break;
			}
			
			mCurMenu = menu;
		}
	}
	
	void updateProductsUsedDisplay()
	{
		/***
		 * Update the products used scroll view
		 */
		Hand hand = mHandView.getHand();
		mProductsUsedDisplay.clearProductPages();
		for(int i = 0; i < Hand.NUMBER_OF_NAILS; i++)
		{
			Nail nail = hand.getNailAt(i);
			NailProduct[] products = nail.getNailProducts();
			for(int j = 0; j < products.length; j++)
			{
				NailProduct product = products[j];
				if(product != null && product.index > -1)
				{
					mProductsUsedDisplay.addProductPage(product);
				}
			}
		}
	}
	
	void updateColorSelectedView()
	{
		LinearLayout colors = (LinearLayout) findViewById(R.id.selected_color_container);
		Nail nail = mHandView.getHand().getCurrentNail();
		NailProduct[] products = nail.getNailProducts();
		int curProductIndex = nail.getCurrentNailProductIndex();
		
		int numProducts = products.length, numViews = colors.getChildCount();
		// Adds or removes image views until there is one per product slot of the current nail.
		// Removal drops the last view, and new views share the same size and margins.
		while(numProducts != numViews)
		{
			if(numProducts < numViews)
				colors.removeViewAt(numViews-1);
			else
			{
				ImageView image = new ImageView(this);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutManager.tertiarySelectedColorWidth,LayoutManager.tertiarySelectedColorWidth);
				params.leftMargin = LayoutManager.tertiarySelectedColorPad;
				params.rightMargin = LayoutManager.tertiarySelectedColorPad;
				
				image.setLayoutParams(params);
				image.setPadding(0, 0, 0, 0);
				
				colors.addView(image);
			}
			numViews = colors.getChildCount();
		}
		
		// Slots are labelled by position, so slot 0 is A and slot 4 is E.
		String[] letters = {"A","B","C","D","E"};
		for(int i = 0; i < numViews; i++)
		{
			ImageView view = (ImageView)colors.getChildAt(i);
			Drawable dr = view.getDrawable();
			ColorSelectedDrawable color = null;
			if(dr != null && dr instanceof ColorSelectedDrawable)
				color = (ColorSelectedDrawable)dr;
			
			if(color == null)
			{
				color = new ColorSelectedDrawable();
				view.setImageDrawable(color);
			}
			
			NailProduct product = products[i];
			// Pattern products show the decoded pattern. Custom patterns are read from their file
			// path, presets from the asset folder, and a failed decode falls back to the average
			// color.
			if(product.patternFilename != null)
			{
				Bitmap bmp = null;
				try {
					
					if(product.isCustomProduct)
						bmp = BitmapUtils.decode(product.patternFilename, Bitmap.Config.RGB_565, false, -1);
					else
						bmp =BitmapUtils.decode("asset://libs/Products/ProductPatterns/" + product.patternFilename, Bitmap.Config.RGB_565, false, -1);
				} 
				catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(bmp == null)
					color.setColor(product.avgColor);
				else
					color.setColorBitmap(bmp);
			}
			else
			{
				color.setColor(product.color);
			}
			
			color.setText(letters[i]);
			// The label uses the inverse of the average color for contrast with the swatch; for
			// example, (200, 50, 0) gives (55, 205, 255).
			int r = Color.red(product.avgColor);
			int g = Color.green(product.avgColor);
			int b = Color.blue(product.avgColor);
			color.setTextColor(Color.rgb(255-r,255-g,255-b));
			
			if(i == curProductIndex)
			{
				view.setSelected(true);
			}
			else
			{
				view.setSelected(false);
			}	
		}
	}
	
	void onNailTemplateSelected(NailTemplate template)
	{
		// The state is saved for undo before the template changes, so one undo restores the
		// previous look.
		mHandView.saveForUndo();
		
		Hand hand = mHandView.getHand();
		hand.setNailTemplate(template);
		
		boolean addWhite = false;
		boolean addGray = false;
		boolean addBlack = false;
		
		int numLayers = template.numberOfLayers;
		// Each layer gets a placeholder product. One layer gives white; two give white then black;
		// three give white, gray and black; any other count adds none.
		if(numLayers == 1)
		{
			addWhite = true;
		}
		else if(numLayers == 2)
		{
			addWhite = true;
			addBlack = true;
		}
		else if(numLayers == 3)
		{
			addWhite = true;
			addGray = true;
			addBlack = true;
		}
		
		if(addWhite)
		{
			NailProduct white = new NailProduct();
			white.color = Color.WHITE;
			white.avgColor = Color.WHITE;
			hand.setNailProduct(white);
		}
		if(addGray)
		{
			NailProduct gray = new NailProduct();
			gray.color = Color.GRAY;
			gray.avgColor = Color.GRAY;
			hand.setNailProduct(gray);
		}
		if(addBlack)
		{
			NailProduct black = new NailProduct();
			black.color = Color.BLACK;
			black.avgColor = Color.BLACK;
			hand.setNailProduct(black);
		}
		
		updateColorSelectedView();
		mHandView.redrawHand();
		mProductsUsedDisplay.clearProductPages();
		
		goToNextIfTagged(NailTutorialStep.CHOOSE_TEMPLATE);
		
		FlurryTracking.templateSelected(template.name);
	}
	
	void onNailProductSelected(NailProduct product)
	{
		// As with templates, the state is saved for undo first, so one undo removes this product.
		mHandView.saveForUndo();
		mHandView.getHand().setNailProduct(product);
		mHandView.redrawHand();
		
		//display the product name
		mProductsText.displayText(product.name);
		
		updateColorSelectedView();
		updateProductsUsedDisplay();
		
		goToNextIfTagged(NailTutorialStep.CHOOSE_COLOR); // tutorial
		
		FlurryTracking.productSelected(product.name);
	}
	
	void onPaintModeSelected(PaintMode mode)
	{
		mHandView.getHand().setPaintMode(mode);
		updateColorSelectedView();
		FlurryTracking.paintModeSelected(mode.name());
	}
	
	void setupSlidingPane()
	{
		mSlidingPaneLayout = (SlideFromEdgeSlidingPane)findViewById(R.id.sliding_pane_layout);
		mSlidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);
		mSlidingPaneLayout.setParallaxDistance(100/*pixels*/);
		
		mSideMenu = (RelativeLayout)findViewById(R.id.side_menu_container);
		mSideMenu.setLayoutParams(new SlidingPaneLayout.LayoutParams(LayoutManager.sideMenuWidth, SlidingPaneLayout.LayoutParams.MATCH_PARENT));
		mMainContentContainer = (RelativeLayout)findViewById(R.id.main_content_container);
		mMainContentContainer.setLayoutParams(new SlidingPaneLayout.LayoutParams(DeviceInfo.getScreenWidth(), SlidingPaneLayout.LayoutParams.MATCH_PARENT));
		
		mSlidingPaneLayout.getNoInterceptWhenClosed().add(mMatchButton);
		mSlidingPaneLayout.getNoInterceptWhenClosed().add(mSideMenuButton);
		mSlidingPaneLayout.getNoInterceptWhenOpened().add(mSideMenuButton);
		
		mSlidingPaneLayout.setPanelSlideListener(this);
		
		setupSideMenu();
	}
	
	void setupSideMenu()
	{
		ImageView logo = (ImageView)findViewById(R.id.side_menu_top_logo);
		logo.setPadding(LayoutManager.sideMenuItemLeftPadding, 0, LayoutManager.sideMenuItemLeftPadding, 0);
		logo.setImageBitmap(BitmapUtils.easyDecode("asset://libs/logo.png"));
		
		// photo options
		String funcSubmenuAssetPath = "asset://libs/SidePanel/";
		LinearLayout funcSubmenu = (LinearLayout)findViewById(R.id.side_function_submenu);
		View.OnClickListener photoListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPhotoButtonClicked();
			}
		};
		View.OnClickListener undoListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Undo changes the hand directly, so both displays are rebuilt afterwards.
				mHandView.undo();
				// update texts and displays
				updateProductsUsedDisplay();
				updateColorSelectedView();
			}	
		};
		
		View.OnClickListener clearListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onClearClicked();
			}	
		};
		
		funcSubmenu.addView(new ImageAndTextMenuItem(this,
													 funcSubmenuAssetPath + "photo.png",
													 getResources().getString(R.string.label_photo),
													 photoListener));
		funcSubmenu.addView(new ImageAndTextMenuItem(this,
													 funcSubmenuAssetPath + "undo.png",
													 getResources().getString(R.string.label_undo),
													 undoListener));
		funcSubmenu.addView(new ImageAndTextMenuItem(this,
													 funcSubmenuAssetPath + "clear.png",
													 getResources().getString(R.string.label_clear),
													 clearListener));
		// The upgrade item exists only without premium. Without it, the list gets extra top
		// padding of 40% of an item height instead.
		if(!isPremium())
		{
			View.OnClickListener upgradeListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					mSlidingPaneLayout.closePane();
					showPremiumPopup();
				}	
			};
			ImageAndTextMenuItem upgradeButton = new ImageAndTextMenuItem(this,
		    	 								  		 funcSubmenuAssetPath + "upgrade.png",
		    	 								  		 getResources().getString(R.string.label_upgrade),
		    	 								  		 upgradeListener);
			funcSubmenu.addView(upgradeButton);
			funcSubmenu.setPadding(LayoutManager.sideMenuItemLeftPadding, 0, 0, 0);
		}
		else
		{
			funcSubmenu.setPadding(LayoutManager.sideMenuItemLeftPadding, (int)(LayoutManager.sideMenuItemHeight*0.4), 0, 0);
		}
		
		// products used
		TextView prodHeader = (TextView)findViewById(R.id.products_used_header);
		RelativeLayout.LayoutParams prodHeadParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutManager.productsUsedHeaderHeight);
		prodHeadParams.addRule(RelativeLayout.BELOW, R.id.divider_top);
		prodHeader.setLayoutParams(prodHeadParams);
		prodHeader.setPadding(LayoutManager.sideMenuItemLeftPadding, 0, 0, 0);
		prodHeader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		prodHeader.setTypeface(FontUtils.getHeroTypeFace());
		prodHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sideMenuItemTextSize);
		prodHeader.setText(getResources().getString(R.string.header_products_used));
		prodHeader.setTextColor(Color.WHITE);
		
		AutoScrollView prodScroll = (AutoScrollView)findViewById(R.id.products_used_scroll);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutManager.productsUsedScrollWidth,LayoutManager.productsUsedScrollHeight);
		scrollParams.setMargins(LayoutManager.sideMenuItemLeftPadding, 0, 0, 0);
		scrollParams.addRule(RelativeLayout.BELOW, R.id.products_used_header);
		prodScroll.setLayoutParams(scrollParams);
		prodScroll.setSignalActivity(this);
		prodScroll.startAutoScrolling();
		mProductsUsedDisplay = new ProductsUsedDisplay(prodScroll,LayoutManager.productsUsedScrollWidth,LayoutManager.productsUsedScrollHeight);
		
		//fading textview for showing product names
		mProductsText = (FadingTextView) findViewById(R.id.product_name_text);
		
		// follow us
		new FollowUsMenu((LinearLayout)findViewById(R.id.side_follow_submenu));
	}
	
	
	private void setupCustomNailMaker()
	{
		mCustomNailMaker = (CustomNailMaker)findViewById(R.id.create_nail_popup);
		mCustomNailMaker.setActivity(this);
		this.getSignals().registerAll(mCustomNailMaker);
		mCustomNailMaker.setOnNailSavedListener(this);
	}
	
	private void setupHandCamera()
	{
		// keep only the widget that matches the available camera
		mHandPosition = (HandPositionView)findViewById(R.id.hand_position_widget);
		mHandCamera = (HandCamera)findViewById(R.id.hand_camera_widget);
		
		// Only one hand-photo widget stays in the layout: the camera widget when a back camera
		// exists, and otherwise the position widget, which gets gallery photos through
		// onBitmapSelected. The field for the removed widget keeps its reference.
		boolean hasBackCamera = DeviceInfo.hasBackFacingCamera();
		if(hasBackCamera)
		{
			mMainContentContainer.removeView(mHandPosition);
			mHandCamera.setDelegate(this);
		}
		else
		{
			mMainContentContainer.removeView(mHandCamera);
			mHandPosition.setDelegate(this);
		}
	}
	
	/*
	 * Initialize the hand transform adjuster
	 */
	private void setupAdjustView()
	{
		mAdjustView = (AdjustView)findViewById(R.id.adjust_view);
		mAdjustView.setDelegate(this);
	}
	
	/*
	 * Initialize the color match picker view
	 */
	private void setupMatchColorView()
	{
		//setup color matches
		if(hasCamera())
		{
			// Any camera, front or back, selects the camera match view; without one, the picker
			// view is used. The unused view is removed and its field set to null, which
			// onBackPressed and the match button check.
			mMainContentContainer.removeView(findViewById(R.id.match_color_picker_view));
			mMatchColorPickerView = null;
			mMatchColorView = (MatchColorView)findViewById(R.id.match_color_view);
			mMatchColorView.setDelegate(this);
		}
		else
		{
			mMainContentContainer.removeView(findViewById(R.id.match_color_view));
			mMatchColorView = null;
			mMatchColorPickerView = (MatchColorPickerView)findViewById(R.id.match_color_picker_view);
			mMatchColorPickerView.setDelegate(this);
		}	
	}
	
	private void setupHandView()
	{
		//setup the HandModelView
		mHandView = (HandView) findViewById(R.id.hand_model_view);
		mHandView.setDelegate(new HandView.Delegate()
		{
			@Override
			public void onAccessoryAdded() 
			{
				// Each added accessory can advance the tutorial. The first one also shows the
				// load-photo popup pointing at the side menu button, unless the user has already
				// opened the pane. The flag is set first, so the popup appears at most once.
				MainActivity.this.goToNextIfTagged(NailTutorialStep.APPLY_ACCESSORY);
				
				// point to the side menu once, if the user hasn't opened it yet
				if(!mDidShowCanLoadPopup)
				{
					mDidShowCanLoadPopup = true; // should only be able to show once
					if(!mDidOpenSideMenu)
					{
						mTutorialView.setVisibility(View.VISIBLE);
						mTutorialView.clearAll();
						mTutorialView.showPopup(mCanLoadPhotoPopup);
						mTutorialView.showPointer(mSideMenuButton, null, PointerMotion.PRESS,5);
					}
				}
			}
		});
	}
	
	private void setupSelectModelView()
	{
		mSelectModelView = (SelectModelView)findViewById(R.id.select_model_view);
		mSelectModelView.setDelegate(this);
	}
	
	private void setupPremiumPopup()
	{
		mPremiumPopup = (NailsPremiumPopup)findViewById(R.id.premium_popup);
		mPremiumPopup.addCloseButton("asset://libs/close.svg");
		mPremiumPopup.setPremiumPackageName("com.selverel.nailsalon.pro");
		mPremiumPopup.setBackgroundColor(getResources().getColor(R.color.popup_dimscreen_color_dark));
	}
	
	public boolean hasCamera()
	{
		return DeviceInfo.hasBackFacingCamera() || DeviceInfo.hasFrontFacingCamera();
	}
	
	public void reset()
	{
		// Called after a new model or a new adjusted hand. The undo history is dropped before the
		// deleted custom nails' files are removed, and the switch is then synced to the paint mode
		// that the cleared hand reports.
		mHandView.clear();
		onNailTemplateSelected(mNailTemplates.get(0));
		mHandView.purgeUndos();
		mProductsUsedDisplay.clearProductPages();
		purgeDeletedCustomNails(); // release deleted custom nails
		setNailLength(Hand.NailLength.MEDIUM);
		setNailShape(Hand.NailShape.CIRCLE);
		
		// let the SwitchView match the PaintMode
		if(mHandView.getPaintMode() == PaintMode.ALL)
			mSwitchButton.setSwitch(false);
		else
			mSwitchButton.setSwitch(true);
		
		goToMenu(Menu.COLOR);
	}
	
	public void setNailLength(Hand.NailLength length)
	{
		// HandView is told only about a real change, but the button highlight is refreshed either
		// way. That means calling with the current length still syncs the buttons after a load.
		if (mHandView.getNailLength() != length) 
		{
			mHandView.setNailLength(length);
        }
		
        for (int i = 0; i < mLengthButtonContainer.getChildCount(); i++) 
        {
        	View btn = mLengthButtonContainer.getChildAt(i);
        	if (((NailLength)btn.getTag()).equals(length)) 
        	{
        		btn.setSelected(true);
        	}
        	else
        	{
        		btn.setSelected(false);
        	}
        }
	}
	
	public void setNailShape(Hand.NailShape shape) 
	{
		if (mHandView.getNailShape() != shape) 
		{
			mHandView.setNailShape(shape);
		}
        for (int i = 0; i < mShapeButtonContainer.getChildCount(); i++) 
        {
        	View btn = mShapeButtonContainer.getChildAt(i);
        	if (((NailShape)btn.getTag()).equals(shape)) 
        	{
        		btn.setSelected(true);
        	}
        	else 
        	{
        		btn.setSelected(false);
        	}
        }
	}
	
	void setAddon(AddonImageButton addonButton)
	{
		if(addonButton != null)
		{		
			String imageFilePath = (String) addonButton.getTag(R.id.TAG_IMAGE_SOURCE_ID);
			AccessoryType type = (AccessoryType) addonButton.getTag(R.id.TAG_ADDON_TYPE_ID);
			Bitmap accessory = null;
			try {
				// A failed decode leaves accessory null, and setAccessoryMode still receives it.
				accessory = BitmapUtils.decode(imageFilePath, Bitmap.Config.ARGB_8888, true, MemoryManager.getPixelCountForAddon());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				MemoryManager.onOutOfMemoryDetected(true);
			}
			
			
			mHandView.setAccessoryMode(accessory, type);
			
			// reset selected and un-selected view colors
			if(mLastSelectedAddon != addonButton)
			{
				// The highlight moves to the new button and the previous one returns to the
				// unselected color. Choosing the same button again keeps its highlight.
				addonButton.setBackgroundColor(getResources().getColor(R.color.selected_button_background));
				if(mLastSelectedAddon != null)
					mLastSelectedAddon.setBackgroundColor(getResources().getColor(R.color.unselected_button_background));
				mLastSelectedAddon = addonButton;
			}
		}
	}
	
	/*
	 * For the tutorial
	 */
	void goToNextIfTagged(NailTutorialStep tag)
	{
		// advance the tutorial if the current step has this tag
		// do nothing if no tutorial or done tutorial
		if(mTutorialView != null
		&& mTutorialView.isShowing()
		&& mTutorialView.getCurrentStep().tag == tag)
		{
			mTutorialView.next();
		}
	}
	
	void onShareClicked()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayList<String> arrayBuilder = new ArrayList<String>();
        arrayBuilder.add(getResources().getString(R.string.dialog_facebook));
        // Items are built for the device and matched by label text, because the Twitter entry may
        // be missing, which shifts the positions of the later items.
        if(ShareUtils.supportTwitter())
            arrayBuilder.add(getResources().getString(R.string.dialog_twitter));
        arrayBuilder.add(getResources().getString(R.string.dialog_email));
        arrayBuilder.add(getResources().getString(R.string.dialog_album));
        arrayBuilder.add(getResources().getString(R.string.dialog_other));
        arrayBuilder.add(getResources().getString(R.string.dialog_cancel));
        final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
            
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {             
                    String whichStr = items[which];
                    
                    if (mImageSharer == null) 
                    {
                    	Log.e(TAG, "image sharer failed to setup");
                    } 
                    else 
                    {
                    	// Saves are reset only after more than 3 seconds (3000 ms) since
                    	// getShareBitmap last ran. Two shares 2 s apart keep the sharer's saved
                    	// state.
                    	if ((System.currentTimeMillis() - mLastShareTime) > 1000 * SHORTEST_TIME_BETWEEN_SHARE_S) 
                    	{
                    		mImageSharer.resetSaves();
                    	}
                    	if (whichStr.equals(getResources().getString(R.string.dialog_facebook))) 
                    	{
                    		mImageSharer.facebook();
                    	} 
                    	else if (whichStr.equals(getResources().getString(R.string.dialog_twitter))) 
                    	{
                    		mImageSharer.twitter(getString(R.string.share_message));
                    	} 
                    	else if (whichStr.equals(getResources().getString(R.string.dialog_email))) 
                    	{
                    		mImageSharer.email(getString(R.string.app_name), getString(R.string.share_message));
                    	} 
                    	else if (whichStr.equals(getResources().getString(R.string.dialog_album))) 
                    	{	
                    		// Saving to the album is the only share choice that shows an
                    		// interstitial without premium.
                    		mImageSharer.save();
                    		
                    		if(!isPremium())
                    		{
                    			if(mAdmobInterstitial != null)
                    				mAdmobInterstitial.showInterstitial();
                    			else
                    				Log.e(TAG, "Admob interstitial is null");
                    		}
                    	} 
                    	else if (whichStr.equals(getResources().getString(R.string.dialog_other)))
                    	{
                    		mImageSharer.share(null);
                    	}
                    	
                    	FlurryTracking.sharedPhoto(whichStr);
                    }
                }
            });
        builder.show();
	}
	
	void onPhotoButtonClicked()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayList<String> arrayBuilder = new ArrayList<String>();
        arrayBuilder.add(getResources().getString(R.string.dialog_model));
        boolean hasBackCamera = DeviceInfo.hasBackFacingCamera();
        // A device with a back camera is offered the camera; otherwise the gallery is offered in
        // its place.
        if(hasBackCamera)
        	arrayBuilder.add(getResources().getString(R.string.dialog_camera));
        else
        	arrayBuilder.add(getResources().getString(R.string.dialog_album));
        
        arrayBuilder.add(getResources().getString(R.string.dialog_adjust));
        arrayBuilder.add(getResources().getString(R.string.dialog_cancel));
        final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
            
        builder.setTitle(R.string.dialog_title_select_photo).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String whichStr = items[which];
                    
                    if (whichStr.equals(getResources().getString(R.string.dialog_model))) 
                    {
                    	MainActivity.this.mSlidingPaneLayout.closePane();
                    	MainActivity.this.mSelectModelView.show();
                    }
                    else if (whichStr.equals(getResources().getString(R.string.dialog_camera))) 
                    {
                    	// The camera is opened from onPanelClosed once the pane finishes closing.
                    	// The other choices act right away.
                    	MainActivity.this.startCameraOnPanelClosed = true;
                    	MainActivity.this.mSlidingPaneLayout.closePane();
                    } 
                    else if (whichStr.equals(getResources().getString(R.string.dialog_album))) 
                    {
                    	MainActivity.this.mSlidingPaneLayout.closePane();
                    	mNewPhotoManager.startGallery();
                    } 
                    else if (whichStr.equals(getResources().getString(R.string.dialog_adjust))) 
                    {
                		MainActivity.this.mSlidingPaneLayout.closePane();
                		mAdjustView.startAdjustHand(mHandView.getHand());
                    }
                    
                    FlurryTracking.pickedPhoto(whichStr);
                }
            });
        builder.show();
	}
	
	void onClearClicked()
	{
		new AlertDialog.Builder(this)
	    .setTitle(R.string.clear_dialog_title)
	    .setMessage(R.string.clear_dialog_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	// Unlike reset, this keeps the undo history and the deleted custom nails and
	            	// does not change the menu.
	            	mHandView.clear();
	            	onNailTemplateSelected(mNailTemplates.get(0));
            		mProductsUsedDisplay.clearProductPages();
            		
            		// let the SwitchView match the PaintMode
            		if(mHandView.getPaintMode() == PaintMode.ALL)
            			mSwitchButton.setSwitch(false);
        			else
        				mSwitchButton.setSwitch(true);
            		
            		setNailLength(Hand.NailLength.MEDIUM);
            		setNailShape(Hand.NailShape.CIRCLE);
	            }
	        })
	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id)
	            {
	                dialog.dismiss();
	            }
	        })
	    .create()
	    .show();
	}
	
	@Override
	public void onPanelClosed(View panel) {
		
		if(startCameraOnPanelClosed)
		{
			mHandCamera.show();
			startCameraOnPanelClosed = false;
		}
		
	}

	@Override
	public void onPanelOpened(View panel) {
		mDidOpenSideMenu = true;
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) 
	{ // nothing to do here 
	}

	/*
	 * OnNailSavedListener
	 */
	@Override
	public void onNailSaved(Bitmap savedNail) {
		
		// A null bitmap means nothing was saved, and the menu still returns to color.
		if(savedNail != null)
		{
			String customNailFileName = saveCustomNail(savedNail);
			
			// If writing the file or reading its id fails, the method returns before goToMenu and
			// before the trial is used up.
			if(customNailFileName == null)
				return;
			
			int customId = getCustomNailId(customNailFileName); // create the corresponding nail
			
			if(customId < 0)
				return;
			
			createCustomNailProduct(savedNail,customId,customNailFileName);
			
			//display toast message to the user that nail saved
			DialogUtils.makeToast(getResources().getString(R.string.toast_nail_saved));
			
			// scroll the bottom menu to the leftmost position
			mColorNailScroller.smoothScrollTo(0, 0);
			
			// The free trial ends only after a nail has been saved and added.
			mCustomNailFreeTrial = false;
		}
		
		goToMenu(Menu.COLOR);
	}
	
	public void createCustomNailProduct(Bitmap customPattern, int customNailId, String customPatternFilename)
	{
		final NailProduct product = new NailProduct();
		product.index = customNailId;
		product.name = getResources().getString(R.string.custom_product_default_name);
		product.color = 0;
		product.isLocked = false;
		product.isCustomProduct = true;
		
		try {
			// The average color is taken from the central fifth in each direction. For example, a
			// 500 x 300 pattern uses x from 200 to 300 and y from 120 to 180.
			int left = (customPattern.getWidth()*4)/10;
	    	int top = (customPattern.getHeight()*4)/10;
	    	int right = (customPattern.getWidth()*6)/10;
	    	int bottom = (customPattern.getHeight()*6)/10;
			int[] rgb = JNIWrapper.jniGetAverageColor(customPattern, new int[]{left,top,right,bottom});
			product.avgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        	
			// a new product has no image file yet
			if(product.nailImageFile != null)
				throw new RuntimeException("Image file should be null");
			
			// The cached fake-nail image is keyed by the custom id. An image made in an earlier
			// session is reused, and only a missing one is rendered.
			product.nailImageFile = SimpleImageCache.instance().getFileForImageCache(CUSTOM_NAIL_FILENAME_KEYWORD, product.index);
			if(!product.nailImageFile.exists()) // generate a new fake nail if it doesn't exist
        	{
        		Log.d(TAG, "getting fake nail..");
				Bitmap nail = mNailColoring.getFakeNailWithPattern(customPattern, false);
				product.nailImageFile = SimpleImageCache.instance().cacheImage(nail,product.nailImageFile);
        	}
        } catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		product.imageFilename = customPatternFilename; // filepath of saved custom nail pattern
		product.patternFilename = customPatternFilename;
		
		// Custom products and their buttons both go to the front, which keeps the list and the row
		// in the same newest-first order.
		mCustomProducts.add(0,product);
		
		final AddonImageButton nailButton = new AddonImageButton(this);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(LayoutManager.productThumbWidth, LayoutManager.productThumbHeight);
		params.gravity = Gravity.CENTER;
		nailButton.setLayoutParams(params);
		nailButton.setPadding(LayoutManager.productThumbPadding,
				LayoutManager.productThumbPadding,
				LayoutManager.productThumbPadding,
				LayoutManager.productThumbPadding);
		
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(product.nailImageFile);
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(Color.argb(127,0,0,0), PorterDuff.Mode.SRC_ATOP));
		nailButton.setImage(dr, false /*don't set scale type*/, new AddonImageButton.OnClickListener()
		{
			@Override
			public void onClick(AddonImageButton caller,
					View viewClicked, boolean locked) 
			{
				if(shouldShowPremium(locked))
					showPremiumPopup();
				else
					onNailProductSelected(product);
			}
		});
		// Deleting only hides the nail and marks its files; deleteCustomNail does that work.
		nailButton.addDelete(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				deleteCustomNail(nailButton);
			}
		});
		nailButton.setTag(product);
		mColorNailContent.addView(nailButton, 0); // add as first nail
	}
	
	int getCustomNailId(String filename)
	{
		// Example: ".../custom_nails_12.png" yields 12. With no underscore after the first
		// character, or no number after the last one, the id stays -1.
		String filenameNoExt = FilePaths.removeExtension(filename);
		int underScore = filenameNoExt.lastIndexOf("_");
		
		int id = -1;
		if(underScore > 0)
		{
			String num = filenameNoExt.substring(underScore+1, filenameNoExt.length());
			try {
				id = Integer.parseInt(num);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(TAG, "got custom id: " + id);
		return id;
	}
	
	String saveCustomNail(Bitmap bmp)
	{
		File defaultDir = FilePaths.getDefaultSaveDirectory();
		File saveDir = new File(defaultDir, CUSTOM_NAIL_FILENAME_KEYWORD);
		if(!saveDir.exists())
			saveDir.mkdir();
		
		// getCustomNailId must be able to read an id from this name; otherwise onNailSaved drops
		// the nail after the file is written.
		String bmpFilename = FilePaths.getNextAvailableFilename(saveDir,CUSTOM_NAIL_FILENAME_KEYWORD) + ".png";
		File bmpFile = new File(saveDir, bmpFilename);
		boolean success = true;
		
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(bmpFile);
			// compress reports failure by returning false, and an exception also counts as
			// failure. closeQuietly in the finally block covers the stream when an exception skips
			// close.
			success = bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		finally
		{
			IOUtils.closeQuietly(outStream);
		}
		
		// delete the partially written file
		if(!success)
		{
			bmpFile.delete();
			bmpFile = null;
		}
		
		String outFilePath = null;
		if(bmpFile != null)
		{
			outFilePath = bmpFile.getAbsolutePath();
		}
		
		return outFilePath;
	}
	
	void deleteCustomNail(AddonImageButton nailButton)
	{
		NailProduct product = (NailProduct)nailButton.getTag();
		
		// the nail is removed from the list right away; its files
		// are only marked for deletion and removed later
		
		if(product.isCustomProduct)
		{
			// The files stay until purgeDeletedCustomNails runs from reset, or until
			// purgeDeletedFiles runs at the next init, whichever comes first.
			mCustomProducts.remove(product);
			mDeletedProducts.add(product);
			mDeletedFiles.add(product.patternFilename);
			mDeletedFiles.add(product.nailImageFile.getAbsolutePath());
			mColorNailContent.removeView(nailButton);
		}
	}
	
	void purgeDeletedCustomNails()
	{
		Log.d(TAG, "purging deleted nails...");
		
		Iterator<NailProduct> iter = mDeletedProducts.iterator();
		while(iter.hasNext())
		{
			NailProduct product = iter.next();
			if(product.isCustomProduct) // means an image thumbnail exists for this product
			{
				// delete the thumbnails
				if(product.nailImageFile.exists() && product.nailImageFile.isFile())
				{
					// A path leaves mDeletedFiles only when this run deletes its file. Paths for
					// files that are already gone stay for purgeDeletedFiles.
					mDeletedFiles.remove(product.nailImageFile.getAbsolutePath());
					product.nailImageFile.delete();
					Log.d(TAG, "image file (fake nail) deleted");
				}
				
				// delete the custom pattern
				File file = new File(product.patternFilename);
				if(file.exists() && file.isFile())
				{
					mDeletedFiles.remove(product.patternFilename);
					file.delete();
					Log.d(TAG, "pattern file deleted");
				}
				
				iter.remove();
			}
			else
			{
				// never case of adding a default nail to the delete list
				break;
			}
		}
	}

	@Override
	public void onMatchColor(final int targetColor) 
	{
		/*
		 * Sort all nails by hex distance between color and compareColor, 
		 * so that the closest matches get pushed to top of scroll list
		*/
		
		List<NailProduct> totalProductList = new ArrayList<NailProduct>();
		totalProductList.addAll(mCustomProducts); 
		totalProductList.addAll(mNailProducts); // object references only
		
		Comparator<NailProduct> comparator = new Comparator<NailProduct>()
		{
			@Override
			public int compare(NailProduct lhs, NailProduct rhs) {
				// Compares squared color distances. Equal distances compare as 0, and
				// Collections.sort is stable, so ties keep the custom-before-preset order.
				long colDistL = ViewUtility.getColorDistance2(targetColor, lhs.avgColor);
				long colDistR = ViewUtility.getColorDistance2(targetColor, rhs.avgColor);
				return colDistL > colDistR ? 1 : (colDistL < colDistR ? -1 : 0);
			}
		
		};
		Collections.sort(totalProductList,comparator);
		
		// Removing and re-appending each button in sorted order leaves the row sorted with the
		// closest match first. Products with no button are skipped.
		for(int i = 0; i < totalProductList.size(); i++)
		{
			AddonImageButton nail = (AddonImageButton)mColorNailContent.findViewWithTag(totalProductList.get(i));
			
			if(nail != null)
			{
				mColorNailContent.removeView(nail);
				mColorNailContent.addView(nail);
			}
		}
		
		mMatchButton.setSelected(true);
		
		mColorNailScroller.smoothScrollTo(0, 0);
	}
	
	void clearMatch()
	{
		mMatchButton.setSelected(false);
		
		// Re-appending in list order restores the original row: custom nails newest first, then
		// presets in plist order.
		List<NailProduct> totalProductList = new ArrayList<NailProduct>();
		totalProductList.addAll(mCustomProducts); 
		totalProductList.addAll(mNailProducts); // object references only
		
		for(int i = 0; i < totalProductList.size(); i++)
		{
			AddonImageButton nail = (AddonImageButton)mColorNailContent.findViewWithTag(totalProductList.get(i));
			
			if(nail != null)
			{
				mColorNailContent.removeView(nail);
				mColorNailContent.addView(nail);
			}
		}
	}

	@Override
	public void onAdjustedHand(AdjustView caller, Hand hand) {
		mHandView.loadTransformAdjustments(hand);
	}

	@Override
	public void onNewAdjusted(AdjustView caller, Hand hand)
	{ 
		mHandView.loadNewAdjustedHand(hand);
		// Both a new adjusted hand and a new model reset the look to its defaults.
		reset();
	}

	@Override
	public void onModelSelected(int modelIndex) {
		mHandView.loadModel(modelIndex);
		reset();
		FlurryTracking.modelSelected(String.valueOf(modelIndex));
	}

	@Override
	public Bitmap getShareBitmap(ImageSharer caller) {
		// Records the share time that the share dialog's reset check compares against.
		mLastShareTime = System.currentTimeMillis();
		return mHandView.getFinalBitmap();
	}

	@Override
	public ArrayList<Bitmap> getShareBitmaps(ImageSharer caller) {
		return null;
	}
	
	/**
	 * Premium users are never blocked; others are blocked only on locked items.
	 */
	boolean shouldShowPremium(boolean productLocked)
	{
		return (!isPremium() && productLocked);
	}
	
	void showPremiumPopup()
	{
		mPremiumPopup.show("asset://libs/PremiumPopup/premium_popup.png");
	}

	/*
	 * NewPhotoManager.Delegate
	 */
	
	@Override
	public void onBadPhotoSelected(NewPhotoManager caller)
	{
	}

	@Override
	public void onBitmapSelected(NewPhotoManager caller, Bitmap bmp)
	{
		// Only the position widget receives gallery photos, and a null bitmap is ignored.
		if(bmp!=null && mHandPosition!=null)	
			mHandPosition.setHandPicture(bmp);
	}

	@Override
	public void onNewHand(View caller, Hand newHand) 
	{
		if(newHand != null)
		{
			// A new hand goes to the adjust view first, and a null hand is ignored.
			mAdjustView.startAdjustNewHand(newHand);
		}
	}

	@Override
	public void onGetNewHandStart(View caller) 
	{
		// The pane is locked while a new hand is being captured and unlocked in onGetNewHandDone.
		mSlidingPaneLayout.setLockPane(true);
	}

	@Override
	public void onGetNewHandDone(View caller) 
	{
		mSlidingPaneLayout.setLockPane(false);
	}
}
