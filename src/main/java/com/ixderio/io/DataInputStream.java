package com.ixderio.io;

import java.io.InputStream;

/**
 * Binary input of primitive values, the stream ObjectDeserializer reads from.
 */
public class DataInputStream extends java.io.DataInputStream
{
	public DataInputStream(InputStream theInput)
	{
		super(theInput);
	}
}
