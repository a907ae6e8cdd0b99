/*
 * Serves the diagnostics page as HTML: the inherited service method writes the page body, and this
 * method only sets the response type and wraps that body in opening and closing html and body
 * tags.
 */
package com.ixderio.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ixderio.APIException;
import com.ixderio.Features;

/**
 * The diagnostics page.
 */
public class FeaturesServlet extends Features.Servlet
{
	protected void doService(HttpServletRequest request, HttpServletResponse response) throws APIException, IOException, ServletException
	{
		// The content type and charset are set before getWriter, because the writer takes its
		// encoding when it is obtained.
		response.setContentType("text/html; charset=UTF-8");
		Writer out = response.getWriter();
		out.write("<html><body>\n");
		service(out, request, response);
		out.write("</body></html>\n");
	}
}
