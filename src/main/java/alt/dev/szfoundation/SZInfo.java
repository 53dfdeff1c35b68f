package alt.dev.szfoundation;

import java.util.Collection;

/** Key-value information attached to an object. */
public interface SZInfo {
	Collection infoKeys();

	Object getInfo(Object key);

	void putInfo(Object key, Object value);
}
