// Stand-in for the support library's AppCompatActivity under its real name; it is the platform Activity.
package android.support.v7.app;

/** Base of the screens that name it by its real name. */
public class AppCompatActivity extends c {

    @Override
    public ActionBar g() {
        return new ActionBar(getActionBar());
    }
}
