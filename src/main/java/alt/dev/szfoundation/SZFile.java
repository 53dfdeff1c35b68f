/*
 * Walks a directory tree lazily and yields regular files in sorted order, optionally filtered by
 * name. The iterator keeps a pending list, and listing a directory puts its sorted entries at the
 * front of that list. This gives depth-first order: a subdirectory's files come out before the
 * siblings after it. hasNext finds and caches the next match, and next hands it out.
 */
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
		private final String _suffix;

		public SuffixFilter(String suffix) {
			if (suffix == null) throw( new IllegalArgumentException("SZFile.SuffixFilter: null suffix.") );
			_suffix = suffix;
		}

		public boolean accept(File directory, String name) {
			return( name != null && name.endsWith(_suffix) );
		}
	}

	/** Yields the files of a directory the filter accepts (null: all), descending into subdirectories when recursive. */
	public static class Iterator implements java.util.Iterator {
		private final LinkedList _pending = new LinkedList();
		private final FilenameFilter _filter;
		private final boolean _recursive;
		private File _next;

		public Iterator(File directory, FilenameFilter filter, boolean recursive) {
			_filter = filter;
			_recursive = recursive;
			list(directory);
		}

		private void list(File directory) {
			File[] files = directory == null ? null : directory.listFiles();
			if (files != null) {
				Arrays.sort(files);
				// With entries a, b and c, where b is a directory holding x, the pending list goes
				// from [a, b, c] to [x, c] when b is reached, so the files come out as a, x, c.
				_pending.addAll(0, Arrays.asList(files));
			}
		}

		public boolean hasNext() {
			while (_next == null && !_pending.isEmpty()) {
				File file = (File) _pending.removeFirst();
				if (file.isDirectory()) {
					if (_recursive) list(file);
				} else if (file.isFile() && (_filter == null || _filter.accept(file.getParentFile(), file.getName()))) {
					_next = file;
				}
			}
			return( _next != null );
		}

		public Object next() {
			// next calls hasNext itself, so it works without a prior hasNext call, and a file
			// already cached by hasNext is returned without searching again.
			if (!hasNext()) throw( new NoSuchElementException("SZFile.Iterator.next: no more files.") );
			File file = _next;
			_next = null;
			return( file );
		}
	}
}
