package de.ralrenor.sardine.impl;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An exception class for issues related to sardine.
 * 
 */
public class SardineException extends IOException {
	private static final long serialVersionUID = -3900043433469104564L;
	private int statusCode;
	private String responsePhrase;

	/**
	 * The constructor for the sardine exception, which accepts a detailed message, status code and
	 * a response phrase.
	 * 
	 * @param detailedMessage
	 *            The detailed message to show.
	 * @param statusCode
	 *            The HTTP status code of the response.
	 * @param responsePhrase
	 *            The status code phrase of the response.
	 */
	public SardineException(String detailedMessage, int statusCode, String responsePhrase) {
		super(detailedMessage);
		this.statusCode = statusCode;
		this.responsePhrase = responsePhrase;
	}

	/**
	 * Helper to extract status code from exception message
	 *
	 * @param message
	 *            The exception message to search.
	 * @return The first three digit code following an opening parenthesis, or -1 if there is none.
	 */
	public static int parseStatusCode(String message) {
		// Finds an opening parenthesis followed by three digits. For "(404 Not Found)", which is
		// the form getMessage returns, the result is 404. Text without that pattern gives -1, and
		// a null message throws.
		Matcher m = Pattern.compile("\\(([0-9]{3})").matcher(message);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return -1;
	}

	/**
	 * Get the status code phrase of the error message.
	 * 
	 * @return The status code phrase.
	 */
	public String getResponsePhrase() {
		return responsePhrase;
	}

	/**
	 * Get the HTTP status code of the response.
	 * 
	 * @return The HTTP status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// The detailed message given to the constructor is left out here. Only the code and phrase
		// are returned, e.g. "(401 Unauthorized)", which parseStatusCode can read back.
		return "(" + statusCode + " " + responsePhrase + ")";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + " (" + statusCode + " " + responsePhrase + ")";
	}
}
