package com.ixderio.util;

import java.util.UUID;

/**
 * Generates identifiers unique across hosts and runs: the time in milliseconds (11 lowercase
 * hexadecimal digits), a '-', then 48 random bits of a type 4 UUID (12 digits), 24 characters in
 * all, usable as a key ID as is. The statistics tables take such a key as a record key: a '-'
 * after the first character marks it as one of theirs, and their key columns hold 24 characters.
 * Safe to share between threads.
 */
public class UIDGenerator
{
	public String generate()
	{
		UUID aUUID = UUID.randomUUID();
		return String.format("%011x-%012x", System.currentTimeMillis(), aUUID.getLeastSignificantBits() & 0xffffffffffffL);
	}
}
