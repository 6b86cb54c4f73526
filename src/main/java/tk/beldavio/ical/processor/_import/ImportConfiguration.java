/*
 * Collects the options for an iCalendar import and packs most of them into one int so they can be
 * stored or passed around. Twenty-three boolean switches map to bits 0x1 through 0x400000: the int
 * constructors unpack them with hasFlag and toBits packs them again. equals and hashCode compare
 * only that int, so encoding, tag, event id, default time zone and the unpacked switches do not
 * affect equality. A tag can carry an ignore duration as a {"ignore":n} suffix, which parseRawTag
 * splits off and setTagWithIgnoreDuration appends. During import, the uid filter and event
 * listener are consulted per VEvent, and both are transient.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import app.calendar.importer.EventImportHandler;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.model.component.VEvent;

import app.support.VEventTools;

public class ImportConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Each of these eighteen switches has a bit in toBits; the other packed switches are
   * useFilterEvents, chooseFloatingTZ, the two availability overrides and skipTimezoneParsing,
   * declared below.
   */
  private boolean purge, purgeReminder, purgeAttendee, purgeEvents, alwaysAddReminder, dontUseExtendedSearch, preferAttendeeLocal, deleteFileAfterImport,
          useAttendees, skipReminders, skipRemindersAllDay, fixT000000ToAllDay, dontFixPT0SEvents, forcedLocalTimezone, discardOrganizer, connectWithSameUid,
          skipAllDayEvents, onlyAllDayEvents;
  private String encoding;
  /**
   * tag is the plain tag and rawTag is the stored form, which may carry an {"ignore":n} suffix;
   * parseRawTag and setTagWithIgnoreDuration keep these two and tagIgnoreDurationInMs consistent.
   */
  private String tag, rawTag;
  /**
   * Because it is transient, it is null after deserialization, and matchesUidFilter then accepts
   * every event.
   */
  private transient Set uidFilter;
  private long tagIgnoreDurationInMs;
  private String defaultVTimezone;
  /**
   * 0 means no event id, and hasEventId and resetEventId rely on that.
   */
  private long eventId = 0;
  /**
   * isCaldav, skipUselessUpdates, useStreamProcessing, useErrorRecovery and skipInsertCheck have
   * no bit, so a configuration rebuilt from the int gets these initial values; the other four
   * fields in this group do have bits.
   */
  private boolean isCaldav = false;
  private boolean skipUselessUpdates = true;
  private boolean useFilterEvents = false;
  private boolean useStreamProcessing = false;
  private boolean useErrorRecovery = false;
  private boolean skipInsertCheck = false;
  private boolean chooseFloatingTZ = false;
  private boolean overrideAvailabilityFree = false;
  private boolean overrideAvailabilityBusy = false;

  public boolean getOverrideAvailabilityBusy() {
    return overrideAvailabilityBusy;
  }

  public boolean getUseStreamProcessing() {
    return useStreamProcessing;
  }

  public void setOverrideAvailabilityBusy( boolean overrideAvailabilityBusy ) {
    this.overrideAvailabilityBusy = overrideAvailabilityBusy;
  }

  public boolean getOverrideAvailabilityFree() {
    return overrideAvailabilityFree;
  }

  public void setOverrideAvailabilityFree( boolean overrideAvailabilityFree ) {
    this.overrideAvailabilityFree = overrideAvailabilityFree;
  }

  public boolean getChooseFloatingTZ() {
    return chooseFloatingTZ;
  }

  public boolean getOnlyAllDayEvents() {
    return onlyAllDayEvents;
  }

  /**
   * Group 1 lazily takes everything before the first {"ignore":digits} block and group 2 takes the
   * digits; text after the closing brace is dropped, and a negative number does not match.
   */
  private static final Pattern ignorePattern = Pattern.compile ( "(.*?)\\{\"ignore\":([0-9]+)\\}" );

  /**
   * Transient like uidFilter; while it is null, applyEventValues and notifyEvent do nothing.
   */
  private transient EventImportHandler eventListener;


  private boolean skipTimezoneParsing = false;

  /**
   * Equivalent to passing a null encoding and a null tag.
   */
  public ImportConfiguration( int bits ) {
    this(bits, null);
  }

  private void appendFlag( StringBuilder builder, String flagAsString ) {
    if (builder.length() > 0) builder.append(",");
    builder.append(flagAsString);
  }

  public boolean matchesUidFilter(VEvent vEvent) {
    // A null filter accepts everything; otherwise the lookup key is the value
    // VEventTools.hashEventProperties computes from the event, so the set must hold values from
    // that same hash.
    return uidFilter == null || uidFilter.contains(VEventTools.hashEventProperties(vEvent));
  }

  /**
   * Lets the listener adjust the ContentValues built for an event; notifyEvent passes only the
   * event for applyDefaults.
   */
  public void applyEventValues(VEvent vEvent, ContentValues values) {
    if (eventListener != null) eventListener.applyValues(vEvent, values);
  }

  public void notifyEvent(VEvent vEvent) {
    if (eventListener != null) eventListener.applyDefaults(vEvent);
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass () != obj.getClass () )
      return false;
    ImportConfiguration other = (ImportConfiguration) obj;
    // Only the packed flags are compared, so configurations with different encodings or tags can
    // be equal; hashCode follows the same rule.
    return this.toBits () == other.toBits ();
  }

  /**
   * True when any packed flag other than 0x2000 and 16 is set, or when an encoding is given.
   */
  public boolean requiresCustomParsing() {
    int bits = this.toBits();

    // the filter-events and always-add-reminder flags alone do not count
    bits -= maskFlag(this.toBits(), 8192);
    bits -= maskFlag(bits, 16);

    // Example: with only alwaysAddReminder and useFilterEvents set, bits is 16 + 8192 = 8208;
    // removing 8192 leaves 16 and removing 16 leaves 0, so a null or empty encoding then gives
    // false.
    return bits != 0 || !TextUtils.isEmpty(this.encoding);

  }

  private int maskFlag( int bits, int flag ) {
    // Returns flag itself when all its bits are set, so subtracting the result clears exactly that
    // flag, and subtracting 0 leaves bits unchanged.
    return (bits & flag) == flag ? flag : 0;
  }

  public int toBits() {
    // Every switch has its own bit, so the additions never carry and the sum equals an OR; it
    // round-trips with the three-argument constructor for these 23 switches. The bits are not
    // added in ascending order, so a new flag needs a value checked against all of them.
    int bits = purge ? 1 : 0;
    if ( purgeReminder )
      bits += 2;
    if ( purgeAttendee )
      bits += 4;
    if ( purgeEvents )
      bits += 8;
    if ( alwaysAddReminder )
      bits += 16;
    if ( preferAttendeeLocal )
      bits += 64;
    if ( deleteFileAfterImport )
      bits += 128;
    if ( useAttendees )
      bits += 256;
    if ( skipReminders )
      bits += 512;
    if ( skipRemindersAllDay )
      bits += 1024;
    if ( dontUseExtendedSearch )
      bits += 32;
    if ( fixT000000ToAllDay )
      bits += 2048;
    if ( dontFixPT0SEvents )
      bits += 0x4000;
    if ( forcedLocalTimezone )
      bits += 0x1000;
    if ( useFilterEvents )
      bits += 0x2000;
    if ( discardOrganizer )
      bits += 0x8000;
    if ( connectWithSameUid )
      bits += 0x10000;
    if ( chooseFloatingTZ )
      bits += 0x20000;
    if ( overrideAvailabilityFree )
      bits += 0x40000;
    if ( overrideAvailabilityBusy )
      bits += 0x80000;
    if ( skipTimezoneParsing )
      bits += 0x100000;
    if ( skipAllDayEvents )
      bits += 0x200000;
    if ( onlyAllDayEvents )
      bits += 0x400000;

    return bits;
  }

  public ImportConfiguration parseRawTag( String tag ) {
    // rawTag always keeps the argument as given; only tag and the duration are derived from it.
    this.rawTag = tag;
    if ( tag == null ) {
      this.tag = rawTag;
      this.tagIgnoreDurationInMs = 0;
      return this;
    }
    Matcher matcher = ignorePattern.matcher ( tag );
    // Example: "work{"ignore":3600000}" gives tag "work" and 3600000 ms, while plain "work" keeps
    // tag "work" with 0. A digit run too long for a long makes Long.parseLong throw
    // NumberFormatException.
    if ( matcher.find() ) {
      this.tag = matcher.group(1);
      String ignoreDuration = matcher.group(2);
      this.tagIgnoreDurationInMs = ignoreDuration != null ? Long.parseLong(ignoreDuration) : 0;
    } else {
      this.tag = this.rawTag;
      this.tagIgnoreDurationInMs = 0;
    }
    return this;
  }

  public ImportConfiguration setTagWithIgnoreDuration( String tag, long durationInMs ) {
    if ( tag == null ) {
      this.rawTag = this.tag = null;
      this.tagIgnoreDurationInMs = 0;
    } else {
      // Builds the same suffix parseRawTag reads, so "work" with 60000 gives rawTag
      // "work{"ignore":60000}"; a negative duration writes a minus sign, which the pattern does
      // not accept.
      this.rawTag = tag + "{\"ignore\":" + durationInMs + "}";
      this.tag = tag;
      this.tagIgnoreDurationInMs = durationInMs;
    }
    return this;
  }

  @Override
  public String toString() {
    // Lists the set flags, including the unpacked stream-processing and error-recovery switches,
    // in a fixed order that differs from the bit order; the tag appears only as its hashCode plus
    // the ignore duration.
    StringBuilder b = new StringBuilder();
    if ( purge )
      appendFlag( b, "purge" );
    if ( deleteFileAfterImport )
      appendFlag( b, "deleteIcs" );
    if ( purgeEvents )
      appendFlag( b, "purgeEv" );
    if ( purgeReminder )
      appendFlag( b, "purgeRe" );
    if ( purgeAttendee )
      appendFlag( b, "purgeAt" );
    if ( dontUseExtendedSearch )
      appendFlag( b, "dontUseExtSearch" );
    if ( useAttendees )
      appendFlag( b, "useAt" );
    if ( skipReminders )
      appendFlag( b, "skipRe" );
    if ( skipRemindersAllDay )
      appendFlag( b, "skipReA" );
    if ( alwaysAddReminder )
      appendFlag( b, "alwaysAddRe" );
    if ( preferAttendeeLocal )
      appendFlag( b, "preferAtLocal" );
    if ( fixT000000ToAllDay )
      appendFlag( b, "fixT000000ToAllDay" );
    if ( dontFixPT0SEvents )
      appendFlag( b, "dontFixPT0S" );
    if ( useStreamProcessing )
      appendFlag( b, "useStreamProcessing" );
    if ( useErrorRecovery )
      appendFlag( b, "useErrorRecovery" );
    if ( forcedLocalTimezone )
      appendFlag( b, "forcedLocalTZ" );
    if ( useFilterEvents )
      appendFlag( b, "filterEvents" );
    if ( discardOrganizer )
      appendFlag( b, "discardOrganizer" );
    if ( connectWithSameUid )
      appendFlag( b, "connWSUid" );
    if ( chooseFloatingTZ )
      appendFlag( b, "choFloatTZ" );
    if ( overrideAvailabilityFree )
      appendFlag( b, "orAvFree" );
    if ( overrideAvailabilityBusy )
      appendFlag( b, "orAvBusy" );
    if ( skipTimezoneParsing )
      appendFlag( b, "skipTZparsing" );
    if ( skipAllDayEvents )
      appendFlag( b, "skipAllDay" );
    if ( onlyAllDayEvents )
      appendFlag( b, "onlyAllDay" );
    if ( tag != null )
      appendFlag( b, "tag[" + tag.hashCode() + "," + tagIgnoreDurationInMs + "]" );

    b.insert( 0, "Importconfig [" );
    return b.append( "]" ).toString();
  }

  public ImportConfiguration( int bits, String encoding ) {
    this(bits, encoding, null);
  }

  /**
   * Each hasFlag call reads one bit, so 0x201 sets purge and skipReminders, and bits above
   * 0x400000 are ignored. The tag goes through parseRawTag last, so rawTag keeps the given string.
   */
  public ImportConfiguration( int bits, String encoding, String tag ) {
    this.purge = hasFlag( bits, 1 );
    this.purgeReminder = hasFlag( bits, 2 );
    this.purgeAttendee = hasFlag( bits, 4 );
    this.purgeEvents = hasFlag( bits, 8 );
    this.alwaysAddReminder = hasFlag( bits, 16 );
    this.dontUseExtendedSearch = hasFlag( bits, 32 );
    this.preferAttendeeLocal = hasFlag( bits, 64 );
    this.deleteFileAfterImport = hasFlag( bits, 128 );
    this.useAttendees = hasFlag( bits, 256 );
    this.skipReminders = hasFlag( bits, 512 );
    this.skipRemindersAllDay = hasFlag( bits, 1024 );
    this.fixT000000ToAllDay = hasFlag( bits, 2048 );
    this.dontFixPT0SEvents = hasFlag( bits, 0x4000 );
    this.forcedLocalTimezone = hasFlag( bits, 0x1000 );
    this.discardOrganizer = hasFlag( bits, 0x8000 );
    this.connectWithSameUid = hasFlag( bits, 0x10000 );
    this.useFilterEvents = hasFlag( bits, 0x2000 );
    this.chooseFloatingTZ = hasFlag( bits, 0x20000 );
    this.overrideAvailabilityFree = hasFlag( bits, 0x40000 );
    this.overrideAvailabilityBusy = hasFlag( bits, 0x80000 );
    this.skipTimezoneParsing = hasFlag( bits, 0x100000 );
    this.skipAllDayEvents = hasFlag( bits, 0x200000 );
    this.onlyAllDayEvents = hasFlag( bits, 0x400000 );
    this.encoding = encoding;
    this.parseRawTag(tag);
  }

  /**
   * Leaves the packed switches false and encoding, tag and rawTag null; the initialised fields
   * keep their defaults, such as skipUselessUpdates true.
   */
  public ImportConfiguration() {
  }

  private boolean hasFlag( int bits, int flag ) {
    return (bits & flag) == flag;
  }

  public boolean getAlwaysAddReminder() {
    return alwaysAddReminder;
  }

  public boolean getCaldav() {
    return isCaldav;
  }

  public boolean getConnectWithSameUid() {
    return connectWithSameUid;
  }

  public boolean getDeleteFileAfterImport() {
    return deleteFileAfterImport;
  }

  public boolean getDiscardOrganizer() {
    return discardOrganizer;
  }

  public boolean getDontFixPT0SEvents() {
    return dontFixPT0SEvents;
  }

  public boolean getDontUseExtendedSearch() {
    return dontUseExtendedSearch;
  }

  public boolean getFixT000000ToAllDay() {
    return fixT000000ToAllDay;
  }

  public boolean getForcedLocalTimezone() {
    return forcedLocalTimezone;
  }

  public String getDefaultVTimezone() {
    return defaultVTimezone;
  }

  public String getEncoding() {
    return encoding;
  }

  public long getEventId() {
    return eventId;
  }

  public String getRawTag() {
    return rawTag;
  }

  public String getTag() {
    return tag;
  }

  public long getTagIgnoreDurationInMs() {
    return tagIgnoreDurationInMs;
  }

  public boolean hasEventId() {
    return eventId != 0;
  }

  public boolean getPreferAttendeeLocal() {
    return preferAttendeeLocal;
  }

  /**
   * The attendee merge reads the same flag under this name: true keeps the values already stored
   * in the calendar when they clash with imported ones.
   */
  public boolean keepExistingValues() {
    return preferAttendeeLocal;
  }

  public boolean getPurge() {
    return purge;
  }

  public boolean getPurgeAttendee() {
    return purgeAttendee;
  }

  public boolean getPurgeEvents() {
    return purgeEvents;
  }

  public boolean getPurgeReminder() {
    return purgeReminder;
  }

  public boolean getSkipAllDayEvents() {
    return skipAllDayEvents;
  }

  public boolean getSkipInsertCheck() {
    return skipInsertCheck;
  }

  public boolean getSkipReminders() {
    return skipReminders;
  }

  public boolean getSkipRemindersAllDay() {
    return skipRemindersAllDay;
  }

  public boolean getSkipTimezoneParsing() {
    return skipTimezoneParsing;
  }

  public boolean getUseAttendees() {
    return useAttendees;
  }

  public boolean getUseErrorRecovery() { return useErrorRecovery; }

  public boolean getUseFilterEvents() {
    return useFilterEvents;
  }

  public boolean getSkipUselessUpdates() {
    return skipUselessUpdates;
  }

  /**
   * Sets alwaysAddReminder, bit 16, which requiresCustomParsing does not count.
   */
  public ImportConfiguration setAlwaysAddReminder( boolean readTags ) {
    this.alwaysAddReminder = readTags;
    return this;
  }

  public ImportConfiguration setConnectWithSameUid( boolean connectWithSameUid ) {
    this.connectWithSameUid = connectWithSameUid;
    return this;
  }

  public ImportConfiguration setUseStreamProcessing( boolean value ) {
    this.useStreamProcessing = value;
    return this;
  }

  public ImportConfiguration setEventListener( EventImportHandler value ) {
    this.eventListener = value;
    return this;
  }

  /**
   * Not part of toBits, so it does not affect equality.
   */
  public ImportConfiguration setDefaultVTimezone( String readTags ) {
    this.defaultVTimezone = readTags;
    return this;
  }

  public ImportConfiguration setDeleteFileAfterImport( boolean deleteFileAfterImport ) {
    this.deleteFileAfterImport = deleteFileAfterImport;
    return this;
  }

  public ImportConfiguration setDiscardOrganizer( boolean discardOrganizer ) {
    this.discardOrganizer = discardOrganizer;
    return this;
  }

  public ImportConfiguration setDontFixPT0SEvents( boolean dontFixPT0SEvents ) {
    this.dontFixPT0SEvents = dontFixPT0SEvents;
    return this;
  }

  public ImportConfiguration setSkipUselessUpdates( boolean skipUselessUpdates ) {
    this.skipUselessUpdates = skipUselessUpdates;
    return this;
  }

  public ImportConfiguration setDontUseExtendedSearch( boolean dontUseExtendedSearch ) {
    this.dontUseExtendedSearch = dontUseExtendedSearch;
    return this;
  }

  public void setEncoding( String encoding ) {
    this.encoding = encoding;
  }

  /**
   * Passing null turns filtering off.
   */
  public ImportConfiguration setUidFilter( Set value ) {
    this.uidFilter = value;
    return this;
  }

  public ImportConfiguration setFixT000000ToAllDay( boolean fixT000000ToAllDay ) {
    this.fixT000000ToAllDay = fixT000000ToAllDay;
    return this;
  }

  public ImportConfiguration setSkipInsertCheck( boolean skipInsertCheck ) {
    this.skipInsertCheck = skipInsertCheck;
    return this;
  }

  public ImportConfiguration setForcedLocalTimezone( boolean forcedLocalTimezone ) {
    this.forcedLocalTimezone = forcedLocalTimezone;
    return this;
  }

  public ImportConfiguration setCaldav( boolean caldav ) {
    isCaldav = caldav;
    return this;
  }

  public ImportConfiguration setOnlyAllDayEvents( boolean onlyAllDayEvents ) {
    this.onlyAllDayEvents = onlyAllDayEvents;
    return this;
  }

  public ImportConfiguration setChooseFloatingTZ( boolean chooseFloatingTZ ) {
    this.chooseFloatingTZ = chooseFloatingTZ;
    return this;
  }

  public ImportConfiguration setUseErrorRecovery( boolean useErrorRecovery ) {
    this.useErrorRecovery = useErrorRecovery;
    return this;
  }

  public ImportConfiguration resetEventId() {
    this.eventId = 0;
    return this;
  }

  public ImportConfiguration setPreferAttendeeLocal( boolean preferAttendeeLocal ) {
    this.preferAttendeeLocal = preferAttendeeLocal;
    return this;
  }

  public ImportConfiguration setEventId( long eventId ) {
    this.eventId = eventId;
    return this;
  }

  public String getSettingsKey() {
    // Concatenates the time-zone and parsing switches and the encoding. Only forcedLocalTimezone
    // set with no encoding gives "falsefalsetruefalsenullfalsefalsefalse", and configurations that
    // differ only in other flags share a key.
    return "" + fixT000000ToAllDay + dontFixPT0SEvents + forcedLocalTimezone + chooseFloatingTZ + encoding + skipTimezoneParsing + skipAllDayEvents + onlyAllDayEvents;
  }

  public ImportConfiguration setPurge( boolean purge ) {
    this.purge = purge;
    return this;
  }

  public ImportConfiguration setPurgeAttendee( boolean purgeAttendee ) {
    this.purgeAttendee = purgeAttendee;
    return this;
  }

  public ImportConfiguration setPurgeEvents( boolean purgeEvents ) {
    this.purgeEvents = purgeEvents;
    return this;
  }

  public ImportConfiguration setPurgeReminder( boolean purgeReminders ) {
    this.purgeReminder = purgeReminders;
    return this;
  }

  public ImportConfiguration setSkipAllDayEvents( boolean skipAllDayEvents ) {
    this.skipAllDayEvents = skipAllDayEvents;
    return this;
  }

  public ImportConfiguration setSkipReminders( boolean skipReminders ) {
    this.skipReminders = skipReminders;
    return this;
  }

  public ImportConfiguration setSkipRemindersAllDay( boolean skipRemindersAllDay ) {
    this.skipRemindersAllDay = skipRemindersAllDay;
    return this;
  }

  public ImportConfiguration setSkipTimezoneParsing( boolean skipTimezoneParsing ) {
    this.skipTimezoneParsing = skipTimezoneParsing;
    return this;
  }

  public ImportConfiguration setUseAttendees( boolean useAttendees ) {
    this.useAttendees = useAttendees;
    return this;
  }

  public ImportConfiguration setUseFilterEvents( boolean useFilterEvents ) {
    this.useFilterEvents = useFilterEvents;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Gives 31 + toBits(), which stays consistent with equals because both use only the packed
    // flags.
    result = prime * result + this.toBits ();
    return result;
  }
}
