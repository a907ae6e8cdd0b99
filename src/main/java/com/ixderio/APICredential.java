package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.B64Code;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The API authentication credentials.
 */
public class APICredential implements Serializable
	{
	String itsUser, itsPassword;

	/** Creates an empty APICredential object. */
	public APICredential()
		{
		this(null, null);
		}
	/**
	 * @param user the user.
	 * @param password the user password.
	 */
	public APICredential(String user, String password)
		{
		itsUser = user;
		itsPassword = password;
		}

	/**
	 * Returns the password hashed with the SHA algorithm.
	 */
	public String hashPassword() throws APIException
		{ return hashPassword(itsPassword); }

	/** Returns the hashed version of the specified password, prefixed with "{Dig}". */
	public static String hashPassword(String password) throws APIException
		{
		try
			{
			MessageDigest digest = MessageDigest.getInstance("SHA");
			digest.update(password.getBytes(StandardCharsets.UTF_8));
			byte[] input = digest.digest();
			return "{Dig}" + String.valueOf(B64Code.encode(input));
			}
		catch (NoSuchAlgorithmException ex)
			{ throw new APIException(ex, ApplicationMessages.NO_SUCH_ALGORITHM_EX); }
		}

	/** 
	 * Sets the API user.
	 */
	public void setUser(String user)
		{ itsUser = user; }

	/**
	 * The API user.
	 */
	public String getUser()
		{ return itsUser; }

	/**
	 * Sets the API password.
	 */	
	public void setPassword(String password)
		{ itsPassword = password; }

	/**
	 * The API password.
	 */
	public String getPassword()
		{ return itsPassword; }
	} // end of class
