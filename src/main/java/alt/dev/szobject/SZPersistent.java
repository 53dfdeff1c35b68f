package alt.dev.szobject;

/**
 * What can be identified in a store.
 */
public interface SZPersistent {

	public SZID id();
}
