package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;

/**
 * This is a licence validator class.
 * 
 *
 */
public interface LicenceValidator {

	/**
	 * Three outcomes. LicenceChecker treats both invalid values as unlicensed, and only valid goes
	 * on to further checks.
	 */
	public static enum ValidationResult {

		invalidDates,
		invalidSignature,
		valid

	}

	/**
	 * Verify if this licence is valid
	 * 
	 * @return the {@code ValidationResult} describing the state of the given
	 *         licence.
	 */
	LicenceValidator.ValidationResult check(Licence licence) throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException, ParseException;

}
