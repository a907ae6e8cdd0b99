/*
 * Converts strings to and from Base64 ciphertext marked by the {Enc} prefix, using the cipher, key
 * and parameter spec held in BaseCryptor's fields. encrypt and decrypt each re-initialise that
 * single cipher object before their one doFinal call, and both are synchronized so two threads
 * never drive it at once. The five cipher exceptions caught in each method are rethrown as
 * APIException with a matching message code.
 */
package com.ixderio;

import com.ixderio.catalog.ApiMessages;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.B64Code;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class Cryptor extends BaseCryptor
{
	/**
	 * Marks a string as ciphertext: encrypt adds it and skips input that already has it, and
	 * decrypt refuses input without it.
	 */
	public static final String  ENC_PREFIX = "{Enc}";
	
	/******************************************************************************
	 *                                 Constructors
	 ******************************************************************************/

	public 									Cryptor(String itsKeyString) throws APIException
											{super(itsKeyString);}

	/******************************************************************************
	 *                                  Operations
	 ******************************************************************************/

	public synchronized String				encrypt(String aPlainString) throws APIException
											{
												// Null passes through unchanged, and a value already
												// carrying the prefix is returned as-is, so calling
												// encrypt twice gives the same result as calling it
												// once.
												if(aPlainString == null)
													return null;
												else if(aPlainString.startsWith(ENC_PREFIX))
													return aPlainString;
												
												String aRet = ENC_PREFIX;

												try
												{
													// UTF-8, as decrypt decodes, whatever the
													// platform's default charset.
													byte[] aInput = aPlainString.getBytes(StandardCharsets.UTF_8);
	
													// Re-initialising on every call resets the cipher to
													// the same key and spec, so each call starts from a
													// clean state whatever an earlier call left behind.
													itsCipher.init(Cipher.ENCRYPT_MODE, itsKey, itsSpec);
	
													byte aCypherBuf[] = itsCipher.doFinal(aInput);
													// Base64 turns the binary ciphertext into characters
													// that fit in a String after the prefix.
													char[] aBuf = B64Code.encode(aCypherBuf);
													aRet += new String(aBuf);
												}
												catch (InvalidKeyException e)
													{throw new APIException(e, ApplicationMessages.INVALID_KEY_EX);}
												catch(InvalidAlgorithmParameterException e)
													{throw new APIException(e,ApplicationMessages.INVALID_ALGORITHM_PARAMETER_EX);}
												catch (IllegalStateException e)
													{throw new APIException(e,ApplicationMessages.ILLEGAL_STATE_EX);}
												catch (IllegalBlockSizeException e)
													{throw new APIException(e,ApplicationMessages.ILLEGAL_BLOCK_SIZE_EX);}
												catch (BadPaddingException e)
													{throw new APIException(e,ApplicationMessages.BAD_PADDING_EX);}

												return aRet;
											}

	public synchronized String				decrypt(String aCipherString) throws APIException
											{
												// Null maps to null, matching encrypt, so a round
												// trip keeps null intact.
												if(aCipherString == null) return aCipherString;

												else if(!aCipherString.startsWith(ENC_PREFIX))
													throw new APIException(ApiMessages.CRYPTO_INVALID_ENCRYPTED_STRING);

												try
												{
													// Only the text after the prefix is Base64; for
													// example "{Enc}QUJD" decodes the four characters
													// "QUJD".
													char aInChars[] = aCipherString.substring(ENC_PREFIX.length()).toCharArray();
													byte aBuf[] = B64Code.decode(aInChars);

													itsCipher.init(Cipher.DECRYPT_MODE, itsKey, itsSpec);
													byte aCypherBuf[] = itsCipher.doFinal(aBuf);

													// UTF-8 matches the bytes encrypt produced, so
													// decrypt(encrypt(s)) returns s for any non-null s
													// that does not already start with the prefix.
													return new String(aCypherBuf, StandardCharsets.UTF_8);
												}
												catch (InvalidKeyException e)
													{throw new APIException(e,ApplicationMessages.INVALID_KEY_EX);}
												catch(InvalidAlgorithmParameterException e)
													{throw new APIException(e,ApplicationMessages.INVALID_ALGORITHM_PARAMETER_EX);}
												catch (IllegalStateException e)
													{throw new APIException(e,ApplicationMessages.ILLEGAL_STATE_EX);}
												catch (IllegalBlockSizeException e)
													{throw new APIException(e,ApplicationMessages.ILLEGAL_BLOCK_SIZE_EX);}
												catch (BadPaddingException e)
													{throw new APIException(e,ApplicationMessages.BAD_PADDING_EX);}
											}
}
