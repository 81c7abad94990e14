/*
 * Starts the app once through AppHost and checks the first screen it builds. The logo must be
 * gone, and the colour row must hold one child per entry of the products plist. The template popup
 * must have content, and each of the five nails in the shown hand bitmap must differ from the
 * unpainted model at its centre.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.selverel.libs.data.PListParser;
import com.selverel.nailsalon.base.data.Hand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBuildsTheMainScreenAndRemovesTheLogo() {
        MainActivity activity = AppHost.start().get();

        assertFalse(AppHost.logoShowing(activity));
        int products = PListParser.parseToArray("asset://libs/Products/Products.plist").size();
        assertEquals(products, activity.mColorNailContent.getChildCount());
        ViewGroup templates = (ViewGroup) activity.findViewById(R.id.template_popup_scroll_content);
        assertTrue(templates.getChildCount() > 0);
        Hand hand = activity.mHandView.getHand();
        Bitmap model = hand.getOriginalBitmap();
        assertNotNull(model);
        Bitmap shown = activity.mHandView.getFinalBitmap();
        // AppHost.nailCentre maps each nail to a point in bitmap coordinates. An equal pixel there
        // would mean that nail was left bare.
        for (int i = 0; i < 5; i++) {
            float[] c = AppHost.nailCentre(hand, i);
            assertTrue("nail " + i, shown.getPixel((int) c[0], (int) c[1]) != model.getPixel((int) c[0], (int) c[1]));
        }
    }
}
