package com.ixderio.io;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes object graphs (Java serialization) to a DataOutputStream; ObjectDeserializer reads them
 * back.
 */
public class ObjectSerializer
{
	private final DataOutputStream itsOutput;

	public ObjectSerializer(DataOutputStream theOutput)
	{
		itsOutput = theOutput;
	}

	/**
	 * Writes theObject and flushes, leaving the stream open.
	 */
	public void writeObject(Object theObject) throws IOException
	{
		ObjectOutputStream aOut = new ObjectOutputStream(itsOutput);
		aOut.writeObject(theObject);
		aOut.flush();
	}
}
