package com.ixderio.cluster;

import java.io.InputStream;

/**
 * Receives a state sent by the master's {@link ISendStateHandler} of the same state type.
 */
public interface IReceiveStateHandler {
    /**
     * Reads the state; an empty stream means the master had nothing to send.
     */
    public void accept(InputStream aIn) throws Exception;
}
