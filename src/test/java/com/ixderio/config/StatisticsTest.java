/*
 * Stores 24 five-minute gathers of call data for one record set before any test runs, then checks
 * the stored rows in several ways. The tests read the rows back newest first and oldest first,
 * page through them, and browse them. They roll the gathers up into hour and day buckets. They
 * export and re-import the rows. They read with the record-set cache off and in demo mode. Gather
 * i (0 to 23) has i+1 calls, a response-time sum of 10*(i+1), a minimum of i and a maximum of 2*i.
 * Each expected total below follows from these values. The rollup tests call clearRollups first,
 * so their results do not depend on test order.
 */
package com.ixderio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderio.LGSSettings;
import com.ixderio.database.purge.PurgeGenerator;
import com.ixderio.lg.db.CallData;
import com.ixderio.lg.db.GatherTime;
import com.ixderio.sql.ProductDatabase;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Shared;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Statistics: a caller's call data persisted gather by gather, read back by time range and
 * paged, rolled up into hours and days, exported and imported, and served in demo mode; then the
 * rollup's bucket arithmetic (partial and purged buckets).
 */
public class StatisticsTest
{
	/** The caller's object holding the record sets; its fields' infos name their tables. */
	public static class Link extends BaseData
	{
		/**
		 * Link declares no fields, only these infos. RecordSetID.create finds them by the names
		 * "itsCalls" and "itsGathers" and takes their table names from them.
		 */
		static final FieldInfo itsCallsInfo = new FieldInfo(null, MegaInterval.V8_LGOC_TABLE_NAME);
		static final FieldInfo itsGathersInfo = new FieldInfo(null, MegaInterval.V8_GATHER_TABLE_NAME);
	}

	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static RecordSetID itsCalls;
	/** 04:00 three days ago: 24 gathers of 5 minutes follow, with 1 to 24 calls. */
	private static long itsStart;
	private static long itsEnd;

	@BeforeClass
	public static void persistTwoHoursOfGathers() throws Exception
	{
		ProductDatabase.start();
		Link aLink = new Link();
		aLink.setKeyID("StatisticsTest.link");
		// The gather record set is registered with the factory before any statistics are
		// persisted, so each StatisticPersistor below has a place for its GatherTime rows.
		PersistenceMapperFactory.setGatherRecordSetID(RecordSetID.create(aLink, "itsGathers", GatherTime.class, Boolean.FALSE));
		itsCalls = RecordSetID.create(aLink, "itsCalls", CallData.class, Boolean.FALSE);

		MegaInterval aDay = MegaInterval.getMegaInterval(MegaInterval.DAY_KEY);
		// Take the start of the day holding now, step back three days, and add four hours. The
		// stored rows then lie wholly in the past, so the rollup job can treat their hours and
		// their day as finished.
		itsStart = aDay.increment(aDay.getStartTime(System.currentTimeMillis()).getTimeInMillis(), -3) + 4 * HOUR;
		itsEnd = itsStart + 2 * HOUR;
		long aGather = MegaInterval.getGatherInterval();
		for (int i = 0; i < 24; i++)
		{
			long aGatherStart = itsStart + i * aGather;
			GatherTime aGatherTime = new GatherTime();
			aGatherTime.updateInterval(aGatherStart, aGatherStart + aGather);
			StatisticPersistor<GatherTime, CallData> aPersistor = new StatisticPersistor<GatherTime, CallData>(aGatherStart, aGatherTime);
			StatsCacheCollection<GatherTime, CallData> aStats = new StatsCacheCollection<GatherTime, CallData>("Gather", true, aGatherTime.fetchInterval());
			aStats.setGatherPoint(aGatherTime);
			CallData aCallData = new CallData();
			aCallData.updateInterval(aGatherStart, aGatherStart + aGather);
			aCallData.itsTotalCalls = i + 1;
			aCallData.itsRespTime.itsSum = 10 * (i + 1);
			aCallData.itsRespTime.itsMin = i;
			aCallData.itsRespTime.itsMax = 2 * i;
			// The stats are filed under the calls record set's RDB key and vector table. The
			// rollup queries later select on this key through vector_id.
			aStats.setStats(aCallData, itsCalls.getRDBKey(), itsCalls._getVecTableName(), false);
			aPersistor.persistStats(aStats, true);
		}
	}

	/**
	 * This turns records into their call totals so that a whole page can be compared with an
	 * expected array in a single assertion.
	 */
	private static long[] calls(RDBBase[] theRecords)
	{
		long[] aCalls = new long[theRecords.length];
		for (int i = 0; i < aCalls.length; i++)
			aCalls[i] = ((CallData) theRecords[i]).itsTotalCalls;
		return aCalls;
	}

	/** Calls, smallest and largest response time of the rows of the calls of a rolled up table. */
	private static List<Object> rolledUp(String table, String rollupType) throws Exception
	{
		// ProductDatabase.select returns the column values of all rows in one flat list, row after
		// row. Two hour rows therefore come back as six values.
		return ProductDatabase.select("SELECT itsTotalCalls, RespTimeMin, RespTimeMax FROM " + table
			+ " WHERE rollupType = '" + rollupType + "' AND vector_id = '" + itsCalls.getRDBKey() + "' ORDER BY itsIntervalStart");
	}

