package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.catalog.Message;

/**
 * Qualifies an error regarding a syntax (like a request URI or an XML) that is invalid.
 */
public class SyntaxException extends APIException {
  /**
   * errorOffset is the position in the invalid input, as given by the thrower.
   */
  public SyntaxException( Message message, int errorOffset ) {
    super( message );
    itsErrorOffset = errorOffset;
  }

  public int getErrorOffset() {
    return itsErrorOffset;
  }

  int itsErrorOffset;
}
