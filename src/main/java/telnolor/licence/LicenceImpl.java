package telnolor.licence;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code LicenceImpl} holds a licence file: lines of <tt>name=value</tt>,
 * the last one <tt>signature=</tt> followed by the base64 signature of every
 * byte before that line.
 *
 */
public class LicenceImpl implements Licence {

	/**
	 * The one form of the dates in a licence file.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	private final byte[] bytes;
	/**
	 * Written only in the constructor and never changed later; a repeated name keeps its last
	 * value.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Parse the raw bytes of a licence file.
	 *
	 * @param bytes content of the licence file
	 */
	public LicenceImpl(byte[] bytes) {
		this.bytes = bytes;
		// Splits on LF or CRLF. The text is decoded as UTF-8 here, while the validator reads the
		// same bytes as ISO-8859-1 to count signed bytes.
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
			int eq = line.indexOf('=');

			// Lines without a name and a value are skipped.
			if (eq > 0) {
				// Splits at the first '=', so a value may itself hold '=', as base64 padding does:
				// "signature=ab==" gives name "signature" and value "ab==". Names and values are
				// trimmed.
				properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public Boolean getPropertyAsBoolean(String propertyName) {
		String value = getPropertyAsString(propertyName);
		// Any text but "true", in any case, reads as false; only a missing property gives null.
		return value == null ? null : Boolean.valueOf(value);
	}

	@Override
	public Calendar getPropertyAsCalendar(String propertyName) throws ParseException {
		Date date = getPropertyAsDate(propertyName);
		if (date == null) {
			return null;
		}
		// Default time zone, the same one the date was parsed in.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	@Override
	public Date getPropertyAsDate(String propertyName) throws ParseException {
		String value = getPropertyAsString(propertyName);
		if (value == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		// Non-lenient, so 2020-02-30 throws ParseException instead of rolling over to 2020-03-01.
		format.setLenient(false);
		return format.parse(value);
	}

	@Override
	public Double getPropertyAsDouble(String propertyName) {
		String value = getPropertyAsString(propertyName);
		return value == null ? null : Double.valueOf(value);
	}

	@Override
	public Integer getPropertyAsInteger(String propertyName) {
		String value = getPropertyAsString(propertyName);
		// Text that is not an integer throws NumberFormatException; only a missing property gives
		// null.
		return value == null ? null : Integer.valueOf(value);
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public LicenceValidator.ValidationResult check() throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, ParseException {
		return new LicenceValidatorImpl().check(this);
	}

}
