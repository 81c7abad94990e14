/*
 * Tests the side menu's "more apps" row and the weighted pick it relies on. The first test points
 * the static FollowUsMenu.sSuggestionUrl at a port with no listener, then at a local HttpServer
 * serving a JSON list plus one solid-colour PNG per package. It waits until three icons have
 * drawn, then clicks each one and checks that the opened store page matches the icon's colour. The
 * second test calls selectSuggestions directly to check which indices come out and how often.
 * restore resets the static URL and stops the server after each test.
 */
package com.selverel.nailsalon.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selverel.nailsalon.base.AppHost;
import com.selverel.nailsalon.base.MainActivity;
import com.selverel.nailsalon.base.R;
import com.sun.net.httpserver.HttpServer;

import greendroid.widget.AsyncImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The "more apps" row of the side menu, and the weighted pick it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsJobTest {

    /**
     * These are parallel arrays indexed alike. Exactly three weights are positive (alpha 5, gamma
     * 3, delta 2), so those three should be shown, and each colour ties a served icon back to its
     * package.
     */
    static final String[] PACKAGES = {"com.example.alpha", "com.example.zero", "com.example.gamma", "com.example.minus", "com.example.delta"};
    static final double[] WEIGHTS = {5, 0, 3, -1, 2};
    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};

    HttpServer server;

    @After
    public void restore() {
        FollowUsMenu.sSuggestionUrl = null;
        if (server != null) server.stop(0);
    }

    /** A server on 127.0.0.1 for the suggestion list and its icons; it stops by itself after a minute at the latest. */
    String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        JSONArray list = new JSONArray();
        for (int i = 0; i < PACKAGES.length; i++) {
            // Icon i is served at /icon i .png, so the icon's colour identifies the entry it came
            // from.
            list.put(new JSONObject().put("package", PACKAGES[i]).put("iconURL", base + "/icon" + i + ".png").put("weight", WEIGHTS[i]));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            icon.eraseColor(COLOURS[i]);
            icon.compress(Bitmap.CompressFormat.PNG, 100, png);
            files.put("/icon" + i + ".png", png.toByteArray());
        }
        files.put("/suggestion.json", list.toString().getBytes("UTF-8"));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The guard captures this particular instance, so it stops this server even if the field
        // is later reassigned.
        HttpServer started = server;
        Thread guard = new Thread(() -> {
            AppHost.sleep(60000);
            started.stop(0);
        });
        // As a daemon, the sleeping guard does not keep the JVM alive after the tests finish.
        guard.setDaemon(true);
        guard.start();
        return base;
    }

    static ViewGroup suggestionRow(MainActivity a) {
        ViewGroup follow = (ViewGroup) a.findViewById(R.id.side_follow_submenu);
        // The suggestion row is taken to be the last child of the follow submenu.
        return (ViewGroup) follow.getChildAt(follow.getChildCount() - 1);
    }

    static int iconsShown(ViewGroup row) {
        int shown = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            // A drawable appears only after the background download has been posted back and set,
            // so this counts finished icons.
            if (((AsyncImageView) row.getChildAt(i)).getDrawable() != null) shown++;
        }
        return shown;
    }

    @Test
    public void moreAppsShowsThreeSuggestionsByWeightAndOpensTheirStorePages() throws Exception {
        AppHost.skipTutorial();
        // The server is started and stopped at once to get a port nothing answers on, so the
        // suggestion fetch fails.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gone.start();
        gone.stop(0);
        FollowUsMenu.sSuggestionUrl = "http://127.0.0.1:" + gone.getAddress().getPort() + "/suggestion.json";
        MainActivity offline = AppHost.start().get(); // no network: nothing answers
        // The sleep gives the failed request time, and idle runs anything it posted to the main
        // looper before the row is checked.
        AppHost.sleep(500);
        AppHost.idle(100);
        assertEquals(0, suggestionRow(offline).getChildCount());

        FollowUsMenu.sSuggestionUrl = startServer() + "/suggestion.json";
        MainActivity a = AppHost.start().get();
        ViewGroup row = suggestionRow(a);
        long end = System.currentTimeMillis() + 10000;
        // This polls for up to 10 seconds. Sleeping lets download threads work, and idling
        // delivers their posted results.
        while (iconsShown(row) < 3 && System.currentTimeMillis() < end) {
            AppHost.sleep(20);
            AppHost.idle(10);
        }
        assertEquals(3, row.getChildCount());
        Set<String> opened = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            AsyncImageView icon = (AsyncImageView) row.getChildAt(i);
            AppHost.click(icon);
            String pkg = shadowOf(a).getNextStartedActivity().getDataString().replace("market://details?id=", "");
            // (8,8) is the centre of the 16x16 icon, whose single colour maps back to a package
            // index.
            int colour = ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(8, 8);
            assertEquals(pkg, COLOURS[Arrays.asList(PACKAGES).indexOf(pkg)], colour);
            opened.add(pkg);
        }
        assertEquals(Set.of("com.example.alpha", "com.example.gamma", "com.example.delta"), opened);
    }

    static JSONArray weights(double... weights) throws Exception {
        JSONArray list = new JSONArray();
        for (double w : weights) list.put(new JSONObject().put("weight", w));
        return list;
    }

    @Test
    public void selectionFollowsTheWeightsAndNeverRepeatsAnEntry() throws Exception {
        FollowUsMenu.sSuggestionUrl = null; // no download
        FollowUsMenu menu = new FollowUsMenu(new LinearLayout(RuntimeEnvironment.getApplication()));
        int runs = 2000, firstIsHeaviest = 0;
        Set<Integer> thirds = new HashSet<Integer>();
        for (int run = 0; run < runs; run++) {
            // fewer positive weights than picks: the weightless ones fill up
            int[] picked = menu.selectSuggestions(weights(4, 0, -2, 1, 0), 3);
            // Only indices 0 (weight 4) and 3 (weight 1) are positive, so they fill the first two
            // slots. The third comes from the zero and negative entries 1, 2 and 4.
            assertEquals(Set.of(0, 3), Set.of(picked[0], picked[1]));
            assertTrue(picked[2] != 0 && picked[2] != 3);
            thirds.add(picked[2]);
            if (picked[0] == 0) firstIsHeaviest++;
        }
        assertEquals(Set.of(1, 2, 4), thirds);
        // Index 0 should come first in 4/(4+1) = 0.8 of runs. The 0.06 margin allows for chance
        // over 2000 runs.
        assertTrue(firstIsHeaviest + " of " + runs, Math.abs(firstIsHeaviest / (double) runs - 0.8) < 0.06);

        for (int run = 0; run < 200; run++) {
            // With no positive weight, three picks from three entries must still be three distinct
            // indices.
            int[] picked = menu.selectSuggestions(weights(0, -1, 0), 3);
            assertEquals(Set.of(0, 1, 2), Set.of(picked[0], picked[1], picked[2]));
        }
    }
}
