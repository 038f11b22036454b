// Stand-in for the support library's AppCompatActivity under the name the screens call; it is the platform Activity.
package android.support.v7.app;

import android.app.Activity;

/** Base of the app's screens. */
public class c extends Activity {

    /** The screen's action bar. */
    public a_2 g() {
        return new a_2(getActionBar());
    }
}
