/*
 * Supplies the tag strategy for calendars that support the correct tag method: tag properties sit
 * on the tagged event itself. The shared sync in TagHandler therefore reads the event id from the
 * property's event id column and skips the workaround-only property deletion and orphan cleanup.
 */
package app.tags;

import android.content.ContentProviderOperation;

import java.util.List;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;

import app.provider.proxy.BaseProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectTagHandler extends TagHandler {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.tag.CorrectTagHandler");

    protected CorrectTagHandler(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider resolver) {
        super(configuration, calendar, resolver);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    protected boolean usesCorrectTagMethod() {
        // True makes syncTags take event ids from the event id column rather than the property
        // value.
        return true;
    }

    @Override
    public void addTagOperations(long eventId, List<ContentProviderOperation> batch) {
        // Do nothing
    }

    @Override
    public void deleteTagEvent() {
        // Do nothing
    }

    @Override
    public void deleteTagProperties(long eventId) {
        // Do nothing
    }
}
