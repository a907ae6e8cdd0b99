/*
 * Base class for the configuration manager's HTML pages served through a servlet. The static
 * service picks one page object per HTTP session, then lets it write the response. The object is a
 * classic one, or an edit one when the edit parameter is present, and each is created on first use
 * and kept as a session attribute. Static helpers format packed rights bits as letters and extract
 * a field's bytes.
 */
package com.ixderio.config;

import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

abstract public class ConfigMgrHtmlGui implements Serializable
{

	public abstract void service(Writer body, Map<?,?> parms, boolean readOnly) throws IOException;
	
	public static void service(HttpServletRequest request, HttpServletResponse response, boolean readOnly) throws IOException
	{
		ConfigMgrHtmlGui gui;
		HttpSession session = request.getSession(true);

		// Lookup and creation happen under the session lock, so two requests of one session share
		// one page object; rendering below runs outside the lock.
		synchronized (session)
		{
			if (request.getParameter(PARAM_EDIT) == null)
			{
				gui = (ConfigMgrHtmlGui)session.getAttribute("configMgr");
				
				if (gui == null)
				{
					session.setAttribute("configMgr", gui = new ConfigMgrHtmlGuiClassic());
				}
			}
			else
			{
				gui = (ConfigMgrHtmlGui)session.getAttribute("configMgrEdit");
				
				if (gui == null)
				{
					session.setAttribute("configMgrEdit", gui = new ConfigMgrHtmlGuiEdit());
				}
			}
		}

			// The content type is set before getWriter so that the writer encodes in UTF-8.
			response.setContentType("text/html; charset=UTF-8");
			gui.service(response.getWriter(), request.getParameterMap(), readOnly);
	}

	protected static void decodeAllRights(StringBuffer aOut, int aRights)
	{
		// Rights are packed as three 4-bit groups: bits 8-11 for owner, 4-7 for group and 0-3 for
		// all. For example, 0x0F4 gives "Owner:---- Group:CDRW All:---W".
		decodeRights(aOut, "Owner", (aRights >> 8) & 0xf);
		aOut.append(' ');
		decodeRights(aOut, "Group", (aRights >> 4) & 0xf);
		aOut.append(' ');
		decodeRights(aOut, "All", (aRights) & 0xf);
	}

	private static void decodeRights(StringBuffer aOut, String aName, int aRight)
	{
		aOut.append(aName).append(':');

		// Letters are printed in the order C, D, R, W from bits 1, 2, 8, 4, so the display order
		// differs from the bit order.
		if ((aRight & 0x01) == 0x01)
		{
			aOut.append('C');
		}
		else
		{
			aOut.append('-');
		}

		if ((aRight & 0x02) == 0x02)
		{
			aOut.append('D');
		}
		else
		{
			aOut.append('-');
		}

		if ((aRight & 0x08) == 0x08)
		{
			aOut.append('R');
		}
		else
		{
			aOut.append('-');
		}

		if ((aRight & 0x04) == 0x04)
		{
			aOut.append('W');
		}
		else
		{
			aOut.append('-');
		}
	}
	
	public static byte[] extractBytesFromField(BaseData aBD, String aField) throws Exception
	{
        ChunkByteArrayOutputStream lBOS = new ChunkByteArrayOutputStream();
        OutputStreamWriter lOSW = new OutputStreamWriter(lBOS);
        
		byte[] aBytes = Utils.getBytes(lOSW, aBD, aField);
		// A null return means getBytes wrote the value into the writer instead. Flushing moves the
		// buffered characters into the byte stream before it is read.
		if (aBytes == null)
		{
			lOSW.flush();
			return lBOS.toByteArray();
		}
		else
		{
			return aBytes;
		}
	}
	
	/**
	 * The script function that the download links call: the pages are at &lt;context&gt;/admin/data/,
	 * and contextUrl makes a URL relative to &lt;context&gt;/.
	 */
	protected static final String CONTEXT_URL_SCRIPT = "function contextUrl(url)\n{\n\treturn '../../' + url;\n}\n";

	/**
	 * This is true only when the named system property equals "true", ignoring case, and it is
	 * read once when the class loads.
	 */
	protected static final boolean itAllowsImpersonate = Boolean.getBoolean("com.ixderio.config.htmlgui.impersonate");
	public static final String LINK_GET = "l_get";
	public static final String PARAM_EDIT = "edit";
}
