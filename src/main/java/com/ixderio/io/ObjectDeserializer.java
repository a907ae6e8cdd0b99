package com.ixderio.io;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads object graphs written by ObjectSerializer from a DataInputStream.
 */
public class ObjectDeserializer
{
	private final DataInputStream itsInput;

	public ObjectDeserializer(DataInputStream theInput)
	{
		itsInput = theInput;
	}

	/**
	 * @throws IOException also when a class of the graph cannot be found.
	 */
	public Object readObject() throws IOException
	{
		try
		{
			return new ObjectInputStream(itsInput).readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}
}
