/*
 * Stand-in for the statistics collector library's report signer.
 */
package telnolor.stats.collector;

import java.security.GeneralSecurityException;

import telnolor.xml.Element;

public interface ElementSigner {

	/**
	 * @return the base64 signature of the element's XML.
	 */
	String sign(Element element) throws GeneralSecurityException;
}
