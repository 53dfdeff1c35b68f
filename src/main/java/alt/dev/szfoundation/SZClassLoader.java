/*
 * Provides one shared FilenameFilter that accepts a name only when it names an existing directory
 * inside the given directory; the holder class cannot be instantiated.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.io.FilenameFilter;

/** Holds the directory filter. */
public final class SZClassLoader {
	private SZClassLoader() {}

	/** Accepts entries that are directories. */
	public static class DirectoryFilter implements FilenameFilter {
		private static final DirectoryFilter DefaultFilter = new DirectoryFilter();

		private DirectoryFilter() {}

		public static DirectoryFilter defaultFilter() {
			return( DefaultFilter );
		}

		public boolean accept(File directory, String name) {
			return( new File(directory, name).isDirectory() );
		}
	}
}
