/*
 * Robolectric tests read the shipped asset plists by the indices their readers use and check that
 * every asset they name decodes. They also check HandCamera's outline matrices and the nail
 * placement of Hand.loadModel. Hand progress is round-tripped through saveProgress and
 * loadProgress into a temporary folder. Those tests share the template, product and custom lists
 * held in fields, and paint() gives each hand the state that saveAndLoad compares nail by nail. A
 * last test renders a two-layer nail and checks its pixels against the plain nail silhouette and
 * the mask.
 */
package com.selverel.nailsalon.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.selverel.libs.data.PListParser;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.AppHost;
import com.selverel.nailsalon.base.NailColoring;
import com.selverel.nailsalon.base.widgets.HandCamera;
import com.selverel.nailsalon.base.widgets.HandCamera.HandOutline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The shipped plists as their readers index them, and the hand built from them. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    /**
     * Each test gets a fresh folder, removed afterwards, so progress files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<?> plist(String path) {
        List<?> list = PListParser.parseToArray("asset://libs/" + path);
        assertFalse(path, list.isEmpty());
        return list;
    }

    static void assertAsset(String path) {
        // Fails, naming the path, when decodeBounds returns null.
        assertNotNull(path, BitmapUtils.decodeBounds("asset://libs/" + path));
    }

    @Test
    public void productsTemplatesGemsAndRingsHaveTheShapesMainActivityIndexes() {
        for (Object o : plist("Products/Products.plist")) {
            List<?> p = (List<?>) o; // [name, "r g b" | nil, pattern | nil, image | nil]
            assertEquals(4, p.size());
            String color = (String) p.get(1), pattern = (String) p.get(2), image = (String) p.get(3);
            // The colour is either nil or three numbers of up to three digits each, such as "255 0
            // 128".
            assertTrue(color, color.equals("nil") || color.matches("\\d{1,3} \\d{1,3} \\d{1,3}"));
            // The != of the two nil checks is true only when exactly one of colour and pattern is
            // set.
            assertTrue(p.get(0) + " has a colour or a pattern", color.equals("nil") != pattern.equals("nil"));
            if (!pattern.equals("nil")) assertAsset("Products/ProductPatterns/" + pattern);
            if (!image.equals("nil")) assertAsset("Products/ProductImages/" + image);
        }
        List<?> templates = plist("NailTemplates/nailtemplates.plist"); // [key, dict, key, dict ...]
        // Keys and dicts alternate, so only the odd indices hold templates.
        assertEquals(0, templates.size() % 2);
        for (int i = 1; i < templates.size(); i += 2) {
            List<?> t = (List<?>) templates.get(i); // name at 1, layers at 3, masks at 5, 7 .., thumb last
            assertTrue(t.get(1) instanceof String);
            int layers = (Integer) t.get(3);
            assertTrue(layers >= 1 && layers <= 3);
            // A template has pairs for name, layers, layers-1 masks and a thumb, which is
            // 2*(layers+2) entries. With 2 layers that is 8 entries: the mask at 5 and the thumb
            // at 7.
            assertEquals(2 * (layers + 2), t.size());
            for (int j = 0; j < layers - 1; j++) assertAsset("NailTemplates/" + t.get(5 + 2 * j));
            assertAsset("NailTemplates/" + t.get(t.size() - 1));
        }
        for (String addons : new String[] {"Gems/gems.plist", "Rings/addon_rings.plist"}) {
            // The folder is the text up to and including the first slash, such as Gems/ for
            // Gems/gems.plist.
            String dir = addons.substring(0, addons.indexOf('/') + 1);
            for (Object o : plist(addons)) {
                String name = (String) ((List<?>) o).get(0);
                assertAsset(dir + name + "_thumb.png");
                assertAsset(dir + name + ".png");
            }
        }
    }

    /** HandCamera pairs each outline with the plist's hand at the same place; left outlines mirror right ones. */
    @Test
    public void handCameraReadsOneMatrixPerNailForEachOutline() {
        List<?> outlines = plist("HandCamera/HandOutline/outlineTransforms.plist");
        // The plist alternates outline name and a ten-entry list, in HandOutline enum order.
        assertEquals(2 * HandOutline.values().length, outlines.size());
        for (int i = 0; i < outlines.size(); i += 2) {
            assertEquals(HandOutline.values()[i / 2].name(), outlines.get(i));
            assertEquals(10, ((List<?>) outlines.get(i + 1)).size());
        }
        new HandCamera(RuntimeEnvironment.getApplication());
        // The right outline's overlay width is the mirror axis. A left nail centre must sit at
        // width minus the right x, at the same y, within 0.1 px.
        int width = BitmapUtils.decodeBounds(HandOutline.openRight.overlayFilePath).outWidth;
        HandOutline[][] pairs = {{HandOutline.openRight, HandOutline.openLeft}, {HandOutline.closedRight, HandOutline.closedLeft}};
        for (HandOutline[] pair : pairs) {
            for (int j = 0; j < 5; j++) {
                float[] right = centre(pair[0].outlineToNailPos[j], j), left = centre(pair[1].outlineToNailPos[j], j);
                assertTrue(pair[0] + " nail " + j, right[0] > 0 && right[0] < width);
                assertEquals(width - right[0], left[0], 0.1);
                assertEquals(right[1], left[1], 0.1);
            }
        }
    }

    static float[] centre(Matrix m, int nail) {
        // Nail 0 is the thumb and uses the thumb size; the centre of a standard-size nail is
        // mapped through the matrix.
        int[] size = nail == 0 ? Hand.STANDARD_SIZE_THUMB : Hand.STANDARD_SIZE_NAIL;
        float[] p = {size[0] / 2f, size[1] / 2f};
        m.mapPoints(p);
        return p;
    }

    @Test
    public void loadModelPlacesFiveNailsOnEachModelBitmap() {
        Hand hand = new Hand();
        // Models 1 to 5 are all left hands, and each nail's centre must lie inside the model
        // bitmap.
        for (int model = 1; model <= 5; model++) {
            hand.loadModel(model);
            Bitmap bmp = hand.getOriginalBitmap();
            assertTrue(hand.isLeftHand);
            for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
                float[] c = AppHost.nailCentre(hand, i);
                assertTrue("model " + model + " nail " + i + " at " + Arrays.toString(c),
                        c[0] > 0 && c[0] < bmp.getWidth() && c[1] > 0 && c[1] < bmp.getHeight());
            }
        }
        // model 1: thumb [0.614411, 0.636241, -0.636241, 0.614411, ..], middle [0.649259, 0, 0, 0.649259, 876.3, 490.0423]
        hand.loadModel(1);
        // k scales values given against a width of 1865 to the loaded bitmap's width.
        float k = hand.getOriginalBitmap().getWidth() / 1865f;
        Nail thumb = hand.getNailAt(0), middle = hand.getNailAt(2);
        // Rotation is atan2 of the two matrix terms, about 46 degrees. Scale is their length,
        // about 0.885, times k.
        assertEquals(Math.toDegrees(Math.atan2(0.636241, 0.614411)), thumb.mRotation, 0.05);
        assertEquals(Math.hypot(0.636241, 0.614411) * k, thumb.mScale, 1e-4);
        // Position is the matrix translation plus half of 187 and 311, times k: (876.3 + 93.5)k
        // and (490.0423 + 155.5)k.
        assertEquals((876.3 + 187 / 2.0) * k, middle.mPositionX, 0.05);
        assertEquals((490.0423 + 311 / 2.0) * k, middle.mPositionY, 0.05);
        assertEquals(0.649259 * k, middle.mScale, 1e-4);
        assertEquals(0, middle.mRotation, 0.01);
    }

    /**
     * Two templates (one and two layers), three stock products and one custom product, passed to
     * every save and load below.
     */
    final List<NailTemplate> templates = Arrays.asList(template(1), template(2));
    final List<NailProduct> products = Arrays.asList(product(Color.RED, false), product(Color.GREEN, false), product(Color.BLUE, false));
    final List<NailProduct> custom = Arrays.asList(product(Color.YELLOW, true));

    static NailTemplate template(int layers) {
        NailTemplate t = new NailTemplate();
        t.numberOfLayers = layers;
        // Only multi-layer templates name a mask file, the same French mask the render test
        // decodes.
        t.layerFilenames = layers > 1 ? new String[] {"french_mask1.png"} : null;
        return t;
    }

    static NailProduct product(int color, boolean isCustom) {
        NailProduct p = new NailProduct();
        p.color = color;
        p.isCustomProduct = isCustom;
        return p;
    }

    /** Two layers (a stock and a custom product) on all nails, one layer on the ring nail, new shape and length. */
    void paint(Hand hand) {
        hand.setNailTemplate(templates.get(1));
        hand.setNailProduct(products.get(1));
        hand.setNailProduct(custom.get(0));
        hand.setPaintMode(Hand.PaintMode.RING);
        hand.setNailTemplate(templates.get(0));
        hand.setNailProduct(products.get(2));
        hand.setNailShape(Hand.NailShape.SQUARE);
        hand.setNailLength(Hand.NailLength.LONG);
        // A set rotation on nail 4 gives the transform round trip a value other than the default.
        hand.getNailAt(4).mRotation = 12.5f;
    }

    Hand saveAndLoad(Hand hand, File dir) {
        assertTrue(hand.saveProgress(dir, templates, products, custom));
        Hand loaded = new Hand();
        assertTrue(loaded.loadProgress(dir, templates, products, custom));
        assertEquals(hand.isLeftHand, loaded.isLeftHand);
        assertEquals(Hand.NailShape.SQUARE, loaded.getNailShape());
        assertEquals(Hand.NailLength.LONG, loaded.getNailLength());
        for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
            Nail a = hand.getNailAt(i), b = loaded.getNailAt(i);
            // Templates must come back as the very instances in the list, products as equal lists
            // in order, and both transforms equal.
            assertSame(a.getNailTemplate(), b.getNailTemplate());
            assertEquals(Arrays.asList(a.getNailProducts()), Arrays.asList(b.getNailProducts()));
            assertEquals(a.getTransform(), b.getTransform());
            assertEquals(a.getAdjustedTransform(), b.getAdjustedTransform());
        }
        return loaded;
    }

    @Test
    public void progressOfAModelHandLoadsBackFromTheModelAsset() throws Exception {
        Hand hand = new Hand();
        hand.loadModel(2);
        paint(hand);
        File dir = tmp.newFolder();
        Hand loaded = saveAndLoad(hand, dir);
        // A model hand writes no bitmap file; its bitmap comes back from the model asset.
        assertFalse(new File(dir, "hand_bmp.png").exists());
        assertTrue(hand.getOriginalBitmap().sameAs(loaded.getOriginalBitmap()));
    }

    @Test
    public void progressOfAUserHandLoadsBackWithItsBitmapFile() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(10, 120, 200));
        photo.setPixel(5, 7, Color.MAGENTA);
        Hand hand = new Hand();
        hand.setOriginalBitmap(photo);
        paint(hand);
        File dir = tmp.newFolder();
        Hand loaded = saveAndLoad(hand, dir);
        // A user photo is written as hand_bmp.png and read back pixel for pixel, including the one
        // magenta pixel.
        assertTrue(new File(dir, "hand_bmp.png").isFile());
        assertTrue(photo.sameAs(loaded.getOriginalBitmap()));
    }

    /** A save that is not valid keeps the earlier progress; a file naming a missing template is not read into a painted hand. */
    @Test
    public void progressIsKeptByAnInvalidSaveAndNotReadWithAMissingTemplate() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(10, 120, 200));
        Hand hand = new Hand();
        hand.setOriginalBitmap(photo);
        paint(hand);
        File dir = tmp.newFolder();
        saveAndLoad(hand, dir);
        Hand unpainted = new Hand();
        unpainted.setOriginalBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // A hand with nothing painted is refused, and the earlier files survive: loading still
        // returns the photo.
        assertFalse(unpainted.saveProgress(dir, templates, products, custom));
        Hand loaded = new Hand();
        assertTrue(loaded.loadProgress(dir, templates, products, custom));
        assertTrue(photo.sameAs(loaded.getOriginalBitmap()));

        Hand painted = new Hand();
        painted.setNailTemplate(template(2)); // as many layers as the saved, now missing, template
        // With only the one-layer template available, the load fails.
        assertFalse(painted.loadProgress(dir, templates.subList(0, 1), products, custom));
    }

    /** French tip: red under, blue where the mask is; nothing outside the plain nail's silhouette. */
    @Test
    public void renderNailColoursOnlyInsideTheNail() throws Exception {
        Hand hand = new Hand();
        hand.setNailTemplate(template(2));
        hand.setNailProduct(product(Color.rgb(200, 30, 40), false));
        hand.setNailProduct(product(Color.rgb(20, 30, 200), false));
        // Nail 1 is rendered with the red product under the blue one.
        Bitmap nail = new NailColoring().renderNail(hand, 1);
        Bitmap plain = NailColoring.getPlainNail(NailColoring.NailType.NAIL, hand.getNailShape());
        Bitmap mask = BitmapUtils.decode("asset://libs/NailTemplates/french_mask1.png", null, false, -1);
        int red = 0, blue = 0;
        for (int y = 0; y < nail.getHeight(); y++) {
            for (int x = 0; x < nail.getWidth(); x++) {
                // inside is the plain nail's alpha and masked the mask's alpha, both at the same
                // pixel as the render.
                int c = nail.getPixel(x, y), inside = Color.alpha(plain.getPixel(x, y)), masked = Color.alpha(mask.getPixel(x, y));
                if (inside == 0) assertEquals("outside at " + x + "," + y, 0, Color.alpha(c));
                // Only fully opaque nail pixels where the mask alpha is exactly 0 or 255 are
                // checked; edge pixels with partial alpha are skipped.
                if (inside < 255 || masked % 255 != 0) continue;
                boolean isBlue = Color.blue(c) > Color.red(c), isRed = Color.red(c) > Color.blue(c);
                // Where the mask alpha is 255 the blue top layer must show, and where it is 0 the
                // red base must.
                assertTrue("at " + x + "," + y + ": " + Integer.toHexString(c), masked == 255 ? isBlue : isRed);
                if (isBlue) blue++; else red++;
            }
        }
        // More than 1000 pixels of each colour shows that both layers really appear.
        assertTrue(red > 1000 && blue > 1000);
    }
}
