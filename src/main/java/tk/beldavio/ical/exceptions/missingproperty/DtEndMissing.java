/*
 * Missing-property exception whose detail message resource id is ResourceIds.I5.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import app.resources.ResourceIds;

public class DtEndMissing extends MissingPropertyException
{

    public DtEndMissing()
    {
        super(ResourceIds.I5);
    }
}
