/*
 * Extracts the current user's principal from the first response of a multistatus reply. It takes
 * the first current-user-principal href and the first principal-url href found across that
 * response's propstats, and prefers the former. It throws FileNotFoundException when the reply is
 * empty or neither href is present.
 */
package app.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.List;

/**
 * Reads the principal of the current user from a multistatus response.
 */
public class PrincipalHandler extends MultistatusParser {

	/**
	 * Must be set through setBaseUri before parsing, because otherwise the returned principal is
	 * built with a null base.
	 */
	private URI baseUri;

	@Override
	public CalDavPrincipal readMultistatus(MultistatusResponse response) throws FileNotFoundException {
		String currentUserPrincipal = null;
		String principalUrl = null;

		if(response.getResponses().isEmpty()) {
			throw new FileNotFoundException();
		}

		// Failed propstats are not skipped here, so any propstat that has properties may supply
		// the hrefs.
		for (PropStat ps : (List<PropStat>) ((ResponseEntry) response.getResponses().get(0)).getPropStats()) {

			if(ps.getProperties() == null) {
				continue;
			}

			if(currentUserPrincipal == null) {
				String result = ps.getProperties().getText("current-user-principal", "href");
				if(result != null) {
					currentUserPrincipal = result;
				}
			}

			if(principalUrl == null) {
				String result = ps.getProperties().getText("principal-url", "href");
				if(result != null) {
					principalUrl = result;
				}
			}

			if(currentUserPrincipal != null && principalUrl != null) {
				// take what we have...
				break;
			}

		}

		if(TextUtils.isEmpty(currentUserPrincipal) && TextUtils.isEmpty(principalUrl)) {
			throw new FileNotFoundException();
		}

		CalDavPrincipal result = new CalDavPrincipal(baseUri);
		if(!TextUtils.isEmpty(currentUserPrincipal)) {
			result.setPrincipalName(currentUserPrincipal);
		} else if(!TextUtils.isEmpty(principalUrl)) {
			result.setPrincipalName(principalUrl);
		}

		return result;
	}

	public void setBaseUri(URI baseUri) {
		this.baseUri = baseUri;
	}
}
