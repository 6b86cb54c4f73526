package tk.beldavio.ical.tools.dialog;

import com.google.common.base.Predicate;

public class SuffixFilter implements Predicate {

	private String suffix;

	public SuffixFilter(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Entries for which isFile is false always pass; the others pass only when their name
	 * ends with the suffix.
	 */
	public boolean accept(LocalFileWrapper f) {
		return (!f.isFile() || f.getName().endsWith(suffix));
	}

	@Override
	public boolean apply(Object input) {
		return accept((LocalFileWrapper) input);
	}
}
