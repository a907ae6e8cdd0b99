/*
 * Serializable record of one cluster member's runtime state. It is built in three ways: for this
 * machine, from a stored ClusterMemberConfig, or as a copy carrying new sync-status values. init
 * fills in the URL and host name after construction and falls back to the local canonical host
 * name. inSync records the sync flag together with the time it was set. toString reports the
 * fields, with elapsed times computed from the stored timestamps.
 */
package com.ixderio.cluster;

import com.ixderio.APIException;
import com.ixderio.Clock;
import com.ixderio.GeneralUtil;
import com.ixderio.ProductInfo;
import com.ixderio.cluster.db.ClusterMemberConfig;
import com.ixderio.license.LicenseManager;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class ClusterMemberInfo implements Serializable {
    private final String itsMemberId;
    private boolean itIsMaster;
    private boolean itIsLicensed;
    private boolean itIsAlive;
    private boolean itIsInSync;
    /**
     * Stays 0 until sync status is set. Both toString methods treat 0 as "no sync information".
     */
    private long itsLastSyncUpdate; // time when inSync was set
    /**
     * Start of the current out-of-sync period. Only the copy constructor sets it, and toString
     * subtracts it from now for out-of-sync members.
     */
    private long itsLastOutOfSyncStart;
    private String itsUrl;
    private String itsHostName;

    /**
     * Describes this machine, which is alive.
     */
    public ClusterMemberInfo(boolean aIsMaster) {
        itsMemberId = ProductInfo.getMemberID();
        itIsMaster = aIsMaster;
        itIsAlive = true;
        // The member counts as licensed only if a license manager exists, holds a license and it
        // has not expired. Otherwise the flag stays false.
        LicenseManager lc = LicenseManager.getLicenseManager();
        if (lc != null) {
            itIsLicensed = lc.hasLicense() && !lc.expired();
        }
    }
    /** Constructor used with member info from the database. */
    public ClusterMemberInfo(ClusterMemberConfig aMember) throws APIException {
        // Only the id, URL and host name come from the record. The alive, master, licensed and
        // sync flags stay false and the timestamps stay 0.
        itsMemberId = aMember.getMemberId();
        itsUrl = aMember.getUrl();
        itsHostName = computeHostName(itsUrl);
    }
    /** Copy-with-update constructor for the sync status. */
    public ClusterMemberInfo(ClusterMemberInfo aBase, 
                             long aLastSyncUpdate, boolean aInSync, long aLastOutOfSyncStart) throws APIException {
        // Every field is copied from aBase except the three sync values, which come from the
        // arguments.
        itsMemberId = aBase.itsMemberId;
        itIsMaster = aBase.itIsMaster;
        itIsLicensed = aBase.itIsLicensed;
        itIsAlive = aBase.itIsAlive;
        itIsInSync = aInSync;
        itsLastSyncUpdate = aLastSyncUpdate;
        itsLastOutOfSyncStart = aLastOutOfSyncStart;
        itsUrl = aBase.itsUrl;
        itsHostName = aBase.itsHostName;
    }
    /**
     * Unlike the database constructor, init replaces a null host name with this machine's
     * canonical host name. That happens when the URL is null, unparsable or has no host.
     */
    public void init(ClusterMemberConfig aMember) throws APIException {
        itsUrl = aMember.getUrl();
        itsHostName = computeHostName(itsUrl);
        if (itsHostName == null) {
            itsHostName = GeneralUtil.getCanonicalHostName();
        }
    }
    public void inSync(boolean aInSync) {
        itIsInSync = aInSync;
        // Records when the flag was set, so getLastUpdate becomes positive and the status reports
        // start showing sync state.
        itsLastSyncUpdate = System.currentTimeMillis();
    }
    public boolean isMaster() {
        return itIsMaster;
    }
    public boolean isLicensed() {
        return itIsLicensed;
    }
    /**
     * Setter despite the is- prefix. It overwrites the licensed flag.
     */
    public void isLicensed(boolean isLicensed) {
        itIsLicensed = isLicensed;
    }
    public boolean isAlive() {
        return itIsAlive;
    }
    public boolean isInSync() {
        return itIsInSync;
    }
    public long getLastUpdate() {
        return itsLastSyncUpdate;
    }
    public long getLastOutOfSyncStart() {
        return itsLastOutOfSyncStart;
    }
    public String getMemberId() {
        return itsMemberId;
    }
    public String getUrl() {
        return itsUrl;
    }
    public String getHostName() {
        return itsHostName;
    }
    public String getKeyID() {
        // Gives the record key "ClusterMemberConfig-" + member id. For member id "m1" that is
        // "ClusterMemberConfig-m1".
        return ClusterMemberConfig.computeKeyID(itsMemberId);
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(itsMemberId);
        if (itIsAlive) {
            sb.append(" alive");
        } else {
            sb.append(" down");
        }
        if (itIsLicensed) {
            sb.append(" licensed");
        }
        if (itIsMaster) {
            sb.append(" master");
        }
        if (itsLastSyncUpdate > 0) {
            long now = System.currentTimeMillis();
            if (itIsInSync) {
                sb.append(" in-sync");
            } else {
                sb.append(" out-of-sync for ");
                sb.append(Clock.millisToString(now-itsLastOutOfSyncStart));
            }
            sb.append("(status last updated ").append(Clock.millisToString(now-itsLastSyncUpdate)).append(" ago)");
        }
        if (itsUrl != null) {
            sb.append(" (url=").append(itsUrl).append(')');
        }
        if (itsHostName != null) {
            sb.append(" (host=").append(itsHostName).append(')');
        }
        return sb.toString();
    }
    
    private static String computeHostName(String aUrl) {
        if (aUrl == null) {
            return null;
        }
        try {
            URI uri = new URI(aUrl);
            return uri.getHost();
        } catch (URISyntaxException ex) {
            return null;
        }
    }
}
