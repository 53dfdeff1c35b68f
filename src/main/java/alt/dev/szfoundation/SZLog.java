package alt.dev.szfoundation;

import java.io.PrintStream;

/** Logging to standard error; debug lines only when the SZLog configuration sets "debug". */
public final class SZLog {
	private SZLog() {}

	public static void debug(Object object) {
		if (SZConfiguration.get(SZLog.class).get("debug", false)) log("DEBUG", object);
	}

	public static void info(Object object) {
		log("INFO", object);
	}

	public static void warning(Object object) {
		log("WARNING", object);
	}

	public static PrintStream outputStream() {
		return( System.err );
	}

	private static void log(String level, Object object) {
		try {
			PrintStream out = System.err;
			synchronized (out) {
				out.print(level + ": ");
				if (object instanceof Throwable) ((Throwable) object).printStackTrace(out);
				else out.println(object);
			}
		} catch (RuntimeException e) {
			// A log call never throws.
		}
	}
}
