/*
 * Tests sharing the painted hand and the side menu on the free MainActivity. Share items are read
 * from the latest alert dialog and chosen through its shadow; the started intents and the saved
 * JPEG are decoded and compared with the live hand bitmap at the five nail centres. For the side
 * menu, touch events are dispatched to the activity window, and frames runs the looper in 40 ms
 * steps while drawing the decor view so that pane slides finish. Most tests call
 * AppHost.skipTutorial before AppHost.start; the lock test first starts without it to get a first
 * run with the tutorial showing.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selverel.nailsalon.base.data.Hand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Sharing the result, and the side menu (open/close, locks, follow-us and rate links). */
@RunWith(RobolectricTestRunner.class)
public class ShareSideMenuJobsTest {

    /** Runs the main looper in frame steps and draws the window, as the screen does. */
    static void frames(Activity a, int millis) {
        // Drawing into an off-screen bitmap stands in for the screen's redraws that sliding and
        // scrolling views wait on.
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // One 40 ms step per frame; 600 ms is 15 idle-and-draw steps.
        for (int t = 0; t < millis; t += 40) {
            AppHost.idle(40);
            decor.draw(canvas);
        }
    }

    static void touch(Activity a, long downTime, int action, float x, float y) {
        // Every event in one gesture takes the same down time and the current uptime as its event
        // time.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        a.dispatchTouchEvent(e);
        // The event is recycled once dispatched, since it came from the obtain pool.
        e.recycle();
    }

    static void tap(Activity a, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(a, down, MotionEvent.ACTION_DOWN, x, y);
        touch(a, down, MotionEvent.ACTION_UP, x, y);
        // The short idle lets click handlers posted by the tap run before the caller checks.
        AppHost.idle(10);
    }

    /** A finger drag from the main screen's left edge, a menu's width to the right; then the pane settles. */
    static void dragFromEdge(MainActivity a) {
        long down = SystemClock.uptimeMillis();
        // The drag starts 10 pixels in from the left edge and ends a menu's width further right.
        float y = a.mSlidingPaneLayout.getHeight() / 2f, to = 10 + a.mSideMenu.getWidth();
        touch(a, down, MotionEvent.ACTION_DOWN, 10, y);
        for (int i = 1; i <= 6; i++) {
            AppHost.idle(16);
            // For a 300-pixel menu, the six moves land at x = 60, 110, ..., 310, 16 ms apart.
            touch(a, down, MotionEvent.ACTION_MOVE, 10 + (to - 10) * i / 6, y);
        }
        touch(a, down, MotionEvent.ACTION_UP, to, y);
        // 600 ms of frames let the pane finish sliding open or back.
        frames(a, 600);
    }

    /** Whether the main screen is slid aside, showing the whole side menu. */
    static boolean paneOpen(MainActivity a) {
        boolean shown = a.mMainContentContainer.getLeft() == a.mSideMenu.getWidth();
        // The layout's open flag must agree with the measured offset, or the test fails here.
        assertEquals(shown, a.mSlidingPaneLayout.isOpen());
        return shown;
    }

    static void toggleSideMenu(MainActivity a) {
        AppHost.click(a.findViewById(R.id.side_menu_button));
        frames(a, 600);
    }

    static void clickProduct(MainActivity a, int index) {
        // A product button's first child takes the click, as in the lock test.
        AppHost.click(((ViewGroup) a.mColorNailContent.getChildAt(index)).getChildAt(0));
    }

