/*
 * Serves the product settings page as HTML: the inherited service method writes the body, and this
 * method sets the response type and wraps it in html and body tags.
 */
package com.ixderio.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ixderio.settings.SettingsServlet;

/**
 * The product settings page.
 */
public class ProductSettingsServlet extends SettingsServlet
{
	protected void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The charset is set before getWriter, since the writer takes its encoding when it is
		// obtained.
		response.setContentType("text/html; charset=UTF-8");
		Writer out = response.getWriter();
		out.write("<html><body>\n");
		service(out, request, response);
		out.write("</body></html>\n");
	}
}
