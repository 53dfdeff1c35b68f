package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZUUID;

import java.util.HashMap;
import java.util.Map;

/**
 * An object kept in an SZStore: an id, its store and a map of stored values.
 */
public abstract class SZObject implements SZPersistent {

	private SZID _id = null;
	private SZStore _store = null;
	private final Map _values = new HashMap();
	private boolean _isCommitted = false;

	protected SZObject() {
		super();
	}

	/**
	 * A new instance of the class in the store, not yet saved. Its creation date is the given
	 * date, or now when the date is null.
	 */
	public static SZObject createInstanceOfClassInStore(Class c, SZStore store, SZDate creationDate) {
		long time = ( creationDate != null ) ? creationDate.internalDate().getTime() : System.currentTimeMillis();
		SZID id = SZID.idWithUUIDOfClass(SZUUID.uuidWithTime(time), c);
		return( SZDescription.descriptionForClass(c).createInstanceInStore(store, id) );
	}

	void init(SZID id, SZStore store) {
		_id = id;
		_store = store;
	}

	public SZID id() { return( _id ); }

	public SZStore store() { return( _store ); }

	/**
	 * The time carried in the id's uuid.
	 */
	public SZDate creationDate() {
		SZID id = id();
		return( ( id != null ) ? SZDate.dateWithTime(SZUUID.timeWithUUID(id.uuid())) : null );
	}

	public int szyear() { return( creationDate().year() ); }

	public int szmonth() { return( creationDate().month() ); }

	public int szday() { return( creationDate().day() ); }

	/**
	 * The stored value, never an accessor's.
	 */
	public Object valueForKey(String key) {
		synchronized( _values ) {
			return( _values.get(key) );
		}
	}

	public void takeValueForKey(Object value, String key) {
		synchronized( _values ) {
			if ( value != null ) {
				_values.put(key, value);
			} else {
				_values.remove(key);
			}
		}
	}

	Map storedValues() {
		synchronized( _values ) {
			return( new HashMap(_values) );
		}
	}

	void setStoredValues(Map values) {
		synchronized( _values ) {
			_values.putAll(values);
		}
	}

	boolean isCommitted() { return( _isCommitted ); }

	void setIsCommitted(boolean flag) { _isCommitted = flag; }

	/**
	 * Commits the object: queries of its store find it from now on.
	 */
	public void saveChanges() {
		store().commit(this);
	}

	public void delete() {
		store().forget(this);
	}

	public boolean equals(Object o) {
		if ( ( id() == null ) || ( ( o instanceof SZObject ) == false ) ) {
			return( this == o );
		}
		return( id().equals(((SZObject) o).id()) );
	}

	public int hashCode() {
		return( ( id() != null ) ? id().hashCode() : System.identityHashCode(this) );
	}
}
