package com.ixderio.cluster;

import java.io.InputStream;

/**
 * Receives a state sent by the master's {@link ISendStateHandler} of the same state type.
 */
public interface IReceiveStateHandler {
    /**
     * Reads the state; when the master could not send it, reading the stream throws.
     */
    public void accept(InputStream aIn) throws Exception;
}
