/*
 * Runs as a Job that either exports one statistics table to a temporary text file or imports such
 * a file back into the persistence layer. The export constructor takes a table name and a time
 * range. The import constructor copies an uploaded stream to a temp file and creates the itsStats
 * map, whose presence is what isImport tests. The file holds a "Table Name:" line, then a "Time
 * Offset:" line, then one line per row as written by exportStats and read by inFromHistory.
 */
package com.ixderio.config;

import com.ixderio.APIIOException;
import com.ixderio.Log;
import com.ixderio.OS;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Job;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsHistoryThread extends Job {

	public static final String TIME_OFFSET_PREFIX = "Time Offset:";
	public static final String TABLE_NAME = "Table Name:";
	private static final int BUFFER = 2048;

	String itsTableName;
	String itsFileName;
	File itsFile;
	Map<String, List<RDBBase>> itsStats;
	long itsStart;
	long itsEnd;

	public File getFile() {
		return itsFile;
	}

	public Map<String, List<RDBBase>> getStats() {
		return itsStats;
	}

	public String getTableName() {
		return itsTableName;
	}

	protected boolean isImport() {
		return itsStats != null;
	}

	public StatsHistoryThread(String aTableName, long aStart, long aEnd) {
		itsStart = aStart;
		itsEnd = aEnd;
		itsTableName = aTableName;
	}

	/**
	 * Copies the stream in 2048-byte chunks. On an I/O error it closes the stream, deletes the
	 * partial file and rethrows as APIIOException, so no temp file is left behind.
	 */
	public StatsHistoryThread(String aFileName, InputStream aInputStream) throws APIIOException {
		BufferedOutputStream aBufferedOs = null;
		try {
			itsFile = OS.createTempFile(aFileName, "");
			aBufferedOs = new BufferedOutputStream(new FileOutputStream(itsFile));
			byte buf[] = new byte[BUFFER];
			int n;
			while ((n = aInputStream.read(buf, 0, BUFFER)) != -1) {
				aBufferedOs.write(buf, 0, n);
			}
			aBufferedOs.flush();
			aBufferedOs.close();
			itsFileName = itsFile.getName();
			itsStats = new HashMap<String, List<RDBBase>>();
		} catch (IOException ioe) {
			if (aBufferedOs != null) {
				try {
					aBufferedOs.close();
				} catch (IOException aCloseException) {
				}
			}
			if (itsFile != null) {
				itsFile.delete();
			}
			throw new APIIOException(ioe);
		}
	}

	public void run() {
		if (this.isImport()) {
			BufferedReader aBufReader = null;
			try {
				aBufReader = new BufferedReader(new FileReader(itsFile));
				String aLine = aBufReader.readLine();
				// Header values are read by cutting off the fixed prefixes, so the first two lines
				// must start with TABLE_NAME and TIME_OFFSET_PREFIX.
				itsTableName = aLine.substring(TABLE_NAME.length());
				aLine = aBufReader.readLine();
				itsStart = Long.parseLong(aLine.substring(TIME_OFFSET_PREFIX.length()));
				String aKey = null;
				List<RDBBase> aList;
				RDBBase aStats;
				// Selects the RDBBase kind that getRDBBaseInstance creates; it is true only for
				// the act_gather table.
				boolean aIsGatherTable = itsTableName.equals("act_gather");
				while ((aLine = aBufReader.readLine()) != null) {
					aStats = AbstractPersistenceMapper.getRDBBaseInstance(aIsGatherTable);
					// Each parsed row returns the key it is grouped under, so rows sharing a key
					// end up in one list.
					aKey = aStats.inFromHistory(itsStart, aLine);
					aList = itsStats.get(aKey);
					if (aList == null) {
						aList = new ArrayList<RDBBase>();
						itsStats.put(aKey, aList);
					}
					aList.add(aStats);
				}
				aBufReader.close();
				// importStats receives this job and reads the grouped rows and the table name
				// through getStats and getTableName.
				PersistenceMapperFactory.current().importStats(this);
			} catch (Throwable aThrowable) {
				Log.log(ApplicationMessages.SUPPORT_IMPORT_DB_HISTORY_FAILED, aThrowable);
			} finally {
				if (aBufReader != null) {
					try {
						aBufReader.close();
					} catch (IOException aCloseException) {
					}
				}
				// The temp file is deleted whether the import succeeded or failed, and errors are
				// only logged, never thrown from run.
				itsFile.delete();
			}
		} else {
			PrintWriter aWriter = null;
			try {
				// The export file is kept for getFile unless the export fails.
				itsFile = OS.createTempFile(itsTableName, ".txt");
				aWriter = new PrintWriter(itsFile);
				aWriter.println(TABLE_NAME + itsTableName);
				// The offset is written as the start divided by 1000, and the import side reads
				// that number back into itsStart.
				aWriter.println(TIME_OFFSET_PREFIX + Long.toString(itsStart / 1000));
				PersistenceMapperFactory.current().exportStats(itsStart, itsEnd, itsTableName, aWriter);
				aWriter.flush();
				aWriter.close();
			} catch (Throwable aThrowable) {
				if (aWriter != null) {
					aWriter.close();
				}
				if (itsFile != null) {
					itsFile.delete();
					itsFile = null;
				}
				Log.log(ApplicationMessages.SUPPORT_EXPORT_DB_HISTORY_FAILED, aThrowable);
			}
		}
	}
}
