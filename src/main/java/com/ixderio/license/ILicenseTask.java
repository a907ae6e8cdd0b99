package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.ITask;

/**
 * Operations for reading, replacing, validating and parsing the registered license keys.
 */
public interface ILicenseTask extends ITask
{
	void updateLicenseKey(String licenseKey) throws APIException;
	
	/**
     * Updates the license keys by replacing all of the keys with whatever
     * keys are passed.
     */
	void updateLicenseKeys(License.VectorOf licenseKeys) throws APIException;

    /**
     * Determine if the server has any licenses registered or not.
     *
     * @return  - true if the server has one or more licenses registered,
     *            false, otherwise.
     */
    boolean hasLicense() throws APIException;

	boolean expiredLicense() throws APIException;

	boolean isLicensed() throws APIException;
	
	/**
	 * Validate a single license key and if valid, return 
     * context specific parameters about the license.
	 * @param licenseKey the string to be parsed
	 * @return license Information
	 */
	LicenseInfo getLicenseInfo(String licenseKey) throws APIException;
	
	/**
	 * Retrieve the registered license information
	 * @return License Info for the registered license
	 */
	LicenseInfo getRegisteredLicenseInfo() throws APIException;

    License.VectorOf getLicenseKeys() throws APIException;

    /**
     * Reports the enterprise flag carried by the registered license keys.
     */
    boolean hasEnterpriseLicense() throws APIException;

	/**
	 * Parse one or more license keys from a line-separated text, validate them and return the identified keys.
	 * @param licenseText multiple lines of characters by which each line represents a license
	 * @return the keys
	 * @throws APIException in case of an invalid line
	 */
	License.VectorOf parseLicenseText( String licenseText ) throws APIException;

}
