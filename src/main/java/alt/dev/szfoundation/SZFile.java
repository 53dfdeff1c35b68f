package alt.dev.szfoundation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/** File helpers: a suffix filter and a file iterator. */
public final class SZFile {
	private SZFile() {}

	/** Accepts names ending with the suffix. */
	public static class SuffixFilter implements FilenameFilter {
		private final String suffix;

		public SuffixFilter(String suffix) {
			if (suffix == null) throw( new IllegalArgumentException("SZFile.SuffixFilter: null suffix.") );
			this.suffix = suffix;
		}

		public boolean accept(File directory, String name) {
			return( name != null && name.endsWith(suffix) );
		}
	}

	/** Yields the files of a directory the filter accepts (null: all), descending into subdirectories when recursive. */
	public static class Iterator implements java.util.Iterator {
		private final LinkedList pending = new LinkedList();
		private final FilenameFilter filter;
		private final boolean recursive;
		private File next;

		public Iterator(File directory, FilenameFilter filter, boolean recursive) {
			this.filter = filter;
			this.recursive = recursive;
			list(directory);
		}

		private void list(File directory) {
			File[] files = directory == null ? null : directory.listFiles();
			if (files != null) {
				Arrays.sort(files);
				pending.addAll(0, Arrays.asList(files));
			}
		}

		public boolean hasNext() {
			while (next == null && !pending.isEmpty()) {
				File file = (File) pending.removeFirst();
				if (file.isDirectory()) {
					if (recursive) list(file);
				} else if (file.isFile() && (filter == null || filter.accept(file.getParentFile(), file.getName()))) {
					next = file;
				}
			}
			return( next != null );
		}

		public Object next() {
			if (!hasNext()) throw( new NoSuchElementException("SZFile.Iterator.next: no more files.") );
			File file = next;
			next = null;
			return( file );
		}
	}
}
