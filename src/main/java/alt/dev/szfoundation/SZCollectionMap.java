package alt.dev.szfoundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/** A map whose put adds the value to a List kept under the key. */
public class SZCollectionMap extends HashMap {
	/** Adds the value to the key's collection and returns that collection. */
	public Object put(Object key, Object value) {
		Collection collection = (Collection) get(key);
		if (collection == null) super.put(key, collection = new ArrayList());
		collection.add(value);
		return( collection );
	}
}
