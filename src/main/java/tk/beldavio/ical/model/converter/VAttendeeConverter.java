/*
 * Converts an ical4j Attendee of a VEvent into attendee-row ContentValues and reconciles that row
 * with the rows already stored. convert records the event, attendee and event id in fields, then
 * runs add* steps that each write their own columns into the shared values map. needsUpdate finds
 * a stored row with the same name and email and merges relationship, status and type where they
 * differ. It then answers SKIP, INSERT, or the stored row's _ID for an update. Conflicts between
 * two set values are settled by the configuration's keepExistingValues flag.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.processor._import.ImportConfiguration;

public class VAttendeeConverter extends AbstractVConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.VAttendeeConverter");

    /**
     * These fields are set by convert before the add* helpers read them, so the helpers only work
     * inside a convert call, and one instance cannot convert two attendees at the same time.
     */
    private VEvent vevent;
    private Attendee currentAttendee;
    private long eventId;
    /**
     * Replaced by a fresh map on every convert call; every add* helper writes into it.
     */
    private ContentValues values;
    /**
     * Supplies keepExistingValues, which breaks ties in the merge methods.
     */
    private ImportConfiguration configuration;

    public VAttendeeConverter(ImportConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Only mailto addresses produce an email: the part after "mailto:" is stored, and other
     * schemes leave the column unset.
     */
    private void addAttendeeEmail() {
        if (currentAttendee.getCalAddress() != null &&
                currentAttendee.getCalAddress().getScheme() != null &&
                currentAttendee.getCalAddress().getScheme().equalsIgnoreCase("mailto")) {
            String email = currentAttendee.getCalAddress().getSchemeSpecificPart();
            values.put(tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL, email);
            LOGGER.trace("Email: {}", email);
        }
    }

    private void addAttendeeIdentity() {
    }

    private void addAttendeeIdNamespace() {
    }

    private void addAttendeeName() {
        // The name is stored only when CN is present and non-empty.
        Cn cn = (Cn) currentAttendee.getParameter("CN");
        if (cn != null && !TextUtils.isEmpty(cn.getValue())) {
            values.put(tk.beldavio.ical.model.models.Attendee.ATTENDEE_NAME, cn.getValue());
            LOGGER.trace("AttendeeName: {}", cn.getValue());
        }
    }

    private void addAttendeeRelationShip() {
        // Relationship is written only when the attendee's address, the event's organizer and the
        // organizer's address are all present; otherwise the column is left out.
        if (currentAttendee.getCalAddress() != null && vevent.getOrganizer() != null && vevent.getOrganizer().getCalAddress() != null) {
            String schemeSpecificPart = currentAttendee.getCalAddress().getSchemeSpecificPart();
            String organizerSchemeSpecificPart = vevent.getOrganizer().getCalAddress().getSchemeSpecificPart();

            if (schemeSpecificPart != null && organizerSchemeSpecificPart != null) {
                int relationship = tk.beldavio.ical.model.models.Attendee.RELATIONSHIP_NONE;

                // Only the scheme-specific parts are compared, and exactly, so a difference in
                // letter case makes the organizer an ordinary attendee.
                if (schemeSpecificPart.equals(organizerSchemeSpecificPart)) {
                    relationship = tk.beldavio.ical.model.models.Attendee.RELATIONSHIP_ORGANIZER;
                } else {
                    Role role = (Role) currentAttendee.getParameter("ROLE");
                    // A non-organizer with no ROLE, or with NON-PARTICIPANT, keeps
                    // RELATIONSHIP_NONE.
                    if (role != null && role != Role.NON_PARTICIPANT) {
                        relationship = tk.beldavio.ical.model.models.Attendee.RELATIONSHIP_ATTENDEE;
                    }
                }
                LOGGER.trace("Relationship: {}", relationship);
                values.put(tk.beldavio.ical.model.models.Attendee.ATTENDEE_RELATIONSHIP, relationship);

            }
        }
    }

    private void addAttendeeStatus() {
        PartStat partStat = (PartStat) currentAttendee.getParameter("PARTSTAT");

        // Without PARTSTAT the status column is left unset; PARTSTAT values other than the four
        // tested, such as NEEDS-ACTION, map to ATTENDEE_STATUS_NONE.
        if (partStat != null) {
            int status = tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_NONE;

            if (partStat == PartStat.ACCEPTED) {
                status = tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_ACCEPTED;
            } else if (partStat == PartStat.DECLINED) {
                status = tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_DECLINED;
            } else if (partStat == PartStat.TENTATIVE) {
                status = tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_TENTATIVE;
            } else if (partStat == PartStat.IN_PROCESS) {
                status = tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_INVITED;
            }

            values.put(tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS, status);
            LOGGER.trace("Status: {}", status);
        }
    }

    private void addAttendeeType() {
        Role role = (Role) currentAttendee.getParameter("ROLE");

        // The type column is written only when ROLE is present; CHAIR and REQ-PARTICIPANT both map
        // to required.
        if (role != null) {
            int type = tk.beldavio.ical.model.models.Attendee.TYPE_NONE;
            if (role == Role.CHAIR) {
                type = tk.beldavio.ical.model.models.Attendee.TYPE_REQUIRED;
            } else if (role == Role.NON_PARTICIPANT) {
                type = tk.beldavio.ical.model.models.Attendee.TYPE_RESOURCE;
            } else if (role == Role.OPT_PARTICIPANT) {
                type = tk.beldavio.ical.model.models.Attendee.TYPE_OPTIONAL;
            } else if (role == Role.REQ_PARTICIPANT) {
                type = tk.beldavio.ical.model.models.Attendee.TYPE_REQUIRED;
            } else {
                // CUTYPE is consulted only for a ROLE that matches none of the four constants, and
                // only RESOURCE changes the type.
                CuType cuType = (CuType) currentAttendee.getParameter("CUTYPE");
                if (cuType != null) {
                    if (cuType == CuType.RESOURCE) {
                        type = tk.beldavio.ical.model.models.Attendee.TYPE_RESOURCE;
                    }
                }
            }

            LOGGER.trace("Role: {} -> type: {}", role, type);

            values.put(tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE, type);
        }
    }

    private void addEventId() {
        values.put(tk.beldavio.ical.model.models.Attendee.EVENT_ID, eventId);
        LOGGER.trace("EventId: {}", eventId);
    }

    /**
     * A missing or null column reads as 0, so the merge methods always receive a number.
     */
    private int getInt(ContentValues value, String col) {
        Integer v = value.getAsInteger(col);
        return (v == null) ? 0 : v;
    }

    /**
     * A NONE side yields to the other side; when both are set, keepExistingValues chooses between
     * the stored and the new value.
     */
    private int mergeAttendeeRelationShip(int oldIntVal, int newIntVal) {
        int int_relationship = 0;
        if (oldIntVal == tk.beldavio.ical.model.models.Attendee.RELATIONSHIP_NONE) {
            int_relationship = newIntVal;
        } else {
            if (newIntVal == tk.beldavio.ical.model.models.Attendee.RELATIONSHIP_NONE) {
                int_relationship = oldIntVal;
            } else {
                if (configuration.keepExistingValues()) {
                    int_relationship = oldIntVal;
                } else {
                    int_relationship = newIntVal;
                }
            }

        }
        return int_relationship;
    }

    /**
     * NONE yields first, then TENTATIVE, then INVITED, and any other pair of set values is decided
     * by keepExistingValues. Check order matters: stored TENTATIVE against new INVITED gives
     * INVITED because the TENTATIVE test runs first, and stored ACCEPTED against new INVITED gives
     * ACCEPTED.
     */
    private int mergeAttendeeStatus(int oldIntVal, int newIntVal) {
        int int_attendeeStatus = 0;

        if (oldIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_NONE) {
            int_attendeeStatus = newIntVal;
        } else {
            if (newIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_NONE) {
                int_attendeeStatus = oldIntVal;
            } else {
                if (oldIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_TENTATIVE) {
                    int_attendeeStatus = newIntVal;
                } else if (newIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_TENTATIVE) {
                    int_attendeeStatus = oldIntVal;
                } else {
                    if (oldIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_INVITED) {
                        int_attendeeStatus = newIntVal;
                    } else if (newIntVal == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_INVITED) {
                        int_attendeeStatus = oldIntVal;
                    } else {
                        if (configuration.keepExistingValues()) {
                            int_attendeeStatus = oldIntVal;
                        } else {
                            int_attendeeStatus = newIntVal;
                        }
                    }

                }

            }
        }
        return int_attendeeStatus;
    }

    /**
     * Same rule as the relationship merge: NONE yields, and other conflicts follow
     * keepExistingValues.
     */
    private int mergeAttendeeType(int oldIntVal, int newIntVal) {
        int int_attendeeType = 0;

        if (oldIntVal == tk.beldavio.ical.model.models.Attendee.TYPE_NONE) {
            int_attendeeType = newIntVal;
        } else {
            if (newIntVal == tk.beldavio.ical.model.models.Attendee.TYPE_NONE) {
                int_attendeeType = oldIntVal;
            } else {
                if (configuration.keepExistingValues()) {
                    int_attendeeType = oldIntVal;
                } else {
                    int_attendeeType = newIntVal;
                }
            }
        }

        return int_attendeeType;
    }

    /**
     * Name and email are matched together, and the first stored row that agrees on both is
     * returned.
     */
    private ContentValues search(List<ContentValues> existingValues, ContentValues newValues) {
        String name = null;
        if (newValues.containsKey(tk.beldavio.ical.model.models.Attendee.ATTENDEE_NAME)) {
            name = newValues.getAsString(tk.beldavio.ical.model.models.Attendee.ATTENDEE_NAME);
        }
        String email = null;
        if (newValues.containsKey(tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL)) {
            email = newValues.getAsString(tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL);
        }

        // With neither a name nor an email there is nothing to match on, so null is returned and
        // the caller inserts.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(email)) {
            LOGGER.info("Cannot search for attendee without name or email. Will insert.");
            return null;
        }

        if (existingValues != null && existingValues.size() != 0)
            for (ContentValues v : existingValues) {
                if (contentValuesEquals(v, newValues, tk.beldavio.ical.model.models.Attendee.ATTENDEE_NAME)
                        &&
                        contentValuesEquals(v, newValues, tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL)){
                    return v;
                }
            }


        return null;
    }

    /**
     * Each call resets the shared fields and builds a new map; the add* steps write separate
     * columns, so reordering them changes only the trace log.
     */
    public ContentValues convert(Attendee attendee, VEvent vevent, long eventId) {
        this.vevent = vevent;
        this.currentAttendee = attendee;
        this.eventId = eventId;

        values = new ContentValues();

        LOGGER.trace("---Attendee conversion start");
        addAttendeeEmail();
        addAttendeeIdentity();
        addAttendeeIdNamespace();
        addAttendeeName();
        addEventId();
        addAttendeeRelationShip();
        addAttendeeStatus();
        addAttendeeType();
        LOGGER.trace("---Attendee conversion end");

        return values;
    }

    @Override
    public Pair<Long, ContentValues> needsUpdate(List<ContentValues> existingAttendees, ContentValues newAttendee) {
        // An empty list means no attendees are stored, so the new one is inserted without a
        // search.
        if (existingAttendees.size() == 0) {
            return new Pair<>(INSERT, newAttendee);
        }

        ContentValues v = search(existingAttendees, newAttendee);

        // No stored row with the same name and email means a new attendee row.
        if (v == null)
            return new Pair<>(INSERT, newAttendee);

        boolean match = true;

        // Each differing column sets match to false and is rewritten in newAttendee with the
        // merged value, so the caller's map changes in place. A difference forces an update even
        // when the merge keeps the stored value; stored ACCEPTED with new INVITED writes ACCEPTED
        // again.
        if (!contentValuesEquals(v, newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_RELATIONSHIP)) {
            match = false;

            newAttendee.put(
                    tk.beldavio.ical.model.models.Attendee.ATTENDEE_RELATIONSHIP,
                    mergeAttendeeRelationShip(
                            getInt(v, tk.beldavio.ical.model.models.Attendee.ATTENDEE_RELATIONSHIP),
                            getInt(newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_RELATIONSHIP)));
        }


        if (!contentValuesEquals(v, newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS)) {
            match = false;

            newAttendee.put(
                    tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS,
                    mergeAttendeeStatus(
                            getInt(v, tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS),
                            getInt(newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS)));


        }

        if (!contentValuesEquals(v, newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE)) {
            match = false;

            newAttendee.put(
                    tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE,
                    mergeAttendeeType(
                            getInt(v, tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE),
                            getInt(newAttendee, tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE)));

        }


        // SKIP returns the stored row, not the new one, because all three columns already agree.
        if (match) {
            return new Pair<>(SKIP, v);
        } else {
            if(!v.containsKey(tk.beldavio.ical.model.models.Attendee._ID)){
                // Without an _ID the attendee is reinserted. It is removed from the search list,
                // otherwise a later search may find the same entry more than once
                existingAttendees.remove(v);
                return new Pair<>(INSERT, newAttendee);
            }

            // Otherwise the first element of the pair is the stored row's _ID, which tells the
            // caller to update that row with the merged values.
            return new Pair<>(v.getAsLong(tk.beldavio.ical.model.models.Attendee._ID), newAttendee);
        }

    }
}
