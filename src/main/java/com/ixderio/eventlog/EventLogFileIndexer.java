/*
 * Indexes an event log file by streaming it through a SAX parser while a byte-counting wrapper
 * records where each event element starts and ends in the file. The file's bytes are framed by
 * synthetic eventlog tags so the sequence of events parses as one document. At each event's end,
 * the parsed context, the event's offsets and its length go to a small thread pool. Each pool job
 * builds a Lucene document and adds it through the file's shared, lazily created index writer.
 * Parsing can be cancelled between elements. After the pool drains, a debug summary compares
 * records read with documents found in the index.
 */
package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.Log;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.util.Job;
import com.ixderio.util.ThreadPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EventLogFileIndexer extends EventLogRecordParser {
	private static final byte[] EVENT_STAG_BYTES = "<event>".getBytes();
	private static final byte[] EVENT_ETAG_BYTES = "</event>".getBytes();
	/**
	 * Byte sequences for the CDATA open and close markers. read matches them one byte at a time,
	 * keeping a running index into each array.
	 */
	private static final byte[] CDATA_STAG_BYTES = {60,33,91,67,68,65,84,65,91};
	private static final byte[] CDATA_ETAG_BYTES = {93,93,62};

	private EventLogFile itsEventLogFile;
	private EventBoundaryInputStream itsInputStream;
	private long itsRecordStartTime;
	private long itsParsingTime;
	private long itsRecordsCount;
	/**
	 * Cycles through the values handed to indexing jobs; see endElement for the sequence.
	 */
	private int itsCounter;
	/**
	 * Checked at the start of each element, so a cancel takes effect at the next element the
	 * parser reaches.
	 */
	private boolean itIsCancelled;
	private ThreadPool itsIndexingThreadPool;
	
	/**
	 * A distinct subclass lets parse tell a cancel apart from a real parse error and log the two
	 * differently.
	 */
	private static class ParsingCancelledException extends SAXException {
		
	}
	
	public void cancel() {
		itIsCancelled = true;
	}

	/**
	 * Byte positions within the event log file, both inclusive. start is the offset of the start
	 * tag's '<' and end is the offset of the end tag's final byte.
	 */
	private static class Offsets {
		public long start;
		public long end;
		
		@Override
		public String toString() {	
			return "Offsets[start=" + start + " end=" + end + "]";
		}
	}
	
	/**
	 * <p>
	 * An input stream that provides both access to each of the events inside an eventlog file and the ability to parse
	 * the eventlog contents at the same time.
	 * <p>
	 * For each &lt;event&gt; parsed, this input stream registers the start and end offsets of the encountered events
	 * in a list.
	 * <p>
	 * Since the input stream, and therefore the offsets values, is assure to be continuous it is up to the SAX parser
	 * calling endElement to match its start and end offsets.
	 * <p>
	 * In order to deal with &lt;event&gt; elements being part of a CDATA section, this input stream parse the bytes it
	 * reads and ignore &lt;event&gt; if needed.
	 */
	private static class EventBoundaryInputStream extends InputStream {
		private InputStream itsInputStream;
		private long itsOffset;
		private int itsPrevChar;
		private int itsPrevPrevChar;
		/**
		 * Offset of the '<' that began the current start-tag match.
		 */
		private long itsLastOpenTagStart;
		/**
		 * Once this many file bytes have been read, read reports end of stream. Bytes appended
		 * after parse measured the file are therefore never seen.
		 */
		private long itsStopIndex;
		private Offsets itsCurrentOffsets;
		/**
		 * A FIFO queue. read appends an entry for each start tag and nextOffsets removes the
		 * oldest. The parser reads ahead of its callbacks, so the queue can hold entries for
		 * events the SAX side has not yet ended.
		 */
		private List<Offsets> itsOffsets;
		private int itsNextEventStartByteIndex;
		private int itsNextEventEndByteIndex;
		private int itsNextCdataStartByteIndex;
		private int itsNextCdataEndByteIndex;
		private boolean isInCdata;

		private EventBoundaryInputStream(InputStream inputStream, long stopIndex) throws IOException {
			itsInputStream = inputStream;
			itsStopIndex = stopIndex;
			itsOffsets = new LinkedList<Offsets>();
		}
		
		public Offsets nextOffsets() {
			// LinkedList.remove(0) throws IndexOutOfBoundsException when the queue is empty. In
			// endElement that exception is wrapped in a SAXException.
			itsCurrentOffsets = itsOffsets.remove(0);
			return itsCurrentOffsets;
		}
		
		public Offsets getCurrentOffsets() {
			return itsCurrentOffsets;
		}

		@Override
		public void close() throws IOException {
			itsInputStream.close();
		}
	
		@Override
		public int read() throws IOException {
			// itsOffset counts only this file's bytes, because the wrapper tags come from separate
			// streams in the sequence. That is why the recorded offsets are direct positions in
			// the file.
			if (itsOffset >= itsStopIndex) return -1; 
			int nextChar = itsInputStream.read();
			if (nextChar != -1) {
				// Whitespace bytes still advance itsOffset but neither advance nor reset any
				// marker match.
				if (!Character.isWhitespace(nextChar)) {
					// check if <![CDATA[ is starting
					if (nextChar == CDATA_STAG_BYTES[itsNextCdataStartByteIndex]) {
						// Completing the CDATA start marker also resets both event matchers, so a
						// partial tag match cannot carry over into CDATA content.
						itsNextCdataStartByteIndex++;
						if (itsNextCdataStartByteIndex == CDATA_STAG_BYTES.length) {
							isInCdata = true;
							itsNextCdataStartByteIndex = 0;
							itsNextEventStartByteIndex = 0;
							itsNextEventEndByteIndex = 0;
						}
					} else {
						itsNextCdataStartByteIndex = 0;
					}
					// Inside CDATA, event tags are not matched at all, so event markup quoted
					// inside a message creates no offsets.
					if (isInCdata) {
						// check if ]]> is ending
						if (nextChar == CDATA_ETAG_BYTES[itsNextCdataEndByteIndex]) {
							itsNextCdataEndByteIndex++;
							if (itsNextCdataEndByteIndex == CDATA_ETAG_BYTES.length) {
								isInCdata = false;
								itsNextCdataEndByteIndex = 0;
								itsNextEventStartByteIndex = 0;
								itsNextEventEndByteIndex = 0;
							}
						} else if (itsNextCdataEndByteIndex == 2 && nextChar == ']' && itsPrevChar == ']' && itsPrevPrevChar == ']') {
							// keep matching when more than two ] precede the closing >
						} else {
							itsNextCdataEndByteIndex = 0;
						}
						// Previous bytes are tracked only inside CDATA. They feed the case above:
						// when a run of three or more brackets appears, the end-marker index stays
						// at 2 instead of resetting, so the following byte can still complete the
						// marker.
						itsPrevPrevChar = itsPrevChar;
						itsPrevChar = nextChar;
					} else {
						// The start tag's only '<' is its first byte, so itsLastOpenTagStart is
						// set only when a new match begins. For a file starting with the start
						// tag, offset 0 becomes start, and the entry is queued when the tag's last
						// byte at offset 6 is read.
						if (nextChar == EVENT_STAG_BYTES[itsNextEventStartByteIndex]) {
							if (nextChar == '<') {
								itsLastOpenTagStart = itsOffset;
							}
							itsNextEventStartByteIndex++;
							if (itsNextEventStartByteIndex == EVENT_STAG_BYTES.length) {
								itsNextEventStartByteIndex = 0;
								Offsets offsets = new Offsets();
								offsets.start= itsLastOpenTagStart;
								itsOffsets.add(offsets);
							}
						} else {
							itsNextEventStartByteIndex = 0;
						}
						if (nextChar == EVENT_ETAG_BYTES[itsNextEventEndByteIndex]) {
							itsNextEventEndByteIndex++;
							if (itsNextEventEndByteIndex == EVENT_ETAG_BYTES.length) {
								itsNextEventEndByteIndex = 0;
								// Fills in the most recently queued entry. Events are not nested,
								// so that entry belongs to this end tag. A start tag must have
								// been seen first; with an empty queue, get(-1) throws. For an
								// event spanning offsets 0 through 40, end becomes 40.
								itsOffsets.get(itsOffsets.size() - 1).end = itsOffset;
							}
						} else {
							itsNextEventEndByteIndex = 0;
						}
					}
				}
				// The offset advances only for bytes actually read, not when the stream ends.
				itsOffset++;
			}
			return nextChar;
		}
	}
	
	public EventLogFileIndexer() throws APIException {
	}
	
	public void parse(EventLogFile eventLogFile) throws APIException, IOException {
		itsEventLogFile = eventLogFile;
		// The length is captured once, so the stream stops at this size even if the file grows
		// during indexing.
		long endOffset = itsEventLogFile.getFile().length();
		itsInputStream = new EventBoundaryInputStream(new BufferedInputStream(new FileInputStream(itsEventLogFile.getFile())), endOffset);
		Vector<InputStream> streams = new Vector<InputStream>();
		// The synthetic open and close tags give the parser a single root around the file's
		// sequence of event elements.
		streams.add(new ByteArrayInputStream("<eventlog>".getBytes("ASCII")));
		streams.add(itsInputStream);
		streams.add(new ByteArrayInputStream("</eventlog>".getBytes("ASCII")));
		SequenceInputStream sequenceStream = new SequenceInputStream(streams.elements());
		// A new pool is started for every parse. All of its jobs add documents through the same
		// writer obtained from the file.
		itsIndexingThreadPool = new ThreadPool("EventLogTheadPool", 3, 3);
		itsIndexingThreadPool.setMaxQueueSize(64);
		itsIndexingThreadPool.start();
		boolean parsingCompleted = false;
		long endTime;
		long startTime = System.currentTimeMillis();
		long lastEventStartOffset = 0;
		try {
			// The parser drives the startElement and endElement overrides below, which submit one
			// indexing job per event.
			itsReader.parse(new InputSource(sequenceStream));
			Log.log(EventlogMessages.FILE_INDEXING_COMPLETED, itsEventLogFile.getFile().getName());
			parsingCompleted = true;
		} catch (ParsingCancelledException e) {
			Log.log(EventlogMessages.FILE_INDEXING_CANCELLED, itsEventLogFile.getFile());
		} catch (SAXException e) {
			// Any other SAX error ends indexing without rethrowing. It is logged with the start
			// offset of the last event whose offsets were taken, or null if no event's offsets
			// were taken yet.
			Offsets offsets = itsInputStream.getCurrentOffsets();
			EventLog.logRecordToConsole(itsEventLogFile.getFile().getName(), offsets == null? null : offsets.start, null, e);
		} catch (IOException e) {
			throw new APIIOException(e);
		} finally {
			try {
				// Waits for queued jobs before stopping the pool and closing the stream, so every
				// submitted record is added before the summary search. Interruptions are
				// swallowed.
				itsIndexingThreadPool.waitUntilDone(0);
			} catch (InterruptedException e) {
			}
			try {
				itsIndexingThreadPool.stop();
			} catch (InterruptedException e) {
			}
			itsIndexingThreadPool = null;
			try {
				itsInputStream.close();
			} catch (IOException e) {
			}
			endTime = System.currentTimeMillis();
		}
		if (parsingCompleted && Log.debugOn()) {
			// getSearcher commits the writer first, so the hits include documents just added. An
			// existing index may also hold documents from earlier runs, so the indexed count is
			// capped at records read.
			Hits hits = itsEventLogFile.getSearcher().search(new MatchAllDocsQuery());
			StringBuilder sb = new StringBuilder(512);
			sb.append(itsEventLogFile.getFile().getName()).append(" indexing summary\n");
			sb.append("  Total time                     : ").append(endTime - startTime).append(" ms\n");
			sb.append("  Number of records read         : ").append(itsRecordsCount).append("\n");
			sb.append("  Number of records indexed      : ").append(Math.min(itsRecordsCount, hits.length())).append("\n");
			sb.append("  Total records parsing time     : ").append(itsParsingTime).append(" ms\n");
			// Float division means a run with zero records prints NaN instead of throwing.
			sb.append("  Average record parsing time    : ").append((float)itsParsingTime / itsRecordsCount).append(" ms\n");
			Log.debug(EventlogMessages.CATALOG, sb);
		}
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (itIsCancelled) throw new ParsingCancelledException(); 
		if (!T_eventlog.equals(localName)) {
			if (T_event.equals(localName)) {
				itsRecordStartTime = System.currentTimeMillis();
				itsContext = new LogContext();
				itsRawFields.clear();
			}
			super.startElement(namespaceURI, localName, qName, atts);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (!T_eventlog.equals(localName)) {
			super.endElement(namespaceURI, localName, qName);
			if (T_event.equals(localName)) {
				itsParsingTime += (System.currentTimeMillis() - itsRecordStartTime);
				itsRecordsCount++;
				itsCounter++;
				// The 999th record gets 999, the 1000th wraps to 0, and the 1001st gets 1.
				if (itsCounter >= 1000) itsCounter = 0;
				try {
					// get the offsets for the event
					Offsets offsets = itsInputStream.nextOffsets();
					// Both offsets are inclusive, hence the +1. A start of 0 and an end of 40 give
					// a length of 41 bytes.
					int recordLength = (int) (offsets.end - offsets.start + 1);
					itsIndexingThreadPool.run(new IndexingJob(getLogContext(), offsets.start, recordLength, itsCounter));
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}
		}
	}

	/**
	 * Runs on a pool thread. It holds its own copies of the context, offset, length and counter,
	 * because the parser moves on to later records before the job runs.
	 */
	private class IndexingJob extends Job {
		private ILogSink.ILogContext itsLogContext;
		private long itsRecordOffset;
		private int itsRecordLength;
		private int itsCounter;
		
		public IndexingJob(ILogSink.ILogContext context, long offset, int length, int counter) {
			itsLogContext = context;
			itsRecordOffset = offset;
			itsRecordLength = length;
			itsCounter = counter;
		}
		
		@Override
		public void run() {
			try {
				// create the document
				Document document = EventLog.createDocument(itsEventLogFile, itsLogContext, itsRecordOffset, itsRecordLength, itsCounter);
				// add the document to the writer
				itsEventLogFile.getIndexWriter().addDocument(document);
			} catch (IOException e) {
				// Only IOException is caught and logged here, so one failed add does not stop the
				// other jobs. Runtime exceptions are not caught.
				Log.log(new APIIOException(e));
			}
		}
	}
}
