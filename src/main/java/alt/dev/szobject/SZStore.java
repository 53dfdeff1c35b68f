/*
 * Keeps one store per name, each holding its objects in a concurrent map keyed by SZID. An object
 * is registered uncommitted when created, and only commit makes queries and saveChanges see it;
 * forget drops it from the map. saveChanges writes two index-aligned lists, ids then value maps.
 * load rebuilds every instance from the ids before reading the values, so the Input stream can
 * turn written references back into those instances.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named store of SZObjects. It keeps its objects in memory and writes them with Java
 * serialization to a file below the system directory; references between objects are written
 * as (store name, id) and resolved to the live instances when read back.
 */
public final class SZStore {

	private static final String DefaultStoreName = "SZDefaultStore";
	private static final String DirectoryName = "Stores";
	/**
	 * One instance per name; read and written only inside the synchronized storeWithName.
	 */
	private static final Map _Stores = new HashMap();

	private final String _name;
	/**
	 * Holds both registered and committed objects; the committed flag on each object tells them
	 * apart.
	 */
	private final Map _objects = new ConcurrentHashMap();

	private SZStore(String name) { _name = name; }

	public static SZStore defaultStore() { return( storeWithName(DefaultStoreName) ); }

	public static synchronized SZStore storeWithName(String name) {
		if ( name == null ) {
			throw( new IllegalArgumentException("SZStore.storeWithName: null name.") );
		}
		SZStore store = (SZStore) _Stores.get(name);
		if ( store == null ) {
			store = new SZStore(name);
			// Cached before load, so a reference read back from this same file finds this instance
			// through storeWithName instead of starting a second load.
			_Stores.put(name, store);
			store.load();
		}
		return( store );
	}

	/**
	 * The at most n objects with the newest creation dates, newest first.
	 */
	public static List recentObjects(Collection objects, int n) {
		// Sorts a copy by creationDate with the descending comparator; with 5 objects and n of 3,
		// the 3 newest are copied into a new list.
		List recent = new ArrayList(objects);
		Collections.sort(recent, new SZKeyValue.Comparator("creationDate", true));
		return( ( recent.size() > n ) ? new ArrayList(recent.subList(0, n)) : recent );
	}

	// Queries

	public SZObject objectWithID(SZID id) {
		return( ( id != null ) ? (SZObject) _objects.get(id) : null );
	}

	public SZObject objectWithSpecification(SZSpecification spec) {
		SZQualifier q = spec.qualifier();
		// Takes the first match in the map's iteration order, not the newest, and ignores the
		// fetch limit.
		for ( Iterator i = committedObjectsOfClass(spec.entityClass()).iterator(); i.hasNext(); ) {
			SZObject o = (SZObject) i.next();
			if ( ( q == null ) || q.evaluateWithObject(o) ) { return( o ); }
		}
		return( null );
	}

	/**
	 * The matching objects, newest first and at most the fetch limit of them, or null when none
	 * matches.
	 */
	public List objectsWithSpecification(SZSpecification spec) {
		List result = committedObjectsOfClass(spec.entityClass());
		if ( spec.qualifier() != null ) {
			result = (List) SZQualifier.filteredCollectionWithQualifier(result, spec.qualifier());
		}
		// The filter can give null when nothing matches, which counts as 0. With 10 matches and a
		// fetch limit of 3, lastFetchCount is 10 and the 3 newest are returned.
		int count = ( result != null ) ? result.size() : 0;
		spec.setLastFetchCount(count);
		if ( count == 0 ) { return( null ); }
		result = recentObjects(result, ( spec.fetchLimit() > 0 ) ? spec.fetchLimit() : count);
		return( result );
	}

	private List committedObjectsOfClass(Class c) {
		List objects = new ArrayList();
		for ( Iterator i = _objects.values().iterator(); i.hasNext(); ) {
			SZObject o = (SZObject) i.next();
			// Compares classes exactly, so instances of a subclass are left out.
			if ( o.isCommitted() && ( o.getClass() == c ) ) { objects.add(o); }
		}
		return( objects );
	}

	// Changes

	void register(SZObject object) { _objects.put(object.id(), object); }

	synchronized void commit(SZObject object) {
		object.setIsCommitted(true);
		// Puts the object back too, so one dropped by forget can be committed again.
		_objects.put(object.id(), object);
	}

