/*
 * Lists export schedules, since the constructor passes the export type to the base list. The
 * primary action opens the export editor for the top calendar, and the secondary action shows a
 * three-checkbox dialog bound to app-wide export notification preferences. The preferences object
 * is fetched in onCreate, so the dialog callbacks rely on onCreate having run first.
 */
package app.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import app.fragments.ExportFragment;
import app.support.DialogFactory;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule.TYPE;

public class ExportOptionsFragment extends ScheduleListFragment {

	/**
	 * App-wide preferences, not per-schedule settings. Assigned in onCreate, then read and written
	 * by the dialog callbacks.
	 */
	private Preferences preferences;
	@Override
	protected void onPrimaryAction() {
		Bundle bundle = ExportFragment.createArgs(true, getTopCalendar(), true, null, null);
		getMainActivity().startFragmentNow(ExportFragment.class, bundle, 0, true);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferencesGen.getInstance(getActivity());
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_export_schedule);
	}

	public ExportOptionsFragment(){
		super(TYPE.EXPORT);
	}
	@Override
	protected void onSecondaryAction() {
		DialogFactory.showCheckboxList(getContext(), R.layout.dialog_notification_settings, R.string.title_export_notification_settings, new DialogFactory.CheckableListCallback() {
			@Override
			public void onLoad(final List<View> checkBoxes) {
				((Checkable) checkBoxes.get(0)).setChecked(preferences.useNotificationsExport());
				// The second box can only be edited while the first is unchecked. onItemChanged
				// keeps this rule when the first box is toggled after loading.
				checkBoxes.get(1).setEnabled(!((Checkable) checkBoxes.get(0)).isChecked());
				((Checkable) checkBoxes.get(1)).setChecked(preferences.useErrorNotificationsExport());
				((Checkable) checkBoxes.get(2)).setChecked(preferences.isStoreOverviewPlannedExport());
			}

			@Override
			public void onChecked(final boolean[] checked) {
				// The indices follow the order used in onLoad: 0 is all notifications, 1 is error
				// notifications, 2 is the stored overview.
				preferences.setUseNotificationsExport(checked[0]);
				preferences.setUseErrorNotificationsExport(checked[1]);
				preferences.setStoreOverviewPlannedExport(checked[2]);
			}

			@Override
			public void onItemChanged(final int index, final List<View> checkBoxes, final boolean isChecked) {
				if (index == 0) {
					checkBoxes.get(1).setEnabled(!isChecked);
				}
			}
		});
	}
}
