/*
 * Builds the HTML summary of an import or delete run from the counters in a Success object. Events
 * always get a section, and reminders and attendees get one too unless the run is a delete. Each
 * operation with any non-zero count gets a line of success, skipped and failed counts, and a
 * section header is written only when its section has lines. Timezones, caller text, overall
 * progress, verification failure, an extra addition text and the file rolling status follow, and
 * trailing "<br>" runs are stripped. The Spanned overloads pass this string through
 * HtmlUtils.fromHtml.
 */
package tk.beldavio.ical.model.models.printers;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.TextUtils;

import app.resources.ResourceIds;

import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.tools.Success;

import app.support.HtmlUtils;

public class SuccessPrinter
{
    /**
     * Lines come in the fixed order delete, insert, update, save; an operation with all-zero
     * counts adds nothing, so sb stays empty when a type had no activity.
     */
    private static void formatLine(Success success, ProcessListener.TYPE type, StringBuilder sb, Resources resources)
    {
        formatOperation(success, type, ProcessListener.OPERATION.DELETE, sb, resources, ResourceIds.deletedLabel);
        formatOperation(success, type, ProcessListener.OPERATION.INSERT, sb, resources, ResourceIds.insertedLabel);
        formatOperation(success, type, ProcessListener.OPERATION.UPDATE, sb, resources, ResourceIds.updatedLabel);
        formatOperation(success, type, ProcessListener.OPERATION.SAVE, sb, resources, ResourceIds.savedLabel);
    }

    private static void formatOperation(Success success, ProcessListener.TYPE type, ProcessListener.OPERATION op, StringBuilder sb, Resources resources, int messageRes)
    {
        int successCount = success.getProgress(type, op, ProcessListener.STATE.SUCCESS);
        // FAILED and QUITE_FAILED are reported together as one failed count.
        int failedCount = success.getProgress(type, op, ProcessListener.STATE.FAILED) +
                success.getProgress(type, op, ProcessListener.STATE.QUITE_FAILED);
        int skippedCount = success.getProgress(type, op, ProcessListener.STATE.SKIPPED);

        if (successCount > 0 || failedCount > 0 || skippedCount > 0)
        {
            sb.append("<small>");
            sb.append(resources.getString(messageRes));

            formatState(successCount, failedCount, skippedCount, sb, resources);

            sb.append("</small><br>");
        }
    }

    private static void formatState(int successCount, int failedCount, int skippedCount, StringBuilder sb, Resources resources)
    {
        // Parts appear in the order success, skipped, failed, separated by commas; for example, 3
        // successes, 0 failures and 1 skip give the success part, then ", " and then the skipped
        // part.
        boolean needsComma = false;

        if (successCount > 0)
        {
            sb.append(resources.getString(ResourceIds.successCountFormat, successCount));
            needsComma = true;
        }

        if (skippedCount > 0)
        {
            if (needsComma)
            {
                sb.append(", ");
            }
            sb.append(resources.getString(ResourceIds.skippedCountFormat, skippedCount));
            needsComma = true;
        }

        if (failedCount > 0)
        {
            if (needsComma)
            {
                sb.append(", ");
            }
            sb.append(resources.getString(ResourceIds.failedCountFormat, failedCount));
        }
    }

    public static String getFormattedPlainSuccess(final Success success, final Context context)
    {
        return getFormattedPlainSuccess(success, context, null, false);
    }

    public static Spanned getFormattedSuccess(final Success success, final Context context)
    {
        return getFormattedSuccess(success, context, null, false);
    }

    public static String getFormattedPlainSuccess(final Success success, final Context context, final CharSequence text, boolean isDelete)
    {
        final StringBuilder resultBuilder = new StringBuilder();
        final Resources resources = context.getResources();

        StringBuilder sb = new StringBuilder();
        formatLine(success, ProcessListener.TYPE.EVENT, sb, resources);
        if (sb.length() > 0)
        {
            resultBuilder.append(resources.getString(ResourceIds.eventsHeader));
            resultBuilder.append(sb);
        }

        // Reminder and attendee lines are left out of delete summaries.
        if (!isDelete)
        {
            sb = new StringBuilder();
            formatLine(success, ProcessListener.TYPE.REMINDER, sb, resources);
            if (sb.length() > 0)
            {
                resultBuilder.append(resources.getString(ResourceIds.remindersHeader));
                resultBuilder.append(sb);
            }

            sb = new StringBuilder();
            formatLine(success, ProcessListener.TYPE.ATTENDEE, sb, resources);
            if (sb.length() > 0)
            {
                resultBuilder.append(resources.getString(ResourceIds.attendeesHeader));
                resultBuilder.append(sb);
            }
        }

        if (success.hasTimezones())
        {
            sb = new StringBuilder();
            // Each timezone is preceded by "<br>", and the whole list fills the single placeholder
            // of the timezones format.
            for (String timezone : success.timezones)
            {
                sb.append("<br>");
                sb.append(timezone);
            }

            resultBuilder.append(resources.getString(ResourceIds.timezonesFormat, sb.toString()));
        }

        if (text != null)
        {
            resultBuilder.append("<br>");
            resultBuilder.append(text);
        }

        // Separates the sections above from the counters below, and is added only when something
        // was written.
        if (resultBuilder.length() > 0)
        {
            resultBuilder.append("<br>");
        }

        int count = success.overallCount;
        // -1 means there is no overall count. Progress is shown only when both the processed count
        // and the total are non-zero, and deletes use the deleted-event counter instead of
        // overallEventsProcessed.
        if (count != -1)
        {
            int processed = isDelete ? success.overallEventsProcessedDeleted : success.overallEventsProcessed;
            if (processed != 0 && count != 0)
            {
                resultBuilder.append(resources.getString(ResourceIds.processedCountFormat, processed, success.overallCount));
            }
        }


        if (success.isVerificationFailed())
        {
            resultBuilder.append(resources.getString(ResourceIds.verificationFailed));
        }

        if (!TextUtils.isEmpty(success.getAddition()))
        {
            resultBuilder.append(success.getAddition());
        }

        int rolling = success.getFileRolling();
        // -2 prints the rolling-off message and 0 or more prints the formatted count; any other
        // negative value prints nothing.
        if (rolling == -2)
        {
            resultBuilder.append(resources.getString(ResourceIds.fileRollingOff));
        } else if (rolling >= 0)
        {
            resultBuilder.append(resources.getString(ResourceIds.fileRollingFormat, rolling));
        }

        String result = resultBuilder.toString();
        // Removes every trailing "<br>", for example "A<br><br>" becomes "A", so the output never
        // ends with a line break.
        if (result.endsWith("<br>"))
        {
            result = result.replaceAll("(<br>)+$", "");
        }

        return result;
    }

    public static Spanned getFormattedSuccess(final Success success, final Context context, boolean isDelete)
    {
        return getFormattedSuccess(success, context, null, isDelete);
    }

    public static Spanned getFormattedSuccess(final Success success, final Context context, final CharSequence text)
    {
        return getFormattedSuccess(success, context, text, false);
    }

    public static Spanned getFormattedSuccess(final Success success, final Context context, final CharSequence text, boolean isDelete)
    {
        return HtmlUtils.fromHtml(getFormattedPlainSuccess(success, context, text, isDelete));
    }
}
