/*
 * Deletes older copies in a series of timestamped files while keeping a spread of recent ones.
 * rollFiles reads the timestamp and base name from the given file's name, collects every sibling
 * with that base name as a (Date, FileEntry) pair, and sorts the pairs newest first.
 * selectFilesToKeep moves the entries to keep out of that list: the five newest, then one per day
 * for 7 days, one per week for 4 weeks and one per month for 12 months. Whatever remains in the
 * list is deleted and counted.
 */
package app.support;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui2.AppConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.tools.dialog.FileEntry;

// Deletes older files of a series, keeping a few recent, daily, weekly and monthly ones.
public class FileRoller {
    private final static Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.FileRoller");


    /**
     * Truncates to midnight in place so that dates from the same day compare equal.
     */
    private void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static FileRoller create(String template) {
        // A null or empty template yields null instead of a roller.
        if (TextUtils.isEmpty(template)) return null;
        return new FileRoller();
    }

    private void selectFilesToKeep(List candidates) {
        Collections.sort(candidates, (o1, o2) -> {
            Pair f1 = (Pair) o1;
            Pair f2 = (Pair) o2;
            return ((Date) f2.first).compareTo((Date) f1.first);
        });

        // Each step removes what it keeps from candidates, so later steps see only the leftovers.
        // A period already covered by a kept file takes nothing more.
        if (candidates.size() > 0) {
            List filesToKeep = new ArrayList();
            keepRecentFiles(filesToKeep, candidates);
            keepDailyFiles(filesToKeep, candidates);
            keepWeeklyFiles(filesToKeep, candidates);
            keepMonthlyFiles(filesToKeep, candidates);
        }
    }

    /**
     * Normalizes each entry's date to midnight and then through the adjuster, and returns the
     * first entry equal to the target. Because candidates are sorted newest first, this is the
     * newest file in that period. With remove set, the entry is also taken out of the list.
     */
    private Pair findFileForDate(List list, boolean remove, Calendar today,
                                 CalendarAdjuster adjuster) {
        for (int i = 0; i < list.size(); i++) {
            Calendar param = Calendar.getInstance();
            param.setTime((Date) ((Pair) list.get(i)).first);

            clearTime(param);
            adjuster.adjust(param);

            if (param.getTimeInMillis() == today.getTimeInMillis()) {
                if (remove) return (Pair) list.remove(i);
                else return (Pair) list.get(i);
            }
        }
        return null;
    }

    private void keepMonthlyFiles(List filesToKeep, List candidates) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(cal);

        CalendarAdjuster monthlyAdjuster = c -> {
            c.set(Calendar.DAY_OF_MONTH, 1);
        };

        // Starts at the first of the current month and steps back one month per pass, covering the
        // current month and the 11 before it.
        for (int i = 0; i < 12; i++) {
            if (findFileForDate(filesToKeep, false, cal, monthlyAdjuster) == null) {
                Pair fileEntry = findFileForDate(candidates, true, cal, monthlyAdjuster);
                if (fileEntry != null) {
                    filesToKeep.add(fileEntry);
                }
            }
            cal.add(Calendar.MONTH, -1);
        }
    }


    private void keepWeeklyFiles(List fs_ftk_kept, List fs_ftk_all) {
        Calendar cal = Calendar.getInstance();
        // The target and each file date are both moved to the Monday of their week, so any file
        // from that week matches.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        clearTime(cal);

        CalendarAdjuster weeklyAdjuster = c -> {
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        };

        for (int i = 0; i < 4; i++) {
            if (findFileForDate(fs_ftk_kept, false, cal, weeklyAdjuster) == null) {
                Pair f = findFileForDate(fs_ftk_all, true, cal, weeklyAdjuster);
                if (f != null) {
                    fs_ftk_kept.add(f);
                }
            }

            cal.add(Calendar.DAY_OF_MONTH, -7);
        }
    }

    private void keepRecentFiles(List filesToKeep, List candidates) {
        Iterator i = candidates.iterator();
        // The five newest entries are moved unconditionally, before any period rule runs.
        for (int c = 0; c < 5 && i.hasNext(); c++) {
            Pair fileEntry = (Pair) i.next();
            filesToKeep.add(fileEntry);
            i.remove();
        }
    }

    private void keepDailyFiles(List fs_ftk_kept, List fs_ftk_all) {
        Calendar today = Calendar.getInstance();
        clearTime(today);

        CalendarAdjuster adjuster = c -> { };


        // Covers today and the 6 days before it; the adjuster does nothing, so files match by
        // calendar day.
        for (int i = 0; i < 7; i++) {
            if (findFileForDate(fs_ftk_kept, false, today, adjuster) == null) {
                Pair fileEntry = findFileForDate(fs_ftk_all, true, today, adjuster);
                if (fileEntry != null) {
                    fs_ftk_kept.add(fileEntry);
                }
            }
            today.add(Calendar.DAY_OF_MONTH, -1);
        }
    }


    static interface CalendarAdjuster {
        void adjust(Calendar c);
    }


    // Deletes the older files sharing the base name of the given file; returns how many were deleted.
    public int rollFiles(FileEntry file) throws IOException, URISyntaxException, ParseException {
        log.info("--- FILE ROLLING ---");

        // time stamp
        // and base filename (without timestamp)
        Pattern pattern = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})_(.*)");
        String path = file.getPath();
        Matcher matcher = pattern.matcher(path.substring(path.lastIndexOf("/") + 1));
        String baseFilename = null;
        FileEntry fileEntry = file;
        String timestamp = null;


        // find searches anywhere in the name. A name without the pattern has no known base, so
        // nothing is deleted and 0 is returned.
        if (matcher.find()) {
            baseFilename = matcher.group(2);

        } else {
            // we do not know the base filename
            return 0;
        }

        // 1. list the directory
        List files = fileEntry.getParent().listChildren();
        List<Pair> candidates = new ArrayList();

        for (FileEntry f : (List<FileEntry>) files) {
            Matcher m2 = pattern.matcher(f.getName());
            if (m2.find()) {
                String baseNameExisting = m2.group(2);
                timestamp = m2.group(1);

                if (TextUtils.equals(baseFilename, baseNameExisting) && timestamp != null) {
                    // Parsing uses AppConstants.fileTimestampFormat; a timestamp it rejects throws
                    // ParseException out of rollFiles before anything is deleted.
                    candidates.add(new Pair(AppConstants.fileTimestampFormat.parse(timestamp), f));
                }
            }
        }

        // 2. Sort them latest one first.
        Collections.sort(candidates, (o1, o2) -> {
            Pair f1 = (Pair) o1;
            Pair f2 = (Pair) o2;
            return ((Date) f2.first).compareTo((Date) f1.first);
        });

        for (Pair fp : candidates) {
            log.info("--> PRESENT {}", ((FileEntry) fp.second).getName());
        }


        // 3. find files to keep for each period.
        selectFilesToKeep(candidates);

        for (Pair fp : candidates) {
             log.info("--> DELETED {}", ((FileEntry) fp.second).getName());
        }

        // For example, with eight files all from today, the five newest are kept and the day, week
        // and month checks find today already covered. The three oldest are therefore deleted and
        // 3 is returned.
        for (Pair fp : candidates) {
            ((FileEntry) fp.second).delete();
        }

        return candidates.size();
    }
}
