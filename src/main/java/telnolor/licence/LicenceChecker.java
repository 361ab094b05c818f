package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.stats.collector.provider.StatisticsUploader;
import telnolor.xml.Element;

/**
 * {@code LicenceChecker} is a utility designed to manage the licence
 * validation and periodic checks making sure the loaded licences did not expire
 * and send statistics to the home server when required.
 *
 * 
 */
public class LicenceChecker {

	/**
	 * Shared by all checkers and reset to zero by any successful upload. PeriodicCheck exits the
	 * JVM once it goes above failCountLimit, so after 11 counted failures.
	 */
	protected static int failCount = 0;
	protected static final int failCountLimit = 10;

	private static final Logger log = Logger.getLogger("telnolor.licence");
	private static final SecretKeySpec signerKey = new SecretKeySpec(
			"0000".getBytes(), "HmacSHA1");
	protected static final ElementSigner signer = new DefaultElementSigner(
			signerKey);
	protected static StatisticsUploader uploader = new StatisticsUploader(
			signer);
	private static StatisticsUploader.ResultCallback resultCallback;
	/**
	 * A single thread runs every check, so two runs never overlap.
	 */
	protected static ScheduledExecutorService timer = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * One task shared by all checkers. The first constructed checker creates it, and each run
	 * reschedules it.
	 */
	protected static TimerTask licencePeriodicCheck;

	/**
	 * Static construction used to prevent wrong construction of LicenceChecker
	 * and to ge already contructed checker
	 * 
	 * @param cmpName obligatory, name of the component
	 * @return {@code LicenceChecker} for <tt>cmpName</tt> 
	 */
	public static LicenceChecker getLicenceChecker(String cmpName) {
		return getLicenceChecker(cmpName, null);
	}

	/**
	 * Static construction used to prevent wrong construction of LicenceChecker
	 * and to ge already contructed checker
	 * 
	 * @param cmpName obligatory, name of the component
	 * @param call optional, if null {@code LicenceCheckerUpdateCallbackImpl} will be used
	 * @return {@code LicenceChecker} for <tt>cmpName</tt>
	 */
	public static LicenceChecker getLicenceChecker(String cmpName,
			LicenceCheckerUpdateCallback call) {

		// The default is built before the lookup, so a callback for an already registered name is
		// dropped. The first registration for a name wins.
		if (call == null) {
			call = new LicenceCheckerUpdateCallbackImpl(cmpName);
		}

		LicenceChecker checker = licenceCheckers.get(cmpName);

		if (checker == null) {
			checker = new LicenceChecker(cmpName, call);
			licenceCheckers.put(cmpName, checker);
		}

		return checker;
	}

	protected final static Map<String, LicenceChecker> licenceCheckers = new HashMap<String, LicenceChecker>(
			5);
	private final String cmpName;
	private boolean missingLicenceReported;
	private Licence licence;
	private final File licenceFile;
	private final LicenceCheckerUpdateCallback updateCall;
	private Date validUntil;
	private boolean uploadRequired = true;

	/**
	 * Private constructor used to initialize component.
	 * 
	 * @param cmpName name of the component
	 * @param call callback that will provide optional additional data to {@code LicenceChecker}
	 */
	private LicenceChecker(String cmpName, LicenceCheckerUpdateCallback call) {

		this.updateCall = call;
		this.cmpName = cmpName;
		this.missingLicenceReported = false;

		// Level.parse accepts a level name or an integer. If the property is absent the level is
		// ALL. An unparsable value throws IllegalArgumentException out of the constructor.
		String slevelProp = System.getProperty("statistics-log-level");
		Level level = Level.ALL;

		if (slevelProp != null) {
			level = Level.parse(slevelProp);
		}

		Logger collectorLog = Logger.getLogger("telnolor.stats.collector");
		// These loggers are static and shared, so each new checker overrides the level set by the
		// previous one.
		log.setLevel(level);
		collectorLog.setLevel(level);

		try {
			// Rotating, appending log of up to 5 files of 10,000,000 bytes each. Every checker
			// adds one more handler.
			FileHandler fileHandler = new FileHandler("logs/statistics.log",
					10 * 1000 * 1000, 5, true);
			fileHandler.setLevel(level);
			collectorLog.addHandler(fileHandler);
			log.addHandler(fileHandler);
		} catch (IOException ex) {
			// Failing to open the log file is not fatal; only the component name is logged.
			log.log(Level.CONFIG, this.cmpName);
		}

		/**
		 * this sets up periodic task responsible for checking time dependent
		 * licences if they are still valid.
		 */
		if (licencePeriodicCheck == null) {
			licencePeriodicCheck = new PeriodicCheck();
			// The first run is 5 minutes after the first checker is created.
			timer.schedule(licencePeriodicCheck, 5, TimeUnit.MINUTES);
		}

		log.log(Level.CONFIG, "Created licence checker for {0}", cmpName);

		// Resolved against the working directory, so "xyz" maps to etc/xyz.licence.
		this.licenceFile = new File("etc/" + cmpName
				+ ".licence");

	}

