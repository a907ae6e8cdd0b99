/*
 * Chooses which IPersistenceMapper callers get and keeps the cached mapper consistent with
 * configuration. Static initialization registers a DBConfig callback, records the database type
 * and listens to the two record set cache size settings. current picks a demo, cached or plain RDB
 * mapper from the settings on every call, creating the cached one lazily under itsLock. DBConfig
 * changes, cache size changes and cluster messages all clear caches of the single cached mapper
 * rather than replacing it.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.LGSSettings;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.IClusterMessage;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.settings.Setting;
import com.ixderio.settings.event.ChangeEvent;
import com.ixderio.settings.event.IChangeListener;
import com.ixderio.sql.DBConfig;
import com.ixderio.sql.DBType;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Shared;

/**
 * This class is the factory for accessing an instance of an IPersistenceMapper
 * implementation.
 *
 */
//CPD-OFF
public class PersistenceMapperFactory {

	private static IPersistenceMapper itsDemoPersistenceMapper;
	private static int itsGatherInterval;
	private static IPersistenceMapper itsRDBMapper = new RDBMapper();
	private static CachedPersistenceMapper itsCachedPersistenceMapper;
	private static DBType itsDBType;
	private static EventListener itsListener;
	private static RecordSetID itsGatherRecordSetID;
	private static Object itsLock = new Object();

	static {
		init();
	}

	private static void init() {
		try {
			CallbackDispatcher.getDefault().register(DBConfig.class, new Callback());

			DBConfig dbcfg = (DBConfig) Shared.designConfigMgr().findByKey("Server.DBConfig");
			if (dbcfg != null) {
				itsDBType = dbcfg.fetchEffectiveDBType();
			}
			else {
				itsDBType = DBType.DB_UNKNOWN;
			}
		}
		catch (APIException e) {
			Log.log(ApplicationMessages.API_EX, e);
		}
		itsListener = new EventListener();
		// The listeners are added even when the DBConfig lookup above failed.
		LGSSettings.RECSET_CACHE_MAX_SIZE.addListener(itsListener);
		LGSSettings.RECSET_2ndLEVEL_CACHE_MAX_SIZE.addListener(itsListener);
	}

	public static IPersistenceMapper current() {
		IPersistenceMapper currentMapper;

		// Demo mode takes precedence over caching; caching is used when either cache size setting
		// is positive, even if the record set size alone is 0.
		if (LGSSettings.STATS_DEMO_MODE.isTrue()) {
			currentMapper = getDemoMapper();
		} else if (LGSSettings.RECSET_CACHE_MAX_SIZE._getValue() > 0 || LGSSettings.ALL_STATS_CACHE_SIZE._getValue() > 0) {
			currentMapper = getCachedPersistenceMapper();
		} else {
			currentMapper = itsRDBMapper;
		}

		return currentMapper;
	}

	public static void setGatherRecordSetID(RecordSetID gatherRecordSetID) {
		itsGatherRecordSetID = gatherRecordSetID;
	}

	public static RecordSetID getGatherRecordSetID() {
		return itsGatherRecordSetID;
	}

	private static IPersistenceMapper getDemoMapper() {
		// The gather interval divided by 60000; a new demo mapper is built whenever this quotient
		// changes, so 300000 and then 600000 give 5 and then 10.
		int interval = (int) (MegaInterval.getGatherInterval() / 60000);

		if (itsDemoPersistenceMapper == null || itsGatherInterval != interval) {
			itsDemoPersistenceMapper = new DemoPersistenceMapper();
			itsGatherInterval = interval;
		}

		return itsDemoPersistenceMapper;
	}

	private static CachedPersistenceMapper getCachedPersistenceMapper() {
		synchronized (itsLock) {
			if (itsCachedPersistenceMapper == null) {
				// The sizes are read only on first creation; later size changes reach the existing
				// mapper through clearRecordSetCache, which passes the current values.
				int recordSetCacheSize = LGSSettings.RECSET_CACHE_MAX_SIZE._getValue();
				int secondLevelCacheMaxSize = LGSSettings.RECSET_2ndLEVEL_CACHE_MAX_SIZE._getValue();
				itsCachedPersistenceMapper = new CachedPersistenceMapper(itsRDBMapper, recordSetCacheSize,
						secondLevelCacheMaxSize);
			}
		}

		return itsCachedPersistenceMapper;
	}

	public static DBType getDBType() {
		return itsDBType;
	}

	/**
	 * Clear the record set cache but keep other caches intact.
	 */
	public static void clearRecordSetCache() {
		synchronized (itsLock) {
			int recordSetCacheSize = LGSSettings.RECSET_CACHE_MAX_SIZE._getValue();
			int secondLevelCacheMaxSize = LGSSettings.RECSET_2ndLEVEL_CACHE_MAX_SIZE._getValue();
			if (itsCachedPersistenceMapper != null)
				itsCachedPersistenceMapper.dropAllRecordSetStats(itsRDBMapper, recordSetCacheSize,
						secondLevelCacheMaxSize);
		}
	}

	/**
	 * Drop all caches (including LGObjectCounts).
	 */
	public static void clearPersistenMapper() {
		synchronized (itsLock) {
			if (itsCachedPersistenceMapper != null) {
				itsCachedPersistenceMapper.dropAllLGOCStats();
				// Re-entering itsLock here is allowed because Java monitors are reentrant.
				clearRecordSetCache();
			}
		}
	}

	static class Callback implements ICallback {

		public void isNew(Object p) throws APIException {
			invalidate((DBConfig) p);
		}

		public void isChanged(Object p) throws APIException {
			invalidate((DBConfig) p);
		}

		public void isDeleted(String key, Class<? extends BaseData> cls) throws APIException {
			// Only the DBConfig stored under this key affects the factory; deleting it drops all
			// caches and sets the type to unknown.
			if ("Server.DBConfig".equals(key)) {
				clearPersistenMapper();
				itsDBType = DBType.DB_UNKNOWN;
			}
		}

		private void invalidate(DBConfig cfg) {
			if ("Server.DBConfig".equals(cfg.getKeyID())) {
				// The caches are dropped before the type is fetched again; if fetching fails, the
				// type falls back to DB_UNKNOWN.
				clearPersistenMapper();
				try {
					itsDBType = cfg.fetchEffectiveDBType();
				}
				catch (APIException e) {
					itsDBType = DBType.DB_UNKNOWN;
					Log.log(ApplicationMessages.API_EX, e);
				}
			}
		}
	}

	static class EventListener implements IChangeListener {

		public void valueChanged(ChangeEvent event) {
			if (isEventForCachedPersistenceMapper(event.getSource())) {
				clearRecordSetCache();
			}
		}

		private boolean isEventForCachedPersistenceMapper(Setting setting) {
			return (LGSSettings.RECSET_CACHE_MAX_SIZE == setting
					|| LGSSettings.RECSET_2ndLEVEL_CACHE_MAX_SIZE == setting);
		}
	}

	public static void clearPeerPersistentMapper() throws APIException {
		ClusterManager cm = ClusterManager.SINGLETON;

		if (cm.isClustered()) {
			// Does nothing outside a cluster, and never clears the local cache itself.
			cm.send(new ClearMessage());
		}
	}

	private static class ClearMessage implements IClusterMessage {

		public void execute(IClusterMessageCtx ctx) throws Exception {
			// The sending node skips the message, so only peers clear, and only their record set
			// cache; LGOC stats are kept.
			if (!ctx.isMine()) {
				clearRecordSetCache();
			}
		}
	}

}
//CPD-ON
