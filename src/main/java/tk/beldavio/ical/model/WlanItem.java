/*
 * Describes a Wi-Fi network by name and BSSID, and packs lists of such items into one string and
 * back. serialize writes each item as name>;<bssid>;;<nameOnly and joins items with >;<;
 * deserialize reverses this by taking the split parts as name/bssid pairs. The nameOnly flag
 * chooses whether applies matches another network by name or by BSSID.
 */
package tk.beldavio.ical.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WlanItem implements Serializable {

    private static final String DELIMITER = ">;<";

    private static final String DELIMITER_2 = ">;;<";

    private static final long serialVersionUID = 1L;

    /**
     * Example: "Home>;<aa:bb>;;<false>;<Work>;<cc>;;<true" splits into ["Home", "aa:bb>;;<false",
     * "Work", "cc>;;<true"]. This gives Home matched by BSSID and Work matched by name. A BSSID
     * part without >;;< is kept whole as the BSSID, with nameOnly false.
     */
    public static ArrayList<WlanItem> deserialize(String persistedWlanItems) {
        ArrayList<WlanItem> out = new ArrayList<>();

        if (TextUtils.isEmpty(persistedWlanItems)) {
            return out;
        }

        String[] strings = persistedWlanItems.split(DELIMITER);

        for (int i = 0; i < strings.length; i += 2) {
            String bssid = strings[i + 1];
            String[] bssidArray = bssid.split(DELIMITER_2);

            boolean nameOnly = false;

            if (bssidArray.length > 1) {
                bssid = bssidArray[0];
                nameOnly = Boolean.parseBoolean(bssidArray[1]);
            }

            out.add(new WlanItem(strings[i], bssid, nameOnly));
        }

        return out;
    }

    public static String serialize(List<WlanItem> items) {
        if (items == null || items.isEmpty()) {
            // An empty list becomes null rather than "". deserialize turns null back into an
            // empty list.
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (WlanItem item : items) {
            if (sb.length() > 0) {
                sb.append(DELIMITER);
            }

            sb.append(item.getName());
            sb.append(DELIMITER);
            sb.append(item.getBssid());
            sb.append(DELIMITER_2);
            sb.append(item.isNameOnly());
        }

        return sb.toString();
    }

    private String bssid;

    private String name;

    private boolean nameOnly;

    public WlanItem(String name, String bssid) {
        this(name, bssid, false);
    }

    public WlanItem(String name, String bssid, boolean nameOnly) {
        this.name = name;
        this.bssid = bssid;
        this.nameOnly = nameOnly;
    }

    /**
     * Uses this item's nameOnly, not the argument's: a name-only entry matches any network with
     * the same name, whatever its BSSID.
     */
    public boolean applies(WlanItem item) {
        if (nameOnly) {
            return TextUtils.equals(item.getName(), name);
        } else {
            return TextUtils.equals(item.getBssid(), bssid);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WlanItem wlanItem = (WlanItem) o;

        //noinspection RedundantIfStatement
        if (name != null ? !name.equals(wlanItem.name) : wlanItem.name != null) {
            return false;
        }
        if (bssid != null ? !bssid.equals(wlanItem.bssid) : wlanItem.bssid != null) {
            return false;
        }

        return true;
    }

    public String getBssid() {
        return bssid;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        return result;
    }

    public boolean isNameOnly() {
        return nameOnly;
    }

    /**
     * Rejects an empty name and "<unknown ssid>", the placeholder Android reports when the SSID
     * cannot be read.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(name) || TextUtils.equals("<unknown ssid>", name)) {
            return false;
        }
        return true;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameOnly(boolean nameOnly) {
        this.nameOnly = nameOnly;
    }

    @Override
    public String toString() {
        return "WLAN:MAC:" + nameOnly;
    }
}
