package app.caldav;

import android.util.Xml;

import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;

import multistatus.MultistatusResponse;
import app.webdav.handler.ContentResponseHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Superclass for XML parsers that parse <code>multistatus</code> elements.
 */
public abstract class MultistatusParser extends ContentResponseHandler {

	protected static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("de.ralrenor.sardine.impl.handler.AbstractMultistatusHandler");

	@Override
	protected final Object parseBody(InputStream input) {
		try {
			final long now = System.currentTimeMillis();

			final Object result;
			try {
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					// A null encoding lets the pull parser detect the encoding from the document
					// itself.
					parser.setInput(input, null);

					MultistatusResponse response;

					// Positions the parser on the root element before MultistatusResponse reads
					// it. This throws if the first content is not a tag.
					parser.nextTag();
					response = new MultistatusResponse(parser);

					result = readMultistatus(response);
				} catch (XmlPullParserException e) {
					throw new InvalidResponseException(e);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new InvalidResponseException(e);
				}


			}
			finally {
				try {
					input.close();
				} finally {
					// Nested finally blocks make the log line run even if close() throws.
					LOG.debug("Parsing in: {} took: {}", getClass().getSimpleName(), (System.currentTimeMillis() - now));
				}
			}

			return result;
		} catch (Throwable t) {
			// checked exceptions are passed on without being declared
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Called from {@link #parseBody(InputStream)} in the subclass
	 *
	 * @param response
	 *            the response parsed from the inputstream.
	 * @return the expected result
	 * @throws java.io.FileNotFoundException if there is no such file
	 */
	public abstract Object readMultistatus(MultistatusResponse response) throws FileNotFoundException;

}
