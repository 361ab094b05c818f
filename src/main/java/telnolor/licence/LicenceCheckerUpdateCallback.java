package telnolor.licence;

import telnolor.xml.Element;

/**
 * {@code LicenceCheckerUpdateCallback} is used by {@code LicenceChecker} to
 * allow component to handle its own special needs concerning licensing them.
 * Used for passing additional data to a report or validating licence. Used
 * callbacks must be registered in {@code LicenceChecker} with proper names.
 *
 *
 */
public interface LicenceCheckerUpdateCallback {

	/**
	 * Get the component XML representation that is additional to the generic
	 * data and is included in the report. Result cannot be null, must be at
	 * least Element containing some generic information about component being
	 * checked.
	 *
	 * @return {@code Element}
	 */
	public Element getComponentAdditionalData();

	/**
	 * Validation rules that are additional to the generic ones - for example
	 * requiring checking certain parameters of the licence.
	 *
	 * @param lic the licence data from which to acquire information required
	 * for test conditions
	 * @return whether the licence data passed correctly all tests
	 */
	boolean additionalValidation(Licence lic);

	/**
	 * String that will be outputted in a warning in a logs in case when
	 * component was not licensed but its data was sent anyway.
	 * 
	 * @return {@code String} that will be inforporated into warning that is put
	 * into logs
	 */
	public String getMissingLicenseWarning();

}
