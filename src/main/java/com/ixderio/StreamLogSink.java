package com.ixderio;

import com.ixderio.eventlog.ILogSink;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Logs all messages sent to the log to a specified {@link PrintStream}.
 * By default messages are sent to <code>System.out</code>
 */
public class StreamLogSink implements ILogSink {
    private String itsLastDate = new String();

    private long itsSeconds = 0;

    private SimpleDateFormat itsFormatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

    private PrintStream itsStream;

    /**
     * This will send all logged messages to System.out
     */
    public StreamLogSink() {
        this(System.out);
    }

    /**
     * This will send all logged messages to the specified {@link OutputStream}
     * @param inOs the stream to write to
     */
    public StreamLogSink(OutputStream inOs) {
        this(new PrintStream(inOs));
    }

    /**
     * This will send all logged messages to the specified {@link PrintStream}
     * @param inOs the stream to write to
     */
    public StreamLogSink(PrintStream inOs) {
        itsStream = inOs;
    }

    public void log(ILogContext context) {
        PrintStream stream = itsStream;

        long corrTime = context.getTime();
        // The cache key is whole seconds, so the date string is reformatted only when the second
        // changes. For example, times 1500 and 1999 both give second 1 and reuse one string.
        long seconds = corrTime / 1000;

        String logTime;

        synchronized (itsFormatter) {
            if (itsSeconds != seconds) {
                itsSeconds = seconds;

                itsLastDate = itsFormatter.format(new Date(corrTime));
            }

            logTime = itsLastDate;
        }

        int level = context.getLevel();
        boolean first;

        // Locking the stream keeps the header line and message line of one entry together when
        // several threads or sinks share the stream.
        synchronized (stream) {
            stream.print("::: ");
            stream.print(logTime);
            stream.print(' ');
            stream.print(context.getSubSystem());
            stream.print(' ');
            stream.print(Log.getLevelString(level));

            Map<?, ?> keywords = context.getKeywords();
            // A null or empty keyword map prints no Keywords section. Otherwise entries print as
            // key=value, separated by spaces, inside brackets.
            if (keywords != null && !keywords.isEmpty()) {
                first = true;
                stream.print(" Keywords=[");

                for (Map.Entry<?, ?> entry : keywords.entrySet()) {
                    if (!first)
                        stream.print(' ');
                    else
                        first = false;

                    stream.print(entry.getKey());
                    stream.print('=');
                    stream.print(entry.getValue());
                }

                stream.print(']');
            }

            stream.print(' ');
            stream.print(context.getRequestID());
            stream.print(" (");
            stream.print(context.getUserInfo());
            stream.print(") ");
            stream.print(context.getThreadName());

            stream.println();
            stream.println(context.getMessage());
            // Each entry is flushed immediately, so output is not held back in a buffer.
            stream.flush();
        }
    }
}
