/*
 * Starts the app under Robolectric and reads its name through the generated R class, which shows
 * that the string resources come from the build.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tk.beldavio.icalimportexport.generic.R;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {

    @Test
    public void resourcesComeFromTheBuild() {
        assertEquals("Calendar Files", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
