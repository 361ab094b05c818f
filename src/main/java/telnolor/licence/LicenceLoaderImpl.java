package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Default {@code LicenceLoader}: reads the whole file and parses it into a
 * {@code LicenceImpl}.
 *
 */
public class LicenceLoaderImpl implements LicenceLoader {

	@Override
	public Licence loadLicence(File file) throws IOException {
		// Reads the whole file at once; an empty file gives a licence with no properties.
		return new LicenceImpl(Files.readAllBytes(file.toPath()));
	}

}
