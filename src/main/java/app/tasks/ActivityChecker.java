/*
 * Lets work continue only while the given activity is non-null and not finishing. The first
 * refusal is logged as a warning and later ones at debug level, so repeated checks do not flood
 * the log.
 */
package app.tasks;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityChecker implements ContinueCondition {

	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.icalimportexport.tasks.ActivityChecker"); 
	private Activity activity;
	private boolean warned = false;
	
	public ActivityChecker(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean canContinue() {
		if (activity != null && !activity.isFinishing()) {
			return true;
		}
		else {
			if (warned) {
				LOG.debug("Not continuing action activity gone.");
			}
			else {
				warned = true;
				LOG.warn("Not continuing action activity gone.");
			}
			return false;
		}
	}
}
