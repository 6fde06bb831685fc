// Stand-in for appcompat-v7's ActionBarActivity, which Maven Central does not serve.
// MainActivity calls only Activity's own members, so a plain Activity is all it needs.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty here, unlike appcompat's class, which adds the support action bar methods.
 */
public class ActionBarActivity extends Activity {
}
