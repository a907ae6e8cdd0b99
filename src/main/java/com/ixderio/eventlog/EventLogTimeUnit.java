/*
 * Defines the two interval units, DAY and MONTH, used by split and archive periods as instances of
 * the shared Enum base; lookups hand this class and a string ID to the base's fromValue or
 * fromString.
 */
package com.ixderio.eventlog;

/**
*   EventLogTimeUnit is an enumeration of the units of time for
*   log intervals.
*/
public class EventLogTimeUnit extends com.ixderio.Enum
{
    public static final String _DAY = "DAY";
    public static final String _MONTH = "MONTH";

    public static final EventLogTimeUnit DAY = new EventLogTimeUnit (_DAY);
    public static final EventLogTimeUnit MONTH = new EventLogTimeUnit (_MONTH);


    protected EventLogTimeUnit (String anID)
    {
        super (anID);
    }

	public static EventLogTimeUnit fromValue (String anID)
	{
	    return fromValue (EventLogTimeUnit.class, anID);
	}
	public static EventLogTimeUnit fromString (String anID)
	{
	    return fromString (EventLogTimeUnit.class, anID);
	}
}
