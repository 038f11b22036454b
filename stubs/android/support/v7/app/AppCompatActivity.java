// Stand-in for the support library's AppCompatActivity; it is the platform Activity.
package android.support.v7.app;

import android.app.Activity;

/** Base of the app's screens. */
public class AppCompatActivity extends Activity {

    /** The screen's action bar. */
    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }
}
