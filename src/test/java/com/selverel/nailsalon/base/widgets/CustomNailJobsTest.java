/*
 * End-to-end Robolectric tests of the custom nail maker, run inside the launched free
 * MainActivity: the trial dialog and premium popup, brush, eraser and stamp drawing, colour
 * picking, undo, photo backgrounds from the album or camera, and saving, loading and deleting
 * custom nail products. start clears the image cache singleton, skips the tutorial and launches
 * through AppHost, and bind then caches the maker, its CreateNailView and the on-screen rectangle
 * of the nail's working bitmap, so bind must run after every start or restart. The touch helpers
 * dispatch events to views, and toBitmap and toView convert between view points and working-bitmap
 * pixels, so that assertions can read the bitmap directly. Several private fields and one private
 * method are reached by reflection.
 */
package com.selverel.nailsalon.base.widgets;

import static org.junit.Assert.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.*;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.utils.FilePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Making a custom nail, driven from the launched free app. */
@RunWith(RobolectricTestRunner.class)
public class CustomNailJobsTest {

    /**
     * Launches the free app's activity, while app holds that same activity typed as the base
     * MainActivity whose fields and views the tests read.
     */
    ActivityController<com.selverel.nailsalon.free.MainActivity> controller;
    MainActivity app;
    CustomNailMaker maker;
    CreateNailView nail;
    /**
     * Refreshed by bind after every start, because a restarted activity has new views.
     */
    RectF r; // the nail's working bitmap on screen

    @Test
    public void customShowsTheTrialUntilANailIsSavedThenThePremiumPopup() throws Exception {
        start();
        AppHost.click(customButton());
        // The first open of the custom tool shows the trial dialog over a maker that is already
        // visible; accepting it and saving hides the maker.
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(trial.isShowing());
        assertEquals(str(R.string.create_nail_trial_title), shadowOf(trial).getTitle().toString());
        assertEquals(View.VISIBLE, maker.getVisibility());
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.create_nail_save_button);
        assertEquals(View.GONE, maker.getVisibility());

