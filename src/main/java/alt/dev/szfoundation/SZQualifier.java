package alt.dev.szfoundation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A condition on an object, evaluated through key-value coding. */
public abstract class SZQualifier implements Serializable {
	public abstract boolean evaluateWithObject(Object object);

	/** A new List of the elements the qualifier holds for, or null when none does. */
	public static Collection filteredCollectionWithQualifier(Collection collection, SZQualifier qualifier) {
		if (collection == null) return( null );
		List list = new ArrayList();
		for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
			Object object = iterator.next();
			if (qualifier == null || qualifier.evaluateWithObject(object)) list.add(object);
		}
		return( list.isEmpty() ? null : list );
	}

	/** True when some non-null member evaluates to result. */
	private static boolean some(SZQualifier[] qualifiers, Object object, boolean result) {
		for (int i = 0; i < qualifiers.length; i++) {
			if (qualifiers[i] != null && qualifiers[i].evaluateWithObject(object) == result) return( true );
		}
		return( false );
	}

	/** Compares the value at a key path with a value: "equal", "notEqual", "contains" or "like". */
	public static class KeyValue extends SZQualifier {
		private final String _key;
		private final String _operator;
		private final Object _value;

		public KeyValue(String key, String operator, Object value) {
			if (key == null) throw( new IllegalArgumentException("SZQualifier.KeyValue: null key.") );
			if (operator == null) throw( new IllegalArgumentException("SZQualifier.KeyValue: null operator.") );
			_key = key;
			_operator = operator;
			_value = value;
		}

		public boolean evaluateWithObject(Object object) {
			Object keyValue = SZKeyValue.valueForKeyPath(object, _key);
			switch (_operator) {
				case "equal":
					return( _value == null ? keyValue == null : _value.equals(keyValue) );
				case "notEqual":
					return( _value == null ? keyValue != null : !_value.equals(keyValue) );
				case "contains":
					if (keyValue instanceof Collection) return( ((Collection) keyValue).contains(_value) );
					return( keyValue != null && _value != null && keyValue.toString().toLowerCase().contains(_value.toString().toLowerCase()) );
				case "like":
					if (keyValue == null || _value == null) return( false );
					// An anchored match in which '*' stands for any run of characters.
					return( SZString.matches(keyValue.toString(), _value.toString(), false) );
				default:
					throw( new IllegalArgumentException("SZQualifier.KeyValue: unknown operator " + _operator + ".") );
			}
		}
	}

	/** Holds when every non-null member holds. */
	public static class And extends SZQualifier {
		private final SZQualifier[] _qualifiers;

		public And(SZQualifier[] qualifiers) {
			_qualifiers = qualifiers == null ? new SZQualifier[0] : (SZQualifier[]) qualifiers.clone();
		}

		public boolean evaluateWithObject(Object object) {
			return( !some(_qualifiers, object, false) );
		}
	}

	/** Holds when any non-null member holds. */
	public static class Or extends SZQualifier {
		private final SZQualifier[] _qualifiers;

		public Or(Collection qualifiers) {
			_qualifiers = qualifiers == null ? new SZQualifier[0] : (SZQualifier[]) qualifiers.toArray(new SZQualifier[0]);
		}

		public boolean evaluateWithObject(Object object) {
			return( some(_qualifiers, object, true) );
		}
	}
}
