/*
 * Empty activity with only a default constructor and no behaviour of its own.
 */
package tk.beldavio.ical;

import android.app.Activity;

public class TestActivity extends Activity {
    public TestActivity() {
        super();
    }


}
