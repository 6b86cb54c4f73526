/*
 * Holds one widget's configuration and stores it in interprocess preferences as a single
 * ">;<"-separated string. The string is saved under two keys, "widget" plus the widget id and
 * "widget_" plus the account name or schedule id, so it can be found from either the widget or the
 * account or schedule. A widget targets either an account or a schedule: each setter clears the
 * other, and hasAccountName decides which key and which sync target apply.
 */
package tk.beldavio.ical.widget;

import android.text.TextUtils;

import java.io.Serializable;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;

public class WidgetInfo implements Serializable {
  public static int defaultTheme = 0;
  public static int formatVersion = 1;
  private int widgetId;
  private Schedule.TYPE type;
  private String accountName;
  private long scheduleId;
  private String title;

  private int theme;

  /**
   * Both keys are derived from the current fields, so this must run before the account or schedule
   * is changed.
   */
  public static void deletePrefs(final Preferences pref, final WidgetInfo info) {
    pref.deleteInterprocess(info.getWidgetPrefKey());
    pref.deleteInterprocess(info.getSchedulePrefKey());
  }

  public static WidgetInfo parse(final String serializedWidgetInfo) {
    if (TextUtils.isEmpty(serializedWidgetInfo)) {
      return null;
    }

    // Field order: widget id, type ordinal, account name (may be empty), schedule id, title,
    // theme. Example: "7>;<1>;<>;<42>;<Work>;<0" gives widget 7, type ordinal 1, no account,
    // schedule 42, title "Work" and theme 0.
    final String scheduleInfoArray[] = serializedWidgetInfo.split(">;<");
    final WidgetInfo info = new WidgetInfo();
    info.widgetId = Integer.parseInt(scheduleInfoArray[0]);
    // The type is stored by ordinal, so reordering the Schedule.TYPE constants changes how saved
    // widgets are read.
    info.type = Schedule.TYPE.values()[Integer.parseInt(scheduleInfoArray[1])];

    if (!TextUtils.isEmpty(scheduleInfoArray[2])) {
      info.accountName = scheduleInfoArray[2];
    }

    info.scheduleId = Long.parseLong(scheduleInfoArray[3]);
    info.title = scheduleInfoArray[4];

    // Strings with only five fields fall back to defaultTheme.
    if (scheduleInfoArray.length > 5) {
      info.theme = Integer.parseInt(scheduleInfoArray[5]);
    } else {
      info.theme = defaultTheme;
    }

    return info;
  }

  /**
   * The same string is written under both keys, so either lookup returns an identical WidgetInfo.
   */
  public static void savePrefs(final Preferences pref, final WidgetInfo swi) {
    final String serializedWidgetInfo = swi.serialize();

    pref.putInterprocess(swi.getWidgetPrefKey(), serializedWidgetInfo);
    pref.putInterprocess(swi.getSchedulePrefKey(), serializedWidgetInfo);
  }

  public String serialize() {
    final StringBuilder sb = new StringBuilder();

    sb.append(widgetId);
    sb.append(">;<");
    // type must be set before serializing, since its ordinal is read here.
    sb.append(type.ordinal());
    sb.append(">;<");

    // An empty or null account name is written as an empty field, which parse turns back into
    // null.
    if (!TextUtils.isEmpty(accountName)) {
      sb.append(accountName);
    }

    sb.append(">;<");
    sb.append(scheduleId);
    sb.append(">;<");
    sb.append(title);
    sb.append(">;<");
    sb.append(theme);

    return sb.toString();
  }

  public void setAccountName(final String newAccountName) {
    accountName = newAccountName;
    scheduleId = 0;
  }

  public void setScheduleId(final long newScheduleId) {
    scheduleId = newScheduleId;
    accountName = null;
  }

  public static WidgetInfo loadByAccountName(final Preferences pref, final String accountName) {
    return parse(pref.getInterprocessString("widget_" + accountName, null));
  }

  public static WidgetInfo loadByScheduleId(final Preferences pref, final long scheduleId) {
    return parse(pref.getInterprocessString("widget_" + scheduleId, null));
  }

  public static WidgetInfo loadByWidgetId(final Preferences pref, final int widgetId) {
    return parse(pref.getInterprocessString("widget" + widgetId, null));
  }

  public String getAccountName() {
    return accountName;
  }

  public String getWidgetPrefKey() {
    return "widget" + getWidgetId();
  }

  public String getSchedulePrefKey() {
    // Uses the same "widget_" form that loadByAccountName and loadByScheduleId read.
    return "widget_" + (hasAccountName() ? getAccountName() : getScheduleId());
  }

  public long getScheduleId() {
    return scheduleId;
  }

  public int getTheme() {
    return theme;
  }

  public String getTitle() {
    return title;
  }

  public Schedule.TYPE getType() {
    return type;
  }

  public int getWidgetId() {
    return widgetId;
  }

  public boolean hasAccountName() {
    return !TextUtils.isEmpty(accountName);
  }

  public void setTheme(final int theme) {
    this.theme = theme;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public void setType(final Schedule.TYPE type) {
    this.type = type;
  }

  public void setWidgetId(final int widgetId) {
    this.widgetId = widgetId;
  }
}
