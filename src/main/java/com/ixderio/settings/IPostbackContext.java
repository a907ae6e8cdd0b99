package com.ixderio.settings;

/**
 * Get value for a named parameter in HTML postback.
 * 
 */
public interface IPostbackContext
{
    /**
     * Get parameter from postback.
     * 
     * @param theName name of parameter
     * @return named result value
     */
    String getParameter(String theName);
}
