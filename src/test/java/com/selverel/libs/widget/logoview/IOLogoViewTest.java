/*
 * Checks the logo screen's lifecycle in a host activity that uses it like the app's main activity.
 * The host lays the logo over its content and records every delegate call. On the first draw it
 * records the decor's child count, builds its real content and calls doneIniting. The test then
 * expects first draw, fade-out start and fade-out done, in that order. It also expects exactly one
 * decor child fewer once the logo is gone, and no repeat of the events after a later layout pass.
 */
package com.selverel.libs.widget.logoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOLogoViewTest {

    /** Uses the logo as the app's main activity does: builds its views on the logo's first draw. */
    public static class HostActivity extends Activity implements IOLogoView.Delegate {
        /**
         * Events in the order they are told; the test compares the whole list.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * The count includes the logo's view, so the count after the fade shows whether the logo
         * was removed.
         */
        int decorChildrenAtFirstDraw;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The delegate is set after showDefaultLogo; the first draw still reaches it, because
            // the test expects the "firstDraw" event.
            IOLogoView logo = new IOLogoView(this, findViewById(android.R.id.content));
            logo.showDefaultLogo();
            logo.delegate = this;
        }

        public void onFirstDraw(IOLogoView logoView) {
            events.add("firstDraw");
            decorChildrenAtFirstDraw = decor().getChildCount();
            TextView content = new TextView(this);
            content.setId(android.R.id.text1);
            // The content is replaced inside the callback, and only then is doneIniting called to
            // let the fade-out begin.
            setContentView(content);
            logoView.doneIniting();
        }

        public void onFadeOutStart(IOLogoView logoView) {
            events.add("fadeOutStart");
        }

        public void onFadeOutDone(IOLogoView logoView) {
            events.add("fadeOutDone");
        }

        ViewGroup decor() {
            return (ViewGroup) getWindow().getDecorView();
        }
    }

    @Test
    public void firstDrawIsToldOnceAndTheLogoFadesOutAfterDoneIniting() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Runs the queued drawing and the fade-out to completion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("firstDraw", "fadeOutStart", "fadeOutDone"), activity.events);
        assertNotNull(activity.findViewById(android.R.id.text1));
        // The logo, laid over the content until then, is gone.
        assertEquals(activity.decorChildrenAtFirstDraw - 1, activity.decor().getChildCount());

        // Forces another layout pass; the event count staying at 3 shows the first draw is told
        // only once.
        activity.decor().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.events.size());
    }
}
