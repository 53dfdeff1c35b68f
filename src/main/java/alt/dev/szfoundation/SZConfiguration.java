/*
 * Loads named property sets from a Configuration folder under the system directory and reads typed
 * values from them with caller-supplied defaults. The static get methods map a class or a name to
 * a file and keep one instance per file, so all callers of the same name share it. The file is
 * read once, on first request, so later edits to it are not seen in this process. The typed
 * getters trim the stored text before using it.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Named settings read from <system directory>/Configuration/<name>.properties; never null. */
public final class SZConfiguration {
	/**
	 * Keyed by File rather than name, and guarded by the synchronized get(String).
	 */
	private static final Map Configurations = new HashMap();
	private final Properties properties = new Properties();

	private SZConfiguration() {}

	/** The configuration named by the class's binary name. */
	public static SZConfiguration get(Class c) {
		if (c == null) throw( new IllegalArgumentException("SZConfiguration.get: null class.") );
		return( get(c.getName()) );
	}

	/** The named configuration; empty when its file is missing or unreadable. */
	public static synchronized SZConfiguration get(String name) {
		if (name == null) throw( new IllegalArgumentException("SZConfiguration.get: null name.") );
		File file = new File(new File(SZSystem.systemDirectory(), "Configuration"), name + ".properties");
		SZConfiguration configuration = (SZConfiguration) Configurations.get(file);
		if (configuration == null) {
			configuration = new SZConfiguration();
			// A missing file, or one that fails to load, is still cached, so later requests for
			// that name get the same instance without reading the file again.
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					configuration.properties.load(in);
				} catch (IOException | RuntimeException e) {
					SZLog.warning(e);
				}
			}
			Configurations.put(file, configuration);
		}
		return( configuration );
	}

	private String value(Object key) {
		String value = key == null ? null : properties.getProperty(key.toString());
		return( value == null ? null : value.trim() );
	}

	public int get(Object key, int defaultValue) {
		try {
			// When the key is absent, value(key) is null and parseInt throws
			// NumberFormatException, so a missing key gives the default just as a non-number does;
			// " 42 " is trimmed first and gives 42.
			return( Integer.parseInt(value(key)) );
		} catch (NumberFormatException e) {
			return( defaultValue );
		}
	}

	public boolean get(Object key, boolean defaultValue) {
		String value = value(key);
		// Only "true" or "false", in any case, override the default: "yes" with default true gives
		// true, and with default false gives false.
		return( "true".equalsIgnoreCase(value) || (!"false".equalsIgnoreCase(value) && defaultValue) );
	}

	public String get(Object key, String defaultValue) {
		String value = value(key);
		return( value == null ? defaultValue : value );
	}

	/** A new mutable List of the keys, or null when there are none. */
	public List keys() {
		List keys = new ArrayList(properties.stringPropertyNames());
		return( keys.isEmpty() ? null : keys );
	}
}
