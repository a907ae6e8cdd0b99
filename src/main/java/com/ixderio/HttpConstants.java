/*
 * Shared names for HTTP headers, proxy settings, content types and the default charset.
 */
package com.ixderio;

public interface HttpConstants
{
	/**
	 * Interface fields are implicitly public static final, even where final is not written.
	 */
	public static String	HOST = "Host";
	public static String	ACCEPT = "Accept";
	public static String	ACCEPT_ENCODING = "Accept-Encoding";
	public static String	CONNECTION = "Connection";
	public static String	AUTHORIZATION = "Authorization";
	/**
	 * The lowercase form, "authorization", is computed once when the interface is initialised.
	 */
	public static String	AUTHORIZATION_LC = AUTHORIZATION.toLowerCase();
	public static String	SOAP_ACTION = "SOAPAction";
	public static String	CONTENT_TYPE = "Content-Type";
	public static String	CONTENT_LENGTH = "Content-Length";
	public static String	CONTENT_ENCODING = "Content-Encoding";
	public static String	TRANSFER_ENCODING = "Transfer-Encoding";
    public static String    WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * These four are setting keys rather than header names; PROXY_AUTH is the header.
     */
    public static String    PROXY_HOST = "proxyHost";
    public static String    PROXY_PORT = "proxyPort";
    public static String    PROXY_USER = "proxyUser";
    public static String    PROXY_PWD = "proxyPassword";
    public static String    PROXY_AUTH = "Proxy-Authorization";

	public static String	USER_AGENT = "User-Agent";
	public static String	REFERER = "Referer";
	public static String	LOCATION = "Location";

	public static String	CHUNKED = "chunked";

	public static String	COOKIE = "Cookie";
	public static String	COOKIE2 = "Cookie2";

	public static String	SET_COOKIE = "Set-Cookie";
	public static String	SET_COOKIE2 = "Set-Cookie2";

	public static String	FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static String	LEAVE_URL_INTACT = "@@@"; // Do not change to other path
	public static String	SOAP_API_SUFFIX = ".aapi";	

	/**
	 * ISO-8859-1 is the HTTP/1.1 default charset for text bodies that name none.
	 */
	public static String	DEFAULT_CHARSET = "ISO-8859-1";
}
