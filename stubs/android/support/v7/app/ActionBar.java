// Stand-in for the support library's ActionBar under its real name; it hands on to the platform action bar.
package android.support.v7.app;

/** A screen's action bar. */
public class ActionBar extends a_2 {

    ActionBar(android.app.ActionBar actionBar) {
        super(actionBar);
    }
}
