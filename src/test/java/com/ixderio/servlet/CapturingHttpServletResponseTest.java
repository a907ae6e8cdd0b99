/*
 * Wraps a proxy response that answers only getOutputStream and getCharacterEncoding, returning
 * null for every other method, and writes a non-ASCII word through the wrapper's writer. The
 * wrapper's captured text must end with two newlines followed by the word, and the bytes that
 * reach the underlying stream must decode as UTF-8 to the same word.
 */
package com.ixderio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The response that a capturing wrapper records.
 */
public class CapturingHttpServletResponseTest
{
	@Test
	public void theBodyWrittenThroughTheWriterIsCapturedAndSent() throws Exception
	{
		final ByteArrayOutputStream aSent = new ByteArrayOutputStream();
		final ServletOutputStream anOut = new ServletOutputStream()
		{
			public void write(int b) { aSent.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener listener) { }
		};
		// A dynamic proxy supplies the response interface without a servlet container.
		HttpServletResponse aResponse = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) ->
				method.getName().equals("getOutputStream") ? anOut
				: method.getName().equals("getCharacterEncoding") ? "UTF-8" : null);
		CapturingHttpServletResponse aCapture = new CapturingHttpServletResponse(aResponse);
		aCapture.getWriter().write("caf\u00e9");
		assertTrue(aCapture.toString(), aCapture.toString().endsWith("\n\ncaf\u00e9"));
		assertEquals("caf\u00e9", aSent.toString("UTF-8"));
	}
}
