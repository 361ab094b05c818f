/*
 * Tests licence checking end to end: licence texts go through a temporary file, the factory's
 * loader and Licence.check, and one periodic check runs with acs unlicenced against a local
 * statistics server, which must receive the report while the missing-licence warning is logged.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import telnolor.TestHost;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.provider.HomeStatisticsServer;
import telnolor.stats.collector.provider.StatisticsUploader;

public class LicenceCheckerTest {

	private static LicenceValidator.ValidationResult check(String content) throws Exception {
		File file = File.createTempFile("test", ".licence");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return LicenceLoaderFactory.create().loadLicence(file).check();
	}

	@Test
	public void licencesThatDoNotVerifyAreRefused() throws Exception {
		byte[] forged = new byte[256];
		// A fixed seed gives the same random bytes, used as a forged signature, on every run.
		new Random(1).nextBytes(forged);
		String signed = "app-id=acs\nvalid-since=2020-01-01\nvalid-until=2999-12-31\n";
		String signature = "signature=" + Base64.getEncoder().encodeToString(forged) + "\n";

		assertEquals(LicenceValidator.ValidationResult.invalidSignature, check(signed + signature));
		// Without a signature line, lastIndexOf gives -1 and signedLength 0, so the result is
		// invalidSignature before any verification.
		assertEquals(LicenceValidator.ValidationResult.invalidSignature, check(signed));
		// A line after the signature breaks the last-line rule, so no property can be appended
		// outside the signed bytes.
		assertEquals(LicenceValidator.ValidationResult.invalidSignature,
				check(signed + signature + "max-online-users=100000\n"));
		// Dates are checked before the signature, so an until date in the past yields invalidDates
		// even with a forged signature.
		assertEquals(LicenceValidator.ValidationResult.invalidDates,
				check(signed.replace("2999-12-31", "2021-01-01") + signature));
		assertEquals(LicenceValidator.ValidationResult.invalidDates,
				check(signed.replace("valid-since", "since") + signature));
		// The non-lenient yyyy-MM-dd pattern rejects 31.12.2999, so check throws ParseException
		// rather than returning a result.
		try {
			check(signed.replace("2999-12-31", "31.12.2999") + signature);
			throw new AssertionError("date in another form accepted");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void unlicencedAcsReportReachesStatisticsServer() throws IOException {
		TestHost.sessMan.setStrategy(new OnlineUsersCachingStrategy());
		new File("etc/acs.licence").delete();
		// The local server gets the checker's signer, and its URL goes into the uploader's system
		// property, so the run's upload lands there.
		HomeStatisticsServer home = new HomeStatisticsServer((DefaultElementSigner) LicenceChecker.signer);
		System.setProperty(StatisticsUploader.SERVER_URL_KEY, home.start());
		final List<LogRecord> warnings = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					warnings.add(record);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Records from loggers below telnolor.licence reach this handler too, as java.util.logging
		// passes them up to parent handlers.
		Logger.getLogger("telnolor.licence").addHandler(handler);
		try {
			LicenceChecker.licencePeriodicCheck.run();
		} finally {
			Logger.getLogger("telnolor.licence").removeHandler(handler);
			home.stop();
		}

		assertEquals(1, home.getReceived().size());
		String report = home.getReceived().get(0);
		// The additional data travels as escaped XML text; activeUsers is [0] because the strategy
		// holds no connections.
		assertTrue(report, report.contains("&lt;/components&gt;&lt;unlicencedComponenents&gt;&lt;acs&gt;"
				+ "&lt;activeUsers&gt;[0]&lt;/activeUsers&gt;"));
		String warning = LicenceChecker.getLicenceChecker("acs").getUpdateCall().getMissingLicenseWarning();
		assertTrue(warning.contains("ACS"));
		boolean warned = false;
		for (LogRecord record : warnings) {
			warned |= warning.equals(record.getMessage());
		}
		assertTrue(warned);
		assertEquals(0, LicenceChecker.failCount);

		// Once an upload has been accepted, a failed one counts toward the limit.
		LicenceChecker.getLicenceChecker("acs").new ResCall().onFailure(new IOException("down"));
		assertEquals(1, LicenceChecker.failCount);
		// failCount is static, so it is reset for later tests.
		LicenceChecker.failCount = 0;
	}
}
