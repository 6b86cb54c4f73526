/*
 * Bundles an account's settings, calendar list and password into one Serializable object, with a
 * fixed version string.
 */
package tk.beldavio.ical.model

import java.io.Serializable

import tk.beldavio.ical.model.caldav.CalendarInfo

class SyncAccountContainer(
    var syncAccountSettings: SyncAccountSettings,
    var calendarInfos: List<CalendarInfo>,
    var password: String
) : Serializable {
    val version = "1.0"
}
