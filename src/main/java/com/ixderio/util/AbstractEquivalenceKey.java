/*
 * Base for keys that compare by an MD5 byte array and hash by the sum of its bytes, with the name
 * used only in toString. itsMD5 must be filled before hashCode runs, since its loop reads every
 * byte.
 */
package com.ixderio.util;

import com.ixderio.BaseUtil;

public abstract class AbstractEquivalenceKey {
	private int itsHashCode;
	protected String itsString;
	protected String itsName;
	protected byte[] itsMD5;
	
	public byte[] getMD5() {
		return itsMD5;
	}
	
	protected AbstractEquivalenceKey(String theName) {
		itsName = theName;
	}
	
	/**
	 * Sums the signed bytes once and caches the sum; bytes 1, -3 and 2 give 0, which is recomputed
	 * on each call.
	 */
	public int hashCode() {
		if (itsHashCode == 0) {
			for (byte b : itsMD5) {
				itsHashCode += b;
			}
		}
		return itsHashCode;
	}
	
	public String toString() {
		if (itsString == null) {
			itsString = "[" + com.ixderio.config.Util.extractClassName(this.getClass()) + ": name='" + itsName + "' md5=" + 
					new String(B64Code.encode(itsMD5)) + "]";
		}
		return itsString;
	}

    public boolean equals(Object theThat) {
        if (theThat == this) {
            return (true);
        }
        if ((theThat instanceof AbstractEquivalenceKey) == false) {
            return (false);
        }
        return (equals((AbstractEquivalenceKey)theThat));
    }

    public boolean equals(AbstractEquivalenceKey theThat) {
        if (theThat == this) {
            return (true);
        }
        return (BaseUtil.equals(itsMD5, theThat.itsMD5));
    }
}
