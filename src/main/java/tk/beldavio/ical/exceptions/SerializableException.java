/*
 * Turns an exception into plain strings when it is built: a display message, the stack trace text,
 * a class name and the class names of its causes. Later code reads these fields instead of the
 * original throwable.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class SerializableException extends Exception {

	private static final long serialVersionUID = 1L;
	private String className;
	private String originMessage;
	private String stackTrace;
	private String[] classNameCauses;
	
	public SerializableException(Exception exception, Context context) {
		super(ExceptionToString.getErrorMessage(exception, context));
		stackTrace = Log.getStackTraceString(exception);
		// A NestedRuntimeException with a cause is unwrapped, so the class name and cause chain
		// come from its cause. The stack trace and origin message still come from the wrapper.
		if (exception instanceof NestedRuntimeException && exception.getCause() != null) {
			className = exception.getCause().getClass().getName();
			fillCause(exception.getCause(), new ArrayList<String>(), 0);
		} else {
			className = exception.getClass().getName();
			fillCause(exception, new ArrayList<String>(), 0);
		}
		originMessage = exception.getMessage();
		
	}

	/**
	 * Recursively records the class name of each cause, stopping at the end of the chain or after
	 * 10 names. For example, A caused by B caused by C yields [B, C]. With no cause,
	 * classNameCauses stays null.
	 */
	private void fillCause(Throwable generateErrorMessageWithCauses,
			ArrayList<String> causes, int i) {
		if(generateErrorMessageWithCauses == null || generateErrorMessageWithCauses.getCause() == null || i >= 10) {
			if(causes.size() > 0) {
				classNameCauses = causes.toArray(new String[causes.size()]);
			}
		} else  {
			causes.add(generateErrorMessageWithCauses.getCause().getClass().getName());
			fillCause(generateErrorMessageWithCauses.getCause(), causes, i+1);
		}
		
	}
	
	/**
	 * Both overloads print the trace captured at construction, not this object's own trace.
	 */
	@Override
	public void printStackTrace(PrintStream stream) {
		stream.append(stackTrace);
	}
	
	@Override
	public void printStackTrace(PrintWriter stream) {
		stream.append(stackTrace);
	}

	public String getClassName() {
		return className;
	}

	public String getOriginMessage() {
		return originMessage;
	}

	public String getStackTraceString() {
		return stackTrace;
	}
}
