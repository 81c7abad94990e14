package com.selverel.libs.signal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity that sends its lifecycle to the listeners of getSignals(): "onCreate", "onResume",
 * "onResumeFully" (posted after onResume, once the window's views run), "onPause" and
 * "onActivityResult" with {requestCode, resultCode, data}.
 */
public class SignalActivity extends Activity {

    private final SignalManager mSignals = new SignalManager();

    private final Runnable mResumeFully = new Runnable() {
        @Override
        public void run() {
            mSignals.send(SignalActivity.this, "onResumeFully");
        }
    };

    public SignalManager getSignals() {
        return mSignals;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSignals.send(this, "onCreate", savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSignals.send(this, "onResume");
        // the decor view runs posts once attached, i.e. after the resumed window is added
        getWindow().getDecorView().removeCallbacks(mResumeFully);
        getWindow().getDecorView().post(mResumeFully);
    }

    @Override
    protected void onPause() {
        getWindow().getDecorView().removeCallbacks(mResumeFully);
        mSignals.send(this, "onPause");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSignals.send(this, "onActivityResult", requestCode, resultCode, data);
    }
}
