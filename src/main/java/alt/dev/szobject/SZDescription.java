package alt.dev.szobject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * What a store knows of a class of stored objects: how to make an instance of it.
 */
public class SZDescription {

	private static final Map _Descriptions = new HashMap();

	private final Constructor _constructor;

	private SZDescription(Constructor constructor) { _constructor = constructor; }

	public static synchronized SZDescription descriptionForClass(Class c) {
		if ( ( c == null ) || ( SZObject.class.isAssignableFrom(c) == false ) ) {
			throw( new IllegalArgumentException("SZDescription.descriptionForClass: not a stored class: " + c) );
		}
		SZDescription description = (SZDescription) _Descriptions.get(c);
		if ( description == null ) {
			try {
				Constructor constructor = c.getDeclaredConstructor();
				constructor.setAccessible(true);
				description = new SZDescription(constructor);
			} catch ( NoSuchMethodException e ) {
				throw( new IllegalArgumentException("SZDescription.descriptionForClass: no constructor: " + c) );
			}
			_Descriptions.put(c, description);
		}
		return( description );
	}

	/**
	 * The instance with this id in the store; a new one, not yet saved, when there is none.
	 */
	public SZObject createInstanceInStore(SZStore store, SZID id) {
		if ( ( store == null ) || ( id == null ) ) {
			throw( new IllegalArgumentException("SZDescription.createInstanceInStore: null store or id.") );
		}
		synchronized( store ) {
			SZObject object = store.objectWithID(id);
			if ( object == null ) {
				object = newInstance();
				object.init(id, store);
				store.register(object);
			}
			return( object );
		}
	}

	SZObject newInstance() {
		try {
			return( (SZObject) _constructor.newInstance() );
		} catch ( Exception e ) {
			throw( new IllegalStateException("SZDescription.newInstance: " + e) );
		}
	}
}
