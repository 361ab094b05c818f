package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * <code>Licence</code> is an interface to a licence information of a TelnolorXMPP
 * Service component.
 * 
 */
public interface Licence {

	/**
	 * Name in the form java.security.Signature accepts: RSA over a SHA-1 digest.
	 */
	public static final String SIGNATURE_ALGO = "SHA1withRSA";

	public static final String VALID_SINCE_KEY = "valid-since";
	/**
	 * LicenceChecker reads this key as a Date to time its next periodic check.
	 */
	public static final String VALID_UNTIL_KEY = "valid-until";

	/**
	 * Get the raw bytes of this licence file.
	 * 
	 * @return the raw bytes of this licence file.
	 */
	byte[] getBytes();

	Boolean getPropertyAsBoolean(String propertyName);

	Calendar getPropertyAsCalendar(String propertyName) throws ParseException;

	/**
	 * Throws ParseException when the stored value is not in the expected date form.
	 */
	Date getPropertyAsDate(String propertyName) throws ParseException;

	Double getPropertyAsDouble(String propertyName);

	Integer getPropertyAsInteger(String propertyName);

	String getPropertyAsString(String propertyName);

	/**
	 * Verify if this licence is valid
	 * 
	 * @return the {@code ValidationResult} describing the state of this
	 *         licence.
	 */
	LicenceValidator.ValidationResult check() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException;

}
