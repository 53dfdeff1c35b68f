package alt.dev.szfoundation;

import java.util.Map;

/** A named notification about an object. */
public class SZNotification {
	private final String name;
	private final Object object;
	private final Map userInfo;

	public SZNotification(String name, Object object, Map userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String toString() {
		return( "SZNotification " + name + " " + object + " " + userInfo );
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
