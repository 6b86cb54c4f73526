/*
 * Separates recurrence exceptions from the items they override, for queued status objects and for
 * iCal components. An override is an item with a UID plus a recurrence id, or, in content values,
 * an original instance time plus a UID. If its base with the same UID is present, it is filed in a
 * multimap under a key derived from that base. Everything else goes into the unique list, and both
 * are returned together in a DedupResult.
 */
package app.support;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;

public abstract class DuplicateFinder {
  public static DedupResult deduplicateStatus(List statusList) {
    Multimap multimap = LinkedListMultimap.create();
    List unique = new ArrayList();

    // Each exception is searched for across the whole input list, so a base that appears later in
    // the list is still found.
    for (StatusObject current : (List<StatusObject>) statusList) {
      final StatusContent statusContent = current.getContent();

      // An exception whose base is not in the list falls through and stays in unique.
      if (isRecurrenceException(statusContent)) {
        StatusObject original = findDuplicateStatus(statusList, statusContent);
        if (original != null) {
          // Keyed by the base status object's hashCode; LinkedListMultimap keeps the exceptions
          // under one key in input order.
          multimap.put(original.hashCode(), current);
          continue;
        }
      }

      unique.add(current);
    }
    return new DedupResult(multimap, unique);
  }

  public static DedupResult deduplicateEvents(ComponentList componentList) {
    Multimap multimap = LinkedListMultimap.create();
    List unique = new ArrayList(componentList.size());

    // Components other than VEvent are neither unique nor duplicates, so they are absent from the
    // result.
    for (Object component : componentList) {
      if (component instanceof VEvent) {
        VEvent event = (VEvent) component;
        if (isRecurrenceOverride(event)) {
          VEvent original = findDuplicateEvent(componentList, event);

          if (original != null) {
            // The key is the property hash of the base event, so overrides are looked up by
            // applying VEventTools.hashEventProperties to the base event.
            multimap.put(VEventTools.hashEventProperties(original), event);
            continue;
          }
        }

        unique.add(event);
      }
    }
    return new DedupResult(multimap, unique);
  }

  private static VEvent findDuplicateEvent(ComponentList componentList, VEvent eventWithOverrideInfo) {
    String uidValue = eventWithOverrideInfo.getUid().getValue();

    for (Object o : componentList) {
      if (o instanceof VEvent) {
        VEvent other = (VEvent) o;
        // The base is the first other VEvent with the same UID value and no RECURRENCE-ID. The
        // override's own UID is non-null because isRecurrenceOverride checked it.
        if (other.getUid() != null && other.getUid().getValue().equals(uidValue) && other != eventWithOverrideInfo
            && other.getRecurrenceId() == null) {
          return other;
        }
      }
    }
    return null;
  }

  private static StatusObject findDuplicateStatus(List processQueue, StatusContent exceptionContent) {
    String originalEventUID = getUidOf(exceptionContent);
    if (originalEventUID == null) return null;

    for (StatusObject current : (List<StatusObject>) processQueue) {
      // Content is compared by identity, so the exception never matches itself, and an entry that
      // is itself an exception cannot serve as the base.
      if (current.getContent() != exceptionContent && TextUtils.equals(originalEventUID, getUidOf(current.getContent()))
          && !isRecurrenceException(current.getContent())) {
        return current;
      }
    }

    return null;
  }

  private static String getUidOf(StatusContent exceptionContent) {
    if (exceptionContent.getComponent() != null) {
      if (!(exceptionContent.getComponent() instanceof VEvent)) return null;
      VEvent event = (VEvent) exceptionContent.getComponent();
      return event.getUid() != null ? event.getUid().getValue() : null;
    }
    if (exceptionContent.getContentValues() != null) {
      // When Event.UID_2445 is null the UID is read from the fallback property key instead; a
      // missing key yields null.
      if (Event.UID_2445 == null) {
        if (exceptionContent.getContentValues().containsKey(Event.UID_FALLBACK_PROPERTY_NAME)) {
          return exceptionContent.getContentValues().getAsString(Event.UID_FALLBACK_PROPERTY_NAME);
        }
      } else {
        if (exceptionContent.getContentValues().containsKey(Event.UID_2445)) {
          return exceptionContent.getContentValues().getAsString(Event.UID_2445);
        }
      }
    }
    return null;
  }

  private static boolean isRecurrenceException(StatusContent exceptionContent) {
    if (exceptionContent.getComponent() != null) {
      return exceptionContent.getComponent() instanceof VEvent
          && isRecurrenceOverride((VEvent) exceptionContent.getComponent());
    } else {
      ContentValues values = exceptionContent.getContentValues();
      if (values != null) {
        // A content-values row counts as an exception only if it has both an original instance
        // time and a UID, since without a UID it cannot be matched to a base.
        if (exceptionContent.getContentValues().containsKey(Event.ORIGINAL_INSTANCE_TIME)) {
          return getUidOf(exceptionContent) != null;
        }
        return false;
      }
      return false;
    }
  }

  private static boolean isRecurrenceOverride(VEvent event) {
    return event.getRecurrenceId() != null && event.getUid() != null;
  }

  public static class DedupResult {
    private List unique;
    private Multimap duplicates;

    public DedupResult(Multimap multimap, List unique) {
      this.duplicates = multimap;
      this.unique = unique;
    }

    public Multimap getDuplicates() {
      return this.duplicates;
    }

    public List getUnique() {
      return this.unique;
    }


  }
}
