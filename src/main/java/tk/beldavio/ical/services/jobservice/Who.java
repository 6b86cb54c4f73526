/*
 * Holds the stored state of one scheduled sync: schedule type and ID, account info, next sync
 * time, back-off count, required network type, a WLAN list, an optional signal and an interval.
 * Instances are stored as text, one per line. serialize joins the fields with the separator "<;>"
 * and deserialize splits them back, while serializeAll and deserializeAll handle whole streams.
 * Enums are written as ordinals, so their declaration order must stay fixed for stored lines to
 * keep their meaning. equals and hashCode cover every field except interval.
 */
package tk.beldavio.ical.services.jobservice;

import android.text.TextUtils;

import app.ui2.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class Who implements Serializable {
    private Schedule.TYPE type;

    private long scheduleId;

    private String accountInfo;

    private long nextSync;

    private int backOffCount;

    private NetworkTypeWidget.NETWORK_TYPE networkType;

    private ArrayList<WlanItem> bssid;

    /**
     * Stays null unless set through setSignal or read from a stored line; the public constructor
     * does not set it.
     */
    private SIGNAL signal = null;

    private Interval interval;

    private Who() {

    }

    /**
     * Each line of the reader becomes one Who, in order; a line that fails to parse throws and
     * ends the read.
     */
    public static ArrayList deserializeAll(BufferedReader bufferedReader) throws IOException {
        ArrayList result = new ArrayList();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            result.add(deserialize(line));
        }

        return result;
    }

    public static Who deserialize(String part) {
        Who result = new Who();

        // The limit -1 keeps trailing empty fields, so every position survives the split. The
        // first seven fields are read unconditionally, so a line needs at least seven parts. Empty
        // fields leave the defaults, null or 0.
        String[] parts = part.split("<;>", -1);
        int pos = 0;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.type = Schedule.TYPE.values()[Integer.parseInt(parts[pos])];
        }

        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.scheduleId = Long.parseLong(parts[pos]);
        }

        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.accountInfo = parts[pos];
        }

        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.nextSync = Long.parseLong(parts[pos]);
        }

        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.backOffCount = Integer.parseInt(parts[pos]);
        }

        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.networkType = NetworkTypeWidget.NETWORK_TYPE.values()[Integer.parseInt(parts[pos])];
        }
        pos++;

        if (!TextUtils.isEmpty(parts[pos])) {
            result.bssid = WlanItem.deserialize(parts[pos]);
        }
        pos++;

        // Nine or more parts mean the eighth field is the signal ordinal and the ninth the
        // interval; an interval that fails to parse is dropped.
        if (parts.length >= 9) {
            result.signal = SIGNAL.values()[Integer.parseInt(parts[pos])];
            pos++;
            if (!TextUtils.isEmpty(parts[pos])) {
                try {
                    result.interval = Interval.parse(parts[pos]);
                } catch (Exception e) {
                    // unparsable interval, none is kept
                }
            }
        } else if (parts.length >= 8) {
            // With exactly eight parts the eighth field is tried as a signal ordinal first and, if
            // that throws, as an interval. serialize writes eight parts when signal is null: e.g.
            // type 1, ID 42, no account, nextSync 1000, back-off 0 and nothing else gives
            // "1<;>42<;><;>1000<;>0<;><;><;>null".
            try {
                result.signal = SIGNAL.values()[Integer.parseInt(parts[pos])];
            } catch (Exception e) {
                try {
                    result.interval = Interval.parse(parts[pos]);
                } catch (Exception e1) {
                    // no interval available
                }
            }
        }

        return result;
    }

    /**
     * A null list writes nothing. Every element must be a Who, and each goes on its own line so
     * deserializeAll can read them back.
     */
    public static void serializeAll(BufferedWriter bufferedWriter, List list) throws IOException {
        if (list == null) {
            return;
        }
        for (Object obj : list) {
            bufferedWriter.write(((Who) obj).serialize());
            bufferedWriter.newLine();
        }
    }

    @Override
    public boolean equals(Object o) {
        // interval is not compared, so two instances differing only in interval are equal;
        // hashCode leaves it out too to stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Who who = (Who) o;

        if (scheduleId != who.scheduleId) return false;
        if (nextSync != who.nextSync) return false;
        if (backOffCount != who.backOffCount) return false;
        if (type != who.type) return false;
        if (accountInfo != null ? !accountInfo.equals(who.accountInfo) : who.accountInfo != null)
            return false;
        if (networkType != who.networkType) return false;
        if (bssid != null ? !bssid.equals(who.bssid) : who.bssid != null) return false;
        return signal == who.signal;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        // Standard 31-multiplier hash, folding each long's high and low 32 bits together with XOR.
        result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
        result = 31 * result + (accountInfo != null ? accountInfo.hashCode() : 0);
        result = 31 * result + (int) (nextSync ^ (nextSync >>> 32));
        result = 31 * result + backOffCount;
        result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (signal != null ? signal.hashCode() : 0);
        return result;
    }

    /**
     * Fields are always written in the same order. The signal field and its separator appear only
     * when signal is set, so a line has nine parts with a signal and eight without. The interval
     * is appended as text, giving the word null when it is unset.
     */
    public String serialize() {
        StringBuilder serialized = new StringBuilder();
        serialized.append(type != null ? type.ordinal() : "");
        serialized.append("<;>");
        serialized.append(scheduleId);
        serialized.append("<;>");
        serialized.append(accountInfo == null ? "" : accountInfo);
        serialized.append("<;>");
        serialized.append(nextSync);
        serialized.append("<;>");
        serialized.append(backOffCount);
        serialized.append("<;>");
        serialized.append(networkType != null ? networkType.ordinal() : "");
        serialized.append("<;>");
        // An empty bssid list still goes through WlanItem.serialize; only a null list or a null
        // result writes an empty field.
        String serializedBssid = bssid != null ? WlanItem.serialize(bssid) : null;
        serialized.append(serializedBssid != null ? serializedBssid : "");
        if (signal != null) {
            serialized.append("<;>");
            serialized.append(signal.ordinal());
        }

        serialized.append("<;>");
        serialized.append(interval);

        return serialized.toString();
    }

    @Override
    public String toString() {
        // Only set fields are shown. Zero IDs, times and back-off counts, null values, the NONE
        // network type and empty WLAN lists are left out, and nextSync is formatted as a date.
        StringBuilder sb = new StringBuilder();

        sb.append("Who");
        sb.append("{");
        sb.append("type=");
        sb.append(type);

        if (scheduleId != 0) {
            sb.append(", scheduleId=");
            sb.append(scheduleId);
        }
        if (accountInfo != null) {
            sb.append(", accountInfo='");
            sb.append(accountInfo);
            sb.append('\'');
        }
        if (nextSync != 0) {
            sb.append(", nextSync=");

            sb.append(AppConstants.dateTimeZoneFormat.format(new Date(nextSync)));

        }
        if (backOffCount != 0) {
            sb.append(", backOffCount=");
            sb.append(backOffCount);
        }
        if (networkType != null && networkType != NetworkTypeWidget.NETWORK_TYPE.NONE) {
            sb.append(", networkType=");
            sb.append(networkType);
        }
        if (bssid != null && bssid.size() > 0) {
            sb.append(", bssid=");
            sb.append(bssid);
        }
        if (signal != null) {
            sb.append(", signal=");
            sb.append(signal);
        }

        if (interval != null) {
            sb.append(", interval=");
            sb.append(interval);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * nextInterval becomes the interval field; signal is left null.
     */
    public Who(Schedule.TYPE type, long scheduleId, String accountInfo, long nextSync, Interval nextInterval, int backOff, NetworkTypeWidget.NETWORK_TYPE networkType, ArrayList<WlanItem> bssid) {
        this.type = type;
        this.scheduleId = scheduleId;
        this.accountInfo = accountInfo;
        this.nextSync = nextSync;
        this.backOffCount = backOff;
        this.networkType = networkType;
        this.bssid = bssid;
        this.interval = nextInterval;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public int getBackOffCount() {
        return backOffCount;
    }

    public Interval getInterval() {
        return interval;
    }

    public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
        return networkType;
    }

    public long getNextSync() {
        return nextSync;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public SIGNAL getSignal() {
        return signal;
    }

    public Schedule.TYPE getType() {
        return type;
    }

    public ArrayList<WlanItem> getBssid() {
        return bssid;
    }

    /**
     * setBackOffCount, setNextSync and setSignal return this so calls can be chained; the other
     * setters return nothing.
     */
    public Who setBackOffCount(int backOffCount) {
        this.backOffCount = backOffCount;
        return this;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    public void setNetworkType(NetworkTypeWidget.NETWORK_TYPE networkType) {
        this.networkType = networkType;
    }

    public Who setNextSync(long nextSync) {
        this.nextSync = nextSync;
        return this;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Who setSignal(SIGNAL signal) {
        this.signal = signal;
        return this;
    }

    public void setBssid(ArrayList bssid) {
        this.bssid = bssid;
    }
}
