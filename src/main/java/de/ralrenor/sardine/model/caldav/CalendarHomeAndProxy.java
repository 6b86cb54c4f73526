/*
 * Collects calendar home set URLs and read and write proxy URLs in three lists, plus a mailto
 * string. The add methods append without checking for null or duplicates. The plain getters hand
 * out the internal lists themselves, so changes made through them alter this object.
 */
package de.ralrenor.sardine.model.caldav;

import java.util.ArrayList;
import java.util.List;

/*
CalendarHomeSet und
CalendarReadProxy und \
CalendarWriteProxy   -> getCalendarProxies()
*/
public class CalendarHomeAndProxy {
    private List<String> calendarHomeSet = new ArrayList<>();
    private List<String> calendarReadProxies = new ArrayList<>();
    private List<String> calendarWriteProxies = new ArrayList<>();

    private String mailto;

    public List<String> getCalendarProxies() {
        // Builds a fresh list of read proxies followed by write proxies. A URL present in both
        // appears twice, and editing the result leaves the stored lists untouched.
        List<String> tempList = new ArrayList<>(calendarReadProxies);
        tempList.addAll(calendarWriteProxies);

        return tempList;
    }

    public void addCalendarHomeSet(final String url) {
        calendarHomeSet.add(url);
    }

    public void addCalendarReadProxy(final String pURL) {
        calendarReadProxies.add(pURL);
    }

    public void addCalendarWriteProxy(final String pURL) {
        calendarWriteProxies.add(pURL);
    }

    public List<String> getCalendarHomeSet() {
        return calendarHomeSet;
    }

    public List<String> getCalendarReadProxies() {
        return calendarReadProxies;
    }

    public List<String> getCalendarWriteProxies() {
        return calendarWriteProxies;
    }

    public String getMailto() {
        return mailto;
    }

    public void setMailto(String pMailto) {
        this.mailto = pMailto;
    }
}
