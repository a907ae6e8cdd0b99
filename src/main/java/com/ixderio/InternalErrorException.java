package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

/**
 * An APIException reporting an internal error.
 */
public class InternalErrorException extends APIException {


  /**
   * Constructor for an error condition.
   */
  public InternalErrorException(String detailMsg) {
    // Every instance carries the INTERNAL_ERROR message; only the detail text and the cause vary.
    super(ApplicationMessages.INTERNAL_ERROR, detailMsg);
  }

  /**
   * Constructor for an error condition.
   */
  public InternalErrorException(String detailMsg, Throwable ex) {
    super(ex, ApplicationMessages.INTERNAL_ERROR, detailMsg);
  }
}
