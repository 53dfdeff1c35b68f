package alt.dev.szfoundation;

import java.util.HashMap;
import java.util.Map;

/** Keeps registrants by their registryID(). */
public final class SZRegistry {
	private static final Map Registrants = new HashMap();

	private SZRegistry() {}

	/** Registers the object under its registryID(); never throws. */
	public static void register(Object registrant) {
		try {
			if (registrant == null) return;
			String id = String.valueOf(SZKeyValue.valueForKey(registrant, "registryID"));
			synchronized (Registrants) {
				Registrants.put(id, registrant);
			}
			SZLog.debug("SZRegistry.register: " + id);
		} catch (RuntimeException e) {
			SZLog.warning(e);
		}
	}
}
