/*
 * Holds the audit-incoming-calls setting as a configuration record and keeps a static copy of the
 * record stored under KEYID current. The first _get call that finds the design configuration
 * manager registers a callback receiver. After that, any new, changed or deleted record reloads
 * the copy, and later calls just return it.
 */
package com.ixderio;

import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackReceiver;
import com.ixderio.config.ICallback;
import com.ixderio.config.IConfigMgr;
import com.ixderio.util.Shared;

public final
class SoapFrameworkSettings extends BaseData
{
    private static final boolean AUDIT_BY_DEFAULT = Boolean.getBoolean("com.ixderio.soapapi.audit");
    public static final String KEYID = "SoapFrameworkSettings.KEYID";

    private static SoapFrameworkSettings itsSettings;
    private static CallbackReceiver itsCallbackReceiver;

    protected Boolean itIsAuditingIncomingCalls;

    /**
     * Constructor
     */
    public
    SoapFrameworkSettings()
    {
    }

    /**
     * @param v True if incoming calls to this soapFramework should be audited.
     */
    public final  void
    setIsAuditingIncomingCalls(final Boolean v)
        throws APIException
    {
        preSet();
        itIsAuditingIncomingCalls = v;
        postSet();
    }

    /**
     * Get IsAuditingIncomingCalls.
     * @return True if incoming calls to this soapFramework should be audited.
     */
    public final Boolean
    getIsAuditingIncomingCalls()
        throws APIException
    {
        get();
        return itIsAuditingIncomingCalls;
    }

    public final boolean
    _getIsAuditingIncomingCalls()
    {
        // Any APIException from the getter is swallowed and reads as false.
        try {
            return booleanValue(getIsAuditingIncomingCalls());
        }
        catch (APIException ex) {
        }
        return false;
    }

    /**
     * Falls back to the com.ixderio.soapapi.audit system property when the configuration manager
     * is not running yet.
     */
    public static final boolean
    _isAuditingIncomingCalls()
    {
        // A null result means there is no manager or no registration yet, so the system property
        // decides; for example, -Dcom.ixderio.soapapi.audit=true turns auditing on.
        SoapFrameworkSettings s = _get();
        if (s == null) return AUDIT_BY_DEFAULT;
        else return s._getIsAuditingIncomingCalls();
    }

    private static void
    updateSettings()
        throws APIException
    {
        // Replaces the cached copy with whatever findByKey returns.
        itsSettings = (SoapFrameworkSettings) Shared.designConfigMgr().findByKey(KEYID);
    }

    public static final synchronized SoapFrameworkSettings
    _get()
    {
        // A non-null receiver means registration is done; from then on the callbacks keep
        // itsSettings current and this method only reads it.
        if (itsCallbackReceiver != null) {
            return itsSettings;
        }

        IConfigMgr cfg = Shared.designConfigMgr();
        if (cfg == null) {
            // The configuration manager hasn't started yet so we don't
            // want to attach the listener yet.
            return null;
        }
        
        try {
            final CallbackReceiver cr = new CallbackReceiver(new ICallback() {
                public void isNew(Object source) throws APIException {
                    updateSettings();
                }
                public void isChanged(Object source) throws APIException {
                    updateSettings();
                }
                public void isDeleted(String keyID, Class<? extends BaseData> clazz) throws APIException {
                    updateSettings();
                }
            });
            // Registering before the receiver is stored means a failed register leaves the
            // receiver null, so the next call tries again. If only the first load fails, the
            // receiver is kept and later calls return whatever copy the callbacks have loaded.
            cfg.register(SoapFrameworkSettings.class.getName(), cr);
            itsCallbackReceiver = cr;
            updateSettings();
            return itsSettings;
        }
        catch (Exception ex) {
        }
        return null;
    }

}
