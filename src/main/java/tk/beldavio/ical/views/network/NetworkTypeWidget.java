/*
 * Lets the user choose between all networks, WLAN only and not roaming, and keep a list of pinned
 * WLANs shown as rows under a header row. The spinner choice decides whether the row container is
 * visible, and getNetworkType turns the spinner position back into a NETWORK_TYPE. configure fills
 * pinnedNetworks and creates the permission helper. Each later change to the list, whether an add
 * from the scan dialog or a confirmed removal, edits pinnedNetworks and then calls
 * refreshItemViews, which makes the rows match it. Row clicks come back through the
 * FilterItemListener methods, and the host forwards permission and activity results to the two
 * handle methods.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.location.permission.LocationPermissionHelper;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.ui.adapters.WlanListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.dialog.WlanUtil;

public class NetworkTypeWidget extends LinearLayout implements WlantListItem.FilterItemListener {

    private List<Object> items = new LinkedList<Object>();

    private ViewGroup itemContainer;
    private Spinner typeSpinner;
    private WifiManager wifiManager;
    private LocationPermissionHelper permissionHelper;
    /**
     * Live list returned by getPinnedNetworks; rows are bound to these same WlanItem objects, so
     * name-only edits made through onNameOnlyChanged show up here.
     */
    private ArrayList<WlanItem> pinnedNetworks = new ArrayList<WlanItem>();
    private WlanListAdapter networkHelper;

    public NetworkTypeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }


    private void setup() {
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(this.getContext()).inflate(StringIds.widget_network_type, this);

        this.itemContainer = this.findViewById(ViewIds.network_type_items);
        this.typeSpinner = this.findViewById(ViewIds.network_type_spinner);

        this.networkHelper = new WlanListAdapter(this.getContext());

        // Entry order must match the positions read in getNetworkType and set in configure: 0 is
        // all, 1 is WLAN, 2 is not roaming.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, new CharSequence[]{
                this.getContext().getString(ResourceIds.network_type_all),
                this.getContext().getString(ResourceIds.network_type_wlan),
                this.getContext().getString(ResourceIds.network_type_not_roaming)

        });


        this.typeSpinner.setAdapter(adapter);
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Pinned rows only matter for WLAN, so the container is shown for position 1 and
                // hidden for positions 0 and 2.
                NetworkTypeWidget.this.itemContainer.setVisibility(position == 0 || position == 2 ? GONE : VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // pinnedNetworks is still empty here, so this removes every row after the header and makes
        // this widget the header's listener.
        this.refreshItemViews();

        this.wifiManager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.items.clear();

    }

    private void refreshItemViews() {


        // Every child, header included, gets this widget as listener; the header has no bound
        // item, so its icon acts as the add button.
        for (int i = 0; i < this.itemContainer.getChildCount(); i++) {

            ((WlantListItem) this.itemContainer.getChildAt(i)).setFilterItemListener(this);
        }

        // Child 0 is the header row; the rows after it mirror pinnedNetworks.
        for (int i = 0; i < this.itemContainer.getChildCount() - 1 || i < this.pinnedNetworks.size(); i++) {
            // The loop runs while either surplus rows or pinned entries remain. Example with three
            // rows and one entry: i=0 binds row 1, then at i=1 row 2 is removed twice, with i
            // stepped back each time, until only the header and one row are left.
            if (i >= this.pinnedNetworks.size()) {
                // remove items.
                this.itemContainer.removeViewAt(i + 1);
                // Step back so the same index is checked again against the now shorter container.
                i--;
            } else {
                if (i >= this.itemContainer.getChildCount() - 1) {
                    // Attaching appends the new row at the end, which is index i + 1 because all
                    // earlier rows already exist.
                    LayoutInflater.from(this.getContext()).inflate(StringIds.list_item_wlan, this.itemContainer, true);
                }
                WlantListItem item = (WlantListItem) this.itemContainer.getChildAt(i + 1);
                // Each pinned row shows the remove icon and the name-only checkbox.
                item.bind(this.pinnedNetworks.get(i), true, true);

                item.setFilterItemListener(this);
            }


        }

    }

    private void addItem(WlanItem name) {
        // Stores the network through WlanUtil before adding it to the in-memory list and redrawing
        // the rows.
        WlanUtil.Companion.addWlan(this.getContext(), name);
        this.pinnedNetworks.add(name);

        this.refreshItemViews();
    }

    @Override
    public void onAddRequested() {
        try {
            // Relies on configure having created permissionHelper; a missing permission is raised
            // as a CoarseLocationException so the catch below builds the permission dialog.
            if (!permissionHelper.hasPermissions()) {
                throw new CoarseLocationException(false);
            }
            // The current pinned list is passed in, and each network picked in the scan dialog
            // goes through addItem.
            WlanUtil.Companion.showWlanScanDialog(this.getContext(), this.pinnedNetworks, (name) -> {
                this.addItem(name);
            });
        } catch (CoarseLocationException e) {
            String title = this.getResources().getString(ResourceIds.permission_dialog_title);
            String message = ExceptionToString.getErrorMessage(e, this.getContext());
            String positiveButton = this.getResources().getString(ResourceIds.permission_grant);
            String negativeButton = this.getResources().getString(ResourceIds.cancel);
            // The grant button leads to onPermissionDialogClick; the cancel button has no handler.
            DialogFactory.createCustomDialog(this.getContext(), title, message, positiveButton, negativeButton, this::onPermissionDialogClick, null);
        }


    }

    public NETWORK_TYPE getNetworkType() {
        // A hidden widget reports NONE whatever the spinner shows.
        if (this.getVisibility() == GONE) {
            return NETWORK_TYPE.NONE;
        }

        switch (this.typeSpinner.getSelectedItemPosition()) {
            case 1:
                return NETWORK_TYPE.WLAN;
            case 2:
                return NETWORK_TYPE.NOT_ROAMING;
            default:
                return NETWORK_TYPE.ALL;
        }
    }


    /**
     * Returns false before configure has run; the intent data is not used.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (permissionHelper == null) {
            return false;
        }
        return permissionHelper.handleActivityResult(requestCode, resultCode);
    }


    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.permissionHelper == null) {
            return false;
        }

        return this.permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    public void configure(NETWORK_TYPE networkType, List<WlanItem> pinnedWifis, Fragment parentFragment) {
        // Has to run before any add request, since onAddRequested and both result handlers use
        // this helper.
        this.permissionHelper = new LocationPermissionHelper(parentFragment);

        // NONE has no spinner entry, so it falls back to ALL.
        if (networkType == NETWORK_TYPE.NONE) {
            networkType = NETWORK_TYPE.ALL;
        }

        // The caller's list is copied into pinnedNetworks rather than kept; a null list leaves the
        // widget with no pinned networks.
        this.pinnedNetworks.clear();

        if (pinnedWifis != null) {
            this.pinnedNetworks.addAll(pinnedWifis);
        }

        switch (networkType) {
            // NOT_ROAMING has ordinal 3 but sits at spinner position 2, so it is mapped by hand;
            // ALL (0) and WLAN (1) match their ordinals.
            case NOT_ROAMING:
                this.typeSpinner.setSelection(2);
                break;

            default:
                this.typeSpinner.setSelection(networkType.ordinal());
                break;
        }

        this.refreshItemViews();
    }

    private void onRetryAdd() {
        this.onAddRequested();
    }


    private void onPermissionDialogClick(DialogInterface dialog, int which) {
        // onRetryAdd is the action handed to the helper; it re-enters onAddRequested, so the
        // permission check is made again.
        permissionHelper.runWithPermissions(this::onRetryAdd);
    }

    @Override
    public void onItemRemoveRequested(WlanItem item) {
        // The confirm dialog is titled with the network name; only the positive button removes the
        // entry.
        DialogFactory.showConfirmWithMessage(this.getContext(), item.getName(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the first entry equal to item, then rebuilds the rows to match.
                NetworkTypeWidget.this.pinnedNetworks.remove(item);
                NetworkTypeWidget.this.refreshItemViews();
            }
        }, null);
    }

    @Override
    public void onNameOnlyChanged(WlanItem item, boolean nameOnly) {
        // Changes the shared WlanItem in place, the same object pinnedNetworks holds.
        item.setNameOnly(nameOnly);
    }

    public ArrayList<WlanItem> getPinnedNetworks() {

        return this.pinnedNetworks;
    }

    /**
     * Ordinal order matters: configure uses it as the spinner position for ALL and WLAN.
     */
    public static enum NETWORK_TYPE {
        ALL, WLAN, NONE, NOT_ROAMING
    }

}
