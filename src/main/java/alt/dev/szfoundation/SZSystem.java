package alt.dev.szfoundation;

import java.io.File;

/** The shared thread group, the exit flag and the home and system directories. */
public final class SZSystem {
	private static final ThreadGroup Group = new ThreadGroup("SZSystem");
	private static volatile boolean shouldExit = false;

	static {
		try {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> shouldExit = true));
		} catch (IllegalStateException e) {
			shouldExit = true;
		}
	}

	private SZSystem() {}

	public static ThreadGroup group() {
		return( Group );
	}

	/** True once the JVM is shutting down. */
	public static boolean shouldExit() {
		return( shouldExit );
	}

	/** The user.home folder, read on each call. */
	public static File homeDirectory() {
		String home = System.getProperty("user.home");
		return( home == null ? null : new File(home) );
	}

	/** <home>/SZSystem, created on demand. */
	public static File systemDirectory() {
		File home = homeDirectory();
		if (home == null) return( null );
		File directory = new File(home, "SZSystem");
		directory.mkdirs();
		return( directory );
	}
}
