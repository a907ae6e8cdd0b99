package com.ixderio.settings;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is an HttpServlet that allows to modify the settings of the product in a generic way.
 */
public abstract class SettingsServlet extends HttpServlet
{
    //--------------------------------------------------------------------------------
    // SERVLET
    //--------------------------------------------------------------------------------
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST is handled like GET, so the form posting to itself applies the changes and redraws
        // the page.
        doGet(request, response);
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Security
        if (!(request.isUserInRole("Superuser") || request.isUserInRole("Admin")))
        {
            // Only the Superuser or Admin role may view or change settings; everyone else gets
            // 403.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        doService(request, response);
    }

    protected abstract void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    public String getServletInfo()
    {
        return "Product settings";
    }

    //--------------------------------------------------------------------------------
    // IMPLEMENTATION
    //--------------------------------------------------------------------------------


    /**
     * Generate the contents of the page.
     */
    protected void service(Writer out, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        PostbackContextImpl aContext = new PostbackContextImpl(request);

        // Nodes
        int aNumGroups = Widget.itsGlobalGroups.size();
        // All posted values are applied before rendering, so the page shows the values after the
        // change.
        for (int aGroupIndex = 0; aGroupIndex < aNumGroups; aGroupIndex++)
        {
            Group aGroup = (Group)Widget.itsGlobalGroups.get(aGroupIndex);
            aGroup._setValue(aContext);
        } // for

        // With no action attribute, the form posts back to the same URL.
        out.write("<form method='POST'>");

        // commit button (it is "floating" at the right of the page)
        printApplyButton(out);

        out.write("<table class='tableform' style='width:auto'>");

        // Nodes
        for (int aGroupIndex = 0; aGroupIndex < aNumGroups; aGroupIndex++)
        {
            Group aGroup = (Group)Widget.itsGlobalGroups.get(aGroupIndex);
            aGroup.generate(out);
        } // for
        out.write("</table>");

        out.write("</form>");
    }

    void printApplyButton(Writer out) throws ServletException, IOException
    {
        // The fixed position keeps the apply button visible while scrolling.
        out.write("<div style='width:9em;padding:8px;text-align:center;background-color:white;position:fixed;right:0px;border:1px solid #dddddd;opacity:0.8;filter: alpha(opacity=80)'>");
        out.write("<input type=submit value='Apply Settings'>");
        out.write("</div>");
    }

    void printButton(Writer out, String theLeftValue, String theRightValue, String theCommand, boolean theIsFirst) throws ServletException, IOException
    {
        String aClassPrefix = theIsFirst ? "tableform1" : "tableform2";
        out.write("<tr><td class=");
        out.write(aClassPrefix);
        out.write(">");
        out.write(theLeftValue);
        out.write("</td><td class=");
        out.write(aClassPrefix);
        out.write(">");
        out.write("<input type=button value='");
        out.write(theRightValue);
        // The command becomes a query parameter set to true. Example: "reset" navigates to
        // "?reset=true".
        out.write("' onclick=\"document.location='?");
        out.write(theCommand);
        out.write("=true'\"/>");
        out.write("</td></tr>");
    }
}
