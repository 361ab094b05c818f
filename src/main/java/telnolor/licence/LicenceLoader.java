package telnolor.licence;

import java.io.File;
import java.io.IOException;

/**
 * {@code LicenceLoader} reads a licence file of a component.
 *
 * @see LicenceLoaderFactory
 */
public interface LicenceLoader {

	/**
	 * Load the licence held in the given file.
	 *
	 * @param file the licence file
	 * @return the {@code Licence} read from the file, not yet validated
	 * @throws IOException when the file cannot be read
	 */
	Licence loadLicence(File file) throws IOException;

}
