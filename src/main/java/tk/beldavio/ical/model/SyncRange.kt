/*
 * Pairs a count of days back and days forward as a serializable value with data-class equality.
 */
package tk.beldavio.ical.model

import java.io.Serializable

data class SyncRange(var daysBack: Int, var daysFuture: Int) : Serializable
