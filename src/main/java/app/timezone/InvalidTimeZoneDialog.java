/*
 * Shows a dialog that lets the user pick a replacement for a given time zone, listing candidate
 * zones with the row of nearest raw offset preselected. show checks that an activity is attached
 * and not finishing, picks the start row with findClosestIndex, then builds the dialog on the UI
 * thread in showDialog. A copy of the event previews its summary and times; each row click
 * re-renders that copy in the clicked zone, enables the two choice buttons and stores the row in
 * the list's tag, which the button handlers read to pass the zone ID to the listener.
 */
package app.timezone;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import util.KeyboardUtils;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.ui.adapters.TimeZoneAdapter;

import tk.beldavio.ical.model.converter.TimeZoneUtil;
import tk.beldavio.ical.model.models.printers.VEventPrinter;

import app.support.DialogFactory;
import app.support.HtmlUtils;

public class InvalidTimeZoneDialog {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.timezone.InvalidTimeZoneDialog");

    /**
     * Set by setActivity and read again on the UI thread; when it is null or finishing, show skips
     * the dialog and only reports onClosed.
     */
    private Activity activity;

    // Index of the zone whose raw offset is closest to the given one; the list is walked in offset order
    private int findClosestIndex(List list, int rawOffset) {
        // Stops at the first row whose distance grows, relying on that ordering, and <= lets a tie
        // move to the later row. With offsets -1h, 0, +1h: target 0 gives diffs 3600000, 0,
        // 3600000 and returns 1; target +30m gives 5400000, 1800000, 1800000, so index 2 is kept
        // and returned after the loop. An empty list returns 0.
        int smallestDiff = Integer.MAX_VALUE;
        int closest = 0;
        for (int index = 0; index < list.size(); index++) {
            int abs = Math.abs(((java.util.TimeZone) list.get(index)).getRawOffset() - rawOffset);
            if (abs <= smallestDiff) {
                closest = index;
                smallestDiff = abs;
            } else {
                return index - 1;
            }
        }
        return closest;
    }

    /**
     * Wired to the neutral button, so the neutral button reports onPrimaryChoice. A missing tag
     * falls back to row 0, though the button stays disabled until a row click sets the tag.
     */
    private static void onPrimaryClicked(ListView listView, InvalidTimeZoneListener invalidTimeZoneListener, TimeZone timeZone, TimeZoneAdapter timeZoneAdapter, DialogInterface dialogInterface, int which) {
        int intValue = listView.getTag() == null ? 0 : ((Integer) listView.getTag()).intValue();
        invalidTimeZoneListener.onPrimaryChoice(timeZone, ((java.util.TimeZone) timeZoneAdapter.getItem(intValue)).getID());
    }

