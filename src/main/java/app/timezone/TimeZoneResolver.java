/*
 * Maps iCalendar time zones onto zones that a registry knows, so that events get ids the registry
 * can resolve. normalizeZone first checks a per-id cache and a set of zones that already failed.
 * It then tries the registry under the same id and compares offsets at a given instant. If that
 * fails, it collects platform zones whose offsets and transition probes agree, ranks them by how
 * many words of the original id they share, and takes the first one the registry knows. When
 * nothing fits, it reads saved preference mappings and then blocks on a user choice delivered
 * through a callback. getDefaultZone parses an optional VTIMEZONE definition once and otherwise
 * falls back to the platform default id.
 */
package app.timezone;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.Observance;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.TzId;
import net.fortuna.ical4j.util.TimeZones;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.io.IoUtils;

import util.ListSorter;

import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

public class TimeZoneResolver {
    /**
     * Logs under a fixed category name rather than this class's own name.
     */
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.timezone.TimeZoneManager");
    /**
     * Every zone returned by normalizeZone and getDefaultZone is looked up here.
     */
    private TimeZoneRegistry registry;
    /**
     * Raw VTIMEZONE text. getDefaultZone parses it on its first call and then sets it to null,
     * even when parsing fails, so the parse is tried only once.
     */
    private String pendingDefinition;
    private TimeZone resolvedDefault;
    /**
     * Built lazily by loadZoneList, sorted by raw offset, and then reused as the same list object.
     */
    private List zoneList;
    private Preferences preferences;
    /**
     * Zones for which normalization threw. It is checked before any search, so a repeat request
     * throws at once without prompting again. A null zone is also stored here.
     */
    private Set failedZones = new HashSet();
    /**
     * Maps the original zone id, or "floatingTimeZone" for a null zone, to the registry zone
     * chosen for it.
     */
    private Map resolvedCache;

    public TimeZoneResolver(TimeZoneRegistry registry, Context context) {
        this(registry, context, null);
    }

    /**
     * The definition may be null. Parsing is deferred to getDefaultZone, so a bad definition does
     * not make construction fail.
     */
    public TimeZoneResolver(TimeZoneRegistry registry, Context context, String defaultTimeZoneDefinition) {
        this.registry = registry;
        this.preferences = PreferencesGen.getInstance(context);
        this.pendingDefinition = defaultTimeZoneDefinition;
        this.resolvedCache = new HashMap();
    }

    // Placeholder zone marked by its PRODID so it can be recognized later
    public static TimeZone invalidZone(String reason) {
        // The reason becomes the TZID, so getID on the result returns it. isInvalidZone later
        // detects the placeholder by the PRODID value added next.
        PropertyList properties = new PropertyList();
        properties.add(new TzId(reason));
        properties.add(new ProdId("InvalidTimezone"));
        VTimeZone tz = new VTimeZone(properties);
        return new TimeZone(tz);
    }

