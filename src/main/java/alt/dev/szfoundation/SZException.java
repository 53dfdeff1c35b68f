package alt.dev.szfoundation;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A serializable record of a failure: the object, where it happened and the cause's stack trace. */
public class SZException extends Exception {
	private static final long serialVersionUID = 1L;
	private Object _object;
	private String _className;
	private String _methodName;
	private String _stackTrace;

	private SZException(String message) {
		super(message);
	}

	public static SZException exceptionWithMessage(String message) {
		return( new SZException(message) );
	}

	public void setObject(Object object) {
		_object = object;
	}

	public void setClassName(String className) {
		_className = className;
	}

	public void setMethodName(String methodName) {
		_methodName = methodName;
	}

	/** Keeps the throwable's stack trace as text. */
	public void setStackTrace(Throwable throwable) {
		if (throwable == null) {
			_stackTrace = null;
		} else {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			_stackTrace = writer.toString();
		}
	}

	public String toString() {
		return( super.toString() + " in " + _className + "." + _methodName + " for " + _object + (_stackTrace == null ? "" : "\n" + _stackTrace) );
	}
}
