package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.io.IOException;

/**
  An APIException representing an IOException. The message argument is the
  IOException message, or its class name when the message is blank.
*/  
public class APIIOException extends APIException
  {
  /** Creates an APIIOException from the specified nested exception. */
  public APIIOException(IOException ex)
      {
      init(ex);  
      }
	
  /* Initialize the specified IOException as APIException. */
  private void init(Exception ex)
      {  
      itsMessage =  ApplicationMessages._IO_EX;
      String message = fetchMessage(ex);
      itsMessageArgs = new Object[] { message };
      itsNested = ex;
      }
  
  /** Convenience method to log an IOException. */
  public static void log(IOException ex)
      { Log.log(ApplicationMessages._IO_EX, new Object[] { fetchMessage(ex) }, ex); }
  
  private static String fetchMessage(Exception ex)
        	{
        	String result = BaseUtil.getMessage(ex);
        	
        	if (BaseUtil.isBlank(result))
        		result = ex.getClass().getName();
        	return result;
        	}
  }
