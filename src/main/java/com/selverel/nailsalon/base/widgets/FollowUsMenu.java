/*
 * Fills a given vertical container with three link items for two social pages and the app store
 * rating, a "more by" header, and a row of suggested app icons. The suggestion list is downloaded
 * as JSON on a background thread; parsing, a weighted random pick of NUM_SUGGESTIONS entries and
 * icon creation are posted to the main thread. Each chosen entry's "package" and "iconURL" become
 * an AsyncImageView that opens the store page for that package. mLockSuggest serializes the
 * download and post of each load on the same menu.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selverel.libs.modipage.ModiPage;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.utils.AppKeys;

import greendroid.widget.AsyncImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUsMenu {
    public static final String TAG = FollowUsMenu.class.getSimpleName();
    /**
     * Number of icons shown; selectSuggestions returns exactly this many indices.
     */
    static final int NUM_SUGGESTIONS = 3;
    static final String FACEBOOK_URL = "https://www.facebook.com/ExampleStudio";
    static final String INSTAGRAM_URL = "https://instagram.com/examplestudio";

    /**
     * Sizes are copied from LayoutManager's static values when the menu is constructed.
     */
    int mMoreByHeaderHeight = LayoutManager.moreByHeaderHeight,
            mMenuLeftPadding = LayoutManager.sideMenuItemLeftPadding,
            mMoreByIconWidth = LayoutManager.moreByIconWidth,
            mItemSmallPadding = LayoutManager.sideMenuItemSmallPadding;
    String mFollowUsMenuAssetPath = "asset://libs/SidePanel/";
    LinearLayout mSuggestContainer = null;
    // Static and settable so a test can point the download at a local server before the menu is built.
    public static String sSuggestionUrl = "http://www.vendor.example/mobile/android/eyecolor/suggestion.json";
    /**
     * Lock held by each load thread around its download and post; it does not cover the view work
     * done later on the main thread.
     */
    Object mLockSuggest;

    public FollowUsMenu(LinearLayout menuContainer) {
        init(menuContainer);
    }

    private void init(LinearLayout menuContainer) {
        // Only left and right padding are set.
        menuContainer.setPadding(mMenuLeftPadding, 0, mMenuLeftPadding, 0);

        final Context context = menuContainer.getContext();
        // Set up social networking buttons and links
        OnClickListener likeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(FACEBOOK_URL);
                Intent webLaunch = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(webLaunch);
            }
        };

        OnClickListener followListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(INSTAGRAM_URL);
                Intent webLaunch = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(webLaunch);
            }
        };

        OnClickListener rateListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppKeys.gotoAppStore(context);
            }
        };

        menuContainer.addView(new ImageAndTextMenuItem(context, mFollowUsMenuAssetPath + "facebook.png",
                context.getResources().getString(R.string.label_like), likeListener));
        menuContainer.addView(new ImageAndTextMenuItem(context, mFollowUsMenuAssetPath + "instagram.png",
                context.getResources().getString(R.string.label_follow), followListener));
        menuContainer.addView(new ImageAndTextMenuItem(context, mFollowUsMenuAssetPath + "rate.png",
                context.getResources().getString(R.string.label_rate), rateListener));

        // MoreApps label
        TextView moreByHeader = new TextView(context);
        moreByHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mMoreByHeaderHeight));
        moreByHeader.setPadding(0, 0, 0, 0);
        moreByHeader.setGravity(Gravity.CENTER);
        moreByHeader.setTypeface(FontUtils.getHeroTypeFace());
        // Text size is 30% of the header height in pixels, e.g. 100 gives 30.
        moreByHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMoreByHeaderHeight * 0.3f);
        moreByHeader.setText(context.getString(R.string.header_more_by));
        moreByHeader.setTextColor(Color.WHITE);
        menuContainer.addView(moreByHeader);

        // MoreApps container
        mSuggestContainer = new LinearLayout(context);
        // The lock must exist before loadSuggestedApps, since its thread synchronizes on it.
        mLockSuggest = new Object();
        loadSuggestedApps(context);
        // The row is added at once and stays empty until the download finishes.
        menuContainer.addView(mSuggestContainer);
    }

    void loadSuggestedApps(final Context context) {
        if (mSuggestContainer == null) {
            Log.e(TAG, "Cannot load suggested apps because mSuggestContainer is null");
            return;
        }
        // Download suggestion list and create buttons on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download blocks, so it stays on this background thread; a null or empty
                // result leaves the row as it was.
                synchronized (mLockSuggest) {
                    // Load suggestion data and create buttons
                    final String jsonStr = ModiPage.downloadJSONString(sSuggestionUrl);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        // Views may only be changed on the main thread, so parsing and icon
                        // creation run there too.
                        ThreadUtils.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray data = new JSONArray(jsonStr);
                                    // The row is cleared before the new icons are added, so a
                                    // later load replaces earlier icons.
                                    int[] selected = selectSuggestions(data, NUM_SUGGESTIONS);
                                    // Update views on the main thread
                                    mSuggestContainer.removeAllViews();
                                    for (int i = 0; i < NUM_SUGGESTIONS; ++i) {
                                        // A missing "package" or "iconURL" throws JSONException
                                        // and ends the loop; icons already added stay, and an
                                        // empty list fails at index 0 with the row cleared.
                                        JSONObject suggestion = data.getJSONObject(selected[i]);
                                        final String packageName = suggestion.getString("package");
                                        String iconUrl = suggestion.getString("iconURL");
                                        Log.d(TAG, iconUrl);
                                        AsyncImageView view = new AsyncImageView(context);
                                        view.setLayoutParams(new LayoutParams(mMoreByIconWidth, mMoreByIconWidth));
                                        view.setPadding(mItemSmallPadding, mItemSmallPadding,
                                                mItemSmallPadding, mItemSmallPadding);
                                        view.setScaleType(ScaleType.FIT_CENTER);
                                        view.setUrl(iconUrl);
                                        view.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AppKeys.gotoAppStore(context, packageName);
                                            }
                                        });
                                        mSuggestContainer.addView(view);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Picks num indices, weighted and without repeats while unpicked weight remains. Example:
     * weights 3, 1, 0 give W 4; rand 3.5 leaves 0.5 after entry 0 and -0.5 after entry 1, so 1 is
     * picked and W drops to 3. When fewer than num entries exist, later rounds find all weights 0,
     * rand is 0 and index 0 is returned again.
     */
    int[] selectSuggestions(JSONArray data, int num) throws JSONException {
        int N = data.length();
        double[] weights = new double[N];
        double W = 0;
        // Building weight array and calculating total weight
        for (int i = 0; i < N; ++i) {
            JSONObject obj = data.getJSONObject(i);
            double weight = obj.getDouble("weight");
            // Negative weights count as zero; a missing "weight" throws JSONException.
            if (weight < 0) {
                weight = 0;
            }
            weights[i] = weight;
            W += weight;
        }
        // Now randomly select indices into data array
        boolean[] picked = new boolean[N];
        int[] result = new int[num];
        for (int i = 0; i < num; ++i) {
            // If W is (nearly) 0, set the weights of all entries not yet picked to 1
            if (W < 0.01) {
                W = 0;
                for (int j = 0; j < N; ++j) {
                    weights[j] = picked[j] ? 0 : 1;
                    W += weights[j];
                }
            }
            double rand = Math.random() * W;
            // Stays 0 if no entry brings rand to zero or below.
            int randIndex = 0;
            for (int j = 0; j < N; ++j) {
                rand -= weights[j];
                // A picked entry's weight is removed from W and zeroed, so later rounds skip it.
                if (rand <= 0) {
                    W -= weights[j];
                    weights[j] = 0;
                    picked[j] = true;
                    randIndex = j;
                    break;
                }
            }
            Log.d(TAG, "Selected index " + randIndex);
            result[i] = randIndex;
        }
        return result;
    }

}
