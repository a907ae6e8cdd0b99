/*
 * Caches statistics rows in memory by table and then by vector id, along with the gather points
 * they belong to, a display name and a time interval. Each table name from callers is first mapped
 * through MegaInterval.getGatherMegaInterval().getStatsTableName, and the mapped name keys a
 * StatsCacheForTable that is created on the first write. The itHasOneStatsPerVector flag is fixed
 * at construction and selects whether each vector id holds one row or a list of rows; the
 * assertions reject calls made in the other mode. Both map levels are synchronized maps, so reads
 * and writes can come from several threads.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.util.MegaInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsCacheCollection<G extends RDBBase, T extends RDBBase> {

	/**
	 * Keyed by the mapped stats table name, not by the name callers pass to getStats or setStats.
	 */
	private Map<String, StatsCacheForTable<T>> itsStatsCacheCollection = BaseUtil.createSynchronizedMap(3);
	/**
	 * Set at most once; in single mode it is a one-element list built by setGatherPoint.
	 */
	private List<G> itsGatherPoints;
	private boolean itHasOneStatsPerVector;
	private String itsDisplayName;
	private TimeInterval itsTimeInterval;

	public StatsCacheCollection(String aDisplayName, boolean aHasOneStatsPerVector, TimeInterval aTimeInterval) throws APIException {
		itHasOneStatsPerVector = aHasOneStatsPerVector;
		itsDisplayName = aDisplayName;
		itsTimeInterval = aTimeInterval;
	}

	/**
	 * The returned names are the mapped table names, so they can be passed directly to the public
	 * getStatsCacheFor(String).
	 */
	public String[] getTableIDArray() {
		return itsStatsCacheCollection.keySet().toArray(new String[] {});
	}

	public String getDisplayName() {
		return itsDisplayName;
	}

	public TimeInterval getTimeInterval() {
		return itsTimeInterval;
	}

	public T getStats(String aVectorId, String aTableName, boolean aIsGather) throws APIException {
		assert itHasOneStatsPerVector : "Getting a single stat while there is a list of statistics";
		StatsCacheForTable<T> aStatsCacheForTable = getStatsCacheFor(aTableName, aIsGather, false);
		return (aStatsCacheForTable == null) ? null : aStatsCacheForTable.getStatsFor(aVectorId);
	}

	public void setStats(T theStats, String aVectorId, String aTableName, boolean aIsGather) throws APIException {
		assert itHasOneStatsPerVector : "Setting a single stat while expecting a list of statistics";
		getStatsCacheFor(aTableName, aIsGather, true).setStats(theStats, aVectorId);
	}

	public void setStatsList(List<T> theStats, String aVectorId, String aTableName, boolean aIsGather) throws APIException {
		assert !itHasOneStatsPerVector : "Setting a list of stats while expecting a single stats.";
		getStatsCacheFor(aTableName, aIsGather, true).setStatsList(theStats, aVectorId);
	}

	public void setGatherPoints(List<G> theGatherPoints) {
		assert !itHasOneStatsPerVector : "Setting a list of gather points while expecting a single one.";
		assert itsGatherPoints == null : "Overwriting an existing list of gather points";
		itsGatherPoints = theGatherPoints;
	}

	public void setGatherPoint(G theGatherPoint) {
		assert itHasOneStatsPerVector : "Setting a single gather points while expecting a list of gather points.";
		assert itsGatherPoints == null : "Overwriting an existing gather point";
		itsGatherPoints = new ArrayList<G>(1);
		itsGatherPoints.add(theGatherPoint);
	}

	public List<G> getGatherPoints() {
		return itsGatherPoints;
	}

	/**
	 * Expects an already mapped table name and returns null when nothing has been stored under it.
	 */
	public StatsCacheForTable<T> getStatsCacheFor(String aTableName) throws APIException {
		return itsStatsCacheCollection.get(aTableName);
	}

	/**
	 * Maps the table name, then looks it up. When creation is requested, the lookup is repeated
	 * inside a lock on the map, so two threads that both miss do not each put their own cache and
	 * lose one set of rows. Reads pass false and get null for an unknown table.
	 */
	private StatsCacheForTable<T> getStatsCacheFor(String aTableName, boolean aIsGather, boolean aWillCreateIfNotPresent) throws APIException {
		aTableName = MegaInterval.getGatherMegaInterval().getStatsTableName(aTableName, aIsGather);
		StatsCacheForTable<T> aStatsCacheForTable = getStatsCacheFor(aTableName);
		if (aStatsCacheForTable == null && aWillCreateIfNotPresent) {
			synchronized (itsStatsCacheCollection) {
				aStatsCacheForTable = getStatsCacheFor(aTableName);
				if (aStatsCacheForTable == null) {
					aStatsCacheForTable = new StatsCacheForTable<T>(itHasOneStatsPerVector);
					itsStatsCacheCollection.put(aTableName, aStatsCacheForTable);
				}
			}
		}
		return aStatsCacheForTable;
	}

	public static class StatsCacheForTable<T extends RDBBase> {

		/**
		 * Holds either a T or a List<T> for each vector id, depending on itHasOneStatsPerVector.
		 */
		private Map<String, Object> itsStatsCache = BaseUtil.createSynchronizedMap(10000);
		private boolean itHasOneStatsPerVector;

		StatsCacheForTable(boolean aHasOneStatsPerVector) throws APIException {
			itHasOneStatsPerVector = aHasOneStatsPerVector;
		}

		public String[] getVectorIDArray() {
			return itsStatsCache.keySet().toArray(new String[] {});
		}

		/**
		 * Gives a uniform array view: single mode returns a one-element array whose element is
		 * null when the id is absent, and list mode copies the stored list.
		 */
		@SuppressWarnings("unchecked")
		public RDBBase[] getStatsArrayFor(String aVectorId) {
			if (itHasOneStatsPerVector) {
				RDBBase[] aStatsFor = new RDBBase[1];
				aStatsFor[0] = (RDBBase) itsStatsCache.get(aVectorId);
				return aStatsFor;
			} else {
				List<T> aStatsForList = (List<T>) itsStatsCache.get(aVectorId);
				RDBBase[] aStatsFor = new RDBBase[aStatsForList.size()];
				aStatsForList.toArray(aStatsFor);
				return aStatsFor;
			}
		}

		@SuppressWarnings("unchecked")
		public T getStatsFor(String aVectorId) {
			assert itHasOneStatsPerVector : "Getting a single statistic while configured for a list";
			return (T) itsStatsCache.get(aVectorId);
		}

		private void setStats(T theStats, String aVectorId) throws APIException {
			assert itHasOneStatsPerVector : "Setting a single statistic while configured for a list";
			itsStatsCache.put(aVectorId, theStats);
		}

		private void setStatsList(List<T> theStats, String aVectorId) throws APIException {
			assert !itHasOneStatsPerVector : "Setting a list while configured for a single statistic";
			itsStatsCache.put(aVectorId, theStats);
		}
	}
}
