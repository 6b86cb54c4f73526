/*
 * Lets work continue only while the fragment is non-null and not detached, and its activity is
 * non-null and not finishing. The first refusal is logged as a warning and later ones at debug
 * level, as tracked by warned.
 */
package app.tasks;

import androidx.fragment.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentChecker implements ContinueCondition {

	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.icalimportexport.tasks.FragmentChecker");
	private Fragment fragment;
	private boolean warned = false;
	
	public FragmentChecker(Fragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public boolean canContinue() {
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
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
