/*
 * Persistent cluster settings, stored as BaseData, that hold the list of configured member
 * records. Lookups derived from that list are cached in transient fields: a comma-joined host
 * list, an id-to-member map and this machine's index. setMembers clears all three caches inside
 * its preSet/postSet pair so stale values are never reused. Member URLs come from each record, or
 * else from a deprecated prefix/host/suffix pattern. Conversion from data older than 8.2000
 * discards the member list.
 */
package com.ixderio.cluster.db;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;
import com.ixderio.config.IVersionInfo;
import com.ixderio.config.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings related to coordinating with the actual cluster --
 * the connection to the rest of them.
 */
public class ClusterConfig extends BaseData {

    /**
     * Fixed key under which the single cluster settings record is stored.
     */
    public static final String CLUSTERCONFIGKEY = "ClusterConfigKey"; // static key

    /**
     * These transient caches are computed lazily from itsMembers and kept until setMembers. A value of -1
     * means not yet found.
     */
    private transient int myIndex = -1;
    /**
     * Stays null when the member list is blank, so _getMemberList rebuilds it on every call in
     * that case.
     */
    private transient String itsMemberList;
    private transient Map<String, ClusterMemberConfig> itsMemberIdToBD;

    /** Prefix and suffix used to build a member URL from its host name */
    @Deprecated
    private transient String itsUrlPrefix;
    /**
     * Like the prefix, this is transient and set without preSet/postSet, so it is not persisted
     * with the record.
     */
    @Deprecated
    private transient String itsUrlSuffix;
    private ClusterMemberConfig.VectorOf itsMembers;
    
    /**
     * Field metadata for the members field, flagged kDeleteCascade.
     */
    private static final FieldInfo itsMembersInfo
        = new FieldInfo(8, FieldInfo.kDeleteCascade);
    
    public ClusterConfig() {
    }

    public ClusterMemberConfig.VectorOf getMembers() throws APIException {
        get();
        return itsMembers;
    }

    /**
     * Clearing the caches means the next lookup rebuilds them from the new list. Otherwise an old
     * index could point into a different list.
     */
    public void setMembers(ClusterMemberConfig.VectorOf aMembers) throws APIException {
        preSet();
        itsMembers = aMembers;
        myIndex = -1;
        itsMemberList = null;
        itsMemberIdToBD = null;
        postSet();
    }

    @Deprecated
    public void setUrlPrefix(String aUrlPrefix) throws APIException {
        itsUrlPrefix = aUrlPrefix;
    }
    @Deprecated
    public void setUrlSuffix(String aUrlSuffix) throws APIException {
        itsUrlSuffix = aUrlSuffix;
    }

    public String _getUrl(ClusterMemberConfig aMember) throws APIException {
        String url = aMember.getUrl();
        if (url != null) {
            return url;
        }
        
        String hostName = aMember._getHostName();
        if (hostName == null) {
            return null;
        }
        if (itsUrlPrefix == null) {
            return null;
        }
        if (itsUrlSuffix == null) {
            return null;
        }
        return itsUrlPrefix + aMember._getHostName() + itsUrlSuffix;
    }
    
    /** 
     * Returns the comma-separated canonical host names of the configured members.
     */
    public String _getMemberList() throws APIException {
        if (itsMemberList == null) {
            // Each member's host name passes through BaseUtil.canonicalHostNameAPIEx and is joined
            // with commas without spaces, for example "a.example,b.example".
            ClusterMemberConfig.VectorOf members = getMembers();
            if (!Util.isBlank(members)) {
                StringBuffer sb = new StringBuffer();
                int n = members.size();
                for (int i = 0; i < n; ++i) {
                    ClusterMemberConfig member = members.typedGet(i);
                    String host = member._getHostName();
                    sb.append(BaseUtil.canonicalHostNameAPIEx(host));
                    if (i < n-1) {
                        sb.append(',');
                    }
                }
                itsMemberList = sb.toString();
            }
        }
        return itsMemberList;
    }
    /** Returns the cluster {@link ClusterMemberConfig} belonging to aMemberId. */
    public ClusterMemberConfig _getMemberIdToBD(String aMemberId) throws APIException {
        // Reading the field into a local keeps the map used for this lookup the same even if
        // setMembers clears the cache meanwhile.
        Map<String, ClusterMemberConfig> memberIdToBD = itsMemberIdToBD;
        if (memberIdToBD == null) {
            ClusterMemberConfig.VectorOf members = getMembers();
            if (BaseUtil.size(members) == 0) {
                memberIdToBD = Collections.emptyMap();
            } else {
                memberIdToBD = new HashMap<String, ClusterMemberConfig>();
                int n = members.size();
                for (int i = 0; i < n; ++i) {
                    ClusterMemberConfig member = members.typedGet(i);
                    // With duplicate member ids, the later record replaces the earlier one in the
                    // map.
                    memberIdToBD.put(member.getMemberId(), member);
                }
            }
            itsMemberIdToBD = memberIdToBD;
        }
        return memberIdToBD.get(aMemberId);
    }
    public ClusterMemberConfig _getMyMember() throws APIException {
        // The index is resolved through getMembers first, so itsMembers is loaded before typedGet
        // reads it.
        int index = _getMyIndex();
        return (index >= 0 ? itsMembers.typedGet(index) : null);
    }
    private int _getMyIndex() throws APIException {
        // A stored -1 is not treated as cached, so the search runs again on each call while this
        // machine is not in the list.
        if (myIndex > -1) {
            return myIndex;
        }
        myIndex = _getMyIndex(getMembers());
        return myIndex;
    }
    /** @return -1 if not found in list */
    public static int _getMyIndex(List<ClusterMemberConfig> aMembers) throws APIException {
        // Returns the position of the first record whose id equals this machine's member id. With
        // no members the loop does not run and -1 is returned.
        String myId = ProductInfo.getMemberID();
        int size = BaseUtil.size(aMembers);
        for (int i = 0; i < size; ++i) {
            ClusterMemberConfig member = aMembers.get(i);
            if (myId.equals(member.getMemberId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Typed list of ClusterConfig records, with typedGet returning elements without a cast.
     */
    public static class VectorOf extends TypedVector<ClusterConfig> {
        public VectorOf() {
            super();
        }
        public VectorOf(int aInitialCapacity) {
            super(aInitialCapacity);
        }
        public VectorOf(Collection<ClusterConfig> aNodes) {
            super(aNodes);
        }

        public ClusterConfig typedGet(int i) {
            return get(i);
        }
    }

    @Override
    public void finishConversion(IVersionInfo aVersionInfo, Map<String, Object> aQuery) throws APIException {
        // Data saved by a version older than 8.2000 loses its member list before the base
        // conversion runs.
        if (aVersionInfo.versionOlderThan("8.2000")) {
            itsMembers = null;
        }
        super.finishConversion(aVersionInfo, aQuery);
    }
}
