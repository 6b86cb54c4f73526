/*
 * Holds one sync account's options as a Serializable object. Its companion offers a helper that
 * rewrites compact single-letter JSON keys to the full property names, so that such JSON can be
 * read by name.
 */
package tk.beldavio.ical.model

import java.io.Serializable

import tk.beldavio.ical.views.network.NetworkTypeWidget

class SyncAccountSettings(
    var username: String,
    var interval: Interval,
    var forgetCTag: Boolean,
    var allowEmailReminders: Boolean,
    var networkType: NetworkTypeWidget.NETWORK_TYPE,
    var networkPinning: ArrayList<WlanItem>,
    var name: String?,
    var ignoreEmptyBodies: Boolean,
    var useLegacyOrganizers: Boolean,
    var baseUri: String,
    var syncRange: SyncRange? = null
) : Serializable {

    /**
     * Prints every constructor property in declaration order. Only username and baseUri are
     * quoted, and networkPinning uses the list's own toString.
     */
    override fun toString(): String {
        return "SyncAccountSettings(username='$username', interval=$interval, forgetCTag=$forgetCTag, allowEmailReminders=$allowEmailReminders, networkType=$networkType, networkPinning=$networkPinning, name=$name, ignoreEmptyBodies=$ignoreEmptyBodies, useLegacyOrganizers=$useLegacyOrganizers, baseUri='$baseUri', syncRange=$syncRange)"
    }

    companion object {
        // replaces single-letter JSON keys with the field names
        fun sanitize(json: String): String =
            if (json.contains("\"a\":")) {
                // A key matches only as a quoted letter followed by a colon, so values stay
                // untouched. For example, {"a":"bob","k":null} becomes
                // {"username":"bob","syncRange":null}. Text without "a": comes back unchanged,
                // even if other short keys appear.
                json
                    .replace("\"a\":", "\"username\":")
                    .replace("\"b\":", "\"interval\":")
                    .replace("\"c\":", "\"forgetCTag\":")
                    .replace("\"d\":", "\"allowEmailReminders\":")
                    .replace("\"e\":", "\"networkType\":")
                    .replace("\"f\":", "\"networkPinning\":")
                    .replace("\"g\":", "\"name\":")
                    .replace("\"h\":", "\"ignoreEmptyBodies\":")
                    .replace("\"i\":", "\"useLegacyOrganizers\":")
                    .replace("\"j\":", "\"baseUri\":")
                    .replace("\"k\":", "\"syncRange\":")
            } else json
    }
}
