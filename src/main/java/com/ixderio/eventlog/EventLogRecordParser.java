package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.Enum;
import com.ixderio.LogLevel;
import com.ixderio.catalog.ApplicationMessages;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an &lt;event&gt; record, as {@link EventLogSink} writes it, back into its fields: the text
 * of each field element (see {@link #getRawField}) and a {@link LogContext} like the one it was
 * logged from (see {@link #getLogContext}). Elements of fields other than the fixed ones, and a
 * fixed field given a second time, are the record's keywords.
 */
public class EventLogRecordParser extends DefaultHandler implements EventLogConstants {
	protected static final String T_eventlog = EVENTLOG_TAG;
	protected static final String T_event = EVENT_TAG;

	/** Namespace aware, so the handler methods get the local element names. */
	protected XMLReader itsReader;
	protected LogContext itsContext;
	protected Map<EventLogField, String> itsRawFields = new HashMap<EventLogField, String>();
	private StringBuilder itsText = new StringBuilder(256);
	private SimpleDateFormat itsDateFormat = new SimpleDateFormat(EVENTLOG_DATETIME_PATTERN);

	public EventLogRecordParser() throws APIException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			itsReader = factory.newSAXParser().getXMLReader();
		} catch (Exception e) {
			throw new APIException(e, ApplicationMessages.INTERNAL_ERROR);
		}
		itsReader.setContentHandler(this);
		itsReader.setErrorHandler(this);
	}

	/**
	 * Parses one record; the fields of the previous one are dropped first.
	 */
	public void parse(String theRecord) throws SAXException, IOException {
		itsContext = new LogContext();
		itsRawFields.clear();
		itsReader.parse(new InputSource(new StringReader(theRecord)));
	}

	/**
	 * @return the text of the field in the last record parsed, null if the record has none
	 */
	public String getRawField(EventLogField theField) {
		return itsRawFields.get(theField);
	}

	public ILogSink.ILogContext getLogContext() {
		return itsContext;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		itsText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		itsText.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (T_event.equals(localName) || T_eventlog.equals(localName)) return;
		// Elements that name no field are skipped.
		EventLogField field = Enum.fromValue(EventLogField.class, localName.toUpperCase(), false);
		if (field == null) return;
		String value = itsText.toString();

		if (itsRawFields.containsKey(field)) {
			itsContext.addKeyword(field, value);
			return;
		}
		itsRawFields.put(field, value);

		try {
			if (field == EventLogField.DATE) {
				Date date = itsDateFormat.parse(value, new ParsePosition(0));
				if (date == null) throw new SAXException("Invalid date: " + value);
				itsContext.setTime(date.getTime());
			} else if (field == EventLogField.SEVERITY) {
				// Log.getLevelString gives the level name, or the number of a level without one.
				LogLevel level = Enum.fromValue(LogLevel.class, value, false);
				itsContext.setLevel(level != null ? level.severity() : Integer.parseInt(value));
			} else if (field == EventLogField.RUNID) {
				itsContext.setRunID(Long.parseLong(value));
			} else if (field == EventLogField.REQID) {
				// A record without request ID has the empty element.
				itsContext.setRequestID(value.length() == 0 ? null : value);
			} else if (field == EventLogField.THREAD) {
				itsContext.setThreadName(value);
			} else if (field == EventLogField.USER) {
				itsContext.setUserInfo(value);
			} else if (field == EventLogField.SUBSYS) {
				itsContext.setSubSystem(value);
			} else if (field == EventLogField.MSGID) {
				itsContext.setMessageID(value);
			} else if (field == EventLogField.MSG) {
				itsContext.setMessage(value);
			} else {
				itsContext.addKeyword(field, value);
			}
		} catch (NumberFormatException e) {
			throw new SAXException(e);
		}
	}
}
