package com.ixderio;

/**
 * Remote task exposing version, details and host names. Each call may throw APIException.
 */
public interface IProductInfoTask
	extends ITask
{
	public ProductVersion getVersion() throws APIException;
	public String getDetails() throws APIException;
	/** The details, with the nslookup of every address and the hardware when theLongDescFlag. */
	public String getFullDetails(boolean theLongDescFlag) throws APIException;
	public VectorOfString getAllHostNames() throws APIException;
}
