/*
 * Keeps a user list of Wi-Fi entries, stored as a JSON string in preferences, and shows a dialog
 * for picking one. Each add or remove reloads the whole list, edits it and writes it back, so no
 * in-memory copy has to be kept in step. The dialog merges the current network, the caller's
 * connected list and the stored list into one adapter. It merges again after every successful add
 * or remove so the view matches storage. Picking an entry that is not already connected passes it
 * to the callback and closes the dialog.
 */
package tk.beldavio.ical.tools.dialog

import app.ui.adapters.WlanListAdapter
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import app.support.DialogFactory
import support.EditTextUtil
import tk.beldavio.android.deprecatedutils.views.SectionListView
import tk.beldavio.icalimportexport.generic.R
import tk.beldavio.ical.exceptions.CoarseLocationException
import tk.beldavio.ical.model.PreferencesGen
import tk.beldavio.ical.model.WlanItem
import tk.beldavio.ical.tools.network.NetworkUtils
import tk.beldavio.ical.views.ExpanderCheckbox
import tk.beldavio.ical.views.network.WlantListItem
import widgets.TextFieldUtil
import java.util.Locale

abstract class WlanUtil {
    companion object {
        /**
         * Duplicates are found by WlanItem equality; on a duplicate it returns false and nothing
         * is written.
         */
        fun addWlan(context: Context, item: WlanItem): Boolean {
            val wlanItems = loadWlans(context)

            return if (wlanItems.contains(item)) {
                false
            } else {
                wlanItems.add(item)
                saveWlans(context, wlanItems)
                true
            }
        }

        /**
         * Removes only the first equal entry and writes back only when one was found, so a false
         * result means storage was left untouched.
         */
        fun removeWlan(context: Context, item: WlanItem): Boolean {
            val wlanItems = loadWlans(context)

            return if (wlanItems.contains(item)) {
                wlanItems.remove(item)
                saveWlans(context, wlanItems)
                true
            } else {
                false
            }
        }

        fun loadWlans(context: Context): MutableList<WlanItem> {
            val prefs = PreferencesGen.getInstance(context)
            val json = prefs.storedWLANs
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // WlanItem objects rather than untyped maps.
            return Gson().fromJson(json, object : TypeToken<List<WlanItem>>() {}.type)
        }

        fun saveWlans(context: Context, wlanItems: MutableList<WlanItem>) {
            val prefs = PreferencesGen.getInstance(context)
            val json = Gson().toJson(wlanItems)
            prefs.storedWLANs = json
        }

        // Order: current network (if not connected yet), connected networks, then remaining stored networks
        private fun mergeWlanLists(
            context: Context,
            adapter: WlanListAdapter,
            connected: MutableList<WlanItem>
        ): List<WlanItem> {
            val currents = ArrayList<WlanItem>()
            // If the current network is not valid, the exception leaves this method before the
            // adapter is updated, and it also escapes the remove and add paths that call this
            // method again.
            val current = NetworkUtils.getCurrentWlan(context, false)
            if (current != null) {
                if (!current.isValid()) {
                    throw CoarseLocationException(false)
                }
                currents.add(current)
            }

            currents.sortBy { it.name }

            val stored = loadWlans(context).sortedBy { it.name }

            // Sorts the caller's list in place, so the list passed to showWlanScanDialog is
            // reordered by name.
            connected.sortBy { it.name }

            val c = mutableListOf<WlanItem>()
            for (item in currents) {
                if (!connected.contains(item)) {
                    c.add(item)
                }
            }

            // Example: current A, connected [C, B], stored [D, B, A] gives c = [A] and
            // withConnected = [A, B, C]. The stored pass then drops A and B, so merged is [A, B,
            // C, D].
            val withConnected = c + connected
            val s = mutableListOf<WlanItem>()

            for (item in stored) {
                if (!connected.contains(item) && !currents.contains(item)) {
                    s.add(item)
                }
            }

            val merged = withConnected + s
            // The adapter gets the separate groups as well as the merged order, so it can tell
            // which group each row belongs to.
            adapter.setItems(connected, stored, currents, merged)
            return merged
        }

        fun showWlanScanDialog(
            context: Context,
            connected: MutableList<WlanItem>,
            listener: DialogFactory.WlanItemCallback) {
            val adapter = WlanListAdapter(context)
            mergeWlanLists(context, adapter, connected)
            adapter.setFilterItemListener(object : WlanListenerAdapter() {
                override fun onItemRemoveRequested(item: WlanItem) {
                    DialogFactory.showConfirmWithMessage(context, item.name, DialogInterface.OnClickListener { dialog, which ->
                        if (removeWlan(context, item)) {
                            mergeWlanLists(context, adapter, connected)
                        }
                    }, null)
                }
            })

            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wlan_scan, null)
            val list = dialogView.findViewById<SectionListView>(R.id.list)
            val etName = dialogView.findViewById<EditText>(R.id.et_name)
            val etSsid = dialogView.findViewById<EditText>(R.id.et_ssid)
            val expanderCheckbox = dialogView.findViewById<ExpanderCheckbox>(R.id.expander)
            // Checks both fields before saving. Focus goes to the first invalid field, and the
            // name field only takes focus when the address is valid.
            val validateInput = {
                val ssid = etSsid.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
                val name = etName.text.toString()

                var isValid = true

                if (!Regex("([0-9a-f]{2})(:[0-9a-f]{2}){5}").matches(ssid)) {
                    etSsid.error = context.getString(R.string.error_invalid_mac)
                    etSsid.requestFocus()
                    isValid = false
                }

                if (name.isEmpty()) {
                    etName.error = context.getString(R.string.error_invalid_name)
                    if (isValid) {
                        etName.requestFocus()
                    }
                    isValid = false
                }

                if (isValid) {
                    val item = WlanItem(name, ssid)
                    if (addWlan(context, item)) {
                        val merged = mergeWlanLists(context, adapter, connected)
                        val index = merged.indexOf(item)
                        if (index != -1) {
                            list.smoothScrollToPosition(index)
                        }
                    } else {
                        Toast.makeText(context, R.string.wlan_item_exists, Toast.LENGTH_SHORT).show()
                    }

                    // Collapses the input area after every valid attempt, even when the entry
                    // already existed and only a toast was shown.
                    expanderCheckbox.setChecked(false)
                }
            }

            dialogView.findViewById<View>(R.id.btn_ok).setOnClickListener { validateInput() }
            TextFieldUtil.applyDefaults(etSsid)
            etSsid.setOnEditorActionListener { tv, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInput()
                }

                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs after validation.
                false
            }

            expanderCheckbox.setListener { isChecked ->
                if (!isChecked) {
                    EditTextUtil.clearError(etSsid)
                    EditTextUtil.clearError(etName)
                } else {
                    etName.requestFocus()
                }
            }

            val dialog = DialogFactory.createBuilder(context)
                .setTitle(R.string.title_wlan_list)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .create()

            dialog.show()
            list.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.item_wlan_list_header, list, false))
            list.setEmptyView(dialogView.findViewById(R.id.txt_empty))
            list.setAdapter(adapter)
            // Connected entries are rejected with a toast and the dialog stays open; any other
            // entry goes to the listener and closes the dialog.
            list.setOnItemClickListener { parent, view, position, id ->
                val item = parent.adapter.getItem(position) as WlanItem
                if (!connected.contains(item)) {
                    listener.onSelected(item)
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, R.string.wlan_network_already_added, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Gives empty bodies for the add and name-only callbacks, so the dialog's anonymous listener
     * only has to override item removal.
     */
    private abstract class WlanListenerAdapter : WlantListItem.FilterItemListener {
        override fun onAddRequested() {}

        override fun onNameOnlyChanged(item: WlanItem, nameOnly: Boolean) {}
    }
}