	synchronized void forget(SZObject object) {
		object.setIsCommitted(false);
		_objects.remove(object.id());
	}

	/**
	 * Forgets the objects that were never committed.
	 */
	public synchronized void clear() {
		// Removing through the values iterator deletes the entry from the concurrent map.
		for ( Iterator i = _objects.values().iterator(); i.hasNext(); ) {
			if ( ((SZObject) i.next()).isCommitted() == false ) { i.remove(); }
		}
	}

	// Persistence

	private File file() {
		File directory = new File(SZSystem.systemDirectory(), DirectoryName);
		directory.mkdirs();
		// Hex-encodes the UTF-8 name so any name makes a valid file name; the name "ab" gives
		// 6162.store.
		return( new File(directory, SZHexCoder.encode(_name.getBytes(StandardCharsets.UTF_8)) + ".store") );
	}

	/**
	 * Writes every committed object to the store's file.
	 */
	public synchronized void saveChanges() {
		List ids = new ArrayList();
		List values = new ArrayList();
		for ( Iterator i = _objects.values().iterator(); i.hasNext(); ) {
			SZObject o = (SZObject) i.next();
			if ( o.isCommitted() ) {
				ids.add(o.id());
				values.add(o.storedValues());
			}
		}
		File file = file();
		// Writing a temporary file and then moving it over the old one leaves the previous file
		// whole if writing fails; a file system without atomic moves makes the move throw.
		File temporary = new File(file.getPath() + ".tmp");
		try {
			// Output swaps every SZObject held in the value maps for a Reference.
			try ( ObjectOutputStream out = new Output(new BufferedOutputStream(new FileOutputStream(temporary))) ) {
				out.writeObject(ids);
				out.writeObject(values);
			}
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch ( IOException e ) {
			throw( new IllegalStateException("SZStore.saveChanges: " + _name + ": " + e) );
		}
	}

	private void load() {
		File file = file();
		if ( file.exists() ) {
			try ( ObjectInputStream in = new Input(new BufferedInputStream(new FileInputStream(file))) ) {
				List ids = (List) in.readObject();
				List objects = new ArrayList();
				for ( Iterator i = ids.iterator(); i.hasNext(); ) {
					SZID id = (SZID) i.next();
					// Every instance is created, marked committed and put in the map before the
					// values are read, so references between objects of this file resolve.
					SZObject o = SZDescription.descriptionForClass(id.entity()).newInstance();
					o.init(id, this);
					o.setIsCommitted(true);
					_objects.put(id, o);
					objects.add(o);
				}
				List values = (List) in.readObject();
				for ( int i = 0; i < objects.size(); i++ ) {
					((SZObject) objects.get(i)).setStoredValues((Map) values.get(i));
				}
			} catch ( Exception e ) {
				// The failure is logged and rethrown out of storeWithName.
				SZLog.warning(e);
				throw( new IllegalStateException("SZStore.load: " + _name + ": " + e) );
			}
		}
	}

	/**
	 * Written in place of an SZObject: the store's name and the object's id.
	 */
	private static final class Reference implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String _store;
		private final SZID _id;

		private Reference(String store, SZID id) {
			_store = store;
			_id = id;
		}
	}

	private static final class Output extends ObjectOutputStream {
		private Output(OutputStream out) throws IOException {
			super(out);
			enableReplaceObject(true);
		}

		protected Object replaceObject(Object o) {
			if ( o instanceof SZObject ) {
				SZObject object = (SZObject) o;
				return( new Reference(object.store()._name, object.id()) );
			}
			return( o );
		}
	}

	/**
	 * A reference to an object that is no longer in its store reads as null.
	 */
	private static final class Input extends ObjectInputStream {
		private Input(InputStream in) throws IOException {
			super(in);
			enableResolveObject(true);
		}

		protected Object resolveObject(Object o) {
			if ( o instanceof Reference ) {
				// Looking up the store by name loads that store's file first when it isn't cached
				// yet; an uncommitted object also reads as null.
				SZObject object = storeWithName(((Reference) o)._store).objectWithID(((Reference) o)._id);
				return( ( ( object != null ) && object.isCommitted() ) ? object : null );
			}
			return( o );
		}
	}
}
