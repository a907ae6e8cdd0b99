package com.ixderio.cluster;

import java.io.OutputStream;

/**
 * Writes a state of one type for a member that asks for it.
 */
public interface ISendStateHandler {
    public void send(OutputStream aOut) throws Exception;
}
