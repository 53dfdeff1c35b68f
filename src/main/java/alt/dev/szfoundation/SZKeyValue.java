package alt.dev.szfoundation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key-value coding: reads values by key through accessor methods, maps and collections. */
public final class SZKeyValue {
	private static final Map Methods = new ConcurrentHashMap();
	private static final Object None = new Object();

	private SZKeyValue() {}

	/**
	 * A collection maps the key over its elements (nulls skipped, collections flattened; null when
	 * empty); a map gets the key; an object answers key(), getKey(), isKey() or valueForKey(key).
	 */
	public static Object valueForKey(Object target, String key) {
		if (key == null || key.length() == 0) throw( new IllegalArgumentException("SZKeyValue.valueForKey: null key.") );
		if (target == null) return( null );
		if (target instanceof Collection) {
			List list = new ArrayList();
			for (Object each : (Collection) target) {
				Object value = valueForKey(each, key);
				if (value instanceof Collection) {
					for (Object element : (Collection) value) {
						if (element != null) list.add(element);
					}
				} else if (value != null) {
					list.add(value);
				}
			}
			return( list.isEmpty() ? null : list );
		}
		if (target instanceof Map) return( ((Map) target).get(key) );
		Class c = target.getClass();
		String id = c.getName() + " " + key;
		Object method = Methods.get(id);
		if (method == null) {
			String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
			method = method(c, key);
			if (method == null) method = method(c, "get" + name);
			if (method == null) method = method(c, "is" + name);
			if (method == null) {
				try {
					method = c.getMethod("valueForKey", String.class);
					((Method) method).setAccessible(true);
				} catch (Exception e) {
					method = None;
				}
			}
			Methods.put(id, method);
		}
		if (method == None) {
			SZLog.debug("SZKeyValue.valueForKey: unknown key " + key + " for " + c.getName() + ".");
			return( null );
		}
		try {
			Method m = (Method) method;
			return( m.getParameterCount() == 0 ? m.invoke(target) : m.invoke(target, key) );
		} catch (Exception e) {
			SZLog.warning(e);
			return( null );
		}
	}

	/** The no-arg method of that name nearest in the class chain that can be made accessible. */
	private static Method method(Class c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name);
				method.setAccessible(true);
				return( method );
			} catch (NoSuchMethodException | RuntimeException e) {
				// Not declared here, or not accessible (e.g. a JDK-internal class): try the superclass.
			}
		}
		return( null );
	}

	/** Applies valueForKey for each '.'-separated key; null at any step gives null. */
	public static Object valueForKeyPath(Object target, String keyPath) {
		if (keyPath == null) throw( new IllegalArgumentException("SZKeyValue.valueForKeyPath: null key path.") );
		Object value = target;
		for (String key : keyPath.split("\\.")) {
			if (value == null) break;
			value = valueForKey(value, key);
		}
		return( value );
	}

	/** Orders by the Comparable values at a key path, ascending or descending; nulls last. */
	public static class Comparator implements java.util.Comparator {
		private final String _keyPath;
		private final boolean _descending;

		public Comparator(String keyPath, boolean descending) {
			if (keyPath == null) throw( new IllegalArgumentException("SZKeyValue.Comparator: null key path.") );
			_keyPath = keyPath;
			_descending = descending;
		}

		public int compare(Object a, Object b) {
			Object x = valueForKeyPath(a, _keyPath), y = valueForKeyPath(b, _keyPath);
			if (x == null || y == null) return( x == null ? (y == null ? 0 : 1) : -1 );
			int result = ((Comparable) x).compareTo(y);
			return( _descending ? -result : result );
		}
	}
}
