package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.IConfigTask;
import com.ixderio.config.Util;
import com.ixderio.util.Shared;

import java.util.List;
import java.util.Map;

/**
* The ProductSettings class defines a set of product specific system settings.
* This class follows the singleton pattern and hence only one instance of this
* type is stored.
* <p>
* To use this class, obtain a handle to it by invoking the static method
* {@link #designSingleton()} or {@link #runtimeSingleton()}.
*/
public class ProductSettings extends BaseData
{

	//==================================================================================================
	// Public
	//==================================================================================================

	public static final String KEY_ID = "com.ixderio.ProductSettings.KEYID";

	/**
	* Default constructor for ProductSettings.
	*/
	public ProductSettings()
	{
		super();
		// Every new instance is marked as published.
		_setIsPublished(true);
	}

	/**
	* Sets the ConfigChangeRecordFilter attribute.
	*
	* @param theConfigChangeRecordFilter The filter for system configuration change records.
	*/
	public final void setConfigChangeRecordFilter(ConfigChangeRecordFilter theConfigChangeRecordFilter)
		throws APIException
	{
		// Each setter wraps its assignment in preSet and postSet, and each getter calls get()
		// before reading. New attributes should follow the same pattern.
		preSet();
		itsConfigChangeRecordFilter = theConfigChangeRecordFilter;
		postSet();
	}

	/**
	* Gets the ConfigChangeRecordFilter attribute.
	*
	* @return The filter for system configuration change records.
	*/
	public final ConfigChangeRecordFilter getConfigChangeRecordFilter()
		throws APIException
	{
		get();
		return itsConfigChangeRecordFilter;
	}

	public final void setDBLoginTimeout(Integer theDBLoginTimeout)
		throws APIException
	{
		preSet();
		itsDBLoginTimeout = theDBLoginTimeout;
		postSet();
	}

	public final Integer getDBLoginTimeout()
		throws APIException
	{
		get();
		return itsDBLoginTimeout;
	}

	/**
	* Sets the InvalidDBConnectionMsgs Attribute.
	* These are lower case messages of database errors that indicate
	* that the database connection is no longer usable.
	*
	* @param theInvalidDBConnectionMsgs A list of expected database error messages.
	*/
	public final void setInvalidDBConnectionMsgs(VectorOfString theInvalidDBConnectionMsgs)
		throws APIException
	{
		preSet();
		itsInvalidDBConnectionMsgs = theInvalidDBConnectionMsgs;
		postSet();
	}

	/**
	* Gets the InvalidDBConnectionMsgs Attribute.
	*
	* @return A list of expected database error messages.
	*/
	public final VectorOfString getInvalidDBConnectionMsgs()
		throws APIException
	{
		get();
		return itsInvalidDBConnectionMsgs;
	}

	/**
	 * Sets the InstanceID attribute.
	 *
	 * @param theInstanceID the InstanceID.
	 */
	public final void setInstanceID( final String theInstanceID )
		throws APIException
	{
		preSet();
		itsInstanceID = theInstanceID;
		postSet();
	}

	/**
	 * Gets the InstanceID attribute.
	 *
	 * @return InstanceID.
	 */
	public final String getInstanceID()
		throws APIException
	{
		get();
		return itsInstanceID;
	}

	/**
	 * How frequently the Listeners are started, in seconds.
	 */
	public Integer getJmsListenerStartIntervalSec()
			throws APIException
	{
		get();
		return itsJmsListenerStartIntervalSec;
	}
	/**
	 * How frequently the Listeners are started, in seconds.
	 */
	public void setJmsListenerStartIntervalSec( Integer theJmsListenerStartIntervalSec)
			throws APIException
	{
		preSet();
		itsJmsListenerStartIntervalSec = theJmsListenerStartIntervalSec;
		postSet();
	}

	
	/*
	 * @see #getJmsSessionCacheTimeoutSec()
	 * @see #getJmsSenderCacheTimeoutSec()
	 */
	public void setJmsTemporaryDestinationCacheTimeoutSec(Integer theJmsTemporaryDestinationCacheTimeoutSec)
		throws APIException
	{
		preSet();
		itsJmsTemporaryDestinationCacheTimeoutSec = theJmsTemporaryDestinationCacheTimeoutSec;
		postSet();
	}
	/*
	 * @see #getJmsSessionCacheTimeoutSec()
	 * @see #getJmsSenderCacheTimeoutSec()
	 */
	public Integer getJmsTemporaryDestinationCacheTimeoutSec() throws APIException
	{
		get();
		return itsJmsTemporaryDestinationCacheTimeoutSec;
	}
	
