package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.catalog.ApplicationMessages;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches an object whose whole key name fits the pattern; the default constructor passes
 * IGNORE_CASE, which compiles the pattern case-insensitively.
 */
public class RegExOperator extends NameOperator {

	private Pattern itsPattern;

	public RegExOperator(String aRegEx) throws APIException {
		this(aRegEx, IGNORE_CASE);
	}

	public RegExOperator(String aRegEx, int aFlag) throws APIException {
		super(aFlag);
		try {
			itsPattern = this.has(IGNORE_CASE) ? Pattern.compile(aRegEx, Pattern.CASE_INSENSITIVE) : Pattern.compile(aRegEx);
		} catch (PatternSyntaxException e) {
			throw new APIException(ApplicationMessages.INVALID_REGEX_PATTERN, new String[] { aRegEx });
		}
	}

	public boolean evaluate(BaseData aBaseData) {
		return itsPattern.matcher(aBaseData.getKeyName()).matches();
	}

}
