/*
 * Shows the import schedule list and adds two actions: the primary one opens
 * FavoriteImportFragment, and the secondary one opens a checkbox dialog bound to four import
 * preferences. The preferences object is fetched in onCreate and used by every dialog callback, so
 * the dialog can only be opened after onCreate has run.
 */
package app.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import app.fragments.FavoriteImportFragment;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.support.DialogFactory;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;

public class ImportSettingsFragment extends ScheduleListFragment {
    private Preferences preferences;

    @Override
    protected void onPrimaryAction() {
        Bundle arguments = FavoriteImportFragment.createArguments(true, getTopCalendar(), true, null);

        getMainActivity().startFragmentNow(FavoriteImportFragment.class, arguments, 0, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getActivity());
    }

    public ImportSettingsFragment() {
        super(Schedule.TYPE.IMPORT);
    }

    @Override
    protected void onSecondaryAction() {
        // The callbacks read items 0 to 3, so the option list must give at least four Checkable
        // views in this order: notifications, error notifications, ignore 404, stored overview.
        DialogFactory.showCheckboxList(getContext(), StringIds.importSettingsOptions, ResourceIds.importSettingsDialogTitle, new DialogFactory.CheckableListCallback() {
            @Override
            public void onLoad(List<View> items) {
                ((Checkable) items.get(0)).setChecked(preferences.useNotifications());

                // Item 1 is enabled only while item 0 is unchecked, so item 0 must be set before
                // this line reads it.
                items.get(1).setEnabled(!((Checkable) items.get(0)).isChecked());

                ((Checkable) items.get(1)).setChecked(preferences.useErrorNotifications());
                ((Checkable) items.get(2)).setChecked(preferences.ignore404());
                ((Checkable) items.get(3)).setChecked(preferences.isStoreOverviewPlannedImport());
            }

            @Override
            public void onChecked(boolean[] checkedItems) {
                preferences.setUseNotifications(checkedItems[0]);
                preferences.setUseErrorNotifications(checkedItems[1]);
                preferences.setIgnore404(checkedItems[2]);
                preferences.setStoreOverviewPlannedImport(checkedItems[3]);
            }

            @Override
            public void onItemChanged(int index, List<View> items, boolean checked) {
                if (index == 0) {
                    // Toggling item 0 saves its preference at once and flips the enabled state of
                    // item 1 to match.
                    preferences.setUseNotifications(checked);
                    items.get(1).setEnabled(!checked);
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.importSettingsTitle);
    }
}