	/**
	 * Timeout value for the JMS session cache, in seconds.
	 */
	public Integer getJmsSessionCacheTimeoutSec() throws APIException
	{
		get();
		return itsJmsSessionCacheTimeoutSec;
	}
	/**
	 * Timeout value for the JMS session cache, in seconds.
	 * @see #getJmsSenderCacheTimeoutSec()
	 * @see #getJmsTemporaryDestinationCacheTimeoutSec()
	 */
	public void setJmsSessionCacheTimeoutSec(Integer theJmsSessionCacheTimeoutSec) throws APIException
	{
		preSet();
		itsJmsSessionCacheTimeoutSec = theJmsSessionCacheTimeoutSec;
		postSet();
	}

	/**
	 * Timeout value for sender cache
	 * @see #getJmsSessionCacheTimeoutSec()
	 * @see #getJmsTemporaryDestinationCacheTimeoutSec()
	 */
	public Integer getJmsSenderCacheTimeoutSec() throws APIException
	{
		get();
		return itsJmsSenderCacheTimeoutSec;
	}
	/**
	 * Timeout value for sender cache
	 * @see #getJmsSessionCacheTimeoutSec()
	 * @see #getJmsSenderCacheTimeoutSec()
	 */
	public void setJmsSenderCacheTimeoutSec(Integer theJmsSenderCacheTimeoutSec) throws APIException
	{
		preSet();
		itsJmsSenderCacheTimeoutSec = theJmsSenderCacheTimeoutSec;
		postSet();
	}

	/**
	 * Sets the timeout of the JNDI cache, in seconds.
	 * @see #getJndiCacheTimeoutSec()
	 * @see #getJndiLookupTimeoutMs()
	 * @param theJndiCacheTimeoutSec the jndiCacheTimeoutSec.
	 */
	public void setJndiCacheTimeoutSec(Integer theJndiCacheTimeoutSec)
			throws APIException
	{
		preSet();
		itsJndiCacheTimeoutSec = theJndiCacheTimeoutSec;
		postSet();
	}

	/**
	 * Gets the timeout of the JNDI cache, in seconds.
	 * @see #getJndiLookupTimeoutMs()
	 */
	public Integer getJndiCacheTimeoutSec() throws APIException
	{
		get();
		return itsJndiCacheTimeoutSec;
	}

	/**
	 * The timeout of JNDI lookups, in milliseconds.
	 * @see #setJndiLookupTimeoutMs(Integer) 
	 * @see #getJndiCacheTimeoutSec()
	 */
	public Integer getJndiLookupTimeoutMs() throws APIException
	{
		get();
		return itsJndiLookupTimeoutMs;
	}

	public void setJndiLookupTimeoutMs(Integer theJndiLookupTimeoutMs) throws APIException
	{
		preSet();
		itsJndiLookupTimeoutMs = theJndiLookupTimeoutMs;
		postSet();
	}

	/**
	 * @return the alreadyConfigured
	 */
	public Boolean getAlreadyConfigured()
		throws APIException
	{
		get();
		return itsAlreadyConfigured;
	}
	
	/**
	 * @param theAlreadyConfigured
	 *            the alreadyConfigured to set
	 */
	public void setAlreadyConfigured(Boolean theAlreadyConfigured)
		throws APIException
	{
		preSet();
		itsAlreadyConfigured = theAlreadyConfigured;
		postSet();
	}

	//==================================================================================================
	// Protected
	//==================================================================================================

	protected ConfigChangeRecordFilter itsConfigChangeRecordFilter;
	protected Integer itsDBLoginTimeout;
	protected VectorOfString itsInvalidDBConnectionMsgs;

	protected String itsInstanceID;

	private Integer itsJmsListenerStartIntervalSec;
	private Integer itsJmsSenderCacheTimeoutSec;
	private Integer itsJmsSessionCacheTimeoutSec;
	private Integer itsJmsTemporaryDestinationCacheTimeoutSec;
	private Integer itsJndiCacheTimeoutSec;
	private Integer itsJndiLookupTimeoutMs;

	protected Boolean itsAlreadyConfigured;
	
	//==================================================================================================
	// Defaults
	//==================================================================================================

	/**
	 * Gets the database login timeout, 15 if not set.
	 */
	public final int _getDBLoginTimeout()
		throws APIException
	{
		// Zero is treated as unset and becomes 15 seconds, so a timeout of 0 cannot be configured.
		// Negative values are returned unchanged.
		int res = intValue(getDBLoginTimeout());
		if (res == 0)
		{
			res = 15;
		}
		return res;
	}

	public static final ConfigChangeRecordFilter _getDefaultConfigChangeRecordFilter()
	{
		return ConfigChangeRecordFilter.NO_RECORD;
	}

