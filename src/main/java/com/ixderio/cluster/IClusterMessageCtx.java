package com.ixderio.cluster;

/**
 * Tells an {@link IClusterMessage} where it came from.
 */
public interface IClusterMessageCtx {
    /**
     * True when this machine sent the message.
     */
    public boolean isMine();

    /**
     * The member that sent the message; its toString names it.
     */
    public Object getOrigin();
}
