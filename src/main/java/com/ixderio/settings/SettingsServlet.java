/*
 * Base servlet for an admin page that shows every global settings group as an HTML form and
 * applies submitted changes. GET and POST both go through doGet, which lets only users in the
 * Superuser or Admin role through to the subclass's doService. service then compares the posted
 * per-session token, hands the request to each global group so its settings can read their posted
 * fields, and renders the form with the token, an apply button and each group's widgets.
 * Widget.itsGlobalGroups is the shared list that both passes walk.
 */
package com.ixderio.settings;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is an HttpServlet that allows to modify the settings of the product in a generic way.
 */
public abstract class SettingsServlet extends HttpServlet
{
    /**
     * One shared generator produces the tokens for all sessions.
     */
    private static final SecureRandom itsRandom = new SecureRandom();
    public static final String TOKEN_PARAM = "settingsToken";

    /**
     * The session's token, which the admin pages' own forms carry so that a change is applied
     * only when it comes from them.
     */
    public static String getToken(HttpServletRequest request)
    {
        HttpSession aSession = request.getSession();
        String aToken = (String)aSession.getAttribute(TOKEN_PARAM);
        // The token is made once per session on first use and reused on later requests; getSession
        // creates the session if there is none yet.
        if (aToken == null)
        {
            byte[] aBytes = new byte[16];
            itsRandom.nextBytes(aBytes);
            // Signum 1 makes the 128 random bits a non-negative number, and its hex form drops
            // leading zeros, so the token has at most 32 characters.
            aToken = new BigInteger(1, aBytes).toString(16);
            aSession.setAttribute(TOKEN_PARAM, aToken);
        }
        return aToken;
    }

    //--------------------------------------------------------------------------------
    // SERVLET
    //--------------------------------------------------------------------------------
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST goes through doGet so the role check below covers form submissions too.
        doGet(request, response);
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Security
        if (!(request.isUserInRole("Superuser") || request.isUserInRole("Admin")))
        {
            // Users in neither role get a 403 and doService is never reached.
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
        // Fetched before the comparison so the session has a token both to check against and to
        // write into the form below.
        String aToken = getToken(request);

        // Nodes
        int aNumGroups = Widget.itsGlobalGroups.size();
        // Posted values carrying the session token are applied before rendering, so the page
        // shows the values after the change.
        if (aToken.equals(request.getParameter(TOKEN_PARAM)))
        {
            // A missing or different token leaves every value untouched; a plain GET, whose
            // parameter is null, only renders the page.
            for (int aGroupIndex = 0; aGroupIndex < aNumGroups; aGroupIndex++)
            {
                Group aGroup = Widget.itsGlobalGroups.get(aGroupIndex);
                // Settings read their posted old and new fields from this context by their
                // feature_ IDs.
                aGroup._setValue(aContext);
            } // for
        }

        out.write("<form method='POST'>");
        // Echoing the token lets the next submit of this form pass the check above.
        out.write("<input type=hidden name='" + TOKEN_PARAM + "' value='" + aToken + "'>");

        // commit button (it is "floating" at the right of the page)
        printApplyButton(out);

        out.write("<table class='tableform' style='width:auto'>");

        // Nodes
        for (int aGroupIndex = 0; aGroupIndex < aNumGroups; aGroupIndex++)
        {
            Group aGroup = Widget.itsGlobalGroups.get(aGroupIndex);
            // Groups render in list order, which is the order in which they were created without a
            // parent.
            aGroup.generate(out);
        } // for
        out.write("</table>");

        out.write("</form>");
    }

    /**
     * The fixed position keeps the submit button visible at the right edge while the page scrolls.
     */
    void printApplyButton(Writer out) throws ServletException, IOException
    {
        out.write("<div style='width:9em;padding:8px;text-align:center;background-color:white;position:fixed;right:0px;border:1px solid #dddddd;opacity:0.8;filter: alpha(opacity=80)'>");
        out.write("<input type=submit value='Apply Settings'>");
        out.write("</div>");
    }

    /**
     * Writes a two-cell table row whose button navigates to ?command=true; theIsFirst picks the
     * tableform1 or tableform2 cell class.
     */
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
        out.write("' onclick=\"document.location='?");
        out.write(theCommand);
        out.write("=true'\"/>");
        out.write("</td></tr>");
    }
}
