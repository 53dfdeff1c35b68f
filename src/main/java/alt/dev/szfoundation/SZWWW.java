package alt.dev.szfoundation;

/** Who, what and when of an object. */
public interface SZWWW {
	Object who();

	Object what();

	SZDate when();
}
