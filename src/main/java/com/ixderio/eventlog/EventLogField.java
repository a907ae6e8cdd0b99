/*
 * Defines the fixed set of event log record fields as named instances of a string-valued
 * enumeration base class. Each instance carries a catalog description, a searchable flag, a
 * tokenized flag, and XML start and end tags derived from its value. Callers can look a field up
 * by its string, learn how it is wrapped inside a record, and learn how it is treated when
 * indexed.
 */
package com.ixderio.eventlog;

import com.ixderio.TypedVector;
import com.ixderio.catalog.Message;
import com.ixderio.catalog.TextMessages;

import java.util.Collection;

public class EventLogField extends com.ixderio.Enum {
	//field names
	public final static String _RUNID = "RUNID";
	public final static String _DATE = "DATE";
	public final static String _REQID = "REQID";
	public final static String _SEVERITY = "SEVERITY";
	public final static String _SUBSYS = "SUBSYS";
	public final static String _THREAD = "THREAD"; 
	public final static String _USER = "USER";
	public final static String _ALL = "ALL";
	public final static String _SG = "SG";	
	public final static String _AP = "AP";	
	public final static String _APOP = "APOP";	
	public final static String _AP_SEC_CONTRACT = "AP_SEC_CONTRACT";	
	public final static String _APPL = "APPL";
	public final static String _MS = "MS";
	public final static String _MSOP = "MSOP";
	public final static String _MS_SEC_CONTRACT = "MS_SEC_CONTRACT";
	public final static String _MSG = "MSG";
	public final static String _MSGID = "MSGID";
	// record the exception that a thread is handling.
	public final static String _EX = "EX";
	public final static String _WSRM_SEQ_ID = "WSRM_SEQ_ID";
	
	/**
	 * A list typed to fields. typedGet returns the element already typed as EventLogField, with
	 * the same index rules and exceptions as the underlying get.
	 */
	public static class VectorOf extends TypedVector<EventLogField> {
		public VectorOf() {}
		public VectorOf(int initialCapacity) {super(initialCapacity);}
		public VectorOf(Collection<? extends EventLogField> c) {super(c);}
		public EventLogField typedGet(int ix) {
			return get(ix);
		}
	}
	
	/**
	 * The two flags follow the constructor order, searchable then tokenized. RUNID is searchable
	 * but not tokenized, DATE is neither, and MSG is tokenized but not searchable.
	 */
	public final static EventLogField RUNID = new EventLogField(_RUNID, TextMessages.EVTLOG_RUNID, true, false);
	public final static EventLogField DATE = new EventLogField(_DATE, TextMessages.EVTLOG_DATE, false, false);
	public final static EventLogField REQID = new EventLogField(_REQID, TextMessages.EVTLOG_REQID, true, false);
	public final static EventLogField SEVERITY = new EventLogField(_SEVERITY, TextMessages.EVTLOG_SEVERITY, true, false);
	public final static EventLogField SUBSYS = new EventLogField(_SUBSYS, TextMessages.EVTLOG_SUBSYS, true, true);
	public final static EventLogField THREAD = new EventLogField(_THREAD, TextMessages.EVTLOG_THREAD, true, true);
	public final static EventLogField USER = new EventLogField(_USER, TextMessages.EVTLOG_USER, true, true);
	public final static EventLogField ALL = new EventLogField(_ALL, TextMessages.EVTLOG_ALL, true, true);
	public final static EventLogField MSG = new EventLogField(_MSG, TextMessages.EVTLOG_MESSAGE, false, true);
	public final static EventLogField MSGID = new EventLogField(_MSGID, TextMessages.EVTLOG_MSGID, true, false);
	public final static EventLogField EX = new EventLogField(_EX, TextMessages.EVTLOG_EX, true, false);
	public final static EventLogField WSRM_SEQ_ID = new EventLogField(_WSRM_SEQ_ID, TextMessages.EVTLOG_WSRM_SEQ_ID, true, false);
	public final static EventLogField SG = new EventLogField(_SG, TextMessages.EVTLOG_SG, true, true);	
	public final static EventLogField AP = new EventLogField(_AP, TextMessages.EVTLOG_AP, true, true);	
	public final static EventLogField AP_SEC_CONTRACT = new EventLogField(_AP_SEC_CONTRACT, TextMessages.EVTLOG_AP_SEC_CONTRACT, true, false);	
	public final static EventLogField APOP = new EventLogField(_APOP, TextMessages.EVTLOG_APOP, true, true);	
	public final static EventLogField APPL = new EventLogField(_APPL, TextMessages.EVTLOG_APPL, true, true);
	public final static EventLogField MS = new EventLogField(_MS, TextMessages.EVTLOG_MS, true, true);
	public final static EventLogField MS_SEC_CONTRACT = new EventLogField(_MS_SEC_CONTRACT, TextMessages.EVTLOG_MS_SEC_CONTRACT, true, false);	
	public final static EventLogField MSOP = new EventLogField(_MSOP, TextMessages.EVTLOG_MSOP, true, true);		
	

	/**
	 * All five are set only in the constructor and have no setters, so an instance does not change
	 * after it is built.
	 */
	private String itsStartTag;
	private String itsEndTag;
	private Message itsDescription;
	private boolean itIsSearchable;
	private boolean itIsTokenized;
	
	public String getStartTag() {return itsStartTag;}
	public String getEndTag() {return itsEndTag;}
	public Message getDescription() {return itsDescription;}
	public boolean getIsSearchable() {return itIsSearchable;}
	public boolean getIsTokenized() {return itIsTokenized;}
	
	/**
	 * Both tags are lowercase forms of the value. For "AP_SEC_CONTRACT" the start tag is
	 * "<ap_sec_contract>" and the end tag is "</ap_sec_contract>". A null value would make
	 * toLowerCase throw NullPointerException.
	 */
	protected EventLogField(String value, Message description, boolean isSearchable, boolean isTokenized) {
		super(value);
		itsDescription = description;
		itIsSearchable = isSearchable;
		itIsTokenized = isTokenized;
		itsStartTag = "<"+value.toLowerCase()+">";
		itsEndTag = "</"+value.toLowerCase()+">";
	}
	
	/**
	 * Both lookups pass EventLogField.class to the base class's generic methods, so the search
	 * runs among this class's instances. What happens for an unknown string is decided in the base
	 * class.
	 */
	public static EventLogField fromValue(String value) {
		return fromValue(EventLogField.class, value);
	}	

	public static EventLogField fromString(String value) {
		return fromString(EventLogField.class, value);
	}	
}
