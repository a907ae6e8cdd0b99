package com.ixderio.cluster;

import java.io.Serializable;

/**
 * A message sent to every member of the cluster, this machine included. Each member executes its
 * own copy, so the message is serialized and must keep its state in serializable fields.
 */
public interface IClusterMessage extends Serializable {
    /**
     * Runs the message on the receiving member.
     */
    public void execute(IClusterMessageCtx aCtx) throws Exception;
}
