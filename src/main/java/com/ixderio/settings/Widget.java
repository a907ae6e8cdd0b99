/*
 * Base for named page elements: each widget joins its parent group or, with no parent, becomes a
 * global group, and form field IDs come from a shared counter.
 */
package com.ixderio.settings;

import java.util.ArrayList;
import java.util.List;

abstract public class Widget
{
    protected Widget(Group theParent, String theName)
    {
        if (theName == null)
        {
            throw new NullPointerException();
        }

        if (theParent == null)
        {
            itsGlobalGroups.add((Group)this);
        }
        else
        {
            theParent.addChild(this);
        }

        itsName = theName;
    }

    abstract void _setValue(IPostbackContext thePostbackContext);

    protected static synchronized int getNextID()
    {
        // Synchronized so concurrent callers never share an ID; IDs start at 0 and rise by one per
        // call.
        return itsNextID++;
    }

    public String getName()
    {
        return itsName;
    }

    /**
     * This is the container of all the global groups.
     */
    static List<Group> itsGlobalGroups = new ArrayList();

    /**
     * The global ID generator.
     */
    private static int itsNextID;

    //-------------------------------
    private String itsName;
}
