package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.PeriodicThread;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.catalog.LicenseMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.db.ClusterConfig;
import com.ixderio.cluster.db.ClusterMemberConfig;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton set up by init. It listens for License and ClusterConfig changes and recomputes the
 * registered license each time. A background thread logs every 15 minutes while the product is not
 * licensed.
 */
public class LicenseManager
        implements ICallback {

    private static LicenseManager itsLicenseManager;
    private static LicenseLoggingThread itsLoggerThread;
    private static boolean itHasDuplicateMemberId = false;

    private Class<? extends LicenseInfo> itsLicenseInfoCls;
    private LicenseInfo itsRegisteredLicenseInfo;
    private boolean itsIsLicensed;

    public static void init(Class<? extends LicenseInfo> theLicenseInfoCls) {

        // Each call to init replaces the singleton, so earlier references from getLicenseManager
        // become stale.
        synchronized (LicenseManager.class) {
            itsLicenseManager = new LicenseManager();
            itsLicenseManager.itsLicenseInfoCls = theLicenseInfoCls;
        }

        // The logging thread is started only on the first init and is kept by later calls.
        if (itsLoggerThread == null) {
            itsLoggerThread = new LicenseLoggingThread();
            itsLoggerThread.start();
        }

        try {
            // Registering both classes makes any add, change or delete of a License or the
            // ClusterConfig rerun loadLicense.
            CallbackDispatcher.getDefault().register(License.class, itsLicenseManager);
            CallbackDispatcher.getDefault().register(ClusterConfig.class, itsLicenseManager);
            // With no stored License nothing is loaded and the registered info stays null.
            // Triggering now logs the not-licensed message at once instead of after 15 minutes.
            if (Shared.designConfigMgr().findCount(new License(), 1) > 0) {
                itsLicenseManager.loadLicense();
            } else {
                itsLoggerThread.triggerNow();
            }
        } catch (Exception e) {
            Log.log(ApplicationMessages.EXCEPTION, e);
        }
    }

    /**
     * The class given to init needs an accessible no-arg constructor; otherwise this fails with an
     * APIException.
     */
    protected LicenseInfo createLicenseInfo()
            throws APIException {

        try {
            return itsLicenseInfoCls.newInstance();
        } catch (InstantiationException e) {
            throw new APIException(e, ApplicationMessages.INSTANTIATION_EX);
        } catch (IllegalAccessException e) {
            throw new APIException(e, ApplicationMessages.ILLEGAL_ACCESS_EX);
        }
    }

    public static LicenseManager getLicenseManager() {

        return itsLicenseManager;
    }

    /**
     * Computes the LicenseInfo for the given license key.
     *
     * @return the decoded LicenseInfo, or null if the key cannot be parsed or validated
     */
    public LicenseInfo computeLicenseInfo(String theLicenseKey)
            throws APIException {

        boolean[] aBits;

        // Any exception from parsing yields null, so callers treat an unreadable key the same as
        // an invalid one.
        try {
            aBits = LicenseUtil.parseLicenseKey(theLicenseKey);
        } catch (LicenseUtil.InvalidLicenseException e) {
            return null;
        } catch (Exception e) {
            return null;
        }

        // A new instance is made on every call, so the result is never the registered object.
        LicenseInfo aLicenseInfo = createLicenseInfo();
        aLicenseInfo.setKey(theLicenseKey);
        if (aLicenseInfo.decodeAndValidateLicenseProperties(aBits)) {
            return aLicenseInfo;
        }

        return null;
    }

    /**
     * @return the currently registered LicenseInfo, or null if none is loaded
     */
    public LicenseInfo getLicenseInfo() {

        return itsRegisteredLicenseInfo;
    }

    public boolean hasLicense() {

        return itsRegisteredLicenseInfo != null;
    }

    /**
     * Also true when no license is loaded, not only when it is past its expiry.
     */
    public boolean expired() {

        return !itsIsLicensed;
    }

    /**
     * Also false while the duplicate member id flag is set, which expired() ignores.
     */
    public final boolean isLicensed() {

        return itsIsLicensed && !itHasDuplicateMemberId;
    }

    /**
     * Setting this does not reload the license. It only changes isLicensed and the periodic log.
     */
    public static void hasDuplicateMemberId(boolean theHasDuplicateMemberId) {
        itHasDuplicateMemberId = theHasDuplicateMemberId;
    }

    public synchronized boolean evaluation()
            throws APIException {

        if (itsRegisteredLicenseInfo == null) {
            throw new APIException(LicenseMessages.INVALID_LICENSE);
        }

        return itsRegisteredLicenseInfo.isEvaluation();
    }

    public synchronized Date expiryDate()
            throws APIException {

        if (itsRegisteredLicenseInfo == null) {
            throw new APIException(LicenseMessages.INVALID_LICENSE);
        }

        return itsRegisteredLicenseInfo.getExpiryDate();
    }

    /**
     * Every stored license is decoded. One enterprise license is enough, and keys that do not
     * decode are skipped.
     */
    public boolean hasEnterpriseLicense()
            throws APIException {

        List<License> aLicenses = findLicenses();
        for (int i = 0, n = BaseUtil.size(aLicenses); i < n; i++) {
            LicenseInfo aLi = computeLicenseInfo(aLicenses.get(i)._getClearLicense());
            if (aLi != null && aLi.getEnterpriseLicense()) {
                return true;
            }
        }

        return false;
    }

    public List<License> findLicenses()
            throws APIException {

        List<License> aResult = new ArrayList<License>();
        Shared.designConfigMgr().find(new License(), aResult);
        return aResult;
    }

    /**
     * Checks the current license and performs very basic validation on it.  Throws an APIException
     * if the current license is either NULL or expired.
     *
     * @throws APIException
     */
    public synchronized void hasValidLicense()
            throws APIException {

        isValidLicense(itsRegisteredLicenseInfo);
    }

    /**
     * Performs very basic validation on a license key.  Throws an APIException if the license
     * is either NULL or expired.
     *
     * @throws APIException
     */
    public static void isValidLicense(LicenseInfo theLicense)
            throws APIException {

        if (theLicense == null) {
            throw new APIException(LicenseMessages.INVALID_LICENSE);
        }
        if (theLicense.isExpired()) {
            throw new APIException(LicenseMessages.EXPIRED_LICENSE_SHORT);
        }
    }

    /*
    Triggered when a License or the ClusterConfig has changed.
     */
    public void isChanged(Object theNewObject)
            throws APIException {
        loadLicense();
    }

    /*
    Triggered when a License or the ClusterConfig has been added.
     */
    public void isNew(Object theNewObject)
            throws APIException {
        loadLicense();
    }

    /*
    Triggered when a License or the ClusterConfig is being deleted.
     */
    public void isDeleted(String theObjectKey,
                          Class<? extends BaseData> theObjectClass)
            throws APIException {
        loadLicense();
    }

    public void loadLicense()
            throws APIException {

        List<License> aLicenses = findLicenses();

        // Inconsistent stored licenses clear the registered info, so isLicensed becomes false.
        if (!licensesMatch(aLicenses)) {
            Log.log(LicenseMessages.DISABLE_DUE_TO_LICENSE_MISMATCH);
            loadLicenseFromKey(null);
            return;
        }

        if (shouldDisableClusterMember(BaseUtil.size(aLicenses))) {
            loadLicenseFromKey(null);
            return;
        }

        // Only the first stored key is registered. licensesMatch has already checked the others
        // against it.
        String aLicenseKey = null;
        if (!BaseUtil.isBlank(aLicenses)) {
            aLicenseKey = aLicenses.get(0)._getClearLicense();
        }

        loadLicenseFromKey(aLicenseKey);
    }

    /**
     * Synchronized so the info and the licensed flag change together for the other synchronized
     * readers.
     */
    protected synchronized void loadLicenseFromKey(String theLicenseKey)
            throws APIException {
        try {
            itsRegisteredLicenseInfo = computeLicenseInfo(theLicenseKey);
            // A key that does not decode and an expired key both leave the product unlicensed.
            itsIsLicensed = itsRegisteredLicenseInfo != null && !itsRegisteredLicenseInfo.isExpired();
            itsLoggerThread.triggerNow();
        } finally {
            // This runs in finally, so other members are told even when computing the license
            // throws.
            // SINGLETON is null when the cluster manager class could not be loaded.
            if (ClusterManager.SINGLETON != null)
                ClusterManager.SINGLETON.broadcastLicenseChange(); // broadcast up-to-date license info to other members
        }
    }

    /*
    Checks to see if all the stored licenses match each other.
     */

    private boolean licensesMatch(List<License> theLicenses)
            throws APIException {
        List<String> aLicenseKeys = new ArrayList<String>();
        for (int i = 0, n = BaseUtil.size(theLicenses); i < n; i++) {
            aLicenseKeys.add(theLicenses.get(i)._getClearLicense());
        }
        return licenseKeysMatch(aLicenseKeys);
    }

    /*
    Checks to see if all the given license keys match the first one.
     */

    public boolean licenseKeysMatch(List<String> theLicenseKeys)
            throws APIException {
        int aLen = BaseUtil.size(theLicenseKeys);
        // No key or a single key always matches.
        if (aLen <= 1) {
            return true;  // trivially true
        }
        LicenseInfo aFirstLi = computeLicenseInfo(theLicenseKeys.get(0));
        // Keys that do not decode never count as a mismatch. The check stops at the first such
        // key, so later keys are not compared.
        if (aFirstLi == null) {
            return true; // if there is no first license, assume true
        }
        for (int i = 1; i < aLen; i++) {
            LicenseInfo aNthLi = computeLicenseInfo(theLicenseKeys.get(i));
            if (aNthLi == null) {
                return true; // if there is no nth license, assume true
            }
            if (!aFirstLi.licenseMatch(aNthLi)) {
                return false;
            }
        }
        return true;
    }

    /*
    Checks to see if this cluster member should be disabled.
     */

    private boolean shouldDisableClusterMember(int theNumLicenses)
            throws APIException {
        // An enterprise license skips the per-member count entirely.
        if (new LicenseTask().hasEnterpriseLicense()) {
            return false;
        }

        ClusterConfig aCC = (ClusterConfig) Shared.designConfigMgr().findByKey("ClusterConfigKey");
        if (aCC == null) {
            return false;
        }

        List<ClusterMemberConfig> aMembers = aCC.getMembers();
        int aNumMembers = BaseUtil.size(aMembers);

        // Example: 2 licenses and 3 members. Members at index 0 and 1 stay enabled and index 2 is
        // disabled.
        if (theNumLicenses >= aNumMembers) {
            return false;
        }
        // only licensed members should be enabled (the rest get disabled)
        int aMyIndex = ClusterConfig._getMyIndex(aMembers); // the index of this member (possibly -1)
        if (0 <= aMyIndex && aMyIndex < theNumLicenses) { // enabled
            String aName = aMembers.get(aMyIndex)._getHostName();
            Object[] aParams = {new Integer(theNumLicenses), new Integer(aNumMembers), aName};
            Log.log(ClusteringMessages.INSUFFICIENT_LICENSES_MEMBER_ENABLED, aParams);
            return false;
        }
        String aName;
        // A member not found in the list (index -1) is always disabled and logged by its member
        // id.
        if (aMyIndex < 0) {
            aName = ProductInfo.getMemberID();
        } else {
            aName = aMembers.get(aMyIndex)._getHostName();
        }
        Object[] aParams = {new Integer(theNumLicenses), new Integer(aNumMembers), aName};
        Log.log(ClusteringMessages.INSUFFICIENT_LICENSES_MEMBER_DISABLED, aParams);
        return true;
    }

    private static class LicenseLoggingThread
            extends PeriodicThread {
        /**
         * 60,000 ms, giving a logging period of 900,000 ms.
         */
        private static long MINUTE = 1 * 60 * 1000;

        public LicenseLoggingThread() {
            super("License Logging Thread", 15 * MINUTE, getRunnable());
        }

        private static Runnable getRunnable() {
            return new Runnable() {
                public void run() {
                    // Reads the current singleton on every run, so after a re-init the newest
                    // manager is checked.
                    if (!getLicenseManager().isLicensed()) {
                        Object[] aParams = {ProductInfo.getDisplayProductName()};
                        Log.log(LicenseMessages.NOT_LICENSED, aParams);
                    }
                }
            };
        }
    }
}
