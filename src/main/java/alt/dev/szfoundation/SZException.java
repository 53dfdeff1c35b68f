package alt.dev.szfoundation;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A serializable record of a failure: the object, where it happened and the cause's stack trace. */
public class SZException extends Exception {
	private static final long serialVersionUID = 1L;
	private Object object;
	private String className;
	private String methodName;
	private String stackTrace;

	private SZException(String message) {
		super(message);
	}

	public static SZException exceptionWithMessage(String message) {
		return( new SZException(message) );
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/** Keeps the throwable's stack trace as text. */
	public void setStackTrace(Throwable throwable) {
		if (throwable == null) {
			stackTrace = null;
		} else {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			stackTrace = writer.toString();
		}
	}

	public String toString() {
		return( super.toString() + " in " + className + "." + methodName + " for " + object + (stackTrace == null ? "" : "\n" + stackTrace) );
	}
}
