/*
 * Matches an object when its key name begins with any prefix in a list supplied through
 * setNameMatch, comparing lowercased text when IGNORE_CASE is set. setNameMatch must be called
 * before evaluate, because the prefix list starts out null.
 */
package com.ixderio.config;

import com.ixderio.VectorOfString;

public class StartWithOperator extends NameOperator {

	private VectorOfString itsNamesMatch;

	public StartWithOperator() {
		this(IGNORE_CASE);
	}

	public StartWithOperator(int aFlag) {
		super(aFlag);
	}

	@Override
	public boolean evaluate(BaseData aBaseData) {
		String aName = aBaseData.getKeyName();
		// With has(IGNORE_CASE), both the name and each prefix are lowercased so case is ignored;
		// the no-arg constructor sets IGNORE_CASE.
		return has(IGNORE_CASE) ? evaluateWithoutCase(aName.toLowerCase()) : evaluateWithCase(aName);
	}

	/**
	 * Returns on the first prefix that fits, and an empty list yields false. Example: name
	 * "servera" with prefixes ["db", "SERV"] matches on "serv".
	 */
	private boolean evaluateWithoutCase(String aName) {
		VectorOfString aNamesMatch = getNamesMatch();
		for (String aNameMatch : aNamesMatch) {
			if (aName.startsWith(aNameMatch.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private boolean evaluateWithCase(String aName) {
		VectorOfString aNamesMatch = getNamesMatch();
		for (String aNameMatch : aNamesMatch) {
			if (aName.startsWith(aNameMatch)) {
				return true;
			}
		}
		return false;
	}

	public void setNameMatch(VectorOfString aNamesMatch) {
		itsNamesMatch = aNamesMatch;
	}

	protected VectorOfString getNamesMatch() {
		return itsNamesMatch;
	}

}
