package com.ixderio.soapstation.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Stand-in for the HTTP connection of the vendor's SOAP product, which can't be had: the
 * implementation that com.ixderio.net.HttpUrlConnection loads by this name. It hands every call
 * the program makes to a connection of the JDK; the snoop and in/out grouping switches do nothing.
 */
public class HttpUrlConnection extends com.ixderio.net.HttpUrlConnection
{
	private HttpURLConnection itsConnection;

	private final int itsReadTimeout;

	public HttpUrlConnection(URL theUrl, int theConnectTimeout, int theReadTimeout) throws IOException
	{
		super(theUrl);
		itsReadTimeout = theReadTimeout;
		open(Proxy.NO_PROXY);
		setConnectTimeout(theConnectTimeout);
	}

	private void open(Proxy theProxy) throws IOException
	{
		itsConnection = (HttpURLConnection) url.openConnection(theProxy);
		itsConnection.setReadTimeout(itsReadTimeout);
		// the body is binary; without a type the JDK would send it as a form, which the server parses
		itsConnection.setRequestProperty("Content-Type", "application/octet-stream");
	}

	@Override
	public void setConnectTimeout(int theTimeout)
	{
		itsConnection.setConnectTimeout(theTimeout);
	}

	@Override
	public void setSoTimeout(int theTimeout)
	{
		itsConnection.setReadTimeout(theTimeout);
	}

	@Override
	public void setSnoops(boolean theSnoops)
	{
	}

	@Override
	public void setGroupsInOut(boolean theGroupsInOut)
	{
	}

	@Override
	public void setProxy(String theHost, int thePort)
	{
		try
		{
			open(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(theHost, thePort)));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setRequestProperty(String theKey, String theValue)
	{
		// the JDK sends the body chunked only when asked this way
		if ("Transfer-Encoding".equalsIgnoreCase(theKey) && "chunked".equalsIgnoreCase(theValue))
			itsConnection.setChunkedStreamingMode(0);
		else
			itsConnection.setRequestProperty(theKey, theValue);
	}

	@Override
	public void setDoOutput(boolean theDoOutput)
	{
		itsConnection.setDoOutput(theDoOutput);
	}

	@Override
	public void connect() throws IOException
	{
		itsConnection.connect();
	}

	@Override
	public void disconnect()
	{
		itsConnection.disconnect();
	}

	@Override
	public boolean usingProxy()
	{
		return itsConnection.usingProxy();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return itsConnection.getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return itsConnection.getInputStream();
	}

	@Override
	public int getResponseCode() throws IOException
	{
		return itsConnection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException
	{
		return itsConnection.getResponseMessage();
	}

	@Override
	public int getContentLength()
	{
		return itsConnection.getContentLength();
	}

	@Override
	public String getHeaderField(String theName)
	{
		return itsConnection.getHeaderField(theName);
	}
}
