/*
 * Remote task for replacing the stored license set, reading stored keys, parsing pasted license
 * text and asking about license state, with every query passed on to the LicenseManager singleton.
 * LicenseManager.init must have run first, because each call goes through getLicenseManager(),
 * which returns null until then. updateLicenseKeys compares the requested keys with the stored
 * ones by their reformatted clear text. It then checks that each key to be added decodes and that
 * the whole resulting set matches, and only then writes the additions, deletes the obsolete ones
 * and reloads the active license. parseLicenseText only builds unsaved License objects, which a
 * caller can pass on to updateLicenseKeys.
 */
package com.ixderio.license;

import com.ixderio.APIException;
import com.ixderio.AuditChanges;
import com.ixderio.BaseUtil;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.LicenseMessages;
import com.ixderio.config.EncryptedString;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseTask
        extends RMIUnicastRemoteObject
        implements ILicenseTask {

    public LicenseTask() {
        super();
    }

    /**
     * A blank key leaves the list null, and updateLicenseKeys takes that as a request to delete
     * every stored license.
     */
    public void updateLicenseKey(String theLicenseKey)
            throws APIException {

        License.VectorOf aLicenses = null;
        if (!BaseUtil.isBlank(theLicenseKey)) {
            License aNewLicense = new License();
            aNewLicense.setLicense(new EncryptedString(theLicenseKey));
            aLicenses = new License.VectorOf(1);
            aLicenses.add(aNewLicense);
        }

        updateLicenseKeys(aLicenses);
    }

    public void updateLicenseKeys(License.VectorOf theNewLicenseKeys)
            throws APIException {

        // The audit message is popped in the finally below, so the push and pop stay balanced even
        // when the update throws.
        AuditChanges.pushMsg("Updating product license(s)");
        try {
            // keys of the licenses to delete
            VectorOfString aLicenseToDeleteKeys;
            
            // Null or empty input removes all stored licenses and returns from inside the try, so
            // the reload at the end of this method is not reached on this path.
            if (BaseUtil.isBlank(theNewLicenseKeys)) {
                // delete all license keys
                License l = new License();
                aLicenseToDeleteKeys = Shared.designConfigMgr().findAllKeys(l);
                Shared.designConfigMgr().deleteMany(aLicenseToDeleteKeys);
                return;
            }
            License.VectorOf aExistingLicenses = getLicenseKeys();

            // all keys present after the update, checked for consistency below
            List<String> aNewClearKeys = new ArrayList<String>();

            // Keyed by the reformatted clear key, so two requested licenses whose keys reformat to
            // the same text collapse into one entry, the later one in the list.
            HashMap<String, License> aToAddOrUpdateKeysMap = new HashMap<String, License>(theNewLicenseKeys.size());
            // map the reformatted keys to the new licenses
            for (int il = 0, nl = theNewLicenseKeys.size(); il < nl; il++) {
                License aNewLicense = theNewLicenseKeys.typedGet(il);
                String aClearKey = LicenseUtil.reformatLicenseKey(aNewLicense._getClearLicense());
                aToAddOrUpdateKeysMap.put(aClearKey, aNewLicense);
            }

            aLicenseToDeleteKeys = new VectorOfString();

            // iterate current list and subtract it from the "to add" map
            for (int i = 0, n = aExistingLicenses.size(); i < n; i++) {
                License aNeedsFix = aExistingLicenses.typedGet(i);
                // Stored keys get the same reformatting, so one key written in two different
                // formats still counts as already stored.
                String aClearKey = LicenseUtil.reformatLicenseKey(aNeedsFix._getClearLicense());
                // if the key should be in the db and is there...
                if (aToAddOrUpdateKeysMap.containsKey(aClearKey)) {
                    // already in the db, so it does not need to be added again
                    aToAddOrUpdateKeysMap.remove(aClearKey);
                    // add the unchanged key to the list to test with
                    aNewClearKeys.add(aClearKey);
                } else {
                    // A stored license that was not requested is queued for deletion by its key
                    // ID.
                    aLicenseToDeleteKeys.add(aNeedsFix.getKeyID());
                }
            }

            // now we have the remaining newLicenses in the aToAddOrUpdateKeysMap and
            // the left over obsolete existingLicenses in aLicenseToDeleteKeys

            License.VectorOf aLicensesToAdd = new License.VectorOf(aToAddOrUpdateKeysMap.size());
            for (Map.Entry<String, License> aElem : aToAddOrUpdateKeysMap.entrySet()) {
                License aLicenseToAdd = aElem.getValue();
                String aClearKey = aElem.getKey();
                // One key that fails to decode aborts the whole update before anything is written
                // or deleted.
                LicenseInfo aInfo = LicenseManager.getLicenseManager().computeLicenseInfo(aClearKey);
                if (aInfo == null) {
                    throw new APIException(LicenseMessages.INVALID_LICENSE_X, aClearKey);
                }
                // The reformatted key is stored, encrypted, under a new key ID and marked
                // published.
                aLicenseToAdd.populateKeyID();
                aLicenseToAdd.setLicense(new EncryptedString(aClearKey));
                aLicenseToAdd._setIsPublished(true);
                aLicensesToAdd.add(aLicenseToAdd);
                aNewClearKeys.add(aClearKey);
            }

            // verify that the new combined list of licenses (new + remaining old ones) is consistent (if there are multiple licenses)
            if (LicenseManager.getLicenseManager().licenseKeysMatch(aNewClearKeys)) {
                // if they are consistent, store the new licenses and
                // delete the cast off old licenses
                Shared.designConfigMgr().putMany(aLicensesToAdd);
                // Additions are written before deletions, and both happen only after the whole set
                // of kept and new keys has passed the match check.
                Shared.designConfigMgr().deleteMany(aLicenseToDeleteKeys);
                // else they are not consistent...
            } else {
                // On a mismatch nothing is written or deleted, and the stored licenses stay as
                // they were.
                throw new APIException(LicenseMessages.LICENSES_DO_NOT_MATCH);
            }
        } finally {
            AuditChanges.popMsg();
        }
        // Runs after the finally and only when the update succeeded, so the active license is
        // rebuilt from what is now stored.
        LicenseManager.getLicenseManager().loadLicense();
    }

    public License.VectorOf getLicenseKeys()
            throws APIException {

        return new License.VectorOf(LicenseManager.getLicenseManager().findLicenses());
    }

    public boolean hasEnterpriseLicense()
            throws APIException {

        return LicenseManager.getLicenseManager().hasEnterpriseLicense();
    }

    public boolean hasLicense()
            throws APIException {

        return LicenseManager.getLicenseManager().hasLicense();
    }

    public boolean expiredLicense()
            throws APIException {

        return LicenseManager.getLicenseManager().expired();
    }

    public boolean isLicensed()
            throws APIException {

        return LicenseManager.getLicenseManager().isLicensed();
    }

    /**
     * Returns null, not an error, when the key cannot be parsed or validated.
     */
    public LicenseInfo getLicenseInfo(String theLicenseKey)
            throws APIException {

        return LicenseManager.getLicenseManager().computeLicenseInfo(theLicenseKey);
    }

    public LicenseInfo getRegisteredLicenseInfo()
            throws APIException {

        return LicenseManager.getLicenseManager().getLicenseInfo();
    }

    public License.VectorOf parseLicenseText(String theLicenseListText)
            throws APIException {

        LicenseTextParser aParser = new LicenseTextParser(theLicenseListText);
        aParser.parse();

        return aParser.licenses;
    }

    /**
     * The base parser calls back once for each managed or server key it finds, and both callbacks
     * add the key to the same list.
     */
    private static class LicenseTextParser
            extends AbstractLicenseTextParser {

        final License.VectorOf licenses = new License.VectorOf();

        public LicenseTextParser(String theLicenseListText) {

            super(theLicenseListText);
        }

        @Override
        protected void managedLicenseFound(String theRawIxderioLicenseKey)
                throws APIException {

            add(theRawIxderioLicenseKey);
        }

        @Override
        protected void serverLicenseFound(String theRawIxderioLicenseKey)
                throws APIException {

            add(theRawIxderioLicenseKey);
        }

        /**
         * The raw key is stored as given, neither reformatted nor validated here, so bad keys
         * surface only when the list is passed to updateLicenseKeys.
         */
        private void add(String theRawIxderioLicenseKey)
                throws APIException {

            License aLicense = new License();
            aLicense.setLicense(new EncryptedString(theRawIxderioLicenseKey));
            licenses.add(aLicense);
        }
    }
}
