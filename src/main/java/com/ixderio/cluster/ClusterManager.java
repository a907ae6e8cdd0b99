/*
 * Abstract entry point for cluster messaging, exposed through one SINGLETON that is built
 * reflectively when the class initializes. The concrete class is a proxy inside a Jetty webapp,
 * unless the schema-validator system property is set; otherwise it is the implementation class.
 * send and getState delegate to sendEx and getStateEx. Any checked or runtime failure from those
 * becomes an APIException with the generic EXCEPTION message.
 */
package com.ixderio.cluster;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;

/**
 * Used to send messages between this machine and the other cluster members.
 */
public abstract class ClusterManager implements IClusterManager {
    /**
     * Set once during class initialization. It stays null if createSingleton could not load or
     * instantiate the chosen class.
     */
    public static final ClusterManager SINGLETON = createSingleton();
    
    public abstract ClusterInfo getClusterInfo() throws APIException;
    public abstract void refreshClusterInfo() throws APIException;
    public abstract void memberInSync(String aMemberId, boolean aInSync);

    public void send(IClusterMessage aMessage) throws APIException {
        try {
            sendEx(aMessage);
        } catch (APIException ex) {
            // Rethrown unchanged so an APIException is not wrapped a second time by the generic
            // handler below.
            throw ex;
        } catch (Exception ex) {
            throw new APIException(ex, ApplicationMessages.EXCEPTION);
        }
    }
    
    public boolean getState(String aStateType, IReceiveStateHandler aHandler) throws APIException {
        try {
            return getStateEx(aStateType, aHandler);
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new APIException(ex, ApplicationMessages.EXCEPTION);
        }
    }
    
    public abstract void setWebappLocation(String aWebappPath);
    public abstract void start() throws APIException;
    public abstract void stop();
    
    /**
     * Broadcasts that a license change has occurred.
     */
    public abstract void broadcastLicenseChange();

    /** Loads the proxy inside a Jetty webapp (unless validating the schema), otherwise the implementation. */
    private static final ClusterManager createSingleton() {
        ClusterManager manager = null;
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        boolean isValidating = Boolean.getBoolean("com.ixderio.schema.validator");
        String className;
        if (ProductInfo.isJettyWebapp() && !isValidating) {
            className = "com.ixderio.cluster.jgroups.ClusterManagerProxy";
        } else {
            className = "com.ixderio.cluster.jgroups.ClusterManagerImpl";
        }
        try {
            // Needs an accessible no-arg constructor. A ClassCastException from a wrong class type
            // is also caught below and only logged.
            manager = (ClusterManager)Class.forName(className).newInstance();
        } catch (Exception ex) {
            Log.log(ApplicationMessages.EXCEPTION, ex);
        }
        return manager;
    }
}
