/*
 * Checks how FileRoller prunes a series of timestamped exports. Each file is made empty in a
 * temporary folder, its name a formatted time, an underscore and a base name. Rolling starts from
 * the newest file and returns how many files it deleted. The test then compares the folder's
 * remaining names against the set it expects to keep.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import app.support.FileRoller;
import app.ui2.AppConstants;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;

/** Rolling of old exports: the newest five stay, then one a day, a week and a month; other files are left alone. */
@RunWith(RobolectricTestRunner.class)
public class ExportFileRollerTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Creates an empty file for the day daysAgo back, at the given hour and minute 0, named by
     * AppConstants.fileTimestampFormat plus "_" and the base name.
     */
    private File export(int daysAgo, int hour, String base) throws Exception {
        Calendar time = Calendar.getInstance();
        // Calendar.add carries across month and year ends, so 400 days back lands in the previous
        // year.
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        File file = new File(storage.getRoot(), AppConstants.fileTimestampFormat.format(time.getTime()) + "_" + base);
        file.createNewFile();
        return file;
    }

    @Test
    public void rollingDeletesTheOlderExportsOfTheSameSeriesOnly() throws Exception {
        // Seven Work exports on one day, hours 14 down to 8: the five newest are expected to stay,
        // and the 9 and 8 o'clock ones to go.
        File newest = export(1, 14, "Work.ics");
        File[] recent = {newest, export(1, 13, "Work.ics"), export(1, 12, "Work.ics"), export(1, 11, "Work.ics"),
                export(1, 10, "Work.ics")};
        File sameDayOlder = export(1, 9, "Work.ics");
        File sameDayOldest = export(1, 8, "Work.ics");
        File twoMonthsAgo = export(60, 12, "Work.ics");
        File overAYearAgo = export(400, 12, "Work.ics");
        // Same time as overAYearAgo but another base name, so it is not part of the Work series.
        File otherSeries = export(400, 12, "Home.ics");
        File noTimestamp = new File(storage.getRoot(), "Work.ics");
        noTimestamp.createNewFile();

        int deleted = FileRoller.create("default").rollFiles(new LocalFileWrapper(newest));

        // Three deletions: sameDayOlder, sameDayOldest and overAYearAgo.
        assertEquals(3, deleted);
        // Compared as sorted sets, since File.list gives no fixed order.
        Set<String> left = new TreeSet<>(Arrays.asList(storage.getRoot().list()));
        Set<String> expected = new TreeSet<>();
        for (File file : recent) {
            expected.add(file.getName());
        }
        expected.addAll(Arrays.asList(twoMonthsAgo.getName(), otherSeries.getName(), noTimestamp.getName()));
        assertEquals(expected, left);
        // An empty name gives no roller at all.
        assertEquals(null, FileRoller.create(""));
    }
}
