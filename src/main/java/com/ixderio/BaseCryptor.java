package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.B64Code;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher, key and parameters of a Cryptor, all made from its key string: the SHA-256 digest
 * of the string gives an AES key (first 16 bytes) and the CBC initial vector (last 16 bytes).
 * The same key string always gives the same cipher text for the same input.
 */
public class BaseCryptor
{
	private static final SecureRandom itsRandom = new SecureRandom();

	protected Cipher itsCipher;
	protected SecretKey itsKey;
	protected AlgorithmParameterSpec itsSpec;

	public BaseCryptor(String theKeyString) throws APIException
	{
		try
		{
			byte[] aDigest = MessageDigest.getInstance("SHA-256").digest(theKeyString.getBytes(StandardCharsets.UTF_8));
			itsKey = new SecretKeySpec(aDigest, 0, 16, "AES");
			itsSpec = new IvParameterSpec(aDigest, 16, 16);
			itsCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (GeneralSecurityException e)
			{throw new APIException(e, ApplicationMessages.NO_SUCH_ALGORITHM_EX);}
	}

	/**
	 * @return a new random key string (the Base64 of 16 random bytes) to build a Cryptor with.
	 */
	public static String createProvider()
	{
		byte[] aBytes = new byte[16];
		itsRandom.nextBytes(aBytes);
		return new String(B64Code.encode(aBytes));
	}
}
