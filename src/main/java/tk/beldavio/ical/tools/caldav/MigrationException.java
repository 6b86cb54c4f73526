/*
 * Wraps any throwable as a ResourceException, always paired with the single string resource
 * activity_caldavoverview_migrationerror.
 */
package tk.beldavio.ical.tools.caldav;

import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.icalimportexport.generic.R;

public class MigrationException extends ResourceException
{
    public MigrationException(Throwable t)
    {
        super(R.string.activity_caldavoverview_migrationerror, t);
    }
}
