/*
 * Base for errors whose user text is a string resource rather than the exception message.
 * ExceptionToString.getErrorMessage calls getMessage(Context) when no earlier branch claims the
 * exception, and subclasses override getStringParams to supply format arguments for the resource.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import app.calendar.importer.ParserException;

import app.resources.ResourceIds;

public class ResourceException extends IOException {
    private int errorRes;

    public ResourceException(int errorRes, Throwable cause) {
        super(cause);

        this.errorRes = errorRes;
    }

    public ResourceException(int errorRes) {
        this.errorRes = errorRes;
    }

    protected Object[] getStringParams() {
        return new Object[0];
    }

    public String getMessage(Context context) {
        Throwable cause = getCause();

        StringBuilder stringBuilder = new StringBuilder(context.getString(errorRes, getStringParams()));

        // A ParserException cause with non-empty last lines appends them after the
        // error_last_lines text; any other cause adds nothing.
        if (cause != null && cause instanceof ParserException) {
            final String lastLines = ((ParserException) cause).getLastLines();

            if (!TextUtils.isEmpty(lastLines)) {
                stringBuilder.append(context.getString(ResourceIds.error_last_lines)).append(lastLines);
            }
        }

        return stringBuilder.toString();
    }
}
