/*
 * Issues CalDAV requests on top of SardineImpl. Each public method builds an XML or iCalendar body
 * and wraps it in an OkHttp request through the protected builder helpers. PROPFIND and REPORT
 * requests go to executeWithHandler with a handler that turns the reply into principals,
 * calendars, event lists or event data. PUT, DELETE and the plain GET go through send and then
 * checkResponse. getUserPrincipal yields the CalDavPrincipal that getCalendarHomes takes; event
 * lists yield the CalDavEvent objects that getMultiEventBodies and getEventBodyFallback fill.
 * checkResponse stores the ETag and DAV headers of the last checked response, so getEtag reports
 * on the latest create, update, delete or fallback GET.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;
import android.util.Pair;

import app.caldav.CalendarHomeProxyHandler;
import app.caldav.CalendarListHandler;
import app.caldav.CalendarUpdateHandler;
import app.caldav.EventDataHandler;
import app.caldav.EventListHandler;
import app.caldav.PrincipalHandler;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CalDavSardineImpl extends SardineImpl {
    private static final Logger LOG = LoggerFactory.getLogger(CalDavSardineImpl.class);
    /**
     * A plain field that every checkResponse call overwrites, even when the call then throws. A
     * getEtag read therefore belongs to whichever checked request finished last on this instance.
     */
    private String etag;
    private String dav;

    /**
     * Returns null when the header is absent or empty, or when its trimmed text is the literal
     * "null" or "W/null", so callers test only for null. Any other value comes back trimmed, for
     * example " W/\"abc\" " becomes "W/\"abc\"".
     */
    private String getHeaderValue(Response response, String headerKey) {
        String value = response.header(headerKey);
        if (value == null || TextUtils.isEmpty(value)) {
            return null;
        }
        String result = value.trim();
        return (TextUtils.equals(result, "W/null") || TextUtils.equals(result, "null")) ? null : result;
    }

    /**
     * Validates a finished response against the allowed status codes and returns its body text.
     * With no codes given, 200, 201, 204 and 207 pass, 404 raises FileNotFoundException and
     * anything else raises SardineException. With codes given, only those pass and every other
     * status, 404 included, raises SardineException.
     */
    private String checkResponse(String method, Response response, boolean consume, int... integers) throws IOException {
        int statusCode = response.code();
        // Headers are captured before the status test, so a rejected request still replaces the
        // stored ETag, possibly with null.
        etag = getHeaderValue(response, "ETag");
        dav = getHeaderValue(response, "DAV");
        LOG.debug("{} Statuscode: {}", method, statusCode);
        // The body is read before the status is judged, so SardineException can carry the server's
        // error text.
        String body = readBody(response, consume);
        // Example: updateEvent passes 200, 201, 204, so a 412 reply takes the loop path and
        // throws. getEventBodyFallback passes none, so a 207 is accepted and a 404 becomes
        // FileNotFoundException.
        if (integers == null || integers.length <= 0) {
            if (statusCode != 200 && statusCode != 201 && statusCode != 204 && statusCode != 207) {
                if (statusCode != 404) {
                    throw new SardineException(method, statusCode, body);
                } else {
                    throw new FileNotFoundException();
                }
            }
            return body;
        } else {
            for (int expectedCode : integers) {
                if (expectedCode == statusCode) {
                    return body;
                }
            }
            throw new SardineException(method, statusCode, body);
        }
    }

    /**
     * The consume flag decides failure handling: when true, an IOException while reading is
     * rethrown; when false, it is swallowed and null is returned. A null response also yields
     * null.
     */
    private String readBody(Response response, boolean consume) throws IOException {
        String body = null;
        if (response != null) {
            try {
                body = response.body().string();
                LOG.trace("Consumed: {}", body);
            } catch (IOException exception) {
                if (consume) {
                    throw exception;
                }
            }
        }
        return body;
    }

    /**
     * Creates a PROPFIND request builder.
     *
     * @param depth         The WebDAV Depth.
     * @param requestContentType The WebDAV Accept header.
     * @param responseContentType The WebDAV Content-type header.
     * @param body          Http Request Body.
     * @return The request builder.
     */
    protected Request.Builder buildPropfindRequest(String url, CalDavSardineImpl.DEPTH depth, CalDavSardineImpl.CONTENT_TYPE requestContentType, CalDavSardineImpl.CONTENT_TYPE responseContentType, String body) {
        // The Depth header limits the PROPFIND to the resource itself ("0") or also its direct
        // children ("1"). The first content type sets Accept, the second sets the media type of
        // the UTF-8 body.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Depth", depth.getDepth());
        applyContentHeaders(builder, requestContentType);
        builder.method("PROPFIND", RequestBody.create(MediaType.parse(responseContentType.getContentType() + "; charset=utf-8"), body));
        return builder;
    }

    /**
     * The match header carries the given ETag value, making the PUT conditional. Passing a null
     * requestContentType leaves out the Accept headers, which is what putEventRequest does.
     */
    protected Request.Builder buildPutRequest(URI uri, CalDavSardineImpl.CONTENT_TYPE requestContentType, CalDavSardineImpl.CONTENT_TYPE responseContentType, String body, CalDavSardineImpl.ETAG_MATCH_HEADER matchHeader, String etag) {
        Request.Builder builder = new Request.Builder()
                .url(uri.toASCIIString())
                .put(RequestBody.create(MediaType.parse(responseContentType.getContentType() + "; charset=utf-8"), body))
                .header(matchHeader.getHeaderKey(), etag);
        applyContentHeaders(builder, requestContentType);
        return builder;
    }

    /**
     * Here the parameter named responseContentType sets Accept and requestContentType sets the
     * body media type. reportRequest passes the same type for both, so the order makes no
     * difference there.
     */
    protected Request.Builder buildReportRequest(String url, CalDavSardineImpl.DEPTH depth, CalDavSardineImpl.CONTENT_TYPE responseContentType, CalDavSardineImpl.CONTENT_TYPE requestContentType, String body) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Depth", depth.getDepth());
        applyContentHeaders(builder, responseContentType);
        builder.method("REPORT", RequestBody.create(MediaType.parse(requestContentType.getContentType() + "; charset=utf-8"), body));
        return builder;
    }

    public void deleteEvent(URI uri, String etag) throws IOException {
        LOG.debug("[deleteEvent()] delete: {}", uri);
        // Besides 200 and 204, status 202 (accepted), 404 (already gone) and 412 (ETag no longer
        // matches) all return normally, so the caller learns of none of them.
        checkResponse("deleteEvent()", send(buildDeleteRequest(uri, etag)), true, 202, 204, 404, 200, 412);
    }

    public CalendarHomeAndProxy getCalendarHomes(CalDavPrincipal principal) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:b=\"http://calendarserver.org/ns/\"><d:prop><c:calendar-home-set/><b:calendar-proxy-write-for /><c:calendar-user-address-set /><b:calendar-proxy-read-for /><d:group-membership /></d:prop></d:propfind>";
        LOG.debug("[getCalendarHomes()] Propfind: {}, entity: {}", principal.getFullPrincipalName(), entity);
        // Depth 0 asks for properties of the principal resource only. The handler is built with
        // the principal and returns the home set and proxy data.
        return (CalendarHomeAndProxy) executeWithHandler(propfindRequest(principal.getFullPrincipalName(), DEPTH.ZERO, entity), new CalendarHomeProxyHandler(principal));
    }

    public void getCalendarInfo(CalDavCalendar calendar) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><d:displayname /><c:calendar-timezone/><ic:calendar-color /><d:sync-token/><d:current-user-privilege-set/><cs:getctag /></d:prop></d:propfind>";
        LOG.debug("[getCalendarInfo()] Propfind: {}, entity: {}", calendar.getFullUrl(), entity);
        // The handler's return value is discarded, so results reach the caller only through the
        // calendar object handed to CalendarUpdateHandler.
        executeWithHandler(propfindRequest(calendar.getFullUrl(), DEPTH.ZERO, entity), new CalendarUpdateHandler(calendar));
    }

    public List getCalendars(String url, boolean includeEvents) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><d:resourcetype /><c:supported-calendar-component-set /></d:prop></d:propfind>";
        LOG.debug("[getCalendars()] Propfind: {}, entity: {}", url, entity);
        // Depth 1 lists the collection at url and its direct children. Resource type and supported
        // components let the handler tell calendars apart, and includeEvents is passed through to
        // it.
        return (List) executeWithHandler(propfindRequest(url, DEPTH.ONE, entity), new CalendarListHandler(url, includeEvents));
    }

    public List getEvent(CalDavCalendar calendar, String href) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
        LOG.debug("[getEvent()] Propfind: {}, entity: {}", href, entity);
        // Only the first element of the handler's Pair, the event list, is returned; the second is
        // dropped.
        return (List) ((Pair) executeWithHandler(propfindRequest(href, DEPTH.ONE, entity), new EventListHandler(calendar))).first;
    }

    public void getEventBodyFallback(CalDavEvent event) throws IOException {
        LOG.debug("[getEventBodyFallback()] get {}", event.getAbsoluteHref());
        // Fetches one event as text/calendar by plain GET. "@" in the href is percent-encoded as
        // %40. consume is false and no codes are given, so an unreadable body stores null as the
        // vevent, while a non-success status still throws.
        event.setVevent(checkResponse("getEventBodyFallback()", send(getCalendarRequest(event.getAbsoluteHref().replace("@", "%40"))), false));
    }

    public Pair getEventsWithSyncToken(CalDavCalendar calendar, String token) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:sync-collection xmlns:D=\"DAV:\"><D:sync-token>%s</D:sync-token><D:sync-level>1</D:sync-level><D:prop><D:getetag/></D:prop></D:sync-collection>";
        LOG.debug("[getEventsWithSyncToken()] Report: {}, entity: {}, sync_token: {}", calendar.getFullUrl(), entity, token);
        // The token goes into the sync-token element through String.format. The whole Pair from
        // EventListHandler is returned, not just its list.
        return (Pair) executeWithHandler(reportRequest(calendar.getFullUrl(), DEPTH.ONE, String.format(entity, new Object[]{token})), new EventListHandler(calendar));
    }

    public List getEvents(CalDavCalendar calendar) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
        LOG.debug("[getEvents()] Propfind: {}, entity: {}", calendar.getFullUrl(), entity);
        return (List) ((Pair) executeWithHandler(propfindRequest(calendar.getFullUrl(), DEPTH.ONE, entity), new EventListHandler(calendar))).first;
    }

    public List getEventsInRange(CalDavCalendar calendar, int pastDays, int nextDays) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c:calendar-query xmlns:c=\"urn:ietf:params:xml:ns:caldav\"    xmlns:d=\"DAV:\">    <d:prop>        <d:getetag/>    </d:prop>    <c:filter>        <c:comp-filter name=\"VCALENDAR\">            <c:comp-filter name=\"VEVENT\">                <c:time-range start=\"%s\" end=\"%s\"/>            </c:comp-filter>        </c:comp-filter>    </c:filter></c:calendar-query>";
        LOG.debug("[getEvents()] Report: {}, entity: {}", calendar.getFullUrl(), entity);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The time part of the pattern is quoted literal text, so every bound is midnight UTC of
        // its day no matter the current time.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T000000Z'", Locale.GERMAN);
        formatter.setTimeZone(utc);
        Calendar c = Calendar.getInstance(utc);
        // Adding to DAY_OF_WEEK moves the date by whole days. Example: pastDays 7 and nextDays 30
        // give an end of today plus 31 days.
        c.add(Calendar.DAY_OF_WEEK, nextDays + 1);
        String endDate = formatter.format(c.getTime());
        // Steps back pastDays + 1 + nextDays from the end; with 7 and 30 that is 38 days, so the
        // start is today minus 7. The range covers whole days from pastDays ago through the last
        // day of nextDays ahead.
        c.add(Calendar.DAY_OF_WEEK, -(pastDays + 1 + nextDays));
        String startDate = formatter.format(c.getTime());
        return (List) ((Pair) executeWithHandler(reportRequest(calendar.getFullUrl(), DEPTH.ONE, String.format(entity, new Object[]{startDate, endDate})), new EventListHandler(calendar))).first;
    }

    public void getMultiEventBodies(CalDavCalendar calendar, List events) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Each event's relative href becomes one D:href element with "@" encoded as %40. An empty
        // list yields a multiget with no hrefs.
        for (CalDavEvent event : (List<CalDavEvent>) events) {
            builder.append("<D:href>").append(event.getRelativeHref().replaceAll("@", "%40")).append("</D:href>\n");
        }

        // The calendar-data request limits each VEVENT to the listed properties plus its VALARM
        // components, and includes every VTIMEZONE in full. EventDataHandler writes the bodies
        // into the same event objects that were passed in.
        String entity = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n<D:prop>\n<D:getetag/>\n<C:calendar-data>\n<C:comp name=\"VCALENDAR\">\n<C:allprop/><C:comp name=\"VEVENT\">\n<C:prop name=\"UID\"/>\n<C:prop name=\"DTSTART\"/>\n<C:prop name=\"DTEND\"/>\n<C:prop name=\"DURATION\"/>\n<C:prop name=\"EXDATE\"/>\n<C:prop name=\"EXRULE\"/>\n<C:prop name=\"RDATE\"/>\n<C:prop name=\"RRULE\"/>\n<C:prop name=\"LOCATION\"/>\n<C:prop name=\"SUMMARY\"/>\n<C:prop name=\"RECURRENCE-ID\"/>\n<C:prop name=\"DESCRIPTION\"/>\n<C:comp name=\"VALARM\"><C:allprop/><C:allcomp/></C:comp>\n<C:prop name=\"ATTENDEE\"/>\n<C:prop name=\"URL\"/>\n</C:comp>\n<C:comp name=\"VTIMEZONE\">\n<C:allprop/><C:allcomp/></C:comp>\n</C:comp>\n</C:calendar-data>\n</D:prop>\n%s</C:calendar-multiget>", new Object[]{builder.toString()});
        LOG.debug("[getMultiEventBodies()] Report: {}, body: {}", calendar.getFullUrl(), entity);
        executeWithHandler(reportRequest(calendar.getFullUrl(), DEPTH.ONE, entity), new EventDataHandler(events));
    }

    public CalDavPrincipal getUserPrincipal(String url) throws IOException {
        String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\"><d:prop><d:current-user-principal /><d:principal-URL /></d:prop></d:propfind>";
        LOG.debug("[getUserPrincipal()] Propfind: {}, entity: {}", url, entity);
        // Depth 0 asks only the resource at url for current-user-principal and principal-URL, the
        // starting point that getCalendarHomes builds on.
        return (CalDavPrincipal) executeWithHandler(propfindRequest(url, DEPTH.ZERO, entity),
                new PrincipalHandler());
    }

    /**
     * With a null content type neither Accept nor Accept-Charset is set.
     */
    protected void applyContentHeaders(Request.Builder httpMessage, CalDavSardineImpl.CONTENT_TYPE contentType) {
        if (contentType != null) {
            httpMessage.header("Accept", contentType.getContentType());
            httpMessage.header("Accept-Charset", "UTF-8");
        }
    }

    public void updateEvent(URI uri, String body, String etagValue) throws IOException {
        LOG.debug("[updateEvent()] put: {}, entity: VEVENT", uri);
        // If-Match with the stored ETag means the server only replaces the event if it is
        // unchanged since that ETag. A 412 is not in the accepted list, so it throws
        // SardineException.
        checkResponse("updateEvent()", send(putEventRequest(uri, body, ETAG_MATCH_HEADER.IF_MATCH, etagValue)), true, 200, 201, 204);
    }

    /**
     * Every delete is conditional on If-Match with the given ETag. deleteEvent treats a mismatch
     * (412) as a normal return.
     */
    protected Request.Builder buildDeleteRequest(URI uri, String etagValue) {
        return new Request.Builder()
                .header(ETAG_MATCH_HEADER.IF_MATCH.getHeaderKey(), etagValue)
                .url(uri.toASCIIString())
                .delete();
    }

    public void createEvent(URI uri, String body) throws IOException {
        LOG.debug("[createEvent()] Put: {}, entity: VEVENT", uri);
        // If-None-Match "*" lets the PUT succeed only when no resource yet exists at the URI, so
        // an existing event is never overwritten here.
        checkResponse("createEvent()", send(putEventRequest(uri, body, ETAG_MATCH_HEADER.IF_NONE_MATCH, "*")), true, 200, 201, 204);
    }

    /**
     * A GET whose Accept header asks for the given type in UTF-8.
     */
    protected Request.Builder buildRequest(String url, CalDavSardineImpl.CONTENT_TYPE contentType) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        applyContentHeaders(builder, contentType);
        return builder.get();
    }

    public CalDavSardineImpl(String username, String password, TokenStore tokenStore, TraceOptions traceOptions) {
        super(username, password, tokenStore, traceOptions);
    }

    /**
     * ETag of the last response passed through checkResponse, or null if it had none or reported a
     * "null" value.
     */
    public String getEtag() {
        return this.etag;
    }

    public boolean hasEtag() {
        return this.etag != null;
    }

    protected Request.Builder getCalendarRequest(String url) {
        return buildRequest(url, CalDavSardineImpl.CONTENT_TYPE.TEXTCALENDAR);
    }

    /**
     * PROPFIND with an XML body that also asks for XML back.
     */
    protected Request.Builder propfindRequest(String url, CalDavSardineImpl.DEPTH depth, String entity) {
        return buildPropfindRequest(url, depth, CalDavSardineImpl.CONTENT_TYPE.TEXTXML, CalDavSardineImpl.CONTENT_TYPE.TEXTXML, entity);
    }

    /**
     * text/calendar body with no Accept headers, made conditional by the given match header and
     * value.
     */
    protected Request.Builder putEventRequest(URI url, String body, CalDavSardineImpl.ETAG_MATCH_HEADER matchHeader, String etagValue) {
        return buildPutRequest(url, null, CalDavSardineImpl.CONTENT_TYPE.TEXTCALENDAR, body, matchHeader, etagValue);
    }

    /**
     * REPORT with an XML body that also asks for XML back.
     */
    protected Request.Builder reportRequest(String url, CalDavSardineImpl.DEPTH depth, String body) {
        return buildReportRequest(url, depth, CalDavSardineImpl.CONTENT_TYPE.TEXTXML, CalDavSardineImpl.CONTENT_TYPE.TEXTXML, body);
    }

    /**
     * TEXTXML maps to application/xml, not text/xml; the value is used both for Accept and for
     * body media types.
     */
    enum CONTENT_TYPE {
        TEXTXML("application/xml"),
        TEXTCALENDAR("text/calendar");

        String contentType;

        private CONTENT_TYPE(String value) {
            contentType = value;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * The WebDAV Depth types
     */
    enum DEPTH {
        ZERO("0"),
        ONE("1"),
        INFINITY("infinity");

        String depth;

        private DEPTH(String value) {
            depth = value;
        }

        public String getDepth() {
            return depth;
        }
    }

    /**
     * Conditional request headers that carry an ETag.
     */
    enum ETAG_MATCH_HEADER {
        /**
         * IF_MATCH makes a write or delete depend on the current ETag; IF_NONE_MATCH with "*"
         * makes a PUT create-only.
         */
        IF_MATCH("If-Match"),
        IF_NONE_MATCH("If-None-Match");

        String headerKey;

        private ETAG_MATCH_HEADER(String value) {
            headerKey = value;
        }

        public String getHeaderKey() {
            return headerKey;
        }
    }

}
