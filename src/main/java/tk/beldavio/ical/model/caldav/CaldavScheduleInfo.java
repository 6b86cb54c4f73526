/*
 * Holds one schedule entry, fixed at construction since no setters exist: a calendar, its Job, an
 * account name, a name, an autosync flag and an interval.
 */
package tk.beldavio.ical.model.caldav;

import tk.beldavio.ical.model.Job;

public class CaldavScheduleInfo implements Comparable<CaldavScheduleInfo> {
    private String accountName;

    private boolean autosync;

    private CalendarInfo calendarInfo;

    private long interval;

    private Job job;

    private String name;

    public CaldavScheduleInfo(CalendarInfo calendarInfo, Job job, String accountName,
            String name, boolean autosync, long interval) {
        this.calendarInfo = calendarInfo;
        this.job = job;
        this.accountName = accountName;
        this.autosync = autosync;
        this.interval = interval;
        this.name = name;
    }

    @Override
    public int compareTo(CaldavScheduleInfo another) {
        int result = accountName.compareTo(another.accountName);

        if (result == 0) {
            return calendarInfo.compareTo(another.calendarInfo);
        } else {
            return result;
        }
    }

    public String getAccountName() {
        return accountName;
    }

    public CalendarInfo getCalendarInfo() {
        return calendarInfo;
    }

    public long getInterval() {
        return interval;
    }

    public Job getJob() {
        return job;
    }

    public String getName() {
        return name;
    }

    public boolean isAutosync() {
        return autosync;
    }

}