	private static void clearRollups() throws Exception
	{
		// The rollup rows are deleted, while the original 'g' gathers stay. The LastStatsPurgeTime
		// marks are also removed, so a purge mark set by one test cannot keep buckets out in
		// another.
		ProductDatabase.update("DELETE FROM act_gather WHERE rollupType <> 'g'", "DELETE FROM act_lgoc_stats_h",
			"DELETE FROM act_lgoc_stats_o", "DELETE FROM properties WHERE name LIKE 'LastStatsPurgeTime.%'");
	}

	@Test
	public void persistedStatsAreReadBackByTimeRangeAndPaged() throws Exception
	{
		IConfigMgr aConfigMgr = Shared.designConfigMgr();
		// The later time is passed first, so rows come newest first. Row 0 is the last gather: it
		// has 24 calls and starts at itsEnd minus 5 minutes. Row 1 has 23 calls and a sum of 10*23
		// = 230.
		RDBBase[] aAll = aConfigMgr.getRecSetTimeRange(itsCalls, itsEnd, itsStart, 0);
		assertEquals(24, aAll.length);
		assertEquals(24, ((CallData) aAll[0]).itsTotalCalls);
		assertEquals(itsEnd - 5 * MINUTE, aAll[0].fetchIntervalStart());
		assertEquals(230, ((CallData) aAll[1]).itsRespTime.itsSum);

		RDBBase[] aPage = aConfigMgr.getRecSetTimeRange(itsCalls, itsEnd, itsStart, 5);
		assertTrue(Arrays.equals(new long[] { 24, 23, 22, 21, 20 }, calls(aPage)));
		// The next page is bounded by the start of the fifth row of the last page, which had 20
		// calls. That row is not repeated, so the page goes on from 19.
		aPage = aConfigMgr.getRecSetTimeRange(itsCalls, aPage[4].fetchIntervalStart(), itsStart, 5);
		assertTrue(Arrays.equals(new long[] { 19, 18, 17, 16, 15 }, calls(aPage)));
		// the earlier time first: the oldest rows, oldest first
		aPage = aConfigMgr.getRecSetTimeRange(itsCalls, itsStart, itsEnd, 5);
		assertTrue(Arrays.toString(calls(aPage)), Arrays.equals(new long[] { 1, 2, 3, 4, 5 }, calls(aPage)));
		// The same call gives the same first page again. With the oldest time first, calls do not
		// move forward through the rows.
		aPage = aConfigMgr.getRecSetTimeRange(itsCalls, itsStart, itsEnd, 5);
		assertTrue(Arrays.toString(calls(aPage)), Arrays.equals(new long[] { 1, 2, 3, 4, 5 }, calls(aPage)));

		// the record set browse of the summary GUI: oldest first
		RDBBase[] aBrowse = PersistenceMapperFactory.current().getVecByTime(itsCalls, null, false, itsStart, itsStart + HOUR, -1, false, false, true);
		assertEquals(12, aBrowse.length);
		assertEquals(1, ((CallData) aBrowse[0]).itsTotalCalls);
	}

	@Test
	public void rollupSumsGathersIntoHoursAndDays() throws Exception
	{
		clearRollups();
		// Run with the present time, both hours and their day are finished. Hour one holds gathers
		// 0 to 11: calls 1+...+12 = 78, minimum 0, maximum 2*11 = 22. Hour two has 300-78 = 222
		// calls, minimum 12 and maximum 46. The day has 300 calls, minimum 0 and maximum 46.
		new RDBStatsRollupJob(System.currentTimeMillis()).run();
		assertEquals(Arrays.asList((Object) 78L, 0L, 22L, 222L, 12L, 46L), rolledUp("act_lgoc_stats_h", "h"));
		assertEquals(Arrays.asList((Object) 300L, 0L, 46L), rolledUp("act_lgoc_stats_o", "d"));
		assertEquals(Arrays.asList((Object) 2), ProductDatabase.select("SELECT COUNT(*) FROM act_gather WHERE rollupType = 'h'"
			+ " AND itsIntervalStart >= TIMESTAMP('" + new Timestamp(itsStart) + "') AND itsIntervalStart < TIMESTAMP('" + new Timestamp(itsEnd) + "')"));
	}

