/*
 * Robolectric tests drive MainActivity through the first-run tutorial, the saved tutorial step,
 * saved hand progress, recreation, the back button and crash reporting. Most tests start the
 * activity through AppHost; tests that need a saved Bundle build it with Robolectric directly.
 * Each test then acts through helpers that click or touch views and idle the main looper for 100
 * ms. Results are read from views, from the tutorial view's children and from the tutorial
 * SharedPreferences file, and tests pause the controller before reading that file. controls() and
 * assertStep() give compact checks of which controls are enabled and which tutorial step is shown.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.data.NailTemplate;
import com.selverel.nailsalon.base.widgets.tutorial.TutorialView;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/** The first-run tutorial, saved progress, the back button and crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class TutorialProgressBackJobsTest {

    /**
     * The concrete activity class built by tests that pass a saved Bundle or hook into creation,
     * so they skip AppHost.
     */
    static final Class<com.selverel.nailsalon.free.MainActivity> FREE = com.selverel.nailsalon.free.MainActivity.class;

    // ---- jobs ----

    @Test
    public void firstStartTutorialAdvancesOnlyOnEachStepsActionThenEnablesTheControls() throws Exception {
        var c = AppHost.start();
        MainActivity a = c.get();
        assertStep(a, 0);
        // Ten digits in controls() order: five bottom menus, two top buttons, template, match,
        // switch. All are off while step 0 waits for a swipe.
        assertEquals("0000000000", controls(a));
        assertTrue(a.mSwitchButton.isLocked());
        tap(a.mColorNailContent.getChildAt(0)); // not this step's action
        assertStep(a, 0);
        swipe(a);
        // Idles 1600 ms of looper time after the swipe, so any delayed step change has run before
        // step 1 is checked.
        AppHost.idle(1600);
        assertStep(a, 1);
        tap(a.mColorNailContent.getChildAt(0));
        assertStep(a, 2);
        assertEquals("0000000100", controls(a)); // only the flashing template button
        assertEquals(View.VISIBLE, a.mTutorialView.getChildAt(0).getVisibility()); // spotlight
        act(a.mTemplateButton);
        assertStep(a, 3);
        // The pointer must already sit over the template at index 1, and tapping that template
        // moves to step 4.
        View template = a.mTemplatePopupScrollContent.getChildAt(1);
        assertPointsAt(a, template);
        tap(template);
        assertStep(a, 4);
        // Two colour taps move through steps 4 and 5. After that only the third bottom menu is
        // enabled, which the test opens as STYLE.
        tap(a.mColorNailContent.getChildAt(0));
        assertStep(a, 5);
        tap(a.mColorNailContent.getChildAt(6));
        assertStep(a, 6);
        assertEquals("0010000000", controls(a));
        act(menu(a, MainActivity.Menu.STYLE));
        assertStep(a, 7);
        act(a.mShapeButtonContainer.getChildAt(0));
        assertStep(a, 8);
        // After a shape is chosen, only the fourth and fifth bottom menus are enabled.
        assertEquals("0001100000", controls(a));
        act(menu(a, MainActivity.Menu.DECORATE));
        assertStep(a, 9);
        tap(a.mDecorateContent.getChildAt(2)); // a free gem
        assertStep(a, 10);
        assertEquals(View.VISIBLE, overlay(a).getVisibility()); // apply-sticker popup
        // The popup is dismissed through its transparent OK button, which hides the whole overlay.
        act(okButton(overlay(a).getChildAt(0)));
        assertEquals(View.GONE, overlay(a).getVisibility());

        // Placing the chosen gem on the hand ends the tutorial. Every control becomes enabled, the
        // switch unlocks, and the can-load-photo popup opens with the pointer on the side-menu
        // button.
        placeAccessory(a);
        assertFalse(a.mTutorialView.isShowing());
        assertEquals("1111111111", controls(a));
        assertFalse(a.mSwitchButton.isLocked());
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
        assertSame(a.mCanLoadPhotoPopup, overlay(a).getChildAt(0));
        assertPointsAt(a, a.mSideMenuButton);
        act(okButton(a.mCanLoadPhotoPopup));
        placeAccessory(a);
        assertEquals(View.GONE, overlay(a).getVisibility()); // shown once
        // Pausing comes before the preference checks, so the flags are read after the activity has
        // been paused.
        c.pause();
        assertTrue(pref(MainActivity.SHARED_PREF_KEY_SHOWN_TUTORIAL));
        assertTrue(pref(MainActivity.SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP));
    }

    @Test
    public void pickNailAndLoadPhotoPopupsShowOnceOutsideTheTutorial() {
        // Starts past the tutorial with both popup flags cleared, so only these two popups are
        // under test.
        AppHost.skipTutorial();
        prefs().edit().putBoolean(MainActivity.SHARED_PREF_KEY_DID_SWITCH, false)
                .putBoolean(MainActivity.SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP, false).commit();
        var c = AppHost.start();
        MainActivity a = c.get();
        // The first switch to on shows the pick-nail popup. After OK, turning the switch off and
        // on again shows nothing.
        flipSwitch(a, true);
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
        act(okButton(overlay(a).getChildAt(0)));
        flipSwitch(a, false);
        flipSwitch(a, true);
        assertEquals(View.GONE, overlay(a).getVisibility());
        // the side menu was already found: no can-load-photo popup
        act(menu(a, MainActivity.Menu.DECORATE));
        tap(a.mDecorateContent.getChildAt(2));
        placeAccessory(a);
        assertEquals(View.GONE, overlay(a).getVisibility());
        c.pause();
        // Turning the switch on is remembered under DID_SWITCH.
        assertTrue(pref(MainActivity.SHARED_PREF_KEY_DID_SWITCH));
    }

    /** Also the rule: the step that goes back to choosing a template is not the one saved. */
    @Test
    public void unfinishedTutorialResumesAtTheSavedStepAndNoEndsIt() throws Exception {
        var c = AppHost.start();
        MainActivity a = c.get();
        // Reaches step 3 by the same actions as the first test.
        swipe(a);
        AppHost.idle(1600);
        tap(a.mColorNailContent.getChildAt(0));
        act(a.mTemplateButton);
        assertStep(a, 3);
        // Destroying the activity at step 3 stores step 2, so a restart goes back to choosing a
        // template. The tutorial is not yet marked shown.
        c.pause().stop().destroy();
        assertEquals(2, prefs().getInt(MainActivity.SHARED_PREF_KEY_LAST_TUTORIAL_STEP, -1));
        assertFalse(pref(MainActivity.SHARED_PREF_KEY_SHOWN_TUTORIAL));

        c = AppHost.start();
        MainActivity b = c.get();
        // The restart resumes at step 2 with only the template button enabled and shows the skip
        // question. No ends the tutorial and enables every control.
        assertStep(b, 2);
        assertEquals("0000000100", controls(b));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(b.getString(R.string.tutorial_skip_message), shadowOf(ask).getMessage().toString());
        act(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(b.mTutorialView.isShowing());
        assertEquals("1111111111", controls(b));
        c.pause();
        assertTrue(pref(MainActivity.SHARED_PREF_KEY_SHOWN_TUTORIAL));
    }

    @Test
    public void recreationRestoresTheHandAsItWas() {
        AppHost.skipTutorial();
        var c = AppHost.start();
        MainActivity a = c.get();
        act(a.mTemplateButton);
        tap(a.mTemplatePopupScrollContent.getChildAt(2));
        tap(a.mColorNailContent.getChildAt(3));
        act(menu(a, MainActivity.Menu.STYLE));
        act(a.mShapeButtonContainer.findViewWithTag(Hand.NailShape.SQUARE));
        act(a.mLengthButtonContainer.findViewWithTag(Hand.NailLength.LONG));
        // describe() turns model size, shape, length and each nail's template, products and
        // transform into text. The comparison after recreate then covers the whole hand and names
        // the nail that differs.
        String before = describe(a);
        Bitmap shown = a.mHandView.getFinalBitmap();

        c.recreate();
        MainActivity r = c.get();
        // recreate builds a new activity instance, so its screen is waited for before its hand is
        // read.
        AppHost.waitUntilBuilt(r);
        assertEquals(before, describe(r));
        assertTrue(r.mShapeButtonContainer.findViewWithTag(Hand.NailShape.SQUARE).isSelected());
        assertTrue(r.mLengthButtonContainer.findViewWithTag(Hand.NailLength.LONG).isSelected());
        // Equal final bitmaps show the restored hand also renders the same.
        assertTrue(shown.sameAs(r.mHandView.getFinalBitmap()));
    }

    @Test
    public void photoPickResultArrivingDuringRecreationIsReplayedIntoThePositionView() throws Exception {
        AppHost.skipTutorial();
        var c = AppHost.start();
        MainActivity a = c.get();
        // Keeps the started request so its request code can be replayed into the next instance.
        IntentForResult pick = pickFromAlbum(a);
        Bundle state = new Bundle();
        // State is saved and the activity destroyed while the picker result is still outstanding.
        c.pause().stop().saveInstanceState(state).destroy();

        // The replacement is built by hand only up to postCreate, so onActivityResult arrives
        // before resume. That is the order in which Android delivers a result to a recreated
        // activity.
        var n = Robolectric.buildActivity(FREE).create(state).start().restoreInstanceState(state).postCreate(state);
        MainActivity b = n.get();
        b.onActivityResult(pick.requestCode, Activity.RESULT_OK, photo(b, Color.MAGENTA));
        n.resume().visible();
        AppHost.waitUntilBuilt(b);
        assertEquals(View.VISIBLE, b.mHandPosition.getVisibility());
        // The first BitmapView in the hand-position view's tree shows the picture; its centre
        // pixel must be the magenta of the picked photo.
        Bitmap shown = shownPicture(b.mHandPosition);
        assertEquals(Color.MAGENTA, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void backClosesTheOpenViewsInOrderThenAsksToExit() throws Exception {
        AppHost.skipTutorial();
        MainActivity a = AppHost.start().get();
        act(menu(a, MainActivity.Menu.DECORATE));
        tap(a.mDecorateContent.getChildAt(0)); // a locked gem: premium popup
        // Opens model selection, then picks an album photo, which opens the hand-position view on
        // top.
        photoMenu(a, R.string.dialog_model);
        IntentForResult pick = pickFromAlbum(a);
        // receiveResult delivers the blue photo as the result of the album request.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, photo(a, Color.BLUE));
        AppHost.idle(100);
        act(menu(a, MainActivity.Menu.COLOR));
        act(a.mMatchButton);
        act(menu(a, MainActivity.Menu.CUSTOM));
        photoMenu(a, R.string.dialog_adjust);
        // Listed from top to bottom. Back number i must close the view at i and leave every later
        // one shown; for example, after the third back (i = 2) views 0 to 2 are hidden and 3 to 5
        // are still shown.
        View[] inOrder = {a.mAdjustView, a.mCustomNailMaker, a.mMatchColorPickerView, a.mHandPosition, a.mSelectModelView, a.mPremiumPopup};
        for (View v : inOrder) assertTrue(v.isShown());
        for (int i = 0; i < inOrder.length; i++) {
            back(a);
            for (int j = 0; j < inOrder.length; j++) assertEquals(j + " after " + i, j > i, inOrder[j].isShown());
        }
        assertFalse(a.isFinishing());
        // With nothing left open, back does not finish at once but shows the exit confirmation.
        // Its positive button finishes.
        back(a);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_exit_message), shadowOf(exit).getMessage().toString());
        act(exit.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void crashReportingIsInitialisedWhenTheApplicationStarts() {
        assertNotNull(ACRA.getErrorReporter()); // throws before ACRA.init
    }

    // ---- rules ----

    @Test
    public void progressOlderThanADayOrUnreadableOrNamingMissingItemsFallsBack() throws Exception {
        AppHost.skipTutorial();
        var c = AppHost.start();
        MainActivity a = c.get();
        act(a.mTemplateButton);
        tap(a.mTemplatePopupScrollContent.getChildAt(2));
        tap(a.mColorNailContent.getChildAt(3));
        Bundle state = new Bundle();
        c.pause().stop().saveInstanceState(state).destroy();
        // Backdates the saved timestamp by 25 hours, past one day. The restored activity then
        // starts from model 1 with template 0 and a white first product instead of the saved
        // template 2 and colour 3.
        state.putLong(MainActivity.INSTANCE_STATE_PROGRESS_TIMESTAMP, System.currentTimeMillis() - 25L * 3600 * 1000);
        MainActivity b = Robolectric.buildActivity(FREE).setup(state).get();
        AppHost.waitUntilBuilt(b);
        Hand model1 = new Hand(), shown = b.mHandView.getHand();
        model1.loadModel(1);
        assertTrue(model1.getOriginalBitmap().sameAs(shown.getOriginalBitmap()));
        assertEquals(b.mNailTemplates.get(0).name, shown.getNailAt(1).getNailTemplate().name);
        assertEquals(Color.WHITE, shown.getNailAt(1).getNailProducts()[0].color);

        // the file a saved, read where its product or its template no longer exists
        File dir = b.getProgressDirectory();
        // With empty product lists the load still succeeds; the template is kept and the product
        // falls back to white.
        List<NailProduct> none = Collections.emptyList();
        Hand h = new Hand();
        assertTrue(h.loadProgress(dir, b.mNailTemplates, none, none));
        assertEquals(a.mNailTemplates.get(2).name, h.getNailAt(1).getNailTemplate().name);
        assertEquals(Color.WHITE, h.getNailAt(1).getNailProducts()[0].color);
        // With no templates the same file does not load.
        assertFalse(new Hand().loadProgress(dir, Collections.<NailTemplate>emptyList(), b.mNailProducts, none));

        // a photo hand with a custom product comes back
        NailProduct custom = new NailProduct();
        custom.isCustomProduct = true;
        custom.color = custom.avgColor = Color.RED;
        List<NailProduct> customs = Collections.singletonList(custom);
        Hand photoHand = new Hand();
        photoHand.setOriginalBitmap(solid(Color.CYAN));
        photoHand.setNailTemplate(b.mNailTemplates.get(0));
        // Calls setNailProduct once per layer of template 0, so every layer holds the custom
        // product.
        for (int i = 0; i < b.mNailTemplates.get(0).numberOfLayers; i++) photoHand.setNailProduct(custom);
        assertTrue(photoHand.saveProgress(dir, b.mNailTemplates, b.mNailProducts, customs));
        Hand same = new Hand();
        assertTrue(same.loadProgress(dir, b.mNailTemplates, b.mNailProducts, customs));
        // assertSame: the loaded nail holds the very instance from the customs list.
        assertSame(custom, same.getNailAt(2).getNailProducts()[0]);
        // The photo hand's bitmap comes back from its saved file.
        assertEquals(Color.CYAN, same.getOriginalBitmap().getPixel(20, 30));

        // an unreadable file is not loaded, so init starts from model 1 as above
        RandomAccessFile data = new RandomAccessFile(new File(dir, "hand_data.dat"), "rw");
        // Truncates the data file to 6 bytes.
        data.setLength(6);
        data.close();
        assertFalse(new Hand().loadProgress(dir, b.mNailTemplates, b.mNailProducts, customs));
    }

    @Test
    public void aTutorialWithoutADelegateStartsStepsAndEnds() {
        // A bare TutorialView on a plain Activity with two steps. Start shows it, and two next
        // calls step past the last one and hide it. finish after start(1) hides it as well.
        TutorialView tutorial = new TutorialView(Robolectric.buildActivity(Activity.class).setup().get());
        tutorial.addStep();
        tutorial.addStep();
        tutorial.start();
        assertTrue(tutorial.isShowing());
        tutorial.next();
        tutorial.next(); // past the last step
        assertFalse(tutorial.isShowing());
        tutorial.start(1);
        tutorial.finish();
        assertFalse(tutorial.isShowing());
    }

    @Test
    public void noAnsweredBeforeTheTutorialExistsEndsIt() {
        // A saved step 4 means the tutorial is unfinished, so the next start puts up the skip
        // question.
        prefs().edit().putInt(MainActivity.SHARED_PREF_KEY_LAST_TUTORIAL_STEP, 4).commit();
        var c = Robolectric.buildActivity(FREE).create();
        MainActivity a = c.get();
        // Wraps the logo's own delegate so the question can be answered inside onFirstDraw, before
        // the tutorial view exists.
        IOLogoView.Delegate logo = a.mLogoView.delegate;
        a.mLogoView.delegate = new IOLogoView.Delegate() {
            @Override
            public void onFirstDraw(IOLogoView v) {
                logo.onFirstDraw(v);
                assertNull(a.mTutorialView); // the screen is built but not yet laid out
                logo.onFadeOutDone(v); // the logo is gone that early, and the user answers No at once
                answerNoNow(ShadowAlertDialog.getLatestAlertDialog());
            }

            @Override
            public void onFadeOutStart(IOLogoView v) {
                logo.onFadeOutStart(v);
            }

            @Override
            public void onFadeOutDone(IOLogoView v) {
                logo.onFadeOutDone(v);
            }
        };
        // The rest of the lifecycle runs after the early No. The tutorial built later must stay
        // hidden, with every control on and the switch unlocked.
        c.start().postCreate(null).resume().visible();
        AppHost.waitUntilBuilt(a);
        assertTrue(a.mSkipTutorial);
        assertEquals(View.GONE, a.mTutorialView.getVisibility());
        assertEquals("1111111111", controls(a));
        assertFalse(a.mSwitchButton.isLocked());
        c.pause();
        assertTrue(pref(MainActivity.SHARED_PREF_KEY_SHOWN_TUTORIAL));
    }

    // ---- helpers ----

    static SharedPreferences prefs() {
        // The file named by SHARED_PREF_TUTORIAL, opened on the application context, holds every
        // tutorial and popup flag the tests check.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREF_TUTORIAL, Context.MODE_PRIVATE);
    }

    static boolean pref(String key) {
        // A missing key reads as false.
        return prefs().getBoolean(key, false);
    }

    static View menu(MainActivity a, MainActivity.Menu m) {
        // The test relies on the bottom menu buttons sitting in Menu enum order, so the ordinal is
        // the child index.
        return a.mMainMenu.getChildAt(m.ordinal());
    }

    static void act(View v) {
        // Idles 100 ms after the click so work posted by it runs before the next check.
        AppHost.click(v);
        AppHost.idle(100);
    }

    /** Taps the image of an item button (colour, template, gem). */
    static void tap(View item) {
        act(((ViewGroup) item).getChildAt(0));
    }

    static void touch(View v, float x, float y, int... actions) {
        // Each event is stamped 20 ms after the one before. From start t, the first event has
        // times t and t+20, and the second t+20 and t+40.
        long t = SystemClock.uptimeMillis();
        for (int action : actions) v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, action, x, y, 0));
        AppHost.idle(100);
    }

    /** Drags the colour row; the host draws no frames, so a frame's scroll-changed notice is sent by hand. */
    static void swipe(MainActivity a) throws Exception {
        // Drags from 5 px inside the right edge to x = 5 in 20 px steps. For a 300 px row the
        // moves fall at 275, 255, ... down to 15.
        View s = a.mColorNailScroller;
        touch(s, s.getWidth() - 5, 5, MotionEvent.ACTION_DOWN);
        for (int x = s.getWidth() - 25; x > 5; x -= 20) touch(s, x, 5, MotionEvent.ACTION_MOVE);
        touch(s, 5, 5, MotionEvent.ACTION_UP);
        // The row must really have scrolled before listeners are told so.
        assertTrue(s.getScrollX() > 0);
        // dispatchOnScrollChanged is not public API, so it is looked up and made accessible by
        // reflection.
        Method m = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(s.getViewTreeObserver());
    }

    static void placeAccessory(MainActivity a) {
        // A down-up tap at the hand view's centre places the selected gem or ring.
        touch(a.mHandView, a.mHandView.getWidth() / 2f, a.mHandView.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    static void flipSwitch(MainActivity a, boolean on) {
        // Touching x = 0 turns the switch on and x = width turns it off; the assertion checks the
        // switch ended in the wanted state.
        touch(a.mSwitchButton, on ? 0 : a.mSwitchButton.getWidth(), 5, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(on, a.mSwitchButton.isOn());
    }

    /** Runs the dialog's No listener now, as a click's message would wait behind a queued layout pass. */
    static void answerNoNow(AlertDialog d) {
        // Reads the negative button's prepared Message from the dialog's internal controller. It
        // then calls the listener held in that Message's obj directly, with BUTTON_NEGATIVE.
        try {
            Field alert = AlertDialog.class.getDeclaredField("mAlert");
            alert.setAccessible(true);
            Object controller = alert.get(d);
            Field no = controller.getClass().getDeclaredField("mButtonNegativeMessage");
            no.setAccessible(true);
            ((DialogInterface.OnClickListener) ((Message) no.get(controller)).obj).onClick(d, DialogInterface.BUTTON_NEGATIVE);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of escaping as a checked exception.
            throw new AssertionError(e);
        }
    }

    static void back(MainActivity a) {
        // A full key press, down then up, as a device sends it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(100);
    }

    /** Side menu, Photo, then the dialog item with the given label. */
    static void photoMenu(MainActivity a, int label) {
        // The first child of the side submenu is the Photo entry. Items are matched by label text,
        // so their order in the dialog does not matter.
        act(((ViewGroup) a.findViewById(R.id.side_function_submenu)).getChildAt(0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = java.util.Arrays.asList(shadowOf(d).getItems());
        shadowOf(d).clickOnItem(items.indexOf(a.getString(label)));
        AppHost.idle(100);
    }

    static IntentForResult pickFromAlbum(MainActivity a) {
        photoMenu(a, R.string.dialog_album);
        // The album entry must start a GET_CONTENT request. The returned record carries the intent
        // and request code for replaying a result.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        return pick;
    }

    static Bitmap solid(int color) {
        // A 120 by 160 ARGB bitmap of one colour, used for picked photos and photo hands.
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    static Intent photo(Context c, int color) throws Exception {
        // Writes the bitmap as a PNG into the cache directory and returns an intent whose data is
        // its file URI, the shape of a picker result. Each call overwrites picked.png.
        File f = new File(c.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(f);
        solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new Intent().setData(Uri.fromFile(f));
    }

    static Bitmap shownPicture(View v) {
        // Depth-first search for the first BitmapView that has a bitmap. A BitmapView without one
        // is searched through like any group, and null means none was found.
        Bitmap b = v instanceof BitmapView ? ((BitmapView) v).getBitmap() : null;
        for (int i = 0; b == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b = shownPicture(((ViewGroup) v).getChildAt(i));
        return b;
    }

    /** The hand's model size, shape, length and each nail's template, products and transform. */
    static String describe(MainActivity a) {
        Hand h = a.mHandView.getHand();
        String s = h.getOriginalBitmap().getWidth() + "x" + h.getOriginalBitmap().getHeight() + " " + h.getNailShape() + " " + h.getNailLength();
        for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
            s += "\n" + h.getNailAt(i).getNailTemplate().name + " " + h.getNailAt(i).getAdjustedTransform();
            // Colours are written in hex after each product name, so two products with the same
            // name still compare different.
            for (NailProduct p : h.getNailAt(i).getNailProducts()) s += " " + p.name + "/" + Integer.toHexString(p.color);
        }
        return s;
    }

    static ViewGroup overlay(MainActivity a) {
        // Child 2 of the tutorial view is the popup overlay. The other helpers read child 1 as the
        // pointer and child 3 as the instruction text.
        return (ViewGroup) a.mTutorialView.getChildAt(2);
    }

    /** The transparent OK button over a tutorial popup. */
    static View okButton(View popup) {
        // The second child of the popup, then that child's first child.
        return ((ViewGroup) ((ViewGroup) popup).getChildAt(1)).getChildAt(0);
    }

    /** Enabled states: the five bottom menus, the two top buttons, template, match, switch. */
    static String controls(MainActivity a) {
        // One digit per control, 1 for enabled, appended in a fixed order.
        String s = "";
        for (int i = 0; i < a.mMainMenu.getChildCount(); i++) s += a.mMainMenu.getChildAt(i).isEnabled() ? 1 : 0;
        for (int i = 0; i < a.mTopMenu.getChildCount(); i++) s += a.mTopMenu.getChildAt(i).isEnabled() ? 1 : 0;
        for (View v : new View[] {a.mTemplateButton, a.mMatchButton, a.mSwitchButton}) s += v.isEnabled() ? 1 : 0;
        return s;
    }

    /**
     * Indexed by step number, eleven entries for steps 0 to 10. Steps 2 and 3 share the template
     * text, steps 4 and 5 the colour text, and steps 8 to 10 the gems text.
     */
    static final int[] INSTRUCTIONS = {R.string.tutorial_instructions_scroll, R.string.tutorial_instructions_choose_color,
            R.string.tutorial_instructions_choose_template, R.string.tutorial_instructions_choose_template,
            R.string.tutorial_instructions_choose_color, R.string.tutorial_instructions_choose_color,
            R.string.tutorial_instructions_choose_style, R.string.tutorial_instructions_pick_length_or_style,
            R.string.tutorial_instructions_try_gems_and_rings, R.string.tutorial_instructions_try_gems_and_rings,
            R.string.tutorial_instructions_try_gems_and_rings};

    /** The tutorial shows the step with its instructions. */
    static void assertStep(MainActivity a, int step) {
        TutorialView t = a.mTutorialView;
        // Both the showing flag and the view's visibility must hold.
        assertTrue("tutorial showing", t.isShowing() && t.getVisibility() == View.VISIBLE);
        assertEquals(step, t.getCurrentStepIndex());
        TextView text = (TextView) t.getChildAt(3);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(a.getString(INSTRUCTIONS[step]), text.getText().toString());
    }

    /** The pointer's tip lies on the view (a press moves it from a fifth of its width below right onto the centre). */
    static void assertPointsAt(MainActivity a, View target) {
        View pointer = a.mTutorialView.getChildAt(1);
        // The pointer's translation is relative to the tutorial view's parent, so the parent's
        // window position is added and the target's subtracted. slack, a fifth of the pointer's
        // width, is added to x for the tip. Example: width 100 gives slack 20; translation 180,
        // origin 0 and target at 190 give x = 10, inside a target 60 wide.
        int slack = (int) (pointer.getLayoutParams().width * 0.2);
        int[] origin = new int[2], at = new int[2];
        ((View) a.mTutorialView.getParent()).getLocationInWindow(origin);
        target.getLocationInWindow(at);
        float x = pointer.getTranslationX() + slack + origin[0] - at[0], y = pointer.getTranslationY() + origin[1] - at[1];
        assertTrue("pointer at " + x + "," + y, x >= 0 && x <= target.getWidth() + slack && y >= 0 && y <= target.getHeight() + slack);
    }
}
