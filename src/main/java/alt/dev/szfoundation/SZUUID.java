package alt.dev.szfoundation;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/** 16-byte unique ids; uuidWithTime puts the milliseconds in the first 8 bytes. */
public final class SZUUID {
	private static final SecureRandom Random = new SecureRandom();

	private SZUUID() {}

	public static byte[] uuid() {
		byte[] uuid = new byte[16];
		Random.nextBytes(uuid);
		return( uuid );
	}

	/** The time (at least 0) big-endian in the first 8 bytes; the other 8 are random. */
	public static byte[] uuidWithTime(long time) {
		byte[] uuid = uuid();
		ByteBuffer.wrap(uuid).putLong(Math.max(time, 0));
		return( uuid );
	}

	public static long timeWithUUID(byte[] uuid) {
		if (uuid == null || uuid.length < 8) throw( new IllegalArgumentException("SZUUID.timeWithUUID: bad uuid.") );
		return( ByteBuffer.wrap(uuid).getLong() );
	}

	public static int hashCode(byte[] uuid) {
		return( Arrays.hashCode(uuid) );
	}

	public static boolean equals(byte[] uuid, byte[] otherUUID) {
		return( Arrays.equals(uuid, otherUUID) );
	}
}
