package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Code for parsing license text and extracting pieces of it using callback hooks.
 * The text is parsed to ensure that it consists of license keys and comments only.
 * Then the abstract hooks are called for each license key that is found.
 */
public abstract class AbstractLicenseTextParser
{
	/**
	 * Line consists of only whitespace or starts with optional whitespace followed by a "#",
	 * which indicates a comment.
	 */
	private static final Pattern PATTERN_COMMENT_OR_EMPTY = Pattern.compile("^\\s*(#.*|)$");
	/**
	 * Line consists of optional whitespace followed by the string of characters that make up the license key
	 * followed by optional whitespace.
 	 */
	private static final Pattern PATTERN_LICENSE = Pattern.compile("^\\s*(\\S+)\\s*$");
	/**
	 * Tracks line numbers so that errors can name the offending line.
	 */
	private final LineNumberReader itsLineNumberReader;

	public AbstractLicenseTextParser(String licenseText) {
		itsLineNumberReader = new LineNumberReader(new StringReader(licenseText));
	}

	public void parse() throws APIException
	{
		try {
			String line;
			// After each readLine the line number is 1-based, so the first line reports as 1.
			while (null != (line = itsLineNumberReader.readLine())) {
				Matcher matcher;
				// Blank and comment lines are skipped. Any other line must be a single token with
				// no inner whitespace.
				if (PATTERN_COMMENT_OR_EMPTY.matcher(line).matches()) {
					// nothing to do
				}
				else if ((matcher = PATTERN_LICENSE.matcher(line)).matches()) {
					// The key is reformatted before validation, and this reformatted key is what
					// the hooks receive.
					String key = LicenseUtil.reformatLicenseKey(matcher.group(1));
					// Throws if the key is malformed or expired. The line number is passed so the
					// message cites it.
					final int licenseType = (int) LicenseUtil.readNumber(
							validateLicenseKeyAndGetBitSet(key, Integer.toString(itsLineNumberReader.getLineNumber())),
							LicenseCommonBits.LICENSE_TYPE_BIT, LicenseCommonBits.LICENSE_TYPE_SIZE );
					if (isServerTypeLicense(licenseType)) {
						serverLicenseFound(key);
					}
					else if (isManagedTypeLicense(licenseType)) {
						managedLicenseFound(key);
					}
					else {
						throw new APIException(
								com.ixderio.catalog.LicenseMessages.INVALID_LICENSE_TYPE_AT_LINE,
								line, key );
					}
				}
				else {
					// Reached for lines with more than one token, such as "ABC DEF".
					throw new APIException(
							com.ixderio.catalog.LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE,
							Integer.toString(itsLineNumberReader.getLineNumber()), line);
				}
			}
		} catch(IOException ioe) {
			throw new APIException(ioe,
					com.ixderio.catalog.LgserverMessages.PROBLEM_READING_LICENSE_FILE);
		} finally {
			// The reader is closed on success and failure alike, so parse works once per instance.
			// A second call reads a closed reader and fails.
			try { itsLineNumberReader.close(); } catch(IOException no) {}
		}
	}


	protected abstract void managedLicenseFound(String key) throws APIException;

	protected abstract void serverLicenseFound(String key) throws APIException;

	/**
	 * Check the encoding of the license key, and return the bit set describing the features.
	 * @param key the license key characters
	 * @param lineNumberForLogging the line number for error messages, or blank if none
	 * @return the bit set from which the features are extracted
	 * @throws APIException if the key is invalid or expired
	 */
	public static boolean[] validateLicenseKeyAndGetBitSet(String key,  String lineNumberForLogging)
			throws APIException
	{
		try {
			final boolean licenseKeyBits[] = LicenseUtil.parseLicenseKey(key);
			final long expirationDateAsInt = LicenseUtil.readNumber( licenseKeyBits,
					LicenseCommonBits.EVAL_EXPIRATION_DATE_BIT, LicenseCommonBits.EVAL_EXPIRATION_DATE_SIZE);
			// A zero expiration field means a permanent key. Any other value marks an evaluation
			// key.
			boolean evaluationLicense = expirationDateAsInt > 0;
			if (evaluationLicense) {
				Date expirationDate = LicenseUtil.intToDate( expirationDateAsInt, licenseKeyBits );
				long currentDate = System.currentTimeMillis();
				// A key expires only once the current time is strictly past its expiration.
				if (currentDate > expirationDate.getTime()) {
					// A blank line number selects the message variants that carry no line.
					if (BaseUtil.isBlank(lineNumberForLogging)) {
						throw new APIException(
								com.ixderio.catalog.LicenseMessages.LICENSE_KEY_EXPIRED, key);
					} else {
						throw new APIException(
								com.ixderio.catalog.LicenseMessages.LICENSE_KEY_EXPIRED_AT_LINE,
								lineNumberForLogging, key );
					}
				}
			}
			return licenseKeyBits;
		} catch (LicenseUtil.InvalidLicenseException ile) {
			if (BaseUtil.isBlank(lineNumberForLogging)) {
				throw new APIException(com.ixderio.catalog.LicenseMessages.INVALID_KEY_SYNTAX, key);
			} else {
				throw new APIException(com.ixderio.catalog.LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE, lineNumberForLogging, key);
			}
		} catch (APIException e) {
			// APIExceptions thrown above pass through unchanged, instead of being rewrapped by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			if (BaseUtil.isBlank(lineNumberForLogging)) {
				throw new APIException(com.ixderio.catalog.LicenseMessages.PROBLEM_READING_INPUT, key);
			} else {
				throw new APIException(com.ixderio.catalog.LicenseMessages.PROBLEM_READING_INPUT_AT_LINE, lineNumberForLogging, key);
			}
		}
	}

	public static boolean isServerTypeLicense(int licenseType) {
		return licenseType == LicenseCommonBits.LICENSE_TYPE_SERVER;
	}

	public static boolean isManagedTypeLicense(int licenseType) {
		// Two distinct types both count as managed licenses.
		return licenseType == LicenseCommonBits.LICENSE_TYPE_FLEX_POINT || licenseType == LicenseCommonBits.LICENSE_TYPE_OP_VIS_POINT;
	}

	public static boolean isOpVisTypeLicense(int licenseType) {
		return licenseType == LicenseCommonBits.LICENSE_TYPE_OP_VIS_POINT;
	}


}
