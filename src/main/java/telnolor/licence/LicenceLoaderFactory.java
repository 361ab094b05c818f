package telnolor.licence;

/**
 * Facory to create licence loaders
 *
 * 
 */
public class LicenceLoaderFactory {

	/**
	 * Used to create proper {@code LicenceLoader}
	 * 
	 * @return {@code LicenceLoader} for given space
	 * @see LicenceLoader
	 * @see LicenceLoaderImpl
	 */
	public static LicenceLoader create() {
		// A new loader on every call; LicenceChecker calls this on each licence reload.
		return new LicenceLoaderImpl();
	}

	/**
	 * Factory private constructor - static methods only.
	 *
	 */
	private LicenceLoaderFactory() {
	}

}
