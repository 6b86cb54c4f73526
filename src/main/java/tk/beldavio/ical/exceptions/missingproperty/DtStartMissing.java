/*
 * Missing-property exception whose detail message resource id is ResourceIds.J5.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import app.resources.ResourceIds;

public class DtStartMissing extends MissingPropertyException
{

    public DtStartMissing()
    {
        super(ResourceIds.J5);
    }
}
