/*
 * Holds the properties of one license key, decoded from its bit set by
 * decodeAndValidateLicenseProperties using the LicenseCommonBits positions, or set directly
 * through the setters. isExpired, licenseFeature and licenseMatch then read those fields, so they
 * report decoded values only after a successful decode or explicit set calls.
 */
package com.ixderio.license;

import java.io.Serializable;
import java.util.Date;

public abstract class LicenseInfo implements Serializable 
{
	protected boolean itsEvaluation;
	protected int itsLicenseType;
	protected boolean itsOfficialLicense;
	protected boolean itsEnterpriseLicense;

	protected Date itsExpirationDate;
    private String itsLicenseKey;

    public boolean isEvaluation() {
		return itsEvaluation;
	}
    public void setEvaluation(boolean evaluation) {
		itsEvaluation = evaluation;
	}
	public boolean getOfficialLicense() {
		return itsOfficialLicense;
	}
	public void setOfficialLicense( boolean officialLicense ) {
		itsOfficialLicense = officialLicense;
	}
	public boolean getEnterpriseLicense() {
		return itsEnterpriseLicense;
	}
	public void setEnterpriseLicense( boolean enterpriseLicense ) {
		itsEnterpriseLicense = enterpriseLicense;
	}
	public int getLicenseType() {
		return itsLicenseType;
	}
	public void setLicenseType(int licenseType) {
		itsLicenseType = licenseType;
	}
	public Date getExpiryDate() {
		return itsExpirationDate;
	}
	public void setExpiryDate(Date expirationDate) {
		itsExpirationDate = expirationDate;
	}
    public String getKey() {
        return itsLicenseKey;
    }
    public void setKey(String key) {
        itsLicenseKey = key;
    }

    /**
	 * Decodes the common license properties from the key bits.
	 * @param licenseKeyBits the bit set of the license key
	 * @return true if the license contains the bits we know about, false if there is some problem such that we cannot interpret all the bits.
	 */
	public boolean decodeAndValidateLicenseProperties(boolean[] licenseKeyBits)
	{
		// Currently, version must be zero in order to process these keys.
		long version = LicenseUtil.readNumber( licenseKeyBits, LicenseCommonBits.VERSION_BIT, LicenseCommonBits.VERSION_SIZE );
		// Version sits in bits 25..29 (0 + 5 + 20). A nonzero version returns false before any
		// field is written, so the object keeps its earlier values.
		if (version > 0) {
			return false;
		}

		// Type is bits 51..54, after the 20 tiebreaker bits starting at 30 and the official bit at
		// 50; the enterprise bit is 67.
		itsLicenseType = (int) LicenseUtil.readNumber( licenseKeyBits, LicenseCommonBits.LICENSE_TYPE_BIT, LicenseCommonBits.LICENSE_TYPE_SIZE );
		itsOfficialLicense = LicenseUtil.readBoolean(licenseKeyBits, LicenseCommonBits.OFFICIAL_LICENSE_BIT);
		itsEnterpriseLicense = LicenseUtil.readBoolean(licenseKeyBits, LicenseCommonBits.ENTERPRISE_LICENSE_BIT);

		long expirationDateAsInt = LicenseUtil.readNumber( licenseKeyBits, LicenseCommonBits.EVAL_EXPIRATION_DATE_BIT, LicenseCommonBits.EVAL_EXPIRATION_DATE_SIZE);
		// The 12-bit expiration field in bits 55..66 marks an evaluation key when nonzero. A zero
		// field gives a fixed date instead of null.
		itsEvaluation = expirationDateAsInt > 0;
		if (itsEvaluation) {
			itsExpirationDate = LicenseUtil.intToDate( expirationDateAsInt, licenseKeyBits );
		} else {
			itsExpirationDate = new Date(1009861200000L);
		}
		return true;
	}
	
	/**
	 * Generates string describing the different licenses present
	 * @return String representation of the licenses
	 */
	public String licenseFeature() {
		StringBuffer stb = new StringBuffer(256);
		// An official, non-enterprise license yields an empty string.
		if (!getOfficialLicense())
			stb.append("Unofficial License reserved for ")
			   .append("Example Vendor" + " internal usage only")
			   .append("\n\n");
		if (getEnterpriseLicense())
			stb.append("Enterprise license\n");
		return stb.toString();
	}

	public boolean isExpired() {
		boolean expired = false;
		// Non-evaluation licenses never expire here, whatever their stored date.
		if (itsEvaluation)
			expired = System.currentTimeMillis() > getExpiryDate().getTime();
		return expired;
	}
	
	/**
	 * Null input gives an empty string instead of throwing.
	 */
	public static String licenseFeature(LicenseInfo licenseInfo) {
		String str = "";
		if (licenseInfo != null)
			str = licenseInfo.licenseFeature();
		return str;
	}

	public boolean clusteringSupported() {
		return true;
	}
	
    public boolean licenseMatch(LicenseInfo matchLicenseInfo) {
		boolean matchLicense = false;
		// Only type and enterprise flag are compared; evaluation, official status and expiry are
		// ignored. The argument must be non-null.
		if ((getLicenseType() == matchLicenseInfo.getLicenseType()) && 
			(getEnterpriseLicense() == matchLicenseInfo.getEnterpriseLicense())) {
				matchLicense = true;
		}
		return matchLicense;
	}
	
}
