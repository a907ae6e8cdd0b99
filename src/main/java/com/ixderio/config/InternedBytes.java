/*
 * Canonicalizes byte arrays so that arrays with equal contents share one InternedBytes instance,
 * keyed by a hash taken from the first four MD5 bytes. intern builds a candidate, then, holding
 * the map's lock, returns a live instance equal to it or registers the candidate. The map holds
 * weak references to its own keys, so an entry lives only while some caller still holds that
 * instance. A null array maps to the shared NULL_BYTES, whose hash is 0.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.catalog.ApplicationMessages;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

public class InternedBytes implements Serializable {
	private static final Map<InternedBytes, WeakReference<InternedBytes>> itsInternedByteArrays = new WeakHashMap<>();
	private static final InternedBytes NULL_BYTES = new InternedBytes(null, 0);

	private byte[] itsBytes;
	private int itsHashCode;
	private transient boolean itIsInterned;

	private InternedBytes(byte[] bytes, int hashCode) {
		itsBytes = bytes;
		itsHashCode = hashCode;

		// This check runs only with assertions enabled: a hash supplied by the caller must match
		// the MD5-derived one, and null bytes need hash 0.
		assert validateHashCode(bytes, hashCode);
	}

	public static InternedBytes intern(byte[] bytes) throws APIException {
		if (bytes == null) {
			return NULL_BYTES;
		}

		int hashCode = hashCode(bytes);
		return intern(bytes, hashCode);
	}

	/**
	 * The caller's hashCode must equal what hashCode(bytes) gives, or lookups by equal content
	 * will miss this entry.
	 */
	public static InternedBytes intern(byte[] bytes, int hashCode) throws APIException {
		if (bytes == null) {
			return NULL_BYTES;
		}

		InternedBytes digest = new InternedBytes(bytes, hashCode);

		synchronized (itsInternedByteArrays) {
			WeakReference<InternedBytes> existingRef = itsInternedByteArrays.get(digest);
			InternedBytes existingDigest = existingRef == null ? null : existingRef.get();

			if (existingDigest != null) {
				return existingDigest;
			}

			// Only instances placed in the map are flagged; the flag is transient, so a
			// deserialized copy reads false.
			digest.itIsInterned = true;
			itsInternedByteArrays.put(digest, new WeakReference<>(digest));

			return digest;
		}
	}

	public byte[] getBytes() {
		return itsBytes;
	}

	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}

		if (another == null) {
			// NULL_BYTES counts as equal to null.
			return NULL_BYTES == this;
		}

		InternedBytes anotherAD = (InternedBytes) another;
		// hash code check for performance enhancement so that if hash codes are not
		// identical no need for further equality check
		if (itsHashCode != anotherAD.itsHashCode) {
			return false;
		}
		if (!BaseUtil.equals(itsBytes, anotherAD.itsBytes)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return itsHashCode;
	}

	@Override
	public String toString() {
		int hashCode = System.identityHashCode(this);
		return "ByteArrayDigest@" + hashCode + " (hashCode=" + itsHashCode + ") " + itIsInterned;
	}

	private static int hashCode(byte[] bytes) throws APIException {
		// Use the first four bytes of the MD5 digest as the hash code
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] md5Digest = digest.digest(bytes);
			// The four bytes are packed big-endian, so digest bytes 0x12, 0x34, 0x56, 0x78 give
			// 0x12345678; masking with 0xFF stops negative bytes from sign-extending.
			int hashCode = (md5Digest[0] & 0xFF) << 24;
			hashCode |= (md5Digest[1] & 0xFF) << 16;
			hashCode |= (md5Digest[2] & 0xFF) << 8;
			hashCode |= md5Digest[3] & 0xFF;
			return hashCode;
		} catch (NoSuchAlgorithmException e) {
			throw new APIException(e, ApplicationMessages.NO_SUCH_ALGORITHM_EX);
		}
	}

	private static boolean validateHashCode(byte[] bytes, int hashCode) {
		try {
			if (bytes != null) {
				return (hashCode(bytes) == hashCode);
			}
		} catch (APIException e) {
			return false;
		}
		return (hashCode == 0);
	}

}
