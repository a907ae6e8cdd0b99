package com.ixderio.io;

import java.io.OutputStream;

/**
 * Binary output of primitive values, the stream ObjectSerializer writes to.
 */
public class DataOutputStream extends java.io.DataOutputStream
{
	public DataOutputStream(OutputStream theOutput)
	{
		super(theOutput);
	}
}
