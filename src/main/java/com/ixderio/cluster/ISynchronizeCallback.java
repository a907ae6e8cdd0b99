package com.ixderio.cluster;

/**
 * Called when this member must synchronize itself with the master, e.g. after it rejoins the
 * cluster.
 */
public interface ISynchronizeCallback {
    public void handle(Event aEvent) throws Exception;

    /**
     * Describes why the synchronization is asked for.
     */
    public static class Event {
        private final String itsReason;

        public Event(String aReason) {
            itsReason = aReason;
        }

        @Override
        public String toString() {
            return itsReason;
        }
    }
}
