package alt.dev.szfoundation;

import java.util.Map;

/** A named notification about an object. */
public class SZNotification {
	private final String _name;
	private final Object _object;
	private final Map _userInfo;

	public SZNotification(String name, Object object, Map userInfo) {
		_name = name;
		_object = object;
		_userInfo = userInfo;
	}

	public String toString() {
		return( "SZNotification " + _name + " " + _object + " " + _userInfo );
	}

	/** Posts notifications; with no observers, a post is only logged. */
	public static class Center {
		private static final Center DefaultCenter = new Center();

		private Center() {}

		public static Center defaultCenter() {
			return( DefaultCenter );
		}

		public void postNotification(SZNotification notification) {
			SZLog.debug(notification);
		}
	}
}
