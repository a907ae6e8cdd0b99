package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.Cryptor;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.EncryptedString;
import com.ixderio.config.Util;

import java.util.List;
import java.util.Vector;

/**
 * Holds one license key, stored as an EncryptedString.
 */
public class BaseLicense  extends BaseData 
{
	public static final Object[] DEPENDENCIES = new Object[] { License.class, "com.ixderio.license.management.ManagedLicense" };

	private EncryptedString itsLicense;

	public EncryptedString getLicense() throws APIException {
		get();
		return itsLicense;
	}
	public void setLicense(EncryptedString license) throws APIException {
		preSet();
		itsLicense = license;
		postSet();
	}

	/**
	 * Returns the license in clear text, or null if no license is set.
	 */
	public String _getClearLicense() throws APIException {
		EncryptedString pw = getLicense();
		if (pw != null) {
			return pw._getClearValue();
		}
		return null;
	}
	/**
	 * Sets the license from a clear text value.
	 */
	public void _setLicense(String clearLicense) throws APIException {
		EncryptedString encrypted = new EncryptedString(clearLicense);
		setLicense(encrypted);
	}
		
	/**
	 * Created once by getCryptor under the class lock.
	 */
	private static Cryptor itsCryptor = null;	// Shared cryptor used to compute key IDs
	
	/**
	 * Compute the portion of the key ID corresponding to the specified license key.
	 * The key is encrypted and the result has all the +'s replaced by .'s, /'s replaced
	 * by -'s, and ='s removed.
	 * 
	 * @param licenseKey The provided license key.
	 * 
	 * @return The key ID fragment.
	 * @throws APIException if the key will not encrypt.
	 */
	protected static String computeKeyIDFragment(String licenseKey) throws APIException
	{
		Cryptor cryptor = getCryptor();
		String id = cryptor.encrypt(licenseKey);
		// Drops the 5-character "{Enc}" marker so only the encrypted text forms the ID.
		if (id.startsWith("{Enc}")) {
			id = id.substring(5);
		}
		// For example, "ab+c/d==" becomes "ab.c-d". Every '=' is removed, not only trailing ones.
		id = id.replace('+', '.').replace('/', '-').replaceAll("=*", "");
		
		return id;
	}
	
	@Override
	protected void subValidate(List<APIException> errors) throws APIException 
	{
		super.subValidate(errors);
		// The license must not be blank.
		Util.validateNotIsBlank(errors, this, "license", itsLicense, false);
	}
	
	@Override
	protected void lightValidate(List<APIException> errors) throws APIException {
		super.lightValidate(errors);
	}
	
	
	

	/**
	 * Lazy initializer for the shared Cryptor object.
	 * 
	 * @return The common cryptor object, or null if it could not be created.
	 */
	protected static Cryptor getCryptor()
	{
		// The class lock ensures only one Cryptor is built. If construction fails, the error is
		// logged and the field stays null, so the next call tries again.
		synchronized (BaseLicense.class) {
			if (itsCryptor == null) {
				Cryptor cryptor;
				try {
					cryptor = new Cryptor(Vector.class.getName());
				} catch (APIException e) {
					Log.log(ApplicationMessages.EXCEPTION, e);
					cryptor = null;
				}
				itsCryptor = cryptor;
			}
		}
		return itsCryptor;
	}


}
