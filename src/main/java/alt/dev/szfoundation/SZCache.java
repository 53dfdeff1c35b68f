package alt.dev.szfoundation;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bounded map that drops the least recently used entry; get and put are synchronized. */
public class SZCache extends LinkedHashMap {
	private final int _capacity;

	public SZCache() {
		this(100);
	}

	public SZCache(int capacity) {
		super(16, 0.75f, true);
		_capacity = capacity;
	}

	public synchronized Object get(Object key) {
		return( super.get(key) );
	}

	public synchronized Object put(Object key, Object value) {
		return( super.put(key, value) );
	}

	protected boolean removeEldestEntry(Map.Entry eldest) {
		return( size() > _capacity );
	}
}
