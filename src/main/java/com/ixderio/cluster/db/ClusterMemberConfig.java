package com.ixderio.cluster.db;

import com.ixderio.APIException;
import com.ixderio.APIFieldValidateException;
import com.ixderio.GeneralUtil;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.IVersionInfo;
import com.ixderio.config.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Identifies a member of this cluster with a URL pointing to it.
 * This one is keyed by {@link ClusterMemberConfig#computeKeyID(String)}.
 */
public class ClusterMemberConfig extends BaseData {
    private String itsUrl;
    /** For internal relationships -- also used as part of key */
    private String itsMemberId;
    @Deprecated
    private String itsHostName;

    public static class VectorOf extends TypedVector<ClusterMemberConfig> {
        public VectorOf() {
            super();
        }
        public VectorOf(int aInitialCapacity) {
            super(aInitialCapacity);
        }
        public VectorOf(Collection<? extends ClusterMemberConfig> aNodes) {
            super(aNodes);
        }

        public ClusterMemberConfig typedGet(int i) {
            return get(i);
        }
    }

    public ClusterMemberConfig() {
    }

    /** Base URL of the member */
    public String getUrl() throws APIException {
        get();
        return itsUrl;
    }
    /** Base URL of the member */
    public void setUrl(String aUrl) throws APIException {
        preSet();
        itsUrl = aUrl;
        postSet();
    }
    
    /** Member identifier */
    public String getMemberId() throws APIException {
        get();
        return itsMemberId;
    }
    /** Member identifier */
    public void setMemberId(String aMemberId) throws APIException {
        preSet();
        itsMemberId = aMemberId;
        postSet();
    }

    /**
     * Sets the hostname. If null, it is computed from the URL.
     */
    @Deprecated
    public void setHostName(String aHostName) throws APIException {
        itsHostName = aHostName;
    }

    /** Returns the set hostname, else the URL's host, else the local canonical host name. */
    public String _getHostName() throws APIException {
        // Lookup order: the explicit host name, then the URL's host, which may be null if the URL
        // has no host. A null URL gives the local canonical host name. An unparseable URL throws
        // an APIException.
        if (itsHostName != null) {
            return itsHostName;
        }
        String url = getUrl();
        if (url == null) {
            return GeneralUtil.getCanonicalHostName();
        }
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException ex) {
            throw new APIException(ex, ApplicationMessages.URI_SYNTAX_EX);
        }
    }

    /**
     * Returns the key ID of the member record for the given member id.
     */
    public static String computeKeyID(String aMemberId) {
        // String concatenation, so a null id gives "ClusterMemberConfig-null".
        return "ClusterMemberConfig-" + aMemberId;
    }

    /** Makes sure that the keyID is implemented as expected, the URL is not local and the member is not published. */
    @Override
    protected void subValidate(List<APIException> aExceptions) throws APIException {
        super.subValidate(aExceptions);
        // The key ID is checked only when memberId is not blank, since the expected key is derived
        // from it.
        if (Util.validateNotIsBlank(aExceptions, this, "memberId", itsMemberId, false)) {
            Util.validateEquals(aExceptions, this, "keyID", itsKeyID, false, computeKeyID(itsMemberId));
        }
        // The local-host check runs only when a URL is set and passes HTTP validation. A local
        // host is reported as INVALID_HOSTNAME. A parse failure is thrown rather than collected in
        // aExceptions.
        if (Util.validateHttpUrl(aExceptions, this, "url", itsUrl, true)
        && (itsUrl != null)) {
            try {
                URI uri = new URI(itsUrl);
                String host = uri.getHost();
                if (GeneralUtil.isLocalHost(host)) {
                    aExceptions.add(new APIFieldValidateException(this, "url", ClusteringMessages.INVALID_HOSTNAME));
                }
            } catch (URISyntaxException ex) {
                throw new APIException(ex, ApplicationMessages.URI_SYNTAX_EX);
            }
        }

        // Member can't be published.
        Util.validateIsFalse(aExceptions, this, "code(published)", _getIsPublished());
    }

    @Override
    public void finishConversion(IVersionInfo aVersionInfo, Map<String, Object> aQuery) throws APIException {
        // Records older than 8.2000 are marked unpublished, so they pass the published check in
        // subValidate.
        if (aVersionInfo.versionOlderThan("8.2000")) {
            _setIsPublished(false);
        }
        super.finishConversion(aVersionInfo, aQuery);
    }
}
