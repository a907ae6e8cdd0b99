package com.ixderio.util;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

/** Holds the scheduler used for periodic tasks.
    <p>
        <b>Caution:</b> Scheduled tasks that run for a long period of time
        can impact other scheduled tasks.
    </p>

*/
public class PeriodicTask {

    /** The scheduler for periodic maintenance tasks.
    */
    public static TaskScheduler maintenance = new TaskScheduler("maintenance");

    /** This method is called to cleanly stop running threads. */
    public static void shutdown() {
        try {
            // An interrupt while stopping the pool is logged and not rethrown, so shutdown()
            // always returns normally.
            maintenance.getThreadPool().stop();
        } catch (InterruptedException ex) {
            Log.log(ApplicationMessages.INTERRUPTED_EX, ex);
        }
    }
}
