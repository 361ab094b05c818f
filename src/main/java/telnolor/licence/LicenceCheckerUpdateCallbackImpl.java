package telnolor.licence;

import telnolor.xml.Element;

/**
 * {@code LicenceCheckerUpdateCallbackImpl} is the default callback that
 * {@code LicenceChecker} uses for a component that registers none: its
 * report element names the component, it adds no validation rules, and its
 * warning is the generic one of {@code LicenceCheckerUpdater}.
 *
 */
public class LicenceCheckerUpdateCallbackImpl implements LicenceCheckerUpdateCallback {

	private final String cmpName;

	/**
	 * @param cmpName name of the component, the same that identifies it in
	 * {@code LicenceChecker}
	 */
	public LicenceCheckerUpdateCallbackImpl(String cmpName) {
		this.cmpName = cmpName;
	}

	/**
	 * @return a new element named after the component
	 */
	@Override
	public Element getComponentAdditionalData() {
		return new Element(cmpName);
	}

	/**
	 * Adds no rules of its own, so this callback never refuses a licence.
	 */
	@Override
	public boolean additionalValidation(Licence lic) {
		return true;
	}

	@Override
	public String getMissingLicenseWarning() {
		// Same text as the updater's generic warning; the component name is not passed to it.
		return new LicenceCheckerUpdater().getMissingLicenseWarning();
	}

}
