// Stand-in for GreenDroid's application class (greendroid.app.GDApplication), which is not
// available here: a plain Application.
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
