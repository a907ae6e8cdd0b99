package com.ixderio.cluster;

/**
 * Sends messages to the members of the cluster and transfers states between them.
 */
public interface IClusterManager {
    /**
     * True when this machine is a member of a configured cluster.
     */
    public boolean isClustered();

    /**
     * True when this machine is the master, or when it is not clustered.
     */
    public boolean isMaster();

    /**
     * Sends the message to every member, this machine included.
     */
    public void sendEx(IClusterMessage aMessage) throws Exception;

    /**
     * Asks the master for the state of the given type; the handler receives it on another thread.
     * @return false if no master can be asked
     */
    public boolean getStateEx(String aStateType, IReceiveStateHandler aHandler) throws Exception;

    /**
     * Registers a callback run when this member must synchronize with the master.
     */
    public void register(ISynchronizeCallback aCallback);

    /**
     * Registers the handler that writes the state of the given type for other members.
     */
    public void registerStateHandler(String aStateType, ISendStateHandler aHandler);
}
