/*
 * Picks one of two location error texts, depending on whether the fine-location variant should be
 * shown.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class CoarseLocationException extends ResourceException {
    public CoarseLocationException(boolean shouldAskForFineLocation) {
        super(shouldAskForFineLocation ? ResourceIds.error_coarse_location_fine : ResourceIds.error_coarse_location);
    }
}