	/**
	 * Helping method that returns information if component posess valid
	 * licence.
	 * @return true if licence posessed and valid
	 */
	private boolean isLicenced() {
		// Reloads from disk on every call. licence and validUntil are replaced before validation,
		// so they keep the last values read even when false is returned.
		try {
			LicenceLoader licenceLoader = LicenceLoaderFactory.create();

			// A missing file leaves licence and validUntil at their previous values.
			if (!licenceFile.exists()) {
				log.log(Level.WARNING, "Missing licence file ({0})!",
						licenceFile);

				return false;
			}

			licence = licenceLoader.loadLicence(licenceFile);
			// Read before check(), so a date parse failure here goes to the outer handler.
			validUntil = licence.getPropertyAsDate(Licence.VALID_UNTIL_KEY);

			try {
				LicenceValidator.ValidationResult valRes = licence.check();

				// Only valid continues to the app-id test; both invalid results mean unlicensed.
				switch (valRes) {

					case invalidDates:
						log.log(Level.WARNING, "Licence expired.");
						return false;

					case invalidSignature:
						log.log(Level.WARNING,
								"Invalid or modified licence file.");
						return false;

					case valid:
						log.log(Level.INFO, "Licence OK");
						break;
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Licence invalid", e);
				return false;
			}

			String appId = licence.getPropertyAsString("app-id");

			// app-id must equal the component name exactly; an absent app-id counts as unlicensed.
			if ((appId == null || !appId.equals(cmpName))) {
				log.log(Level.WARNING,
						"This is not licence for {0} Component!", cmpName);

				return false;
			}

			return true;
		} catch (Exception e) {

			// Any loading or parsing error counts as unlicensed.
			log.log(Level.WARNING, "Can't load licence file. Error: {0}",
					e.getMessage());
		}

		return false;
	}

	/**
	 * @return Date of validity of current loaded licence
	 */
	public Date getValidUntil() {
		return this.validUntil;
	}

	/**
	 * 
	 * @return callback for current {@code LicenceChecker}
	 * @see LicenceCheckerUpdateCallback
	 */
	public LicenceCheckerUpdateCallback getUpdateCall() {
		return this.updateCall;
	}

	/**
	 * Callback that is passed to active
	 * {@code telnolor.stats.collector.provider.StatisticsUploader}
	 * and is reponsible for proper notification that licence was updated
	 * correctly or statistics uploading caused an error
	 */
	public class ResCall implements StatisticsUploader.ResultCallback {

		/**
		 * Bound to the checker whose instance created it. The periodic task always creates it from
		 * the first checker.
		 */
		private LicenceChecker owner;

		/**
		 * Constructor binding the callback to its enclosing checker.
		 */
		public ResCall() {
			owner = LicenceChecker.this;

			return;
		}

		/**
		 * Callback used in event of uploading failure
		 *
		 * @param ex {@code Exception} that caused the failure
		 */
		@Override
		public void onFailure(Exception ex) {
			// Until one upload has succeeded, the first failure exits with status 402. Only after
			// a success do failures count toward failCountLimit.
			if (owner.uploadRequired) {
				log.log(Level.SEVERE,
						"Could not upload statistics within required period of time, shutting down the system");
				System.exit(402);
				return;
			}

			failCount++;
			// With failCount 3 this reports 7 remaining attempts.
			log.log(Level.WARNING, "Could not upload statistics; "
					+ (failCountLimit - failCount) + " attempts "
					+ "before system shutdown", ex);

			return;
		}

		/**
		 * Callback used in event of successful uploading of the statistics
		 *
		 * @param result {@code Element} that is sent by server after successful
		 * uplading
		 */
		@Override
		public void onSuccess(Element result) {
			log.log(Level.FINE,
					"statistics uploaded = {0}; resetting number of attempts",
					(result != null ? result.toString() : null));

			failCount = 0;
			// The counter is shared, but only the owning checker's flag is cleared.
			owner.uploadRequired = false;

			return;
		}

	}

	/**
	 * {@code TimerTask} used to provide periodic check of all registered
	 * components licences
	 * 
	 * checking if there is still valid licence for them.
	 */
	private final class PeriodicCheck extends TimerTask {

		/**
		 * The checker that created the task, which is the first one constructed. Its flag below
		 * therefore applies to all components.
		 */
		private LicenceChecker owner;

		private PeriodicCheck() {
			owner = LicenceChecker.this;

			return;
		}

		/**
		 * Procedure running when timer conditions are met
		 */
		@Override
		public final void run() {

			boolean unlicenced = false;
			boolean sendStatisticsForcibly = false;
			// With no registered checkers nothing lowers this, so the task is rescheduled
			// Long.MAX_VALUE ms ahead.
			long nextRun = Long.MAX_VALUE;
			long now = new Date().getTime();

			log.log(Level.FINE, "License verification runtime.\n");

			/**
			 * killing system if sending data was not possible in given
			 * timerange
			 */
			if (failCount > failCountLimit) {
				log.log(Level.FINE,
						"Could not upload statistics within required period of time, shutting down the system");
				System.exit(402);
			}

			Element unlis = new Element("unlicencedComponenents");

			for (String id : licenceCheckers.keySet()) {
				LicenceChecker cur = licenceCheckers.get(id);

				// additionalValidation is only called after the file-level checks succeed.
				if (cur.isLicenced() && cur.updateCall
						.additionalValidation(cur.licence)) {

					log.log(Level.INFO, "Licence valid untill: {0}",
							cur.getValidUntil());

					// Delay until 5 minutes after expiry. Expiry one hour ahead gives 3,600,000 +
					// 300,000 = 3,900,000 ms.
					long taskDelay = cur.validUntil.getTime() - now + 1000 * 60 * 5;
					// The earliest expiry among licensed components decides the next run.
					nextRun = (taskDelay < nextRun) ? taskDelay : nextRun;

					Boolean sendStatistics = cur.licence
							.getPropertyAsBoolean("sendingStatistics");
					// Any one licence with sendingStatistics true forces an upload; an absent
					// property counts as false.
					sendStatisticsForcibly |= (sendStatistics != null &&
											   sendStatistics);

					log.log(Level.INFO, "forceSendingStatistics: "
										+ sendStatisticsForcibly);

				} else {
					// Logged once per process, using the text of the first unlicensed component
					// met.
					if (!owner.missingLicenceReported) {
						log.log(Level.WARNING, cur.getUpdateCall()
								.getMissingLicenseWarning());
						owner.missingLicenceReported = true;
					}
					// Relies on the callback contract that this Element is never null.
					unlis.addChild(
							cur.getUpdateCall().getComponentAdditionalData());
					unlicenced = true;
				}
			}

			if (unlicenced || sendStatisticsForcibly) {
				/**
				 * as some components does not have installed licence (or they
				 * are invalid now) we must send statistics with some additional
				 * data required to make correct translation of statistics data
				 * 
				 */
				StatisticsData data = LicenceCheckerUpdater.updateData();
				// Unlicensed component elements are appended after the generic component info.
				String addData = data.getAdditionalData() + unlis.toString();
				data.setAdditionalData(addData);

				log.log(Level.WARNING, "Uploading data");
				log.log(Level.FINEST, "Uploading data: " + data.toElement());

				// A new callback for each upload; resultCallback holds only the latest one.
				resultCallback = owner.new ResCall();
				uploader.upload(data, resultCallback);

				// While uploading, the next check is one day away whatever the expiry dates are.
				timer.schedule(licencePeriodicCheck, 1, TimeUnit.DAYS);

			} else {
				timer.schedule(licencePeriodicCheck, nextRun,
						TimeUnit.MILLISECONDS);
			}
		}
	}

}
