/*
 * Abstract base for missing-property exceptions that only forwards a detail message resource id to
 * ResourceException.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import tk.beldavio.ical.exceptions.ResourceException;

public abstract class MissingPropertyException extends ResourceException
{
    public MissingPropertyException(int detailMessageRessourceId)
    {
        super(detailMessageRessourceId);
    }
}
