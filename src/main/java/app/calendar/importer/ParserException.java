package app.calendar.importer;

/**
 * A parse failure of {@link CalendarBuilder}: ical4j's ParserException with the parser's own
 * message and the last input lines read before the error, which the error texts show.
 */
public class ParserException extends net.fortuna.ical4j.data.ParserException {

    private final String msg;
    private final String lastLines;

    public ParserException(net.fortuna.ical4j.data.ParserException cause, String lastLines) {
        super(cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage(), cause.getLineNo(), cause);
        this.msg = cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage();
        this.lastLines = lastLines;
    }

    public String getMsg() {
        return msg;
    }

    public String getLastLines() {
        return lastLines;
    }
}