    // Scores candidates by how many words of the query their id contains, then prefers the user's continent
    private List rankCandidates(List option, String query) {
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        String userZone = tz.getID();
        // The query is split on any character that is not a letter or a dot. For example,
        // "Europe/Berlin Standard" gives "europe", "berlin" and "standard". Empty pieces from
        // adjacent separators are dropped below.
        String[] fragments = query.toLowerCase().split("[^A-Za-z\\.]");
        List needles = new LinkedList();
        String[] fragmentArray = fragments;
        int fragmentCount = fragmentArray.length;

        int index;
        for(index = 0; index < fragmentCount; ++index) {
            String fragment = fragmentArray[index];
            fragment = fragment.trim();
            if (!TextUtils.isEmpty(fragment)) {
                needles.add(fragment);
            }
        }

        List candidates = new ArrayList();
        Iterator optionIterator = option.iterator();

        while(optionIterator.hasNext()) {
            java.util.TimeZone candidateTimezone = (java.util.TimeZone)optionIterator.next();
            // The device's own zone gets a fixed score of 5, which beats any candidate that
            // matches fewer than five words.
            if (TextUtils.equals(candidateTimezone.getID(), tz.getID())) {
                log.debug("Found my own timezone…");
                candidates.add(new Pair(5, candidateTimezone));
            } else {
                int treatAsSame = 0;
                // Punctuation in the id becomes spaces. For example, "Europe/Berlin" becomes
                // "europe berlin", which scores 2 against the query above, because "standard" is
                // not contained in it.
                String hayWithoutPunc = candidateTimezone.getID().replaceAll("[^A-Za-z\\.]", " ").toLowerCase();

                String continent;
                // The loop body only fetches the next word, and the update clause adds 1 when the
                // id contains it. Containment is by substring, so a short word also counts when it
                // sits inside a longer word.
                for(Iterator needleIterator = needles.iterator(); needleIterator.hasNext(); treatAsSame = treatAsSame + (hayWithoutPunc.contains(continent) ? 1 : 0)) {
                    continent = (String)needleIterator.next();
                }

                candidates.add(new Pair(treatAsSame, candidateTimezone));
            }
        }

        final String userZone1;
        // Keeps the device id's text before the first slash, so "America/New_York" gives
        // "America". An id without a slash leaves this null, and then no continent preference
        // applies.
        if (!TextUtils.isEmpty(userZone) && userZone.contains("/")) {
            userZone1 = userZone.replaceAll("/.*", "");
        } else {
            userZone1 = null;
        }

        log.debug("Sort by your continent…{}", userZone1);
        ListSorter.sort(candidates, new Comparator() {
            public int compareCandidates(Pair lhs, Pair rhs) {
                // A higher score sorts first, because the subtraction is positive when rhs scores
                // more. On a tie, ids that contain the device continent come first, alphabetically
                // among themselves. If neither contains it, the result stays 0.
                int result = (Integer)rhs.first - (Integer)lhs.first;
                if (result == 0) {
                    boolean lhsC = userZone1 != null && ((java.util.TimeZone)lhs.second).getID().contains(userZone1);
                    boolean rhsC = userZone1 != null && ((java.util.TimeZone)rhs.second).getID().contains(userZone1);
                    if (lhsC && rhsC) {
                        result = ((java.util.TimeZone)lhs.second).getID().compareTo(((java.util.TimeZone)rhs.second).getID());
                    } else if (lhsC) {
                        result = -1;
                    } else if (rhsC) {
                        result = 1;
                    }
                }

                return result;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return this.compareCandidates((Pair)lhs, (Pair)rhs);
            }
        });
        Iterator candidateIterator = candidates.iterator();

        while(candidateIterator.hasNext()) {
            Pair candidate = (Pair)candidateIterator.next();
            log.debug("{} -> {}", candidate.first, ((java.util.TimeZone)candidate.second).getID());
        }

        // Pairs of score and platform zone, best first. An empty option list yields an empty
        // result.
        return candidates;
    }

    /**
     * Each DAYLIGHT observance contributes its latest onset before now, together with its offsets.
     * If it has none yet, up to four later probe dates are tried, each i fixed steps of
     * 31449600000 ms ahead, until an onset appears. STANDARD observances work the same way. When
     * several observances share a kind, the latest onset wins.
     */
    private TransitionRules buildTransitionRules(TimeZone zone) {
        TransitionRules rules = new TransitionRules();
        Iterator observanceIterator = zone.getVTimeZone().getObservances().iterator();

        while(observanceIterator.hasNext()) {
            Observance observance = (Observance)observanceIterator.next();
            if ("DAYLIGHT".equals(observance.getName())) {
                rules.recordDaylightOnset(observance.getLatestOnset(new Date()), observance.getOffsetFrom().getOffset().getOffset(), observance.getOffsetTo().getOffset().getOffset());

                for(int i = 1; i < 5 && rules.daylightFrom == null; ++i) {
                    rules.recordDaylightOnset(observance.getLatestOnset(new Date(System.currentTimeMillis() + (long)i * 31449600000L)), observance.getOffsetFrom().getOffset().getOffset(), observance.getOffsetTo().getOffset().getOffset());
                }

                rules.recordStandardEnd(rules.daylightFrom);
            } else if ("STANDARD".equals(observance.getName())) {
                rules.recordStandardOnset(observance.getLatestOnset(new Date()), observance.getOffsetFrom().getOffset().getOffset(), observance.getOffsetTo().getOffset().getOffset());

                for(int i = 1; i < 5 && rules.standardFrom == null; ++i) {
                    rules.recordStandardOnset(observance.getLatestOnset(new Date(System.currentTimeMillis() + (long)i * 31449600000L)), observance.getOffsetFrom().getOffset().getOffset(), observance.getOffsetTo().getOffset().getOffset());
                }

                rules.recordDaylightEnd(rules.standardFrom);
            }
        }

        // Shifts the probe instants away from the exact transition moments, so hasSameRules tests
        // points that lie inside each period.
        rules.adjustBoundaries();
        return rules;
    }

