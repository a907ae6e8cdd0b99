/*
 * Pairs one event log data file with a sibling Lucene index directory and opens the resources each
 * side needs only when asked. The data side gets an appending buffered output stream for records
 * and a read-only random access handle for reading them back. The index side gets a writer, plus a
 * reader and searcher that are refreshed after commits. A pending-request counter keeps the writer
 * open until indexing work drains. Equality, hashing and the comparator all rest on the id alone.
 */
package com.ixderio.eventlog;

import com.ixderio.APIIOException;
import com.ixderio.Log;
import com.ixderio.io.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Comparator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Searcher;

public class EventLogFile {
	/**
	 * Compares ids as strings, so the order is lexicographic: "10" sorts before "9".
	 */
	public static class EventLogFileComparator implements Comparator<EventLogFile> {
		public int compare(EventLogFile file1, EventLogFile file2) {
			return file1.getId().compareTo(file2.getId());
		}
	}
	
	/**
	 * The buffer size for streams made by openForWrite is 100 * 1024 = 102400 bytes. The field is
	 * public and not final, so a change only affects streams opened afterward.
	 */
	public static int BUFFER_SIZE = 100 * 1024;
	
	private File itsFile;
	private File itsIndexDirectory;
	private String itsId;
	private long itsStartTime;
	private OutputStream itsFileOutputStreasm;
	private IndexWriter itsIndexWriter;
	private Searcher itsSearcher;
	private IndexReader itsIndexReader;
	private RandomAccessFile itsRandomAccessFile;
	/**
	 * Starts at the file's length when the instance is built and changes only through
	 * adjustOffset, which has no synchronization and no bounds check.
	 */
	private long itsOffset;
	private int itsPendingIndexingRequestsCount;
	
	public String getId() {return itsId;}
	public long getStartTime() {return itsStartTime;}
	public OutputStream getFileOutputStream() {return itsFileOutputStreasm;}
	public File getFile() {return itsFile;}
	public void adjustOffset(long length) {itsOffset += length;}
	public long getOffset() {return itsOffset;}
	public File getIndexDirectory() {return itsIndexDirectory;}
	public synchronized RandomAccessFile getRandomAccessFile() throws IOException {
		// The handle is opened once in read mode and then reused. Only closeAll closes it and
		// clears it, which lets a later call reopen it.
		if (itsRandomAccessFile == null) itsRandomAccessFile = new RandomAccessFile(itsFile, "r");
		return itsRandomAccessFile;
	}
	public synchronized void incPendingIndexingRequestsCount() {itsPendingIndexingRequestsCount++;}
	public synchronized boolean hasPendingIndexingRequests() {return itsPendingIndexingRequestsCount > 0;}
	/**
	 * The counter never goes below zero. Decrementing at zero leaves it at zero and returns 0.
	 */
	public synchronized int decPendingIndexingRequestsCount() {
		if (itsPendingIndexingRequestsCount > 0) itsPendingIndexingRequestsCount--;
		return itsPendingIndexingRequestsCount;
	}
	
	public synchronized IndexWriter getIndexWriter() throws IOException {
		// An existing index directory is opened for appending. Only when the directory is missing
		// is it created and the writer opened in create mode.
		if (itsIndexWriter == null) {
			boolean create;
			if (itsIndexDirectory.exists()) {
				create = false;
			} else {
				itsIndexDirectory.mkdirs();
				create = true;
			}
			itsIndexWriter =  new IndexWriter(itsIndexDirectory, new StandardAnalyzer(), create);
		}
		return itsIndexWriter;
	}
	
	public synchronized Searcher getSearcher() throws IOException {
		// Committing first makes documents added through the writer visible to a newly opened
		// reader (a flush alone does not in Lucene 2.4). A stale reader is closed and reopened.
		// Returns null while the index directory does not exist.
		if (itsIndexWriter != null) itsIndexWriter.commit();
		if (itsIndexReader != null && !itsIndexReader.isCurrent()) closeIndexReaderAndSearcher();
		if (itsIndexReader == null && itsIndexDirectory.exists()) {
			itsIndexReader = IndexReader.open(itsIndexDirectory);
			itsSearcher = new IndexSearcher(itsIndexReader);
		}
		return itsSearcher;
	}

	public EventLogFile(File file, String id, long startTime) {
		itsFile = file;
		// Replaces the last four characters of the absolute path with ".ndx". For example,
		// "/logs/run1.log" maps to "/logs/run1.ndx".
		itsIndexDirectory = new File(itsFile.getAbsolutePath().substring(0, itsFile.getAbsolutePath().length() - 4) + ".ndx");
		itsId = id;
		itsStartTime = startTime;
		// File.length returns 0 for a file that does not exist yet, so a new log starts at offset
		// 0.
		itsOffset = file.length();
	}
	
	public void openForWrite() throws IOException {
		// Resets the pending count and opens the file in append mode (second argument true), so
		// existing records are kept.
		itsPendingIndexingRequestsCount = 0;
		itsFileOutputStreasm = new BufferedOutputStream(new FileOutputStream(itsFile, true), BUFFER_SIZE);
	}

	public synchronized void closeIndexWriter() {
		// While any indexing request is pending the writer stays open, and the call does nothing.
		// Optimize and close are tried separately, so a failed optimize still closes the writer.
		// Failures are logged, not thrown.
		if (itsIndexWriter != null && itsPendingIndexingRequestsCount == 0) {
			try {
				itsIndexWriter.optimize();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			try {
				itsIndexWriter.close();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			itsIndexWriter = null;
		}
	}

	public synchronized void closeFileWriter() {
		if (itsFileOutputStreasm != null) {
			try {
				itsFileOutputStreasm.close();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			itsFileOutputStreasm = null;
		}
	}

	/**
	 * The searcher is closed before its reader. Each field is nulled even when its close fails, so
	 * the next getSearcher opens fresh ones.
	 */
	public synchronized void closeIndexReaderAndSearcher() {
		if (itsSearcher != null) {
			try {
				itsSearcher.close();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			itsSearcher = null;			
		}
		if (itsIndexReader != null) {
			try {
				itsIndexReader.close();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			itsIndexReader = null;			
		}
	}

	/**
	 * If indexing requests are still pending, closeIndexWriter leaves the writer open, but the
	 * remaining resources are closed anyway.
	 */
	public synchronized void closeAll() {
		closeIndexWriter();
		closeFileWriter();
		closeIndexReaderAndSearcher();
		if (itsRandomAccessFile != null) {
			try {
				itsRandomAccessFile.close();
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			}
			itsRandomAccessFile = null;
		}
	}

	public boolean delete() {
		closeAll();
		// Because && short-circuits, a data file that cannot be deleted leaves the index directory
		// in place, and the method returns false.
		return itsFile.delete() && IOUtil.deleteDirectory(itsIndexDirectory);
	}
	
	@Override
	public String toString() {
		return itsFile.toString();
	}

	@Override
	public void finalize() {
		// Runs closeAll when the collector finalizes the object; when that happens is up to the
		// collector.
		closeAll();
	}
	
	@Override
	public int hashCode() {
		return itsId.hashCode();
	}
	
	@Override
	public boolean equals(Object that) {
		if (that instanceof EventLogFile) {
			EventLogFile thatFile = (EventLogFile) that;
			return itsId.equals(thatFile.itsId);
		}
		return false;
	}
}
