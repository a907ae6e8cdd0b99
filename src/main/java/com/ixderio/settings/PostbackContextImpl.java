/*
 * Adapts a servlet request to the postback context, so settings read posted form fields through
 * getParameter.
 */
package com.ixderio.settings;

import javax.servlet.http.HttpServletRequest;

class PostbackContextImpl  implements IPostbackContext
{
    PostbackContextImpl(HttpServletRequest theRequest)
    { 
        itsRequest = theRequest;
    }
    
    public String getParameter(String theName)
    {
        return itsRequest.getParameter(theName);
    }

    HttpServletRequest itsRequest;
}
