package com.ixderio;

/**
 * Remote task exposing version, details and host names. Each call may throw APIException.
 */
public interface IProductInfoTask
	extends ITask
{
	public ProductVersion getVersion() throws APIException;
	public String getDetails() throws APIException;
	public VectorOfString getAllHostNames() throws APIException;
}
