package telnolor.licence;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;

/**
 * Default {@code LicenceValidator}: the licence must be within its
 * <tt>valid-since</tt> and <tt>valid-until</tt> dates and carry a
 * {@link Licence#SIGNATURE_ALGO} signature that the embedded public key
 * verifies.
 *
 */
public class LicenceValidatorImpl implements LicenceValidator {

	/**
	 * The leading newline matches only at a line start, so a first line of "signature=" is never
	 * found.
	 */
	private static final String SIGNATURE_LINE = "\nsignature=";

	/**
	 * X.509 form of the RSA public key that verifies licence signatures.
	 */
	private static final String PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0ntmQ05v2+zbnJsFQplEddhNYaDt9HWZwBeTtC0yz+M8BP0+641I9l8P73DiMT8HHbr37YR9Vt2Xo4+46araWz0E3M3B7d0nvXw3b1nmYaQp5I3yNK02PPt8ZzXa7r2BgbFTaA7SaPPIOBf5/0MDjRlDYFOBIPqbpBzuk8c7e1T9SawSodgv1HEsRaToSG3PlUDQUkjVO5AWfQu2DWoyihdRN2sX3HRWN2WxFy8krP0ecFtDZ4+1plKRdhYjJezHLCtUHQpLkEuOmW2wBW0UHMuOHkehWUm+Wumh/j353zyWVdRNvuwG9EgHYQKBC/5F6w1Kh/keSCDd4r4uMjFHkwIDAQAB";

	@Override
	public LicenceValidator.ValidationResult check(Licence licence) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, ParseException {
		// Dates are checked before the signature, so an expired licence reports invalidDates
		// whether signed or not. valid-until=2021-01-01 parses to midnight at the start of that
		// day, so the licence is refused from then on.
		Date now = new Date();
		Date since = licence.getPropertyAsDate(Licence.VALID_SINCE_KEY);
		Date until = licence.getPropertyAsDate(Licence.VALID_UNTIL_KEY);

		// Both dates are required.
		if (since == null || until == null || now.before(since) || now.after(until)) {
			return ValidationResult.invalidDates;
		}

		// ISO-8859-1 keeps one char a byte, so the index is the length of the signed bytes.
		String text = new String(licence.getBytes(), StandardCharsets.ISO_8859_1);
		// The +1 keeps the newline before "signature=" among the signed bytes: in
		// "a=b\nsignature=X" the index is 3, so the 4 bytes "a=b\n" are signed. No match gives -1
		// + 1 = 0.
		int signedLength = text.lastIndexOf(SIGNATURE_LINE) + 1;

		// The signature line must be the last one, so no line stands unsigned.
		if (signedLength == 0 || text.substring(signedLength).trim().contains("\n")) {
			return ValidationResult.invalidSignature;
		}

		Signature signature = Signature.getInstance(Licence.SIGNATURE_ALGO);
		signature.initVerify(getPublicKey());
		signature.update(licence.getBytes(), 0, signedLength);
		// Reads the parsed value, which for a repeated name is the last one, the line found above.
		// Malformed base64 throws IllegalArgumentException rather than giving a result.
		byte[] signatureBytes = Base64.getDecoder().decode(
				licence.getPropertyAsString("signature"));

		return signature.verify(signatureBytes) ? ValidationResult.valid
				: ValidationResult.invalidSignature;
	}

	private static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			// A bad key spec is rethrown as InvalidKeyException, so callers handle only the
			// declared exceptions.
			return KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		} catch (InvalidKeySpecException ex) {
			throw new InvalidKeyException(ex);
		}
	}

}
