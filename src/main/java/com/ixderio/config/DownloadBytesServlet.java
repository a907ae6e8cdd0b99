/*
 * Serves a configuration item's bytes as a file download and builds the relative URLs that request
 * it. generateUrlBase writes the key, the optional query ID and content type, and the file name as
 * query parameters. doGet reads the same parameter names back and loads the item from the design
 * configuration manager. It then writes the bytes that ConfigMgrHtmlGui extracts from the field
 * named by the query ID.
 */
package com.ixderio.config;

import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Shared;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadBytesServlet extends HttpServlet
{
    public DownloadBytesServlet()
    {
        super();
    }

    /**
     * queryId and type are appended only when non-blank, and the queryId value gets a leading dot:
     * key K and query X give keyID=K&queryId=.X. The partial query string is then handed to the
     * two-argument form.
     */
    public static String generateUrlBase(String aKey, String queryID, String aFileName, String aContentType)
    {
        StringBuffer sb = new StringBuffer("keyID=");
        synchronized (sb)
        {
            sb.append(aKey);
            if (!BaseUtil.isBlank(queryID))
            {
                sb.append("&queryId=.").append(queryID);
            }
            if (!BaseUtil.isBlank(aContentType))
            {
                sb.append("&type=").append(aContentType);
            }
            return generateUrlBase(sb.toString(), aFileName);
        }
    }
    
    /**
     * keyAndQueryID must already be a query string. This form adds the servlet path in front and
     * the optional name parameter after it.
     */
    public static String generateUrlBase(String keyAndQueryID, String aFileName)
    {
        StringBuffer sb = new StringBuffer();
        synchronized (sb)
        {
            sb.append("admin/data/downloadbytes.jsrv?");            
            sb.append(keyAndQueryID);
            
            if (!BaseUtil.isBlank(aFileName))
            {
                sb.append("&name=").append( aFileName);
            }
            return sb.toString();
        }
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String keyID = req.getParameter("keyID");
        String fileContentType = req.getParameter("type");
        String fileName = req.getParameter("name");
        String queryID = req.getParameter("queryId");
        
        // A missing type or name falls back to a generic binary type and a fixed file name. A
        // missing key, by contrast, is answered with 404.
        if (BaseUtil.isBlank(fileContentType))
        {
            fileContentType = "application/octet-stream";
        }
        
        if (BaseUtil.isBlank(fileName))
        {
            fileName = "download.bin";
        }
        
        if (BaseUtil.isBlank(keyID))
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        BaseData cfg;
        try
        {
            cfg = Shared.designConfigMgr().get(keyID);
            if (BaseUtil.isBlank(cfg))
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            
            // A Blob requested without a query ID reads its .bytes field, which matches the dotted
            // form generateUrlBase writes.
            if (cfg instanceof Blob && BaseUtil.isBlank(queryID))
            {
                queryID = ".bytes";
            }
        }
        catch (Exception ex)
        {
            // Any lookup failure is logged at debug level and answered with 404, just like a
            // missing item.
            Log.debug(ApplicationMessages.CATALOG, ex);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }            
            
      
        // The headers are set before the body is written, because a servlet response cannot change
        // its headers once output has been committed.
        resp.setContentType(fileContentType);
        resp.setHeader("Content-Disposition", "attachment; filename=" + quoteFileName(fileName));
        resp.setHeader("X-Content-Type-Options", "nosniff");
        

        try
        {
            byte[] data = ConfigMgrHtmlGui.extractBytesFromField(cfg, queryID);
            resp.setContentLength(BaseUtil.length(data));
            resp.getOutputStream().write(data);
        }
        catch (Exception e)
        {
            // Extraction or write failures are rethrown as a ServletException carrying only the
            // message.
            throw new ServletException(e.getMessage());
        }        
    }

    /**
     * Wraps the name in double quotes for the Content-Disposition header. Control characters, DEL,
     * double quotes and backslashes become underscores so they cannot end the quoted value early.
     * For example, x"y.txt is written as x_y.txt inside the quotes.
     */
    private static String quoteFileName(String name)
    {
        StringBuilder sb = new StringBuilder(name.length() + 2);
        sb.append('"');
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '"' || c == '\\')
            {
                sb.append('_');
            }
            else
            {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
