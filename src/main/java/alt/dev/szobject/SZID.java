/*
 * Gives each stored object an identity that compares by its uuid bytes and its class. SZStore keys
 * its object map by these ids and writes them into its store file with Java serialization.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZHexCoder;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The permanent identity of a stored object: 16 uuid bytes and the object's class.
 */
public final class SZID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] _uuid;
	private final Class _entity;

	private SZID(byte[] uuid, Class entity) {
		_uuid = uuid;
		_entity = entity;
	}

	public static SZID idWithUUIDOfClass(byte[] uuid, Class entity) {
		if ( ( uuid == null ) || ( entity == null ) ) {
			throw( new IllegalArgumentException("SZID.idWithUUIDOfClass: null uuid or class.") );
		}
		// Copies the array so later changes by the caller can't alter the id or its hash.
		return( new SZID((byte[]) uuid.clone(), entity) );
	}

	public byte[] uuid() { return( _uuid ); }

	public String uuidString() { return( SZHexCoder.encode(_uuid) ); }

	public Class entity() { return( _entity ); }

	public boolean equals(Object o) {
		return( ( o instanceof SZID ) && Arrays.equals(_uuid, ((SZID) o)._uuid) && _entity.equals(((SZID) o)._entity) );
	}

	/**
	 * Hashes only the uuid; equal ids share their bytes, so this agrees with equals.
	 */
	public int hashCode() { return( Arrays.hashCode(_uuid) ); }

	public String toString() { return( _entity.getName() + ":" + uuidString() ); }
}
