/*
 * Routes HTTP requests to ConfigMgrHtmlGui.service, passing true for POST and false for GET, so
 * one handler serves both methods; the servlet keeps no state of its own.
 */
package com.ixderio.config;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet extends HttpServlet {

	public void doPost(HttpServletRequest aReq, HttpServletResponse aRes) throws ServletException, IOException {
		ConfigMgrHtmlGui.service(aReq, aRes, true);
	}

	public void doGet(HttpServletRequest aReq, HttpServletResponse aRes) throws ServletException, IOException {
		ConfigMgrHtmlGui.service(aReq, aRes, false);
	}

	public String getServletInfo() {
		return "ConfigMgr HTML GUI";
	}

}