	@Test
	public void rollupLeavesPartialAndPurgedBucketsOut() throws Exception
	{
		// the hour holding the end is not over yet, and so is the day
		clearRollups();
		// The job time is 05:30, which closes only the first hour. The result is the 78, 0, 22 row
		// alone, and no day row.
		new RDBStatsRollupJob(itsStart + HOUR + 30 * MINUTE).run();
		assertEquals(Arrays.asList((Object) 78L, 0L, 22L), rolledUp("act_lgoc_stats_h", "h"));
		assertEquals(0, rolledUp("act_lgoc_stats_o", "d").size());

		// statistics purged up to 04:30: the hour that was partly purged is not rolled up
		clearRollups();
		ProductDatabase.update("INSERT INTO properties VALUES ('LastStatsPurgeTime.h', '"
			+ PurgeGenerator.DATE_FORMATTER.format(new Timestamp(itsStart + 30 * MINUTE)) + "')");
		// Run a day later, both hours are over. Hour one starts at 04:00, before the purge mark at
		// 04:30, so it is skipped. The day then holds only hour two: 222, 12, 46.
		new RDBStatsRollupJob(itsStart + 24 * HOUR).run();
		assertEquals(Arrays.asList((Object) 222L, 12L, 46L), rolledUp("act_lgoc_stats_h", "h"));
		assertEquals(Arrays.asList((Object) 222L, 12L, 46L), rolledUp("act_lgoc_stats_o", "d"));
		// The purge mark is cleared again so that it does not stay behind for tests that run
		// later.
		clearRollups();
	}

	@Test
	public void historyExportImportsIntoEmptyTablesAsTheSameRows() throws Exception
	{
		String aStats = "SELECT vector_id, rollupType, itsIntervalStart, itsIntervalEnd, itsTotalCalls, itsTotalFaults, RespTimeSum,"
			+ " RespTimeSumSquare, RespTimeMin, RespTimeMax, ValueMax FROM act_lgoc_stats_g ORDER BY itsIntervalStart";
		String aGathers = "SELECT vector_id, rollupType, itsIntervalStart, itsIntervalEnd FROM act_gather WHERE rollupType = 'g' ORDER BY itsIntervalStart";
		List<Object> aStatsRows = ProductDatabase.select(aStats);
		List<Object> aGatherRows = ProductDatabase.select(aGathers);

		// Each table is exported over the same time range before its rows are deleted. The exports
		// run before the rows are read back in.
		StatsHistoryThread aStatsExport = new StatsHistoryThread("act_lgoc_stats_g", itsStart, itsEnd);
		aStatsExport.run();
		StatsHistoryThread aGathersExport = new StatsHistoryThread("act_gather", itsStart, itsEnd);
		aGathersExport.run();

		ProductDatabase.update("DELETE FROM act_lgoc_stats_g", "DELETE FROM act_gather WHERE rollupType = 'g'");
		// The gather rows are put back before the stats rows. The assertions then need both tables
		// to match their rows as read before the export.
		importHistory(aGathersExport.getFile());
		importHistory(aStatsExport.getFile());

		assertEquals(24 * 11, aStatsRows.size());
		assertEquals(aStatsRows, ProductDatabase.select(aStats));
		assertEquals(aGatherRows, ProductDatabase.select(aGathers));
	}

	/**
	 * This replays one export file into the database. Whether the import succeeds or fails, the
	 * stream is closed and the file is deleted, so no export file is left behind.
	 */
	private static void importHistory(File theExport) throws Exception
	{
		FileInputStream anIn = new FileInputStream(theExport);
		try
		{
			new StatsHistoryThread(theExport.getName(), anIn).run();
		}
		finally
		{
			anIn.close();
			theExport.delete();
		}
	}

	@Test
	public void readsGoOnWhenTheRecordSetCacheIsTurnedOff() throws Exception
	{
		IConfigMgr aConfigMgr = Shared.designConfigMgr();
		assertEquals(24, aConfigMgr.getRecSetTimeRange(itsCalls, itsEnd, itsStart, 0).length);
		// A cache size of 0 is set for the second read only. Setting the value back to null in the
		// finally block restores the previous setting for the other tests.
		LGSSettings.RECSET_CACHE_MAX_SIZE.setValue(0);
		try
		{
			assertEquals(24, aConfigMgr.getRecSetTimeRange(itsCalls, itsEnd, itsStart, 0).length);
		}
		finally
		{
			LGSSettings.RECSET_CACHE_MAX_SIZE.setValue((Integer) null);
		}
	}

	@Test
	public void demoModeServesReadsWithoutTheDatabase() throws Exception
	{
		Link aLink = new Link();
		aLink.setKeyID("StatisticsTest.demo");
		// This record set uses a new link key under which nothing was persisted. The 24 records
		// returned can therefore come only from demo mode, not from the database.
		RecordSetID anEmpty = RecordSetID.create(aLink, "itsCalls", CallData.class, Boolean.FALSE);
		LGSSettings.STATS_DEMO_MODE.setValue(true);
		try
		{
			RDBBase[] aRecords = Shared.designConfigMgr().getRecSetTimeRange(anEmpty, itsEnd, itsStart, 0);
			assertEquals(24, aRecords.length);
			assertEquals(1, ((CallData) aRecords[0]).itsTotalCalls);
		}
		finally
		{
			// Demo mode is switched off in the finally block, so later reads go to the database
			// even if the assertions fail.
			LGSSettings.STATS_DEMO_MODE.setValue(false);
		}
	}
}
