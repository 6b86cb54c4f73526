/*
 * Shows the transfer schedule list with a primary action that opens CalendarTransferFragment and a
 * secondary one that opens a checkbox dialog bound to three transfer preferences fetched in
 * onCreate.
 */
package app.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.support.DialogFactory;
import app.ui.fragment.CalendarTransferFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;

public class TransferSettingsFragment extends ScheduleListFragment {
    private Preferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getActivity());
    }

    public TransferSettingsFragment() {
        super(Schedule.TYPE.TRANSFER);
    }

    @Override
    protected void onPrimaryAction() {
        getMainActivity().startFragmentNow(CalendarTransferFragment.class, CalendarTransferFragment.buildScheduleFlags(true, true), 0, true);
    }

    @Override
    protected void onSecondaryAction() {
        // The callbacks use items 0 to 2, so the option list must supply at least three Checkable
        // views in that order.
        DialogFactory.showCheckboxList(getContext(), StringIds.transferSettingsOptions, ResourceIds.transferSettingsDialogTitle, new DialogFactory.CheckableListCallback() {
            @Override
            public void onLoad(List<View> items) {
                ((Checkable) items.get(0)).setChecked(preferences.useNotificationsTransfer());
                // Item 1 is enabled only when item 0 is unchecked; item 0 is set first so this
                // reads the stored value.
                items.get(1).setEnabled(!((Checkable) items.get(0)).isChecked());
                ((Checkable) items.get(1)).setChecked(preferences.useErrorNotificationsTransfer());
                ((Checkable) items.get(2)).setChecked(preferences.isStoreOverviewPlannedTransfer());
            }

            @Override
            public void onChecked(boolean[] checkedItems) {
                // All three preferences are written from the checked array, index for index with
                // the items loaded above.
                preferences.setUseNotificationsTransfer(checkedItems[0]);
                preferences.setUseErrorNotificationsTransfer(checkedItems[1]);
                preferences.setStoreOverviewPlannedTransfer(checkedItems[2]);
            }

            @Override
            public void onItemChanged(int index, List<View> items, boolean checked) {
                if (index == 0) {
                    // Unlike the import dialog, a change to item 0 only updates item 1's enabled
                    // state and saves nothing until onChecked.
                    items.get(1).setEnabled(!checked);
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.transferSettingsTitle);
    }
}
