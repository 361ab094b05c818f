/*
 * Stand-in for the statistics collector library's default signer: an HMAC,
 * with the given key, over the UTF-8 bytes of the report's XML.
 */
package telnolor.stats.collector;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telnolor.xml.Element;

public class DefaultElementSigner implements ElementSigner {

	private final SecretKeySpec key;

	public DefaultElementSigner(SecretKeySpec key) {
		this.key = key;
	}

	@Override
	public String sign(Element element) throws GeneralSecurityException {
		return sign(element.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the base64 HMAC of the bytes.
	 */
	public String sign(byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(key.getAlgorithm());
		mac.init(key);
		return Base64.getEncoder().encodeToString(mac.doFinal(data));
	}
}