    /**
     * Wired to the positive button, reporting onSecondaryChoice with the zone ID of the row stored
     * in the list's tag.
     */
    private static void onSecondaryClicked(ListView listView, InvalidTimeZoneListener invalidTimeZoneListener, TimeZone timeZone, TimeZoneAdapter timeZoneAdapter, DialogInterface dialogInterface, int which) {
        int intValue = listView.getTag() == null ? 0 : ((Integer) listView.getTag()).intValue();
        invalidTimeZoneListener.onSecondaryChoice(timeZone, ((java.util.TimeZone) timeZoneAdapter.getItem(intValue)).getID());
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * AlertDialog dismisses itself after a button click, so this onClosed call follows each choice
     * callback as well as a cancel.
     */
    private static void onDismissed(InvalidTimeZoneListener invalidTimeZoneListener, TimeZone timeZone, DialogInterface dialogInterface) {
        invalidTimeZoneListener.onClosed(timeZone);
    }

    // Shows the event in the picked zone, enables the choice buttons and remembers the picked position in the list's tag
    private static void onTimeZoneItemClicked(VEvent vEvent, TimeZoneResolver timeZoneResolver, TimeZoneAdapter timeZoneAdapter, TextView textView, VEventPrinter vEventPrinter, View view, View view2, ListView listView, AdapterView adapterView, View itemView, int position, long id) {
        // Null when there is no event or its copy failed; the buttons and tag are still updated
        // below so a choice can be made without a preview.
        if (vEvent != null) {
            // Looks up the ical4j zone in the resolver's registry by the clicked row's ID; only
            // the dates of the preview copy are rewritten.
            TimeZone timeZone = timeZoneResolver.getRegistry().getTimeZone(((java.util.TimeZone) timeZoneAdapter.getItem(position)).getID());
            DtStart startDate = vEvent.getStartDate();
            if (startDate != null) {
                TimeZoneUtil.setTimeZone(startDate, timeZone);
            }
            DtEnd endDate = vEvent.getEndDate();
            if (endDate != null) {
                TimeZoneUtil.setTimeZone(endDate, timeZone);
            }
            textView.setText(HtmlUtils.fromHtml(vEventPrinter.append(new StringBuilder(), vEvent).toString()));
        }
        view.setEnabled(true);
        view2.setEnabled(true);
        // The tag is the only link between the row click and the button handlers.
        listView.setTag(Integer.valueOf(position));
    }

    private void showDialog(TimeZone timeZone, List list, int selection, VEvent vEvent, TimeZoneResolver timeZoneResolver, InvalidTimeZoneListener invalidTimeZoneListener) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(this.activity);
        View inflate = LayoutInflater.from(this.activity).inflate(ResourceIds.invalid_timezone_dialog, null);
        TextView textView = (TextView) inflate.findViewById(ViewIds.event_preview);
        VEventPrinter vEventPrinter = new VEventPrinter(100, inflate.getResources());
        vEventPrinter.keepOnly("SUMMARY", "DTSTART", "DTEND", "DURATION", "DESCRIPTION");
        // The preview works on a copy so that rewriting dates on row clicks leaves the caller's
        // event untouched; a failed copy is ignored and just hides the preview.
        VEvent vEvent2 = null;
        if (vEvent != null) {
            try {
                vEvent2 = (VEvent) vEvent.copy();
            } catch (Exception ignored) {
            }
        }
        if (vEvent2 == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(HtmlUtils.fromHtml(vEventPrinter.append(new StringBuilder(), vEvent2).toString()));
        }
        ListView listView = (ListView) inflate.findViewById(ViewIds.timezone_list);
        KeyboardUtils.setRelativeSize(listView, 0.3f, 0.3f);
        if (timeZone != null) {
            builder.setTitle(this.activity.getResources().getString(StringIds.invalid_timezone_title, timeZone.getID()));
        } else {
            builder.setTitle(StringIds.invalid_timezone_title_without_zone);
        }
        TimeZoneAdapter timeZoneAdapter = new TimeZoneAdapter(list);
        listView.setAdapter(timeZoneAdapter);
        // setSelection only scrolls to the closest row and does not set the tag, so no row counts
        // as picked yet.
        listView.setSelection(selection);
        builder.setCancelable(true).setNegativeButton(StringIds.cancel, (dialogInterface, which) -> onCancelClicked(dialogInterface, which))
                .setOnDismissListener(dialogInterface -> onDismissed(invalidTimeZoneListener, timeZone, dialogInterface))
                .setView(inflate)
                .setNeutralButton(StringIds.timezone_primary_choice, (dialogInterface, which) -> onPrimaryClicked(listView, invalidTimeZoneListener, timeZone, timeZoneAdapter, dialogInterface, which))
                .setPositiveButton(StringIds.timezone_secondary_choice, (dialogInterface, which) -> onSecondaryClicked(listView, invalidTimeZoneListener, timeZone, timeZoneAdapter, dialogInterface, which));
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are fetched after show(), once the dialog's views have been created.
        View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Both buttons stay off until a row click
        // enables them.
        positiveButton.setEnabled(false);
        neutralButton.setEnabled(false);
        // vEvent2 is assigned twice, so it is not effectively final; this extra variable lets the
        // lambda capture it.
        VEvent previewEvent = vEvent2;
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> onTimeZoneItemClicked(previewEvent, timeZoneResolver, timeZoneAdapter, textView, vEventPrinter, positiveButton, neutralButton, listView, adapterView, itemView, position, id));
    }

    public void show(TimeZone timeZone, VEvent vEvent, TimeZoneResolver timeZoneResolver, List list, InvalidTimeZoneListener invalidTimeZoneListener) {
        Activity activity = this.activity;
        // Checked before touching the list so that an unusable activity reports onClosed at once.
        if (activity == null || activity.isFinishing()) {
            invalidTimeZoneListener.onClosed(timeZone);
            return;
        }
        // With no zone, the raw offset of the device's default zone picks the starting row.
        int selection = findClosestIndex(list, timeZone == null ? java.util.TimeZone.getDefault().getRawOffset() : timeZone.getRawOffset());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity can be cleared or start finishing between
                // posting this runnable and its run.
                Activity current = InvalidTimeZoneDialog.this.activity;
                if (current == null || current.isFinishing()) {
                    invalidTimeZoneListener.onClosed(timeZone);
                } else {
                    InvalidTimeZoneDialog.this.showDialog(timeZone, list, selection, vEvent, timeZoneResolver, invalidTimeZoneListener);
                }
            }
        });
    }

    /**
     * Passing null makes later show calls report onClosed without showing a dialog.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