        restart();
        // Cleared so that the null check below shows that no new dialog appeared after the
        // restart.
        ShadowAlertDialog.reset();
        // With a nail already saved, the custom button shows the premium popup instead of the
        // trial and the maker.
        AppHost.click(customButton());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, maker.getVisibility());
        assertTrue(view(R.id.premium_popup).isShown());
    }

    @Test
    public void brushDragDrawsAStrokeOfTheBarsWidthAndATapADotAllInsideTheNail() throws Exception {
        openMaker();
        // The bar at its end sets the widest brush, and at 0 below the narrowest, for the dot.
        touchBar(maker.mBrushSizeSeekBar, 1f);
        float[] low = toView(nail.getBitmap().getWidth() / 2, 290); // where the nail narrows
        // Both strokes run from x = 0 to the view's last column, far wider than the nail, so the
        // checks below show that the paint is kept inside the nail's shape.
        drag(0, r.centerY(), nail.getWidth() - 1, r.centerY());
        drag(0, low[1], nail.getWidth() - 1, low[1]);
        touchBar(maker.mBrushSizeSeekBar, 0f);
        tap(r.centerX(), y(.3f));

        int[] c = toBitmap(r.centerX(), r.centerY());
        // The strokes run horizontally, so their width is measured vertically (dx 0, dy 1) and the
        // dot's horizontally, each within 2 pixels of the bar's limit.
        assertEquals(maker.MAX_BRUSH_SIZE, paintedRun(c[0], c[1], 0, 1), 2);
        int[] d = toBitmap(r.centerX(), y(.3f));
        assertEquals(maker.MIN_BRUSH_SIZE, paintedRun(d[0], d[1], 1, 0), 2);

        Bitmap shown = shown(nail);
        assertEquals(Color.BLACK, shown.getPixel((int) r.centerX(), (int) r.centerY()));
        assertEquals(Color.BLACK, shown.getPixel((int) low[0], (int) low[1]));
        // Two pixels outside either side of r stay transparent, as does bitmap pixel (10, 290),
        // which lies outside the nail where it narrows.
        assertEquals(0, shown.getPixel((int) r.left - 2, (int) r.centerY()));
        assertEquals(0, shown.getPixel((int) r.right + 2, (int) r.centerY()));
        float[] corner = toView(10, 290);
        assertEquals(0, shown.getPixel((int) corner[0], (int) corner[1]));
    }

    @Test
    public void eraserWithItsOwnBarRemovesTheStrokeWhereItIsDragged() throws Exception {
        openMaker();
        drag(r.left + 5, r.centerY(), r.right - 5, r.centerY());
        // The eraser swaps in its own size bar and hides the brush bar.
        click(R.id.create_nail_erase_button);
        assertTrue(maker.mEraserSizeSeekBar.isShown());
        assertFalse(maker.mBrushSizeSeekBar.isShown());
        // A vertical erase across the middle of the horizontal black stroke.
        drag(r.centerX(), r.top + 5, r.centerX(), r.bottom - 5);

        // Cleared where the two strokes cross, yet still black a fifth of the way across the nail.
        assertEquals(0, pixel(r.centerX(), r.centerY()));
        assertEquals(Color.BLACK, pixel(r.left + r.width() * .2f, r.centerY()));
    }

    @Test
    public void stampToolShowsSixStampsWithHeartSelectedAndLaysThemAlongADragOrOnATap() throws Exception {
        openMaker();
        click(R.id.create_nail_stamp_button);
        ViewGroup stamps = maker.mStampsSelector;
        assertTrue(stamps.isShown());
        assertEquals(6, stamps.getChildCount());
        // The child tagged heart has the selected background and child 0 the unselected one.
        assertEquals(maker.mSelectedButtonColor, background(stamps.findViewWithTag(CreateNailView.Stamp.heart)));
        assertEquals(maker.mUnselectedButtonColor, background(stamps.getChildAt(0)));
        // OR-ing 0xFF000000 makes the picked colour opaque so it can be compared with
        // working-bitmap pixels.
        int colour = pickColour(0.25f, 0.3f) | 0xFF000000;

        drag(r.left + 10, y(.3f), r.right - 10, y(.3f));
        tap(r.centerX(), y(.75f));

        int painted = 0;
        // Samples every 4 view pixels along the drag row and needs more than five hits in the
        // stamp colour.
        for (float x = r.left + 10; x < r.right - 10; x += 4) if (pixel(x, y(.3f)) == colour) painted++;
        assertTrue(painted > 5);
        // The stamp height scaled from bitmap to view pixels; one stamp height away in each of
        // four directions is empty, so the tap laid a single stamp.
        float h = nail.mStampHeight * r.height() / nail.getBitmap().getHeight(); // one stamp at the tap
        assertEquals(colour, pixel(r.centerX(), y(.75f)));
        for (float[] o : new float[][] {{-h, 0}, {h, 0}, {0, -h}, {0, h}}) assertEquals(0, pixel(r.centerX() + o[0], y(.75f) + o[1]));
    }

    @Test
    public void colourPickerColoursTheNextStrokesAndTintsTheColourButton() throws Exception {
        openMaker();
        click(R.id.create_nail_color_button);
        ColorPickerPopup popup = maker.mColorPickerPopup;
        assertTrue(popup.isShown());
        Bitmap map = popup.mColorPicker.mColorMap;
        // Two points on the same row of the map differ, so the picks below give distinct colours.
        assertNotEquals(map.getPixel(0, map.getHeight() / 3), map.getPixel(map.getWidth() / 2, map.getHeight() / 3));

        int first = pickColour(0.2f, 0.4f);
        assertEquals(first, buttonTint());
        drag(r.left + 5, y(.3f), r.right - 5, y(.3f));
        click(R.id.create_nail_color_button);
        View bar = popup.mVerticalSeekBar;
        // Touching the vertical bar near its bottom changes the selected colour without a new
        // touch on the map.
        touch(bar, ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() * .9f);
        touch(bar, ACTION_UP, bar.getWidth() / 2f, bar.getHeight() * .9f);
        int second = popup.mColorPicker.getSelectedColor();
        assertNotEquals(first, second);
        assertEquals(second, buttonTint());
        drag(r.left + 5, y(.7f), r.right - 5, y(.7f));

        // Each stroke keeps the colour selected when it was drawn.
        assertEquals(first | 0xFF000000, pixel(r.centerX(), y(.3f)));
        assertEquals(second | 0xFF000000, pixel(r.centerX(), y(.7f)));

        // laid out again smaller, the map keeps the cursor of its bottom right corner inside
        click(R.id.create_nail_color_button);
        ColorPickerImageView picker = popup.mColorPicker;
        // Touching the bottom-right corner and then laying the picker out at half size must keep
        // the last touch inside, at width minus the right padding.
        touch(picker, ACTION_DOWN, picker.getWidth(), picker.getHeight());
        picker.layout(picker.getLeft(), picker.getTop(), picker.getLeft() + picker.getWidth() / 2, picker.getTop() + picker.getHeight() / 2);
        assertEquals(picker.getWidth() - picker.getPaddingRight(), picker.getLastTouchX());
    }

    @Test
    public void undoRemovesTheLastStrokeAndToastsWhenNoneIsLeft() throws Exception {
        openMaker();
        drag(r.left + 5, y(.3f), r.right - 5, y(.3f));
        // Called directly rather than through its button.
        maker.setBrushMode(); // the brush set again, then a new colour: the first stroke keeps black
        pickColour(0.2f, 0.4f);
        drag(r.left + 5, y(.7f), r.right - 5, y(.7f));
        View undo = view(R.id.custom_nail_undo);
        AppHost.click(undo);
        shown(nail); // the working bitmap is rebuilt on the next draw
        // The first undo removes only the second stroke.
        assertEquals(Color.BLACK, pixel(r.centerX(), y(.3f)));
        assertEquals(0, pixel(r.centerX(), y(.7f)));
        AppHost.click(undo);
        shown(nail);
        assertEquals(0, pixel(r.centerX(), y(.3f)));
        // With no strokes left, undo only shows a toast.
        AppHost.click(undo);
        assertEquals(str(R.string.toast_cannot_undo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFromAlbumOrCameraBecomesTheCroppedBackground() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        // The only camera on this device faces the front.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT; // a device with a front camera only
        ShadowCamera.addCameraInfo(0, front);
        openMaker();
        click(R.id.create_nail_camera_button);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Three choices are offered, the first two being album and camera.
        assertEquals(3, items.getCount());
        assertEquals(str(R.string.dialog_album), items.getItem(0));
        assertEquals(str(R.string.dialog_camera), items.getItem(1));

        shadowOf(menu).clickOnItem(0);
        // The album choice starts ACTION_GET_CONTENT for a result, and the reply below hands back
        // a file Uri to a 200x100 red and blue photo.
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "picked.png");
        writePhoto(photo, Color.RED, Color.BLUE);
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.idle(10);
        Bitmap bg = nail.mBackgroundBitmap; // 2:1 photo on a tall nail: the middle of the photo covers it
        // Read 2 and 3 pixels in from the corners, so the edges of the scaled bitmap are not what
        // is compared.
        assertEquals(Color.RED, bg.getPixel(2, 2));
        assertEquals(Color.BLUE, bg.getPixel(bg.getWidth() - 3, bg.getHeight() - 3));

        ResolveInfo cameraApp = new ResolveInfo(); // the device's camera app
        // A resolvable camera app is registered for ACTION_IMAGE_CAPTURE so that the camera choice
        // can start it.
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = cameraApp.activityInfo.name = "camera.app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // Registers the Media provider under MediaStore.AUTHORITY so calls to the media authority
        // reach it.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        click(R.id.create_nail_camera_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent shoot = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The output Uri is the one that Media.call returned.
        assertEquals(Media.URI, shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The green photo is written to the path that the provider received, standing in for the
        // camera saving its shot.
        writePhoto(new File(Media.scanned), Color.GREEN, Color.GREEN);
        // The result has no data Intent, so the photo must be read through the output it was
        // given.
        shadowOf(app).receiveResult(shoot, Activity.RESULT_OK, null);
        AppHost.idle(10);
        assertEquals(Color.GREEN, shown(nail).getPixel((int) r.centerX(), (int) r.centerY()));
    }

    @Test
    public void saveAddsAFirstProductThatPaintsTheHandAndIsReadBackAfterARestart() throws Exception {
        openMaker();
        // At the widest brush, full-width drags 10 pixels apart cover the nail in black.
        touchBar(maker.mBrushSizeSeekBar, 1f);
        for (float y = r.top + 4; y < r.bottom; y += 10) drag(0, y, nail.getWidth() - 1, y);
        ViewGroup row = colourRow();
        int before = row.getChildCount();
        click(R.id.create_nail_save_button);

        assertEquals(View.GONE, maker.getVisibility());
        assertEquals(str(R.string.toast_nail_saved), ShadowToast.getTextOfLatestToast());
        // Saving adds one button, placed first, whose tag is a custom product with a delete
        // overlay, the default name, a dark thumbnail, its pattern file in the custom folder and a
        // dark average colour.
        assertEquals(before + 1, row.getChildCount());
        AddonImageButton button = (AddonImageButton) row.getChildAt(0);
        NailProduct product = (NailProduct) button.getTag();
        assertTrue(product.isCustomProduct);
        assertNotNull(button.mDeleteOverlay);
        assertEquals(str(R.string.custom_product_default_name), product.name);
        Bitmap thumb = BitmapFactory.decodeStream(new FileInputStream(product.nailImageFile));
        assertTrue(Color.red(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)) < 60);
        assertEquals(customFolder(), new File(product.patternFilename).getParentFile());
        assertTrue(Color.red(product.avgColor) < 40 && Color.blue(product.avgColor) < 40);

        HandView hand = (HandView) view(R.id.hand_model_view);
        AppHost.click(button.mImageButton);
        // Applying the product to the hand makes the centre of each of its five nails dark.
        for (int i = 0; i < 5; i++) {
            float[] c = AppHost.nailCentre(hand.getHand(), i);
            assertTrue("nail " + i, Color.red(hand.getFinalBitmap().getPixel((int) c[0], (int) c[1])) < 60);
        }

        restart();
        // After a restart the first button is read back from disk with the same pattern file.
        NailProduct read = (NailProduct) colourRow().getChildAt(0).getTag();
        assertEquals(product.patternFilename, read.patternFilename);

        // deleted now, its files go on the next reset (a model chosen)
        deleteByBadge((AddonImageButton) colourRow().getChildAt(0));
        // Deleting keeps the files until choosing a model resets the app.
        assertTrue(new File(read.patternFilename).exists());
        ((SelectModelView) view(R.id.select_model_view)).show();
        click(R.id.select_model_confirm);
        assertFalse(new File(read.patternFilename).exists());
        assertFalse(read.nailImageFile.exists());
    }

    @Test
    public void deleteBadgeRemovesTheNailAndItsFilesGoOnTheNextStart() throws Exception {
        openMaker();
        click(R.id.create_nail_save_button);
        ViewGroup row = colourRow();
        int count = row.getChildCount();
        NailProduct product = (NailProduct) row.getChildAt(0).getTag();
        deleteByBadge((AddonImageButton) row.getChildAt(0));

        // The button goes at once, but its files stay until the next start.
        assertEquals(count - 1, row.getChildCount());
        assertTrue(new File(product.patternFilename).exists());
        restart();
        assertFalse(new File(product.patternFilename).exists());
        assertFalse(product.nailImageFile.exists());
        // Once the files are gone, the first product in the row is no longer a custom one.
        assertFalse(((NailProduct) colourRow().getChildAt(0).getTag()).isCustomProduct);
    }

    // rules the jobs rest on

    @Test
    public void brushAndEraserWidthsFollowTheirOwnBars() throws Exception {
        openMaker();
        touchBar(maker.mBrushSizeSeekBar, 0f);
        // The brush width follows its bar; the eraser starts midway between its limits (within 1),
        // follows its own bar, and going back to the brush restores its last width, so each tool
        // keeps its own size.
        assertEquals(maker.MIN_BRUSH_SIZE, width(), 0);
        touchBar(maker.mBrushSizeSeekBar, 1f);
        assertEquals(maker.MAX_BRUSH_SIZE, width(), 0);
        click(R.id.create_nail_erase_button);
        assertEquals((maker.MIN_ERASE_SIZE + maker.MAX_ERASE_SIZE) / 2, width(), 1);
        touchBar(maker.mEraserSizeSeekBar, 0f);
        assertEquals(maker.MIN_ERASE_SIZE, width(), 0);
        click(R.id.create_nail_brush_button);
        assertEquals(maker.MAX_BRUSH_SIZE, width(), 0);
    }

    @Test
    public void aStampDragLaysAStampEveryIntervalAndOneAtAShortMove() throws Exception {
        openMaker();
        click(R.id.create_nail_stamp_button);
        // scale is view pixels per bitmap pixel, and step is one stamp interval in view pixels.
        float scale = r.width() / nail.getBitmap().getWidth(), step = nail.mStampInterval * scale;
        float x0 = r.left + 20, y = r.centerY();
        touch(nail, ACTION_DOWN, x0, y);
        // One move of 4.5 intervals and then a short one of 0.3; the sleep makes the up count as a
        // drag, not a tap.
        touch(nail, ACTION_MOVE, x0 + 4.5f * step, y);
        touch(nail, ACTION_MOVE, x0 + 4.8f * step, y);
        AppHost.sleep(CreateNailView.quickTapThresholdMs + 50);
        touch(nail, ACTION_UP, x0 + 4.8f * step, y);

        List<Vector2D> points = nail.mStrokeArray.get(0).stampPoints;
        assertEquals(5, points.size());
        float bx0 = (x0 - r.left) / scale, interval = nail.mStampInterval;
        // The long move is split into four equal steps of 1.125 intervals each, so with an
        // interval of 10 the stamps land at bx0 + 11.25, 22.5, 33.75 and 45, then one at bx0 + 48
        // for the short move.
        for (int i = 0; i < 4; i++) assertEquals(bx0 + 4.5f * interval * (i + 1) / 4, points.get(i).x, 0.1);
        assertEquals(bx0 + 4.8f * interval, points.get(4).x, 0.1);
    }

    @Test
    public void afterMoreThanTenStrokesTheOldestIsKeptInTheUndoBase() throws Exception {
        openMaker();
        View undo = view(R.id.custom_nail_undo);
        // Eleven taps at heights 1/13 to 11/13 of the nail, each a stroke.
        for (int i = 1; i <= 11; i++) tap(r.centerX(), y(i / 13f));
        // Only MAX_NUM_UNDOS strokes stay in the array.
        assertEquals(CreateNailView.MAX_NUM_UNDOS, nail.mStrokeArray.size());
        // Ten undos clear the ten strokes still in the array, yet the oldest dot at 1/13 stays
        // black while the one at 2/13 is gone.
        for (int i = 0; i < 10; i++) AppHost.click(undo);
        shown(nail);
        assertEquals(Color.BLACK, pixel(r.centerX(), y(1 / 13f)));
        assertEquals(0, pixel(r.centerX(), y(2 / 13f)));
        ShadowToast.reset();
        // The eleventh undo can only show the toast.
        AppHost.click(undo);
        assertEquals(str(R.string.toast_cannot_undo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCustomNailIdIsTheNumberAfterTheLastUnderscore() throws Exception {
        start();
        // The method is private, so it is reached by reflection.
        Method id = MainActivity.class.getDeclaredMethod("getCustomNailId", String.class);
        id.setAccessible(true);
        // The number after the last underscore is 12 for a full path and 0 with no extension, and
        // a name with no underscore yields -1.
        assertEquals(12, id.invoke(app, new File(customFolder(), "custom_nails_12.png").getPath()));
        assertEquals(0, id.invoke(app, "custom_nails_0"));
        assertEquals(-1, id.invoke(app, "nails.png"));
        // a file in the folder with no number after its last underscore still starts the app, as a custom nail
        try (OutputStream out = new FileOutputStream(new File(customFolder(), "my_photo.png"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        restart();
        assertTrue(((NailProduct) colourRow().getChildAt(0).getTag()).isCustomProduct);
    }

    /** The OS media provider as a camera intent of an API 22 app uses it: the output file gets a content Uri. */
    public static class Media extends ContentProvider {
        /**
         * The same Uri is returned for every call.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the path from the call so the test can write the camera's photo to it.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * None of the other operations is used by these tests, so each returns null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the app as a new process does: the image cache singleton would keep an earlier test's folder. */
    void start() throws Exception {
        // The static mSelf field is cleared by reflection so that a fresh cache is built.
        field(SimpleImageCache.class, "mSelf").set(null, null);
        AppHost.skipTutorial();
        controller = AppHost.start();
        bind();
    }

    void restart() throws Exception {
        // Fully tears the old activity down before a new one starts and bind picks up its views.
        controller.pause().stop().destroy();
        controller = AppHost.start();
        bind();
    }

    void bind() { // the views of the (re)started app
        app = controller.get();
        maker = (CustomNailMaker) view(R.id.create_nail_popup);
        nail = maker.mCreateNailView;
        r = nail.mNailMaskRect;
    }

    void openMaker() throws Exception {
        start();
        AppHost.click(customButton());
        // Accepts the trial dialog so the maker opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertEquals(View.VISIBLE, maker.getVisibility());
    }

    View customButton() {
        // The custom button is child 1 of the bottom menu container.
        return ((ViewGroup) view(R.id.main_bottom_menu_container)).getChildAt(1);
    }

    ViewGroup colourRow() throws Exception {
        // The row of colour nail buttons, read from a private field of the activity.
        return (ViewGroup) field(MainActivity.class, "mColorNailContent").get(app);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static File customFolder() {
        return new File(FilePaths.getDefaultSaveDirectory(), "custom_nails");
    }

    float width() { return nail.mCurrentStroke.params.strokeWidth; }
    /**
     * A height within r as a fraction from its top.
     */
    float y(float f) { return r.top + r.height() * f; }
    View view(int id) { return app.findViewById(id); }
    void click(int id) { AppHost.click(view(id)); }
    String str(int id) { return app.getString(id); }

    /** Opens the picker, touches the colour map at the given fractions and closes it. */
    int pickColour(float fx, float fy) {
        click(R.id.create_nail_color_button);
        ColorPickerImageView picker = maker.mColorPickerPopup.mColorPicker;
        touch(picker, ACTION_DOWN, fx * picker.getWidth(), fy * picker.getHeight());
        touch(picker, ACTION_UP, fx * picker.getWidth(), fy * picker.getHeight());
        AppHost.click(maker.mColorPickerPopup.findViewById(R.id.color_picker_close));
        // Read after the popup is closed, and used by callers as the colour that was picked.
        return picker.getSelectedColor();
    }

    /** The colour of the colour button's tinted layer. */
    int buttonTint() {
        // Draws only the layer at index 0 at the button's size and reads its centre pixel.
        Drawable layer = ((LayerDrawable) maker.mColorButton.getDrawable()).getDrawable(0);
        Bitmap b = Bitmap.createBitmap(maker.mColorButton.getWidth(), maker.mColorButton.getHeight(), Bitmap.Config.ARGB_8888);
        layer.setBounds(0, 0, b.getWidth(), b.getHeight());
        layer.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Touches the delete badge in the button's top right cell. */
    static void deleteByBadge(AddonImageButton button) {
        // 5/6 of the width and 1/6 of the height is the centre of the top-right cell of a 3x3
        // grid.
        float x = button.getWidth() * 5 / 6f, y = button.getHeight() / 6f;
        touch(button, ACTION_DOWN, x, y);
        touch(button, ACTION_UP, x, y);
    }

    static int background(View v) { return ((ColorDrawable) v.getBackground()).getColor(); }

    /** Touches the labelled bar at a fraction of its length. */
    void touchBar(LabelledSeekBar bar, float fraction) {
        View seek = bar.mSeekBar;
        touch(seek, ACTION_DOWN, fraction * seek.getWidth(), seek.getHeight() / 2f);
        touch(seek, ACTION_UP, fraction * seek.getWidth(), seek.getHeight() / 2f);
        // The bar's progress must equal the fraction of its maximum, rounded.
        assertEquals(Math.round(fraction * bar.getMaxProgress()), bar.mSeekBar.getProgress());
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(nail, ACTION_DOWN, x0, y0);
        // Ten moves at each tenth of the path, each idled through touch.
        for (int i = 1; i <= 10; i++) touch(nail, ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        AppHost.sleep(CreateNailView.quickTapThresholdMs + 50); // longer than a tap
        touch(nail, ACTION_UP, x1, y1);
    }

    void tap(float x, float y) { // down and up well within the tap time
        // send, unlike touch, does not idle after the down, so the up follows at once.
        send(nail, ACTION_DOWN, x, y);
        touch(nail, ACTION_UP, x, y);
    }

    static void touch(View v, int action, float x, float y) {
        send(v, action, x, y);
        // Idles through AppHost after every event, unlike send.
        AppHost.idle(5);
    }

    static void send(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The working-bitmap pixel under a point of the nail view, and back. */
    int[] toBitmap(float x, float y) {
        Bitmap b = nail.getBitmap();
        // Scales a point in r to the working bitmap and truncates; for a 100-pixel-wide bitmap in
        // an r of width 200 starting at 10, view x 21 gives pixel 5.
        return new int[] {(int) ((x - r.left) / r.width() * b.getWidth()), (int) ((y - r.top) / r.height() * b.getHeight())};
    }
    float[] toView(int bx, int by) {
        Bitmap b = nail.getBitmap();
        // Adding 0.5 aims at the pixel's centre: in the same setup, bitmap pixel 5 gives view x 10
        // + 5.5 * 2 = 21.
        return new float[] {r.left + (bx + .5f) * r.width() / b.getWidth(), r.top + (by + .5f) * r.height() / b.getHeight()};
    }

    int pixel(float x, float y) {
        int[] p = toBitmap(x, y);
        return nail.getBitmap().getPixel(p[0], p[1]);
    }

    /** Painted working-bitmap pixels on a line through (x, y) along (dx, dy). */
    int paintedRun(int x, int y, int dx, int dy) {
        Bitmap b = nail.getBitmap();
        int n = 0;
        while (Color.alpha(b.getPixel(x - n * dx, y - n * dy)) >= 128) n++;
        for (int i = 1; Color.alpha(b.getPixel(x + i * dx, y + i * dy)) >= 128; i++) n++;
        return n;
    }

    /** Draws the view as the screen would. */
    static Bitmap shown(View v) {
        // Draws the view at its own size into a fresh bitmap.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A 200x100 photo: left half one colour, right half another. */
    static void writePhoto(File file, int left, int right) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The whole photo takes the right colour, then the left 100 pixels are clipped and filled
        // with the left colour.
        b.eraseColor(right);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, 100, 100);
        c.drawColor(left);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
