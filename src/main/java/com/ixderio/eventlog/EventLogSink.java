package com.ixderio.eventlog;

import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/** EventLogSink is a log sink that writes messages to the event log.
*   <P>It formats the message as an event entry and hands it to EventLog.
*/
public class EventLogSink implements ILogSink, EventLogConstants
{
    /**
     * Cache of the last formatted date and its epoch second. log is synchronized, which also
     * limits the shared SimpleDateFormat to one thread at a time.
     */
    private String itsLastDate;
    private long itsSeconds;
    private SimpleDateFormat itsFormatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");

	public EventLogSink()
	{
		itsLastDate = "";
		itsSeconds = 0;
	}

    /** This is the log sink signature.
    *   <P>Notice that we use try/catch to avoid propogating exceptions
    *   into the logger. Otherwise we can have endless recursive logging
    *   if one of the log handlers has a problem.
    */
    public synchronized void log (ILogContext context)
	{
	    // It's expensive to convert times. Drop it back to seconds and only
	    // do the conversion once a second.
		long seconds = context.getTime() / 1000;
		// Times within the same second reuse the cached text. For example, 1,700,000,000,123 ms
		// and 1,700,000,000,900 ms both map to second 1,700,000,000.
		if (itsSeconds != seconds)
		{
		    itsSeconds = seconds;
            itsLastDate = itsFormatter.format (new Date (context.getTime()));
	    }
		String date = itsLastDate;

		EventLog log = EventLog.instance();

        // Build the event message
        StringBuilder buf = new StringBuilder (1024);

        // Entry start tag
        buf.append("<event>").append('\n').append("  ");

        // Date
        buf.append(EventLogField.DATE.getStartTag());
        buf.append(date);
        buf.append(EventLogField.DATE.getEndTag());

        // Log Level
        buf.append(EventLogField.SEVERITY.getStartTag());
        buf.append(Log.getLevelString (context.getLevel()));
        buf.append(EventLogField.SEVERITY.getEndTag());

        // Request ID
        buf.append(EventLogField.REQID.getStartTag());
        // A null request ID still writes the empty element, so the field order stays fixed.
        if (context.getRequestID() != null)
            buf.append(context.getRequestID());
        buf.append(EventLogField.REQID.getEndTag());

        // Thread name/id
        buf.append(EventLogField.THREAD.getStartTag());
        buf.append(context.getThreadName());
        buf.append(EventLogField.THREAD.getEndTag());

        // User
        buf.append(EventLogField.USER.getStartTag());
        buf.append(context.getUserInfo());
        buf.append(EventLogField.USER.getEndTag());

        // Run ID
        buf.append(EventLogField.RUNID.getStartTag());
        buf.append(EventLog.getRunID());
        buf.append(EventLogField.RUNID.getEndTag());

        // Subsystem
        buf.append(EventLogField.SUBSYS.getStartTag());
        buf.append(context.getSubSystem());
        buf.append(EventLogField.SUBSYS.getEndTag());

        // Message ID
        if (! BaseUtil.isBlank (context.getMessageID()))
        {
            // The message ID element is written only when the ID is not blank.
            buf.append(EventLogField.MSGID.getStartTag());
            buf.append(context.getMessageID());
            buf.append(EventLogField.MSGID.getEndTag());
        }


        // Keywords
        Map keywords = context.getKeywords();
        if (keywords != null)
        {
            for (Iterator iter = keywords.entrySet().iterator();iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // Keyword keys must be EventLogField values; each entry becomes its own element.
                EventLogField type = (EventLogField) entry.getKey();
                buf.append (type.getStartTag()).append (entry.getValue()).append (type.getEndTag());
            }
        }

        buf.append('\n').append("  ");

        // Message
        buf.append(EventLogField.MSG.getStartTag());
        String message = context.getMessage();
        int maxBytes = log.getMaxMessageSizeBytes();
        // The check counts characters. A 300-character message with a limit of 256 keeps 256
        // characters and reports 44 truncated. Escaping happens after the cut, so the escaped text
        // can be longer than the limit.
        if (message.length() > maxBytes)
        {
            int truncated = message.length() - maxBytes;
            buf.append (Util.xmlEscape (message.substring (0, maxBytes)));
            buf.append (EventlogMessages.MESSAGE_TRUNCATED.formatText (new Object[] {
                new Integer (truncated)
                }));
        }
        else
            buf.append (Util.xmlEscape (message));
        buf.append(EventLogField.MSG.getEndTag());

        buf.append('\n');

        // Entry end tag
        buf.append("</event>").append('\n');

        // Only the hand-off to EventLog is inside the try; building the entry above is not.
        try
        {
            log.log (context, buf.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace (System.err);
        }
	}
}