    /** Opens the share dialog and reads its items. */
    static List<Object> shareItems(MainActivity a) {
        AppHost.click(a.findViewById(R.id.share_button));
        // The dialog stays open; callers either dismiss it or click one of its items.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }

    static Intent share(MainActivity a, String item) {
        int index = shareItems(a).indexOf(item);
        // The item's position is looked up by its label, so the order of the list does not matter
        // here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppHost.idle(10);
        // Null when the item starts no activity, as the Photo Album case asserts.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Whether the picture matches the reference at the centres of the five nails (JPEG leeway). */
    static boolean sameNails(Bitmap picture, Bitmap reference, Hand hand) {
        // Sizes must match before any pixel can be compared.
        assertEquals(reference.getWidth() + "x" + reference.getHeight(), picture.getWidth() + "x" + picture.getHeight());
        for (int i = 0; i < 5; i++) {
            float[] c = AppHost.nailCentre(hand, i);
            int p = picture.getPixel((int) c[0], (int) c[1]), r = reference.getPixel((int) c[0], (int) c[1]);
            // Shifts 0, 8 and 16 take blue, green and red from the ARGB int; alpha is ignored.
            for (int shift = 0; shift <= 16; shift += 8) {
                // A channel may differ by 24 to allow for JPEG loss; for example red 200 against
                // 180 passes, 200 against 170 fails.
                if (Math.abs(((p >> shift) & 0xFF) - ((r >> shift) & 0xFF)) > 24) return false;
            }
        }
        return true;
    }

    static Bitmap decode(Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static Bitmap streamed(Intent intent) throws Exception {
        // The shared stream is read as a file path taken from the Uri in EXTRA_STREAM.
        return decode(Paths.get(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    @Test
    public void shareSendsTheMergedPictureWhereTheItemSaysAndRetakesItAfterThreeSeconds() throws Exception {
        AppHost.skipTutorial();
        MainActivity a = AppHost.start().get();
        // With no share apps installed, only the fixed items are offered.
        assertEquals(List.of("Facebook", "Email", "Photo Album", "Other Apps", "Cancel"), shareItems(a));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Registering both packages with ACTION_SEND filters for images makes Twitter appear in
        // the list after Facebook.
        for (String app : new String[] {"com.twitter.android", "com.facebook.katana"}) { // installed, taking images
            ComponentName handler = new ComponentName(app, app + ".Share");
            pm.addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            pm.addIntentFilterForActivity(handler, filter);
        }
        assertEquals(List.of("Facebook", "Twitter", "Email", "Photo Album", "Other Apps", "Cancel"), shareItems(a));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Hand hand = a.mHandView.getHand();
        clickProduct(a, 0);
        Bitmap firstLook = a.mHandView.getFinalBitmap();
        // Product 0 must visibly change the nails, or the picture comparisons below would prove
        // nothing.
        assertFalse(sameNails(firstLook, hand.getOriginalBitmap(), hand));

        Intent facebook = share(a, "Facebook");
        long firstShare = System.currentTimeMillis();
        clickProduct(a, 3); // another colour: a share within 3 s still sends the first picture
        Intent twitter = share(a, "Twitter");
        // The cache rule is only tested if the second share falls within 3 s of the first.
        assertTrue("the second share came too late", System.currentTimeMillis() - firstShare < 3000);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("image/jpeg", facebook.getType());
        assertEquals("com.twitter.android", twitter.getPackage());
        // Both shares point at the same stream, and it holds the first look even though product 3
        // has since been painted.
        assertEquals(facebook.getParcelableExtra(Intent.EXTRA_STREAM), twitter.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look at the nails I painted!", twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sameNails(streamed(twitter), firstLook, hand));

        Bitmap secondLook = a.mHandView.getFinalBitmap();
        assertFalse(sameNails(secondLook, firstLook, hand));
        // Sleeps for whatever remains of 3.1 s since the first share; after 400 ms have passed,
        // this sleeps 2700 ms.
        AppHost.sleep(3100 - (System.currentTimeMillis() - firstShare));
        int shownAds = a.mAdmobInterstitial.shownCount;
        // Photo Album saves to the pictures folder and starts no activity.
        assertEquals(null, share(a, "Photo Album"));
        List<Path> saved = Files.walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath())
                .filter(p -> p.toString().endsWith(".jpg")).collect(Collectors.toList());
        // Exactly one JPEG is expected on external storage.
        assertEquals(1, saved.size());
        assertTrue(sameNails(decode(saved.get(0)), secondLook, hand)); // a fresh picture
        // Saving to the album shows the interstitial once.
        assertEquals(shownAds + 1, a.mAdmobInterstitial.shownCount);

        // The email intent is carried inside the started intent's EXTRA_INTENT.
        Intent email = share(a, "Email").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Nail Salon", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look at the nails I painted!", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sameNails(streamed(email), secondLook, hand));

        Intent other = share(a, "Other Apps");
        assertEquals(Intent.ACTION_CHOOSER, other.getAction());
        Intent offered = other.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", offered.getAction() + " " + offered.getType());
        assertTrue(sameNails(streamed(offered), secondLook, hand));
    }

    @Test
    public void sideMenuOpensAndClosesByButtonEdgeDragAndTapAndIsRemembered() {
        AppHost.skipTutorial();
        // Clearing both flags brings back the side-menu hint and the load-photo popup that
        // skipTutorial had marked as done.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREF_TUTORIAL, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.SHARED_PREF_KEY_SIDE_MENU_FOUND, false)
                .putBoolean(MainActivity.SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP, false).commit();
        ActivityController<com.selverel.nailsalon.free.MainActivity> app = AppHost.start();
        MainActivity a = app.get();
        assertFalse(paneOpen(a));
        toggleSideMenu(a);
        assertTrue(paneOpen(a));
        toggleSideMenu(a);
        assertFalse(paneOpen(a));
        dragFromEdge(a);
        assertTrue(paneOpen(a));
        // A tap 100 pixels right of the open menu lands on the slid-aside main screen and closes
        // the pane.
        tap(a, a.mSideMenu.getWidth() + 100, a.mSlidingPaneLayout.getHeight() / 2f); // on the main screen
        frames(a, 600);
        assertFalse(paneOpen(a));

        // The first accessory would point at the side menu had it not been found.
        AppHost.click(a.mMainMenu.getChildAt(MainActivity.Menu.DECORATE.ordinal()));
        // The gem at index 2 is one the lock test expects to be free.
        AppHost.click(((ViewGroup) a.mDecorateContent.getChildAt(2)).getChildAt(0)); // a free gem
        int[] at = new int[2];
        a.mHandView.getLocationInWindow(at);
        // Tapping the hand's centre places the gem.
        tap(a, at[0] + a.mHandView.getWidth() / 2f, at[1] + a.mHandView.getHeight() / 2f);
        assertTrue(a.mDidShowCanLoadPopup); // the accessory was added
        // The tutorial must stay hidden because the side menu was already opened in this run.
        assertNotEquals(View.VISIBLE, a.mTutorialView.getVisibility());

        app.pause();
        // Pausing is expected to save the side-menu-found flag as true.
        assertTrue(a.getSharedPreferences(MainActivity.SHARED_PREF_TUTORIAL, Context.MODE_PRIVATE)
                .getBoolean(MainActivity.SHARED_PREF_KEY_SIDE_MENU_FOUND, false));
    }

    @Test
    public void sideMenuStaysPutWhileTheTutorialOrAPhotoCaptureLocksIt() throws Exception {
        // No skipTutorial here, so the tutorial is expected to be showing.
        MainActivity tutorial = AppHost.start().get(); // a first run
        frames(tutorial, 80);
        assertTrue(tutorial.mTutorialView.isShown());
        dragFromEdge(tutorial);
        // The drag must leave the pane closed while the tutorial locks it.
        assertFalse(paneOpen(tutorial));

        AppHost.skipTutorial();
        MainActivity a = AppHost.start().get();
        toggleSideMenu(a);
        AppHost.click(((ViewGroup) a.findViewById(R.id.side_function_submenu)).getChildAt(0)); // Photo
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // The photo source dialog lists Photo Album at position 1.
        assertEquals("Photo Album", source.getListView().getItemAtPosition(1));
        shadowOf(source).clickOnItem(1);
        frames(a, 600);
        File photo = new File(a.getCacheDir(), "hand.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A plain 300 by 400 JPEG in the cache directory serves as the chosen photo.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the pick request with the file's Uri, as a gallery would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.idle(100);
        // The visible hand-position view means the photo capture has started.
        assertTrue(a.mHandPosition.isShown());
        dragFromEdge(a);
        // The capture locks the pane, so the drag must not open it.
        assertFalse(paneOpen(a));

        a.onBackPressed(); // leaves the capture
        AppHost.idle(10);
        // After back leaves the capture, the same drag opens the menu.
        dragFromEdge(a);
        assertTrue(paneOpen(a));
    }

    @Test
    public void followUsAndRateOpenTheirPages() {
        AppHost.skipTutorial();
        MainActivity a = AppHost.start().get();
        toggleSideMenu(a);
        ViewGroup follow = (ViewGroup) a.findViewById(R.id.side_follow_submenu);
        String[] expected = {
                "https://www.facebook.com/ExampleStudio",
                "https://instagram.com/examplestudio",
                "market://details?id=com.selverel.nailsalon.free"};
        // The first three follow-submenu entries are each expected to open a VIEW intent for their
        // page, with the rate entry going to the app's market listing.
        for (int i = 0; i < 3; i++) {
            AppHost.click(follow.getChildAt(i));
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + expected[i], opened.getAction() + " " + opened.getDataString());
        }
    }
}
