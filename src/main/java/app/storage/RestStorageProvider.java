/*
 * Lazily creates one RestStorageModel on the first getModel call and returns that same instance
 * afterwards.
 */
package app.storage;

import tk.beldavio.android.deprecatedutils.rest.RestStorageModel;

public abstract class RestStorageProvider {

	private static RestStorageModel model;

	public synchronized static RestStorageModel getModel() {
		if (model == null) {
			model = new RestStorageModel();
		}
		return model;
	}

}
