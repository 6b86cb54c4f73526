/*
 * Missing-property exception whose detail message resource id is ResourceIds.d6.
 */
package tk.beldavio.ical.exceptions.missingproperty;

import app.resources.ResourceIds;

public class TriggerDurationMissing extends MissingPropertyException {

	public TriggerDurationMissing() {
		super(ResourceIds.d6);
	}
}
