package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.catalog.IntegrityMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.IConfigConverter;

import java.util.Collection;
import java.util.List;

/**
 * The key ID is derived from the license text, so two License objects holding the same key after
 * reformatting get the same ID.
 */
public class License extends BaseLicense
{
	/**
	 * The first part of the key ID for License objects.
	 */
	private static final String PREFIX_KEYID = "License.";
	/**
	 * The KeyID for any legacy BaseLicense object found on the server.
	 */
	public static final String KEY_ID_LEGACY = "Config.License";

	public static class VectorOf extends TypedVector<License> {
		public VectorOf() {}
		public VectorOf(int capacity) { super(capacity);}
		public VectorOf(Collection<? extends License> col) { super(col); }
		public License typedGet(int index) { return super.get(index); }
	}
	
	/**
	 * Compute the key ID corresponding to the specified license key.
	 * This is the fragment provided by the super class with a prefix.
	 * 
	 * The result will look something like this:
	 *   License.Hh8zsLJX.bcBIZEEbTwD.McqJK.0
	 *   
	 * The format is not guaranteed.
	 * 
	 * @param licenseKey The provided license key.
	 * 
	 * @return The key ID.
	 */
	public static String computeKeyID(String licenseKey) throws APIException
	{
		// Reformatting first makes the ID independent of how the key was formatted, and matches
		// what the text parser does.
		String licenseNoWhitespace = LicenseUtil.reformatLicenseKey(licenseKey);
		return PREFIX_KEYID + computeKeyIDFragment(licenseNoWhitespace);
	}
	
	/**
	 * Set the mandatory KeyID based on the license key value.
	 */
	public void populateKeyID() throws APIException
	{
		// Requires the license to be set first, since the ID is computed from it.
		String fullID = computeKeyID(_getClearLicense());
		setKeyID(fullID);
	}
	
	@Override
	protected void subValidate(List<APIException> errors) throws APIException 
	{
		super.subValidate(errors);
		
		String fullID = computeKeyID(_getClearLicense());
		// Only an ID that differs from the computed one is an error. A null key ID is not flagged
		// here.
		if (itsKeyID != null && ! fullID.equals(itsKeyID)) {
			errors.add(new APIException(IntegrityMessages.LICENSE_KEYID,
					fullID, itsKeyID, PREFIX_KEYID));
		}
	}
	
	public static class ConfigConverter implements IConfigConverter {

		public List<BaseData> convert(ConfigReader reader, List<BaseData> bds) throws APIException {
			// Only data written before version 7.1000 is checked.
			if (reader.compareVersion("7.1000") < 0) {
				// Data older than 7.1000 may contain a legacy license object; remove it.
				License lic = new License();
				// This probe carries just the legacy key ID, so the match depends on
				// BaseData.equals. Only the first match is removed.
				lic.setKeyID(KEY_ID_LEGACY);
				int index = bds.indexOf(lic);
				if (index >= 0) {
					bds.remove(index);
				}
			}
		
			return bds;
		}
		
	}

}
