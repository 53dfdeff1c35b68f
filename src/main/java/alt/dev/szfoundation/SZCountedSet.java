package alt.dev.szfoundation;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Distinct elements with counts, iterated most frequent first; as a Comparator, by descending count. */
public class SZCountedSet extends AbstractCollection implements Comparator {
	private final Map counts = new LinkedHashMap();

	public SZCountedSet() {}

	public SZCountedSet(Collection collection) {
		if (collection != null) addAll(collection);
	}

	/** Adds the element, or counts it once more. */
	public boolean add(Object object) {
		counts.put(object, countForObject(object) + 1);
		return( true );
	}

	public int countForObject(Object object) {
		Integer count = (Integer) counts.get(object);
		return( count == null ? 0 : count.intValue() );
	}

	public int size() {
		return( counts.size() );
	}

	public boolean contains(Object object) {
		return( counts.containsKey(object) );
	}

	/** Most frequent first; ties in insertion order. */
	public Iterator iterator() {
		List list = new ArrayList(counts.keySet());
		Collections.sort(list, this);
		return( Collections.unmodifiableList(list).iterator() );
	}

	public int compare(Object a, Object b) {
		return( Integer.compare(countForObject(b), countForObject(a)) );
	}
}
