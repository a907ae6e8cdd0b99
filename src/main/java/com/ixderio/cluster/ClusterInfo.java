/*
 * Holds a snapshot array of cluster member states and renders it as a multi-line status report.
 * Each member gives one line with its index, URL, member id, liveness, role, license and sync
 * state. A null array yields a fixed message instead of an empty report.
 */
package com.ixderio.cluster;

import com.ixderio.BaseUtil;
import com.ixderio.Clock;
import com.ixderio.ProductInfo;

public class ClusterInfo {
    private final ClusterMemberInfo[] itsMembers;
    
    /**
     * Stores the caller's array as given. getMembers returns that same array, so changes to its
     * elements show up here.
     */
    public ClusterInfo(ClusterMemberInfo[] aMembers) {
        itsMembers = aMembers;
    }

    public ClusterMemberInfo[] getMembers() {
        return itsMembers;
    }
    
    @Override
    public String toString() {
        ClusterMemberInfo[] members = itsMembers;
        if (members == null) {
            return "No cluster configured.";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < members.length; ++i) {
            ClusterMemberInfo member = members[i];
            String memberId = member.getMemberId();
            // A line starts like "[0] <url> <memberId>", then gets the bracketed flags appended
            // below.
            sb.append('[').append(i).append("] ").append(member.getUrl());
            sb.append(' ').append(memberId);
            if (member.isAlive()) {
                sb.append(" (alive)");
            } else {
                sb.append(" (down)");
            }
            if (member.isMaster()) {
                sb.append(" (master)");
            } else {
                sb.append(" (slave)");
            }
            if (member.isLicensed()) {
                sb.append(" (licensed)");
            } else {
                sb.append(" (not licensed)");
            }
            long lastUpdate = member.getLastUpdate();
            // A last update of 0 means sync status was never set. Only then can the local-machine
            // marker appear, because it sits in the else-if branch.
            if (lastUpdate > 0L) {
                if (member.isInSync()) {
                    sb.append(" in-sync");
                } else {
                    sb.append(" out-of-sync");
                }
                // Elapsed time since the last sync update. For example, an update 5000 ms ago is
                // passed to Clock.millisToString as 5000.
                long delta = System.currentTimeMillis()-lastUpdate;
                String sDelta = Clock.millisToString(delta);
                sb.append("(updated ").append(sDelta).append(" ago)");
            } else if (ProductInfo.getMemberID().equals(memberId)) {
                sb.append(" <== this machine");
            }
            sb.append(BaseUtil.CRLF);
        }
        return sb.toString();
    }
    
    
}
