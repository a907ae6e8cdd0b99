package com.ixderio;

import com.ixderio.catalog.IntegrityMessages;
import com.ixderio.catalog.Message;
import com.ixderio.config.BaseData;

import java.io.PrintStream;

/**
 	APIException for a field validation error.
 	The message arguments are the class name of the validated object, the field name,
 	the BaseData key id and the formatted detail message.
 */
public class APIFieldValidateException extends APIException
	{
	private BaseData itsBaseData;
	private String itsFieldName;

	/**
	 	Creates the exception with the specified catalog message and optional message parameters.
	 	@param host the base data object throwing the field validate exception	
	 */
	public APIFieldValidateException(Object host, String fieldName, Message msg, Object... args)
		{
		if (host instanceof BaseData)
			itsBaseData = (BaseData)host;
		itsFieldName = fieldName;

		itsMessage = IntegrityMessages.ERROR_ON_FIELD;
		itsMessageArgs = new Object[] {
			host.getClass().getName(), fieldName,
			(itsBaseData == null ? "<no key id>" : itsBaseData.getKeyID()),
			msg.formatTextWithId(args) };
		}

	/**
	 	This method is the same as the other constructor, but without the usage of args as otherwise
	 	the compiler might call the other constructor with args==null.
	 */
	public APIFieldValidateException(Object host, String fieldName, Message msg)
		{
		if (host instanceof BaseData)
			itsBaseData = (BaseData)host;
		itsFieldName = fieldName;

		itsMessage = IntegrityMessages.ERROR_ON_FIELD;
		itsMessageArgs = new Object[] {
			host.getClass().getName(), fieldName,
			(itsBaseData == null ? "<no key id>" : itsBaseData.getKeyID()),
			msg.textWithId() };
		}

	/**
	 	Constructs the exception using the specified Throwable and catalog message and optional message parameters.
	 	@param host the base data object throwing the field validate exception	
	 */
	public APIFieldValidateException(Object host, String fieldName, Message msg, Object[] args, Throwable x)
		{
		if (host instanceof BaseData)
			itsBaseData = (BaseData)host;
		itsFieldName = fieldName;

		itsMessage = IntegrityMessages.ERROR_ON_FIELD;
		itsMessageArgs = new Object[] {
			host.getClass().getName(), fieldName, 
			(itsBaseData == null ? "<no key id>" : itsBaseData.getKeyID()),
			msg.formatTextWithId(args) };
		itsNested = x;
		}

	/**
	 	This method is the same as the other constructor, but without the usage of args as otherwise
	 	the compiler might call the other constructor with args==null.
	 */
	public APIFieldValidateException(Object host, String fieldName, Message msg, Throwable x)
		{
		if (host instanceof BaseData)
			itsBaseData = (BaseData)host;
		itsFieldName = fieldName;

		itsMessage = IntegrityMessages.ERROR_ON_FIELD;
		itsMessageArgs = new Object[] {
			host.getClass().getName(), fieldName, 
			(itsBaseData == null ? "<no key id>" : itsBaseData.getKeyID()),
			msg.textWithId() };
		itsNested = x;
		}


	/**
	 	Get the keyid of the basedata object where the exception was thrown.
	 */
	public String getKeyID()
		{
		return itsBaseData == null ? null : itsBaseData.getKeyID();
		}

	/**
	 	Get the field name on which the exception was thrown.
	 */
	public String getFieldName()
		{
		return itsFieldName;
		}

	/**
	 	Overridden to print the BaseData key id and the field name,
	 	then to call the superclass.
	 */
	@Override
	public void printStackTrace(PrintStream ps)
		{
		if (itsBaseData != null && itsBaseData.getKeyID() != null)
			ps.println("Key ID of BaseData at the origin of the exception: " + itsBaseData.getKeyID());
		ps.println("Field name at the origin of the exception: " + itsFieldName);

		super.printStackTrace(ps);
		}
	} // end of class