    /**
     * Synchronized, so concurrent first calls build the list once. Ids are read one per line from
     * the tzids.txt resource on the context class loader. If that resource is missing or
     * unreadable, the set stays empty or partial, and the list may hold only UTC.
     */
    private synchronized List loadZoneList() {
        if (this.zoneList != null) {
            return this.zoneList;
        } else {
            long tmStart = System.currentTimeMillis();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            List result = new LinkedList();
            InputStream in = null;
            String file = "tzids.txt";
            if (cl != null) {
                in = cl.getResourceAsStream(file);
            }

            Set valid = new HashSet();

            BufferedReader reader;
            try {
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in));

                    String id;
                    while((id = reader.readLine()) != null) {
                        valid.add(id);
                    }
                } else {
                    log.error("Timezone table could not be loaded.");
                }
            } catch (Exception e) {
                log.error("Failed to load timezone list", e);
            } finally {
                IoUtils.closeQuietly(in);
            }

            String[] ids = java.util.TimeZone.getAvailableIDs();
            String[] idArray = ids;
            int idCount = ids.length;

            for(int index = 0; index < idCount; ++index) {
                String id = idArray[index];
                // Only ids that the platform offers and the file also lists are kept, in platform
                // order, before sorting.
                if (valid.contains(id)) {
                    result.add(java.util.TimeZone.getTimeZone(id));
                }
            }

            // UTC is appended whatever the file contains.
            result.add(TimeZones.getUtcTimeZone());

            // Sorts ascending by raw offset. For example, a zone at -18000000 ms sorts before one
            // at 3600000 ms.
            ListSorter.sort(result, (Comparator<java.util.TimeZone>) (first, second) -> compareRawOffset(first, second));

            long tmEnd = System.currentTimeMillis();
            log.debug("Building tzlist [{}] took: {}ms", result.size(), tmEnd - tmStart);
            // Assigned only after the list is fully built and sorted. Later calls return this same
            // list.
            this.zoneList = result;
            return result;
        }
    }

    private static int compareRawOffset(java.util.TimeZone o1, java.util.TimeZone o2) {
        return o1.getRawOffset() - o2.getRawOffset();
    }

    /**
     * Requires equal raw offset and equal DST savings. When both onsets are known, the platform
     * zone must be in daylight time just after the daylight onset and not just after the standard
     * onset, and the same at both period ends. The ends are copied from the opposite onsets, so
     * they are non-null in that branch. If either onset is missing, equal offsets alone decide.
     */
    private boolean hasSameRules(TimeZone zone, java.util.TimeZone javaZone, TransitionRules rules) {
        if (zone.getRawOffset() == javaZone.getRawOffset() && zone.getDSTSavings() == javaZone.getDSTSavings()) {
            if (rules.standardFrom != null && rules.daylightFrom != null) {
                if (javaZone.inDaylightTime(rules.daylightFrom) && !javaZone.inDaylightTime(rules.standardFrom)) {
                    if (javaZone.inDaylightTime(rules.daylightTo) && !javaZone.inDaylightTime(rules.standardTo)) {
                        log.debug("{} and {} have same daylight and standard rule.", zone.getID(), javaZone.getID());
                        return true;
                    } else {
                        log.debug("{} and {} don't have the same rules", zone.getID(), javaZone.getID());
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean offsetsMatch(TimeZone zone, java.util.TimeZone javaZone, TransitionRules rules, long dt) {
        // Compares total offsets, raw plus DST, in ms, at the single instant dt.
        return zone.getOffset(dt) == javaZone.getOffset(dt);
    }

    private boolean isInvalidZone(TimeZone timeZone) {
        // True only for zones carrying the PRODID "InvalidTimezone" set by invalidZone. A null
        // zone, or one without a VTIMEZONE, gives false.
        if (timeZone != null && timeZone.getVTimeZone() != null) {
            Content prodId = timeZone.getVTimeZone().getProperty("PRODID");
            return prodId == null ? false : "InvalidTimezone".equals(prodId.getValue());
        } else {
            return false;
        }
    }

    public TimeZoneRegistry getRegistry() {
        return this.registry;
    }

    public static boolean isUtcId(String timeZoneId) {
        // Case-insensitive match against four fixed ids. Any other UTC alias returns false.
        return "Etc/GMT".equalsIgnoreCase(timeZoneId) || "Etc/UTC".equalsIgnoreCase(timeZoneId) || "UTC".equalsIgnoreCase(timeZoneId) || "GMT".equalsIgnoreCase(timeZoneId);
    }

    public TimeZone getDefaultZone() throws TimeZoneNotFoundException {
        // The first VTIMEZONE component is normalized at the current time, which may block on a
        // user prompt. Any failure is logged and swallowed: a parse error, a missing component or
        // a normalization exception. The method then falls through to the platform default.
        if (this.pendingDefinition != null) {
            try {
                VTimeZone vTimeZone = (VTimeZone)(new CalendarBuilder()).build(new StringReader(this.pendingDefinition)).getComponents("VTIMEZONE").get(0);
                this.resolvedDefault = this.normalize(new TimeZone(vTimeZone), System.currentTimeMillis());
                log.debug("Read default timezone definition: {}", this.resolvedDefault.getID());
            } catch (Exception e) {
                log.error("Timezone could not be normalized.");
            }

            // Cleared whatever the outcome, so a bad definition is not parsed again on every call.
            this.pendingDefinition = null;
        }

        if (this.resolvedDefault != null) {
            return this.resolvedDefault;
        } else {
            // Without a parsed default, the platform default id must be in the registry. Otherwise
            // the method throws.
            String defaultId = java.util.TimeZone.getDefault().getID();
            TimeZone candidate = this.registry.getTimeZone(defaultId);
            if (candidate != null) {
                return candidate;
            } else {
                throw new TimeZoneNotFoundException(defaultId);
            }
        }
    }

    public TimeZone normalize(TimeZone zone, long dt) throws TimeZoneNotFoundException {
        // Same as normalizeZone with no event to pass along to a user prompt.
        return this.normalizeZone(zone, dt, null);
    }

    public TimeZone normalizeZone(TimeZone zone, long dt, VEvent event) throws TimeZoneNotFoundException {
        // A null zone is cached and reported under the key "floatingTimeZone". It skips the search
        // and goes straight to the mapping prompt.
        String id = zone == null ? "floatingTimeZone" : zone.getID();
        TimeZone cachedZone = (TimeZone)this.resolvedCache.get(id);
        if (cachedZone != null) {
            return cachedZone;
        } else if (this.failedZones.contains(zone)) {
            throw new TimeZoneNotFoundException(id);
        } else {
            if (zone != null) {
                // A registry zone with the same id is accepted only if its offset at dt equals the
                // input's offset.
                cachedZone = this.registry.getTimeZone(id);
                TransitionRules rules = this.buildTransitionRules(zone);
                if (cachedZone != null) {
                    if (this.offsetsMatch(zone, cachedZone, rules, dt)) {
                        log.debug("Found normalized timezone: {} for timezone: {}", cachedZone.getID(), id);
                        this.resolvedCache.put(zone.getID(), cachedZone);
                        return cachedZone;
                    }

                    log.error("Timezone: {}, does not match normalized timezone: {}", id, cachedZone.getID());
                    // Reset, so that a same-id mismatch continues into the broader search instead
                    // of being returned.
                    cachedZone = null;
                }

                log.info("Starting timezone magic for timzone: {}", id);
                List equivalentZones = new LinkedList();
                long tmStart;
                // For ordinary zones, every platform id is tested with hasSameRules, so the
                // candidates keep platform order until ranking.
                if (!this.isInvalidZone(zone)) {
                    String[] availableIds = java.util.TimeZone.getAvailableIDs();
                    int idCount = availableIds.length;

                    for(int index = 0; index < idCount; ++index) {
                        String availableID = availableIds[index];
                        java.util.TimeZone javaZone = java.util.TimeZone.getTimeZone(availableID);
                        if (this.hasSameRules(zone, javaZone, rules)) {
                            equivalentZones.add(javaZone);
                        }
                    }
                } else {
                    // For placeholder zones, the English display names are compared with the id,
                    // and matches are only logged. equivalentZones stays empty on this path, so
                    // resolution moves on to the saved mapping or the prompt.
                    tmStart = System.currentTimeMillis();
                    String[] availableIds = java.util.TimeZone.getAvailableIDs();
                    int idCount = availableIds.length;

                    for(int index = 0; index < idCount; ++index) {
                        String candidateId = availableIds[index];
                        java.util.TimeZone candidateTimeZone = java.util.TimeZone.getTimeZone(candidateId);
                        String candidateName = candidateTimeZone.getDisplayName(Locale.ENGLISH).toLowerCase();
                        String nameToMatch = zone.getID().toLowerCase();
                        if (nameToMatch.equals(candidateName)) {
                            log.info("Got TZ: {}{}{}", candidateTimeZone.getID() + "/" + candidateTimeZone.getDisplayName());
                        }
                    }

                    long tmEnd = System.currentTimeMillis();
                    log.info("Got TZ: took {} ms", tmEnd - tmStart);
                }

                log.debug("Found {} equivalent timezones.", equivalentZones.size());
                // The original id serves as the ranking query, so candidates that share words with
                // it come first.
                List rankedCandidates = this.rankCandidates(equivalentZones, id);
                Iterator candidateIterator = rankedCandidates.iterator();

                // The first ranked candidate that the registry knows wins. If none is known,
                // cachedZone stays null.
                while(candidateIterator.hasNext()) {
                    Pair candidate = (Pair)candidateIterator.next();
                    cachedZone = this.registry.getTimeZone(((java.util.TimeZone)candidate.second).getID());
                    if (cachedZone != null) {
                        break;
                    }

                    log.debug("TZ {} not in registry.", ((java.util.TimeZone)candidate.second).getID());
                }
            }

            // The prompt runs only when the search found nothing. A null answer records the zone
            // as failed. Success is cached under the id, so later calls with the same id return
            // immediately without rechecking offsets.
            if (cachedZone == null && (cachedZone = this.promptForZone(zone, id, event)) == null) {
                this.failedZones.add(zone);
                throw new TimeZoneNotFoundException(id);
            } else {
                this.resolvedCache.put(id, cachedZone);
                log.info("Timezone: {} normalized to: {}", id, cachedZone.getID());
                return cachedZone;
            }
        }
    }

    /**
     * A saved mapping for the id takes priority. Otherwise the application receives the zone, the
     * event, this resolver, the full zone list and a callback, and the calling thread blocks until
     * an answer arrives or the wait ends. The chosen id is then looked up in the registry, which
     * may itself return null.
     */
    private TimeZone promptForZone(TimeZone zone, String id, VEvent event) {
        log.debug("Looking up in preferences: {}", id);
        String knownId = (String)this.preferences.getTimeZoneMappings().get(id);
        if (knownId == null) {
            log.debug("Timezone has no saved mapping: {}", id);
            TimeZoneResolver.MappingCallback cb = new TimeZoneResolver.MappingCallback();
            ICalApplication.getInstance().requestTimeZoneMapping(zone, event, this, this.loadZoneList(), cb);
            // Null if the user closed without choosing or no answer came within the wait.
            knownId = cb.awaitResult();
        }

        if (knownId != null) {
            TimeZone target = this.registry.getTimeZone(knownId);
            return target;
        } else {
            return null;
        }
    }

    /**
     * Holds one answer. Each callback sets answered and notifies the thread waiting in
     * awaitResult.
     */
    private class MappingCallback implements InvalidTimeZoneListener {
        private boolean answered = false;
        private String zoneId;

        private MappingCallback() {
        }

        /**
         * Only a close without any earlier choice clears the id.
         */
        @Override
        public synchronized void onClosed(TimeZone unrecognizedZone) {
            // The dialog also closes after a choice; that answer stays.
            if (!this.answered) this.zoneId = null;
            this.answered = true;
            this.notify();
        }

        /**
         * Uses the choice for this resolution only; nothing is saved.
         */
        @Override
        public synchronized void onPrimaryChoice(TimeZone unrecognizedZone, String zoneId) {
            this.zoneId = zoneId;
            this.answered = true;
            this.notify();
        }

        /**
         * Saves the choice under the zone id, or "floatingTimeZone" for a null zone, which is the
         * same key that promptForZone reads. Later resolutions of that id then skip the prompt.
         */
        @Override
        public synchronized void onSecondaryChoice(TimeZone unrecognizedZone, String zoneId) {
            this.zoneId = zoneId;
            if (unrecognizedZone == null) {
                TimeZoneResolver.this.preferences.saveTimeZoneMappings("floatingTimeZone", zoneId);
            } else {
                TimeZoneResolver.this.preferences.saveTimeZoneMappings(unrecognizedZone.getID(), zoneId);
            }

            this.answered = true;
            this.notify();
        }

        // Blocks for at most five minutes until the user has answered
        public synchronized String awaitResult() {
            // Checking answered first means an answer that arrived before this call returns at
            // once instead of waiting out the timeout. The method waits only once: after a
            // wake-up, a timeout or a swallowed interrupt, it returns whatever id is set.
            if (!this.answered) {
                try {
                    this.wait(300000L);
                } catch (Exception e) {
                }
            }

            return this.zoneId;
        }
    }

    /**
     * Probe instants for hasSameRules. The onsets come from observances, and each end is copied
     * from the opposite kind's onset.
     */
    private class TransitionRules {
        Date standardFrom;
        Date standardTo;
        Date daylightFrom;
        Date daylightTo;
        /**
         * Offsets in ms from the observance that supplied the matching onset. They are written
         * only together with that onset and are reported by logRules.
         */
        long standardOffsetFrom;
        long standardOffsetTo;
        long daylightOffsetFrom;
        long daylightOffsetTo;

        private TransitionRules() {
        }

        private void logRules() {
            log.debug("Standardoffset from: {} to: {}, Daylightoffset from: {}, to: {}", this.standardOffsetFrom, this.standardOffsetTo, this.daylightOffsetFrom, this.daylightOffsetTo);
            log.debug("Standard: {}->{}, Daylight: {}->{}", this.standardFrom, this.standardTo, this.daylightFrom, this.daylightTo);
        }

        // Moves onsets slightly more than an hour later and period ends slightly more than an hour earlier
        public void adjustBoundaries() {
            // Each date is replaced by a new DateTime before shifting, so the observance's own
            // Date object stays unchanged. For example, an onset at 02:00:00 becomes 03:00:01, and
            // an end at 02:00:00 becomes 00:59:59.
            if (this.daylightTo != null) {
                this.daylightTo = new DateTime(this.daylightTo);
                this.daylightTo.setTime(this.daylightTo.getTime() - 3601000L);
            }

            if (this.standardTo != null) {
                this.standardTo = new DateTime(this.standardTo);
                this.standardTo.setTime(this.standardTo.getTime() - 3601000L);
            }

            if (this.standardFrom != null) {
                this.standardFrom = new DateTime(this.standardFrom);
                this.standardFrom.setTime(this.standardFrom.getTime() + 3601000L);
            }

            if (this.daylightFrom != null) {
                this.daylightFrom = new DateTime(this.daylightFrom);
                this.daylightFrom.setTime(this.daylightFrom.getTime() + 3601000L);
            }

            this.logRules();
        }

        public void recordDaylightOnset(Date onset, long from, long to) {
            // Keeps the latest non-null onset and ignores null. The offsets change only together
            // with it, so both stay paired with the same observance.
            if (onset != null && (this.daylightFrom == null || this.daylightFrom.compareTo(onset) < 0)) {
                this.daylightOffsetFrom = from;
                this.daylightOffsetTo = to;
                this.daylightFrom = onset;
            }

        }

        public void recordDaylightEnd(Date end) {
            // Keeps the latest non-null end. A null end from a missing onset leaves the field
            // unchanged.
            if (end != null && (this.daylightTo == null || this.daylightTo.compareTo(end) < 0)) {
                this.daylightTo = end;
            }

        }

        public void recordStandardOnset(Date onset, long from, long to) {
            // Same rule as recordDaylightOnset, applied to the standard fields.
            if (onset != null && (this.standardFrom == null || this.standardFrom.compareTo(onset) < 0)) {
                this.standardOffsetFrom = from;
                this.standardOffsetTo = to;
                this.standardFrom = onset;
            }

        }

        public void recordStandardEnd(Date end) {
            // Keeps the latest non-null end, matching recordDaylightEnd.
            if (end != null && (this.standardTo == null || this.standardTo.compareTo(end) < 0)) {
                this.standardTo = end;
            }

        }
    }
}