	@Override
	protected void subValidate(List<APIException> theAPIExceptions)
		throws APIException
	{
		// The key ID must be exactly KEY_ID, and the instance ID must not be blank.
		Util.validateOneOf(theAPIExceptions, this, "keyID", itsKeyID, false, new Object[]{KEY_ID});
		Util.validateNotIsBlank(theAPIExceptions, this, "instanceID", itsInstanceID, false);
	}

	//==================================================================================================
	// Finish Conversions
	//==================================================================================================

	@Override
	public void finishConversion(ConfigReader theConfigReader, Map<String, Object> theDetails)
		throws APIException
	{
		// Each check compares the version of the configuration being read, and the blocks are
		// independent. A 6.1050 configuration is marked already configured, gets the pre-6.11
		// messages, then the 7.01 and 7.0102 ones. A 5.x configuration gets a new instance ID,
		// the pre-6.11 messages, and the 7.01 and 7.0102 messages.
		super.finishConversion(theConfigReader, theDetails);

		if (theConfigReader.compareVersion("7.1000") < 0)
		{
			// Configurations written before 7.1000 count as already set up.
			itsAlreadyConfigured = Boolean.TRUE;
		}
		
		if (theConfigReader.compareVersion("6.1000") < 0)
		{
			// Older configurations get a new instance ID
			resetInstanceID();
			initPre611DBMessages();
		}
		else if (theConfigReader.compareVersion("6.1101") < 0)
		{
			initPre611DBMessages();
		}
		
		if (theConfigReader.compareVersion("7.0100") < 0)
		{
			add701DBMessages();
		}
		
		if (theConfigReader.compareVersion("7.0102") < 0)
		{
			add70102DBMessages();
		}
	}

	//==================================================================================================
	// Initialization
	//==================================================================================================

	public void init()
		throws APIException
	{
		// New settings get the full message list through the same three steps as an upgrade from
		// before 6.1101.
		initPre611DBMessages();
		add701DBMessages();
		add70102DBMessages();
	}

	protected void initPre611DBMessages()
	{
		// These entries are appended with add, not merged. Calling this on a list that already
		// contains them adds duplicates.
		if (itsInvalidDBConnectionMsgs == null)
		{
			itsInvalidDBConnectionMsgs = new VectorOfString();
		}
		itsInvalidDBConnectionMsgs.add("server session terminated");
		itsInvalidDBConnectionMsgs.add("connection");
		itsInvalidDBConnectionMsgs.add("has been closed");
	}
	protected void add701DBMessages()
	{
		mergeDBMessages("shutdown");
	}
	protected void add70102DBMessages()
	{
	  	mergeDBMessages("network adapter");
	  	mergeDBMessages("refused the connection"); 
	  	mergeDBMessages("blocking new connections");
	  	mergeDBMessages("got minus one from read");
	  	mergeDBMessages("database not open");
	  	mergeDBMessages("unable to extend");
	  	mergeDBMessages("oall8 is in an inconsistent state");
	  	mergeDBMessages("no statement parsed");
		mergeDBMessages("no longer valid");
		mergeDBMessages("timed out");
	}	
	
	/**
	 * If the merge throws, the error is logged and itsInvalidDBConnectionMsgs keeps its previous
	 * value, because the assignment is never reached.
	 */
	private void mergeDBMessages(String theMessage)
	{
		try
		{
			VectorOfString msgs = new VectorOfString(1);
			msgs.add(theMessage);
			itsInvalidDBConnectionMsgs = (VectorOfString) com.ixderio.util.Util.merge(itsInvalidDBConnectionMsgs, msgs);
		}
		catch (APIException e)
		{
			Log.log(ApplicationMessages.EXCEPTION, e);
		}
	}
	/**
	 * Replaces the current instance ID with a new machine-generated value.
	 */
	public void resetInstanceID()
			throws APIException
	{
		// Going through the setter means the new ID passes through preSet and postSet like any
		// other change.
		setInstanceID(BaseUtil.newGUID());
	}

	//==================================================================================================
	// Singleton access
	//==================================================================================================

	public static ProductSettings designSingleton()
		throws APIException
	{
		return ProductSettings.singleton(Shared.designConfigMgr());
	}

	public static ProductSettings runtimeSingleton()
		throws APIException
	{
		return ProductSettings.singleton(Shared.runtimeConfigMgr(1));
	}

	public static ProductSettings singleton(IConfigTask theConfigTask)
		throws APIException
	{
		// The result is cast to ProductSettings, so anything else stored under KEY_ID makes this
		// throw a ClassCastException.
		return (ProductSettings) theConfigTask.findByKey(KEY_ID);
	}
}
