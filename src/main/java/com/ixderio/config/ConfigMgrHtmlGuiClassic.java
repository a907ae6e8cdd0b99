/*
 * Renders a classic HTML page for browsing and querying configuration objects held by the
 * design-time configuration manager. Each service call builds a fresh Request. Its constructor
 * resolves the time-range and impersonation settings, and its service method then runs the first
 * matching action in a fixed order: class query by example, key ID, key name, record set, delete,
 * link browse, or header only. Every action writes the header (search forms and JavaScript
 * helpers) and then lists results through displayObject. displayObject walks readable and writable
 * properties recursively via writePropertyValue and writeValue. The outer object builds a sorted
 * class-name list once, for autocomplete, and shares its date formats across requests under
 * synchronized blocks.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.AccessControlState;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.tieredadmin.TieredAdminHelper;
import com.ixderio.tieredadmin.db.TieredAdminRights;
import com.ixderio.tieredadmin.db.TieredAdminRole;
import com.ixderio.util.Reflection;
import com.ixderio.util.Shared;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/************************************************************************
*
* ConfigMgrHtmlGuiClassic
*
************************************************************************/

class ConfigMgrHtmlGuiClassic extends ConfigMgrHtmlGui
{
//====================================================================================================
// Constants
//====================================================================================================

	// Limit the number of matches when doing query by example, to avoid killing the server
	static public final int	MAX_QBE_MATCHES	= 250;

	/**
	 * Request parameter names that are read by Request.service and also written into generated
	 * links and form element IDs, so the Java parser, the HTML and the page script must all agree
	 * on each name.
	 */
	static public final String PARAM_KEYID		= "keyID";
	static public final String PARAM_KEYNAME	= "keyName";
	static public final String PARAM_RECSET_ID	= "recSet_ID";
	/**
	 * The query-by-example class name travels under the parameter 'class', which is also the
	 * element ID of the Type input that submitID reads.
	 */
	static public final String PARAM_QBE		= "class";
	static public final String PARAM_QUERYID	= "queryId";
	static public final String PARAM_ASHEX		= "asHex";
	static public final String PARAM_DOWNLOAD	= "download";
	static public final String PARAM_DELETE		= "delete";
	static public final String PARAM_TR_START	= "trStart";
	static public final String PARAM_TR_END		= "trEnd";
	static public final String PARAM_TA_USER	= "taUser";
	static public final String PARAM_TA_ROLE	= "taRole";
	static public final String PARAM_LINK_SRC	= "linkSrcID";
	static public final String PARAM_LINK_DEST	= "linkDestID";
	static public final String PARAM_LINK_LEVEL	= "linkLevel";

	// offset range [ 60 seconds before now, now ]
	static public final long	DEFAULT_TIME_RANGE_OFFSET	= -60 * 1000;
	/**
	 * Text form of the default start offset, -60000 here; the generated gotoUrl script leaves
	 * trStart out of the URL while the Start field still holds this exact text.
	 */
	static public final String	DEFAULT_TIME_RANGE_OFFSET_STR = Long.toString(DEFAULT_TIME_RANGE_OFFSET);
	/**
	 * Literal end value meaning the current time; the Request constructor turns it into
	 * System.currentTimeMillis(), and the page script leaves trEnd out of the URL while the End
	 * field still reads 'now'.
	 */
	static public final String	NOW_STR						= "now";

	/**
	 * Set once by the static block below and read by displayObject to decide whether WsdlFile
	 * objects get a view link.
	 */
	static private boolean	itCanDisplayWsdl;

	static
	{
		try
		{
			// Only whether the servlet class can be loaded matters; a ClassNotFoundException just
			// leaves the view link off.
			Class.forName("com.ixderio.soapstation.server.WsdlFileServlet");
			itCanDisplayWsdl	= true;
		}
		catch (ClassNotFoundException ex)
		{
			itCanDisplayWsdl	= false;
		}
	}

//====================================================================================================
// Members
//====================================================================================================
	private final SimpleDateFormat	itsCalendarFormat		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS:Z");
	/**
	 * Locale.US fixes the day and month names in Date output whatever the server's default locale
	 * is.
	 */
	private final SimpleDateFormat	itsDateFormat			= new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	/**
	 * Threshold used by writeValue when deciding whether a Long property value should also be
	 * printed as a date.
	 */
	private final Long				itsMinimumDateMS		= new Long(BaseUtil.getMinDateMS());
	// ID format is 'keyname@packageName'
	// this map is used for mapping 'keyname@packageName' pairs to full BaseData class names
	private Map<String,String>		itsClasses;
	/**
	 * JavaScript source declaring BASEDATA_CLASSES, built once in the constructor; it stays null
	 * when the bundle is missing or yields no class, and displayHeader then leaves out the
	 * autocomplete script and handler.
	 */
	private String					itsClassesScriptArray;

//====================================================================================================
// Constructor
//====================================================================================================
	public ConfigMgrHtmlGuiClassic()
	{
		// if this construcor fails, it is because the catalog does not possess
		// the entry com.ixderio.BaseDatas
		// in that case, just print a debug message, class/keyname autocomplete won't be available...
		try
		{
			// Each key of the bundle is treated as a fully qualified class name; the bundle's
			// values are never read.
			ResourceBundle	rb		= ResourceBundle.getBundle("com.ixderio.BaseDatas");
			Map<String,String> m	= new HashMap<String,String>();
			Enumeration<String>	en	= rb.getKeys();

			// Keys without a dot are dropped by addClass, so m can stay empty even when the bundle
			// has keys.
			while (en.hasMoreElements())
				addClass(m, en.nextElement());

			// if at least one class was defined, add the base class
			if (m.size() > 0)
			{
				// The base class is added only after the emptiness check, so it never makes up the
				// list on its own.
				addClass(m, "com.ixderio.config.BaseData");

				// sort the array before dumping it to the client
				List<String> sorted	= new ArrayList<String>();
				sorted.addAll(m.keySet());
				sorted.addAll(m.values());
				Collections.sort(sorted);

				StringBuffer buf	= new StringBuffer();
				buf.append("var BASEDATA_CLASSES =\n[");
				// Writes one quoted entry per line, with a comma before every entry except the
				// first, which yields a JavaScript array literal.
				for (int i=0, count=sorted.size(); i < count; i++)
				{
					if (i > 0)
						buf.append(",\n\t");
					else
						buf.append("\n\t");

					String s	= sorted.get(i);
					buf.append('\"').append(s).append('\"');
				}
				buf.append("\n];\n");

				// Both fields are assigned together only on this path, so itsClasses and
				// itsClassesScriptArray are either both set or both null.
				itsClassesScriptArray	= buf.toString();
				itsClasses				= m;
			}
		}
		catch (MissingResourceException ex)
		{
			// A missing bundle is only logged: the page still works, but without autocomplete and
			// without the '@' name mapping in service.
			Log.debug(CfgmgrMessages.CATALOG, "Could not find predefined class list");
		}
	}

	void addClass(Map<String,String> m, String s)
	{
		int i	= s.lastIndexOf('.');
		if (i < 0)
			return;

		// store the 'keyname@packageName' => full classname pair
		m.put(s.substring(i+1) + '@' + s.substring(0, i),	s);
	}

//====================================================================================================
// Public methods
//====================================================================================================
	// default behavior : pass the equivalent of params through to the {@link IConfigMgr}
	@Override
	public void service(Writer output, Map<?,?> params, boolean inLocalEditor) throws IOException
	{
		// Locking on the writer keeps concurrent calls that share the same output from
		// interleaving their HTML.
		synchronized (output)
		{
			try
			{
				// A new Request per call keeps parameters, time range, impersonation and the
				// header flag out of this shared GUI object.
				Request itsRequest = new Request(output, params);
				itsRequest.service();
			}
			catch (Throwable ex)
			{
				// Any failure, including one thrown by the Request constructor, is dumped into the
				// page as preformatted text and then rethrown; IOExceptions keep their type and
				// everything else is wrapped in a RuntimeException.
				output.write("<pre>");
				output.write(ex.toString());
				output.write(APIException.stackDump(ex));
				output.write("</pre>\n");
				if (ex instanceof IOException)
					throw (IOException) ex;
				throw new RuntimeException(ex);
			}
		}
	}

//====================================================================================================
// Subclasses
//====================================================================================================
	class Request
	{
		/**
		 * Request holds the state of one page render; its fields are filled by the constructor and
		 * by displayHeader, and are read by the action methods.
		 */
		Writer				itsOutput;
		Map<?,?>				itsParams;
		IConfigMgr			itsConfigMgr;
		/**
		 * Absolute epoch-millisecond bounds used by browseRecordSet, set after a negative start
		 * has been made relative to the end.
		 */
		long				itsTimeRangeStart;
		long				itsTimeRangeEnd;
		/**
		 * Text shown back in the Start and End fields: the raw parameter that parsed, 'now', or
		 * the default offset, never the resolved absolute numbers.
		 */
		String				itsTimeRangeStartStr;
		String				itsTimeRangeEndStr;
		/**
		 * True only on server or intermediary builds where the inherited itAllowsImpersonate flag
		 * is set and the caller is admin or superuser; it gates both the impersonation form and
		 * the taUser/taRole handling.
		 */
		boolean				itsSupportsTieredAdmin;
		boolean				itIsAdminOrSuperuser;
		/**
		 * Set by displayHeader so that the error handler in service knows whether the page header
		 * still has to be written.
		 */
		boolean				itHasWrittenHeader;

		Request(Writer output, Map<?,?> params) throws Exception
		{
			itsOutput		= output;
			itsParams		= params;
			// All lookups and searches on this page go through the design-time manager returned by
			// Shared.
			itsConfigMgr	= Shared.designConfigMgr();
			itIsAdminOrSuperuser = TieredAdminHelper.isSuperUserOrAdminRole( AccessControlState.getUserRoleName() );
			// start/end time range parameters
			itsTimeRangeStartStr	= getParameter(PARAM_TR_START);
			itsTimeRangeEndStr		= getParameter(PARAM_TR_END);

			if (itsTimeRangeEndStr != null)
			{
				itsTimeRangeEndStr	= itsTimeRangeEndStr.trim();
				// 'now' is matched exactly and case-sensitively, after trimming.
				if (NOW_STR.equals(itsTimeRangeEndStr))
				{
					itsTimeRangeEnd	= System.currentTimeMillis();
				}
				else
				{
					// try to parse the end parameter as a Long
					// if this fails, fall back to the current time below
					try
					{
						// A numeric end is taken as absolute epoch milliseconds; unparseable text
						// such as 'yesterday' is discarded, and the next block turns it into
						// 'now'.
						itsTimeRangeEnd	= Long.parseLong(itsTimeRangeEndStr);
					}
					catch (Throwable ex)
					{
						itsTimeRangeEndStr	= null;
					}
				}
			}

			// if no explicit end date is specified, or if this date cannot be resolved, use the current system time...
			if (itsTimeRangeEndStr == null)
			{
				// The same fallback covers an absent parameter and one that failed to parse, so
				// the End field always shows either 'now' or a parsed number.
				itsTimeRangeEndStr	= NOW_STR;
				itsTimeRangeEnd		= System.currentTimeMillis();
			}

			if (itsTimeRangeStartStr != null)
			{
				itsTimeRangeStartStr	= itsTimeRangeStartStr.trim();
				try
				{
					// The parsed start is kept as given; if it is negative it becomes an offset
					// from the end below.
					itsTimeRangeStart	= Long.parseLong(itsTimeRangeStartStr);
				}
				catch (Throwable ex)
				{
					itsTimeRangeStartStr			= null;
				}
			}

			// if no explicit start date is specified, or if this date cannot be resolved, use [ 60 seconds before endTime, endTime ]
			if (itsTimeRangeStartStr == null)
			{
				// Without a usable start, the range defaults to the 60 seconds before the resolved
				// end.
				itsTimeRangeStartStr	= DEFAULT_TIME_RANGE_OFFSET_STR;
			    itsTimeRangeStart		= DEFAULT_TIME_RANGE_OFFSET;
			}

			// Negative starts are relative to the end: trStart=-60000 with an end of 1000000 gives
			// a start of 940000. Zero and positive values are used unchanged as absolute times.
			if (itsTimeRangeStart < 0L)
			{
				itsTimeRangeStart	+= itsTimeRangeEnd;
			}

			// tiered admin functions are only available on the Ixderio Server and Intermediary
			if (!ProductInfo.isIxderioServer() && !ProductInfo.isIxderioIntermediary())
				itsSupportsTieredAdmin	= false;
			else
				itsSupportsTieredAdmin	= itAllowsImpersonate && itIsAdminOrSuperuser;
		}

//====================================================================================================
// Private implementation
//====================================================================================================
		void service() throws Exception
		{
			// The impersonation variables sit outside the try so the finally block can undo what
			// was started.
			String	tiereAdminUserName = null;
			String	tiereAdminUserRole = null;

			// Set only after startImpersonate returns, so endImpersonate runs only when
			// impersonation actually began.
			boolean		isImpersonating	= false;

			try
			{
				if (itsSupportsTieredAdmin)
				{
					// The taUser and taRole parameters are read only when itsSupportsTieredAdmin
					// is true; otherwise they are ignored entirely.
					tiereAdminUserName	= getParameter(PARAM_TA_USER);
					tiereAdminUserRole	= getParameter(PARAM_TA_ROLE);

					if (tiereAdminUserName != null || tiereAdminUserRole != null)
					{
						// Giving only one of user or role fills in the other from the current
						// caller; for example, taRole alone impersonates the caller's own user
						// name under that role.
						if (tiereAdminUserName == null)
							tiereAdminUserName	= AccessControlState.getUserName();
						if (tiereAdminUserRole == null)
							tiereAdminUserRole	= AccessControlState.getUserRoleName();

						AccessControlState.startImpersonate(tiereAdminUserName, tiereAdminUserRole, null);
						isImpersonating	= true;
					}
				}

				// These locals are declared before the inner try so the APIException handler can
				// put the requested key ID and class back into the header.
				String	className		= null;
				String	keyid			= null;
				String	keyname			= null;
				String	recsetid		= null;
				String	keyid_to_delete	= null;
				String	linksrc			= null;
				String	linkdest		= null;
				String	linklevel		= null;

				try
				{
					String	qbe		= getParameter(PARAM_QBE);

					if (qbe != null)
					{
						qbe			= qbe.trim();

						if (qbe.indexOf('@') >= 0)
						{
							String mappedClass=(itsClasses == null) ? null : itsClasses.get(qbe);

							if (mappedClass != null)
								qbe		= mappedClass;
						}
					}

					// Parameters are checked in a fixed priority: class, keyID, keyName,
					// recSet_ID, delete, then the link parameters. The first non-blank one decides
					// the action and the rest are ignored.
					if (!Util.isBlank(qbe))
					{
						className		= qbe;
						findByClassName(qbe);
						return;
					}

					// check for '&keyID=xxx'
					keyid	= getTrimmedParameter(PARAM_KEYID);
					if (!Util.isBlank(keyid))
					{
						findByKey(keyid);
						return;
					}

					// check for '&keyName=xxx'
					keyname	= getTrimmedParameter(PARAM_KEYNAME);
					if (!Util.isBlank(keyname))
					{
						findByKeyName(keyname);
						return;
					}

					// check for '&recSet_ID=xxx'
					recsetid	= getTrimmedParameter(PARAM_RECSET_ID);
					if (!Util.isBlank(recsetid))
					{
						browseRecordSet(recsetid);
						return;
					}

					keyid_to_delete	= getTrimmedParameter(PARAM_DELETE);
					if (!Util.isBlank(keyid_to_delete))
					{
						deleteByKey(keyid_to_delete);
						return;
					}
					
					// Any one of the three link parameters is enough to switch to browseLinks; the
					// missing ones are passed on as null.
					linksrc		= getTrimmedParameter(PARAM_LINK_SRC);
					linkdest	= getTrimmedParameter(PARAM_LINK_DEST);
					linklevel	= getTrimmedParameter(PARAM_LINK_LEVEL);

					// When no action parameter is present, the page shows only the header with
					// empty search fields.
					if (BaseUtil.isBlank(linksrc) && BaseUtil.isBlank(linkdest) && BaseUtil.isBlank(linklevel))
						displayHeader(null, null, null);
					else
					{
						Integer levelInt = null;
						if (!BaseUtil.isBlank(linklevel))
							levelInt	= Integer.valueOf(linklevel);
						browseLinks(linksrc, linkdest, levelInt);
					}
				}
				catch (APIException ex)
				{
					// Writes the header first when the failure came before any action wrote it, so
					// the search form still appears above the error.
					if (!itHasWrittenHeader)
						displayHeader(keyid, null, className);
					// Access-control failures show only their message; other API errors show the
					// full stack trace, with line breaks turned into HTML breaks.
					if (ex.message().equals(CfgmgrMessages.kAccessControl))
						itsOutput.write(BaseUtil.getMessage(ex));
					else
					{
						// add \n<br> because some text blocks don't show up in the browser if they
						// are too wide
						itsOutput.write(com.ixderio.util.Util.replace(com.ixderio.util.Util.stackTraceAsString(ex),
							"\n", "<br>&nbsp;&nbsp;&nbsp;&nbsp;"));
					}
				}
			}
			finally
			{
				// Ends any impersonation begun above, even if the action or the error output
				// threw.
				if (isImpersonating)
					AccessControlState.endImpersonate();
			}
		}

		/**
		 * Assumes the map holds a String array per name, as servlet parameter maps do; only the
		 * first value is used, and a missing or empty array gives null.
		 */
		String getParameter(String paramName)
		{
			String[] vals = (String[]) itsParams.get(paramName);
			return (vals == null || vals.length == 0) ? null : vals[0];
		}

		/**
		 * Same as getParameter but trims surrounding whitespace; null stays null.
		 */
		String getTrimmedParameter(String paramName)
		{
			String keyid = getParameter(paramName);
			if (keyid != null) keyid = keyid.trim();
			return keyid;
		}

//---------- findByKey ----------
		void findByKey(String keyid) throws Exception
		{
			// A missing object is reported as Not found under a header that still carries the
			// requested key, so the user can correct it.
			BaseData base = itsConfigMgr.findByKey(keyid);
			if (base == null)
			{
				displayHeader(keyid, null, null);
				itsOutput.write("<h3><font color=red>Not found</font></h3>\n");
				return;
			}
			displayHeader(keyid, base.getKeyName(), base.getClass().getName());

			String queryId	= getParameter(PARAM_QUERYID);

			// Download/as hex view without explorer interface
			if (queryId!=null)
			{
				// When both asHex and download are present, asHex wins; Utils.displayBytes
				// receives true for the hex view and false for the download.
				if (getParameter(PARAM_ASHEX)!=null)
				{
					Utils.displayBytes(itsOutput, base, queryId, true);
					return;
				}
				else if (getParameter(PARAM_DOWNLOAD)!=null)
				{
					Utils.displayBytes(itsOutput, base, queryId, false);
					return;
				}
			}

			// Without queryId, or with queryId but neither flag, the whole object is rendered.
			displayBaseData(base);
		}


//---------- browseLinks ----------
		void browseLinks(String sourceKeyID, String destinationKeyID, Integer level) throws Exception
		{
			displayHeader(null, null, null);

			// The link query object is loaded by name and its private fields are filled through
			// reflection; the extra boolean argument to classForName is passed as given.
			Class opClass = Util.classForName("com.ixderio.lg.db.LGOpCall", true);
			BaseData opCall = (BaseData)BaseUtil.newInstance(opClass);
			
			// An unknown or null key yields a null endpoint, which is stored in the query object
			// unchanged.
			BaseData sourceBD = Shared.designConfigMgr().findByKey(sourceKeyID);
			BaseData destinationBD = Shared.designConfigMgr().findByKey(destinationKeyID);
			
			// Source, destination and level are written straight into the three named fields; a
			// null level leaves that field null.
			Field upstreamField	= Util.getField(opClass, "itsUpstreamSite");
			Field downstreamField	= Util.getField(opClass, "itsDownstreamSite");
			Field levelField		= Util.getField(opClass, "itsLevel");
			
			Reflection.setField(upstreamField, opCall, sourceBD);
			Reflection.setField(downstreamField, opCall, destinationBD);
			Reflection.setField(levelField, opCall, level);
			
			// Each endpoint that was found is switched to the IDObjectMatcher instance before the
			// search runs.
			if (sourceBD != null) {
				sourceBD.updateBaseDataMatcher(IDObjectMatcher.getInstance());
			}
			if (destinationBD != null) {
				destinationBD.updateBaseDataMatcher(IDObjectMatcher.getInstance());
			}
			
			// -1 tells doFind that no total is known, so it reports only the number of results
			// returned.
			doFind(-1, opCall);
		}
	
//---------- browseRecordSet ----------
		void browseRecordSet(String keyid) throws Exception
		{
			displayHeader(null, null, null);

			// Rebuilds the RecordSetID from the cache-info string carried in recSet_ID, the same
			// string that writePropertyValue puts into its Browse record set link.
			RecordSetID	recsetid = new RecordSetID();
			recsetid._setRDBCacheInfo(keyid);

			// Entries are fetched by time between itsTimeRangeStart and itsTimeRangeEnd; the
			// remaining flags and the -1 are passed as given.
			RDBBase[] entries = PersistenceMapperFactory.current().getVecByTime(recsetid, null, false, itsTimeRangeStart, itsTimeRangeEnd, -1, false, false, true);
			// BaseUtil.length is used so that a null result counts as zero entries.
			if (BaseUtil.length(entries) == 0)
			{
				itsOutput.write("<h3>No match</h3>\n");
				return;
			}

			itsOutput.write("<h3>");
			itsOutput.write(Integer.toString(BaseUtil.length(entries)));
			itsOutput.write(" entries found:</h3>");
			itsOutput.write("<ul class='ulmargin'>\n");

			// Entries are numbered from 0 and rendered untyped through displayPseudoBaseData.
			for (int i = 0, count = BaseUtil.length(entries); i < count; i++)
			{
				itsOutput.write("\t<li>");
				itsOutput.write(Integer.toString(i));
				itsOutput.write(") ");

				displayPseudoBaseData(entries[i]);
				itsOutput.write("</li>\n");
			}

			itsOutput.write("</ul>\n");
		}

//---------- deleteByKey ----------
		void deleteByKey(String keyid) throws Exception
		{
			// The object is fetched before deletion so its name, class and contents can still be
			// shown afterwards.
			BaseData base	= itsConfigMgr.findByKey(keyid);

			// perform the delete
			itsConfigMgr.delete(keyid);

			// delete has already been called when findByKey returned null; the page then reports
			// Not found.
			if (base == null)
			{
				displayHeader(keyid, null, null);
				itsOutput.write("<h3><font color=red>Not found</font></h3>\n");
				return;
			}

			// The success message is written before displayHeader, so it appears above the search
			// form.
			itsOutput.write("<h3><font color=green>Successfully deleted</font></h3>\n");
			displayHeader(keyid, base.getKeyName(), base.getClass().getName());

			displayBaseData(base);
		}

//---------- findByClassName ----------
		void findByClassName(String className) throws Exception
		{
			displayHeader(null, null, className);
			// The class must be loadable and have an accessible no-argument constructor; the blank
			// instance becomes the query-by-example template. Failures here are not APIExceptions
			// and go to the outer service handler.
			Class<?> cls = Class.forName(className);
			BaseData base = (BaseData)cls.newInstance();
			// The total from getCount lets doFind report how many matches exceeded the result
			// limit.
			int totalCount = itsConfigMgr.getCount(className);
			doFind(totalCount, base);
		}

//---------- findByKeyName ----------
		void findByKeyName(String keyname) throws Exception
		{
			displayHeader(null, keyname, null);
			// A plain BaseData with only the key name set is the template, so any matching object
			// may be returned regardless of its subclass.
			BaseData	base = new BaseData();
			base.setKeyName(keyname);
			doFind(-1, base);
		}

//---------- doFind ----------
		void doFind(int totalCount, BaseData base) throws Exception
		{
			// A 'max' parameter, which is not among the PARAM constants, overrides
			// MAX_QBE_MATCHES; non-numeric text throws NumberFormatException.
			String	max		= getParameter("max");
			int		iMax	= (max == null) ? MAX_QBE_MATCHES : Integer.parseInt(max);

			BaseData.VectorOf	list;

			list = itsConfigMgr.search(new IConfigMgr.ConfigSearchQuery(base, iMax));

			// BaseUtil.size treats a null result as empty.
			int count = BaseUtil.size(list);
			if (count == 0)
			{
				itsOutput.write("<h3>No match</h3>\n");
				return;
			}

			itsOutput.write("<h3>");
			// With a known total, 400 matches of which 250 were returned reads '400 entries found
			// (150 matches not displayed)'; with -1, only the returned count is shown.
			if (totalCount > -1)
			{
				itsOutput.write(Integer.toString(totalCount));
				itsOutput.write(" entries found ");
				if (totalCount - count > 0)
				{
					itsOutput.write("(<font color=red>");
					itsOutput.write(Integer.toString(totalCount - count));
					itsOutput.write(" matches not displayed</font>)");
				}
			}
			else
			{
				itsOutput.write(Integer.toString(count));
				itsOutput.write(" entries found ");
			}

			itsOutput.write(":</h3>\n");
			itsOutput.write("<ul class='ulmargin'>\n");

			for (int i = 0; i < count; i++)
			{
				itsOutput.write("\t<li>");
				itsOutput.write(Integer.toString(i));
				itsOutput.write(") ");

				displayBaseData(list.typedGet(i));
				itsOutput.write("</li>\n");
			}

			itsOutput.write("</ul>\n");
		}

//---------- displayHeader ----------
		void displayHeader(String keyid, String keyname, String className) throws Exception
		{
			// Set first, so even a failure inside the header keeps the error handler in service
			// from writing a second one.
			itHasWrittenHeader	= true;
			itsOutput.write("<style>\n");
			itsOutput.write(".bddata pre { display:inline; font-family:Verdana,Tahoma,Helvetica,sans-serif; }\n");
			itsOutput.write(".ulmargin { margin-top:0px; margin-bottom:0px; }\n");
			itsOutput.write("</style>\n");
			// submitID reads the input with the given element ID and navigates with its escaped
			// value as the parameter of the same name, which ties each input's ID to a parameter
			// name.
			itsOutput.write("<script language='javascript'>\n");
			itsOutput.write("function submitID(id, confirmTxt)\n");
			itsOutput.write("{\n");
			itsOutput.write("\tif (confirmTxt && !confirm (confirmTxt))\n");
			itsOutput.write("\t\treturn;\n");
			itsOutput.write("\n");
			itsOutput.write("\tgotoUrl(id, safeparamvalue(id));\n");
			itsOutput.write("}\n");
			itsOutput.write("\n");
			itsOutput.write("function safeparamvalue(id)\n");
			itsOutput.write("{\n");
			itsOutput.write("\tvar elem = document.getElementById(id);\n");
			itsOutput.write("\tif (!elem)\n");
			itsOutput.write("\t\treturn '';\n");
			itsOutput.write("\n");
			itsOutput.write("\treturn escape(elem.value);\n");
			itsOutput.write("}\n");
			itsOutput.write("\n");
			// The inherited CONTEXT_URL_SCRIPT supplies contextUrl, which the download links built
			// by writeValue call.
			itsOutput.write(CONTEXT_URL_SCRIPT);
			itsOutput.write("\n");
			itsOutput.write("function gotoKeyID(keyID)\n");
			itsOutput.write("{\n");
			itsOutput.write("\treturn gotoUrl('");
			itsOutput.write(PARAM_KEYID);
			itsOutput.write("', keyID);\n");
			itsOutput.write("}\n");
			itsOutput.write("function gotoRecSetID(recID)\n");
			itsOutput.write("{\n");
			itsOutput.write("\treturn gotoUrl('");
			itsOutput.write(PARAM_RECSET_ID);
			itsOutput.write("', recID);\n");
			itsOutput.write("}\n");
			// gotoUrl rebuilds the whole query string and carries over the impersonation and
			// time-range fields, so every navigation from this page keeps them.
			itsOutput.write("function gotoUrl(paramName, paramValue)\n");
			itsOutput.write("{\n");
			itsOutput.write("\tvar url = '?' + paramName + '=' + paramValue;\n");
			// The taUser and taRole lookups are emitted under the same condition as the inputs
			// they read, which are written further down.
			if (itsSupportsTieredAdmin)
			{
				itsOutput.write("\tvar taUser = document.getElementById(\"");
				itsOutput.write(PARAM_TA_USER);
				itsOutput.write("\").value;\n");
				itsOutput.write("\tif (taUser)\n");
				itsOutput.write("\t\turl = url + '&");
				itsOutput.write(PARAM_TA_USER);
				itsOutput.write("=' + taUser;\n");
				itsOutput.write("\tvar taRole = document.getElementById(\"");
				itsOutput.write(PARAM_TA_ROLE);
				itsOutput.write("\").value;\n");
				itsOutput.write("\tif (taRole)\n");
				itsOutput.write("\t\turl = url + '&");
				itsOutput.write(PARAM_TA_ROLE);
				itsOutput.write("=' + taRole;\n");
			}

			// The time-range inputs exist only on server builds, matching the condition used for
			// the Start and End rows below; values still at their defaults are left out of the
			// URL.
			if (ProductInfo.isIxderioServer())
			{
				itsOutput.write("\tvar trStart = document.getElementById(\"");
				itsOutput.write(PARAM_TR_START);
				itsOutput.write("\").value;\n");
				itsOutput.write("\tvar trEnd = document.getElementById(\"");
				itsOutput.write(PARAM_TR_END);
				itsOutput.write("\").value;\n");
				// [60 seconds before now, now]
				itsOutput.write("\tif (trStart != \"");
				itsOutput.write(DEFAULT_TIME_RANGE_OFFSET_STR);
				itsOutput.write("\")\n");
				itsOutput.write("\t\turl = url + '&");
				itsOutput.write(PARAM_TR_START);
				itsOutput.write("=' + trStart;\n");
				itsOutput.write("\tif (trEnd != \"");
				itsOutput.write(NOW_STR);
				itsOutput.write("\")\n");
				itsOutput.write("\t\turl = url + '&");
				itsOutput.write(PARAM_TR_END);
				itsOutput.write("=' + trEnd;\n");
				itsOutput.write("\n");
			}

			itsOutput.write("\twindow.location.href = url;\n");
			itsOutput.write("\n");
			itsOutput.write("\treturn false;\n");
			itsOutput.write("}\n");
			itsOutput.write("\n");
			itsOutput.write("function safeparamvalue(id)\n");
			itsOutput.write("{\n");
			itsOutput.write("\tvar elem = document.getElementById(id);\n");
			itsOutput.write("\tif (!elem)\n");
			itsOutput.write("\t\treturn '';\n");
			itsOutput.write("\n");
			itsOutput.write("\treturn escape(elem.value);\n");
			itsOutput.write("}\n");
			itsOutput.write("\n");

			if (itsSupportsTieredAdmin)
			{
				itsOutput.write("function clearTieredAdminFields()\n");
				itsOutput.write("{\n");
				itsOutput.write("\tdocument.getElementById(\"");
				itsOutput.write(PARAM_TA_USER);
				itsOutput.write("\").value = '';\n");
				itsOutput.write("\tdocument.getElementById(\"");
				itsOutput.write(PARAM_TA_ROLE);
				itsOutput.write("\").value = '';\n");
				itsOutput.write("}\n");
			}

			// keyhook turns Enter in an input into a click on the button whose ID is the input ID
			// plus '_btn', which is why every Find button below follows that naming.
			itsOutput.write("function keyhook(ev)\n");
			itsOutput.write("{\n");
			itsOutput.write("\tif (!ev) ev = window.event;\n");
			itsOutput.write("\tif (!ev) return true;\n");
			itsOutput.write("\tvar srcelem = (ev.target) ? ev.target : ev.srcElement;\n");
			itsOutput.write("\n");
			itsOutput.write("\tif (srcelem && ev.keyCode == 13)\n");
			itsOutput.write("\t{\n");
			itsOutput.write("\t\tif (srcelem.id)\n");
			itsOutput.write("\t\t{\n");
			itsOutput.write("\t\t\t// find back the associated button and call its onclick event handler if any\n");
			itsOutput.write("\t\t\tvar btnelem = document.getElementById(srcelem.id + '_btn');\n");
			itsOutput.write("\t\t\tif (!btnelem) return;\n");
			itsOutput.write("\n");
			itsOutput.write("\t\t\tif (btnelem.onclick)\n");
			itsOutput.write("\t\t\t\treturn btnelem.onclick.call(btnelem);\n");
			itsOutput.write("\t\t}\n");
			itsOutput.write("\t}\n");
			itsOutput.write("\n");
			itsOutput.write("\treturn true;\n");
			itsOutput.write("}\n");
			itsOutput.write("\n");
			itsOutput.write("</script>\n");

			// autocomplete support for the class field, only when the class list is available
			if (itsClassesScriptArray != null)
			{
				// The autocomplete helpers and the BASEDATA_CLASSES array are emitted only when
				// the constructor built the class list.
				itsOutput.write("<script type=\"text/javascript\">\n");
				itsOutput.write("var isOpera = navigator.userAgent.indexOf(\"Opera\") > -1;\n");
				itsOutput.write("var isIE = navigator.userAgent.indexOf(\"MSIE\") > 1 && !isOpera;\n");
				itsOutput.write("var isMoz = navigator.userAgent.indexOf(\"Mozilla/5.\") == 0 && !isOpera;\n");
				itsOutput.write("\n");
				itsOutput.write("function textboxSelect (oTextbox, iStart, iEnd)\n");
				itsOutput.write("{\n");
				itsOutput.write("\tswitch(arguments.length)\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tcase 1:\n");
				itsOutput.write("\t\t\toTextbox.select();\n");
				itsOutput.write("\t\t\tbreak;\n");
				itsOutput.write("\n");
				itsOutput.write("\t\tcase 2:\n");
				itsOutput.write("\t\t\tiEnd = oTextbox.value.length;\n");
				itsOutput.write("\t\t\t/* falls through */\n");
				itsOutput.write("\n");
				itsOutput.write("\t\tcase 3:\n");
				itsOutput.write("\t\t\tif (isIE)\n");
				itsOutput.write("\t\t\t{\n");
				itsOutput.write("\t\t\t\tvar oRange = oTextbox.createTextRange();\n");
				itsOutput.write("\t\t\t\toRange.moveStart(\"character\", iStart);\n");
				itsOutput.write("\t\t\t\toRange.moveEnd(\"character\", -oTextbox.value.length + iEnd);\n");
				itsOutput.write("\t\t\t\toRange.select();\n");
				itsOutput.write("\t\t\t}\n");
				itsOutput.write("\t\t\telse if (isMoz)\n");
				itsOutput.write("\t\t\t{\n");
				itsOutput.write("\t\t\t\toTextbox.setSelectionRange(iStart, iEnd);\n");
				itsOutput.write("\t\t\t}\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\n");
				itsOutput.write("\toTextbox.focus();\n");
				itsOutput.write("}\n");
				itsOutput.write("\n");
				itsOutput.write("function textboxReplaceSelect (oTextbox, sText)\n");
				itsOutput.write("{\n");
				itsOutput.write("\tif (isIE)\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tvar oRange = document.selection.createRange();\n");
				itsOutput.write("\t\toRange.text = sText;\n");
				itsOutput.write("\t\toRange.collapse(true);\n");
				itsOutput.write("\t\toRange.select();\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\telse if (isMoz)\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tvar iStart = oTextbox.selectionStart;\n");
				itsOutput.write("\t\toTextbox.value = oTextbox.value.substring(0, iStart) + sText + oTextbox.value.substring(oTextbox.selectionEnd, oTextbox.value.length);\n");
				itsOutput.write("\t\toTextbox.setSelectionRange(iStart + sText.length, iStart + sText.length);\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\n");
				itsOutput.write("\toTextbox.focus();\n");
				itsOutput.write("}\n");
				itsOutput.write("\n");
				itsOutput.write("function autocompleteMatch (sText, arrValues, caseInsensitive)\n");
				itsOutput.write("{\n");
				itsOutput.write("\tif (caseInsensitive) sText = sText.toLowerCase();\n");
				itsOutput.write("\tfor (var i = 0; i < arrValues.length; i++)\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tvar cur = arrValues[i];\n");
				itsOutput.write("\t\tif (caseInsensitive) cur = cur.toLowerCase();\n");
				itsOutput.write("\n");
				itsOutput.write("\t\tif (cur.indexOf(sText) == 0)\n");
				itsOutput.write("\t\t{\n");
				itsOutput.write("\t\t\treturn arrValues[i];\n");
				itsOutput.write("\t\t}\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\n");
				itsOutput.write("\treturn null;\n");
				itsOutput.write("}\n");
				itsOutput.write("\n");
				// autocomplete lets navigation and editing keys through (returning true). For any
				// other key it inserts the typed character, fills in the first list entry that
				// starts with the text, and selects the completed tail so that further typing
				// replaces it.
				itsOutput.write("function autocomplete(oTextbox, oEvent, arrValues, caseInsensitive)\n");
				itsOutput.write("{\n");
				itsOutput.write("\tswitch (oEvent.keyCode)\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tcase 38: // up arrow\n");
				itsOutput.write("\t\tcase 40: // down arrow\n");
				itsOutput.write("\t\tcase 37: // left arrow\n");
				itsOutput.write("\t\tcase 39: // right arrow\n");
				itsOutput.write("\t\tcase 33: // page up\n");
				itsOutput.write("\t\tcase 34: // page down\n");
				itsOutput.write("\t\tcase 36: // home\n");
				itsOutput.write("\t\tcase 35: // end\n");
				itsOutput.write("\t\tcase 13: // enter\n");
				itsOutput.write("\t\tcase 9:  // tab\n");
				itsOutput.write("\t\tcase 27: // esc\n");
				itsOutput.write("\t\tcase 16: // shift\n");
				itsOutput.write("\t\tcase 17: // ctrl\n");
				itsOutput.write("\t\tcase 18: // alt\n");
				itsOutput.write("\t\tcase 20: // caps lock\n");
				itsOutput.write("\t\tcase 8:  // backspace\n");
				itsOutput.write("\t\tcase 46: // delete\n");
				itsOutput.write("\t\t\treturn true;\n");
				itsOutput.write("\t\t\tbreak;\n");
				itsOutput.write("\n");
				itsOutput.write("\t\tdefault:\n");
				itsOutput.write("\t\t\ttextboxReplaceSelect(oTextbox, String.fromCharCode(isIE ? oEvent.keyCode : oEvent.charCode));\n");
				itsOutput.write("\t\t\tvar iLen = oTextbox.value.length;\n");
				itsOutput.write("\n");
				itsOutput.write("\t\t\tvar sMatch = autocompleteMatch(oTextbox.value, arrValues, caseInsensitive);\n");
				itsOutput.write("\n");
				itsOutput.write("\t\t\tif (sMatch != null)\n");
				itsOutput.write("\t\t\t{\n");
				itsOutput.write("\t\t\t\toTextbox.value = sMatch;\n");
				itsOutput.write("\t\t\t\ttextboxSelect(oTextbox, iLen, oTextbox.value.length);\n");
				itsOutput.write("\t\t\t}\n");
				itsOutput.write("\n");
				itsOutput.write("\t\treturn false;\n");
				itsOutput.write("\t}\n");
				itsOutput.write("}\n");
				itsOutput.write("\n");
				// The array built in the constructor, which the Type field's handler passes to
				// autocomplete.
				itsOutput.write(itsClassesScriptArray);
				itsOutput.write("\n");
				itsOutput.write("</script>\n");
			}

			itsOutput.write("<table border=0>\n");

			itsOutput.write("<tr bgcolor='#4040a0'><td style='color:white;' colspan='3'>");
			itsOutput.write("<b>Configuration Summary</b>\n");
			// The explorer link carries the current key ID, escaped, as l_get when one is known;
			// otherwise it is plain '?edit'.
			itsOutput.write("<div><a style='color:white;' href='?edit");
			if (keyid != null && keyid.length() != 0)
			{
				itsOutput.write("=true&l_get=" + Serializer.escape(keyid, true));
			}
			itsOutput.write("'>Goto Explorer View</a></div>");
			itsOutput.write("</td></tr>\n");

			// Impersonate tiered admin user
			if (itsSupportsTieredAdmin)
			{
				itsOutput.write("<tr>\n");
				{
					itsOutput.write("\t<td width=40><font color=green>Impersonate:</font></td>\n");
					itsOutput.write("\t<td>User:<input type='text' size='16' id='");
					itsOutput.write(PARAM_TA_USER);
					itsOutput.write("' value='");
					// The user field is refilled, escaped, from the request, so the impersonation
					// survives navigation through gotoUrl.
					String paramValue = getParameter(PARAM_TA_USER);
					if (paramValue != null)
						itsOutput.write(Serializer.escape(paramValue, true));
					itsOutput.write("'>\n");

					itsOutput.write("Role:<select name='");
					itsOutput.write(PARAM_TA_ROLE);
					itsOutput.write("' id='");
					itsOutput.write(PARAM_TA_ROLE);
					itsOutput.write("''>\n");
					itsOutput.write("<option value=''>\n");
					paramValue = getParameter(PARAM_TA_ROLE);
					// The role list holds the key name of every TieredAdminRole returned by find,
					// with the one named in taRole preselected; the empty first option means no
					// role override.
					BaseData.VectorOf list2 = itsConfigMgr.find(new TieredAdminRole());

					for (int i = 0, size = BaseUtil.size(list2); i < size; i++)
					{
						String rolename = list2.typedGet(i).getKeyName();

						itsOutput.write("<option value='");
						itsOutput.write(rolename);
						itsOutput.write("'");
						if (paramValue != null && paramValue.equals(rolename))
							itsOutput.write(" selected");
						itsOutput.write(">");
						itsOutput.write(rolename);
						itsOutput.write("\n");
					}
					itsOutput.write("</select>\n");
					itsOutput.write("<button onclick='clearTieredAdminFields()'>Clear</button>");
					itsOutput.write("</td>\n");
				}
				itsOutput.write("</tr>\n");
			}


			// Query by ID section
			itsOutput.write("<tr>\n");
			{
				itsOutput.write("\t<td width=40><font color=green>KeyID:</font></td>\n");
				itsOutput.write("\t<td><input type=text size=80 id=");
				itsOutput.write(PARAM_KEYID);
				itsOutput.write(" value='");
				itsOutput.write(Serializer.escape(keyid, true));
				itsOutput.write("' onkeypress='return keyhook(event)'></td>\n");
				itsOutput.write("\t<td width=160><button id=");
				itsOutput.write(PARAM_KEYID);
				itsOutput.write("_btn style='width:64px' onclick='submitID(\"");
				itsOutput.write(PARAM_KEYID);
				itsOutput.write("\")'>Find</button></td>\n");
			}
			itsOutput.write("</tr>\n");

			itsOutput.write("<tr>\n");
			{
				itsOutput.write("\t<td width=40><font color=green>KeyName:</font></td>\n");
				itsOutput.write("\t<td><input type=text size=80 id=");
				itsOutput.write(PARAM_KEYNAME);
				itsOutput.write(" value='");
				itsOutput.write(Serializer.escape(keyname, true));
				itsOutput.write("' onkeypress='return keyhook(event)'></td>\n");
				itsOutput.write("\t<td width=160><nobr><button id=");
				itsOutput.write(PARAM_KEYNAME);
				itsOutput.write("_btn style='width:64px' onclick='submitID(\"");
				itsOutput.write(PARAM_KEYNAME);
				itsOutput.write("\")'>Find</button>&nbsp;(case sensitive)</nobr></td>\n");
			}
			itsOutput.write("</tr>\n");

			// Query by example section
			itsOutput.write("<tr>\n");
			{
				itsOutput.write("\t<td><font color=green>Type:</font></td>\n");
				itsOutput.write("\t<td><input type=text size=80 id=");
				itsOutput.write(PARAM_QBE);
				itsOutput.write(" value='");
				itsOutput.write(Serializer.escape(className, true));
				// Without the class list the Type field uses only keyhook; with it, autocomplete
				// runs first, and keyhook runs only when autocomplete returns true, such as for
				// Enter.
				if (itsClassesScriptArray == null)
					itsOutput.write("' onkeypress='return keyhook(event)'></td>\n");
				else
					itsOutput.write("' onkeypress='return window.autocomplete(this, event, BASEDATA_CLASSES, true) && keyhook(event)'></td>\n");
				itsOutput.write("\t<td width=160><button  id=");
				itsOutput.write(PARAM_QBE);
				itsOutput.write("_btn style='width:64px' onclick='submitID(\"");
				itsOutput.write(PARAM_QBE);
				itsOutput.write("\")'>Find</button></td>\n");
			}
			itsOutput.write("</tr>\n");

			// Without these inputs, gotoUrl adds no range to its links and the constructor
			// defaults apply.
			if (ProductInfo.isIxderioServer())
			{
				itsOutput.write("<tr>\n");
				{
					// start date
					itsOutput.write("\t<td><font color=green>Start:</font></td>\n");
					itsOutput.write("\t<td><input type=text size=16 id=");
					itsOutput.write(PARAM_TR_START);
					itsOutput.write(" value='");
					// Written without escaping; the constructor leaves only the default offset or
					// text that parsed as a long in this field.
					itsOutput.write(itsTimeRangeStartStr);
					itsOutput.write("' onchange='updateTimeRangeStart()'>&nbsp;&nbsp;");
					itsOutput.write("<span id=humanStart></span></td>\n");
					itsOutput.write("\t<td width=80></td>\n");
				}
				itsOutput.write("</tr>\n");

				itsOutput.write("<tr>\n");
				{
					// end date
					itsOutput.write("\t<td><font color=green>End:</font></td>\n");
					itsOutput.write("\t<td><input type=text size=16 id=");
					itsOutput.write(PARAM_TR_END);
					itsOutput.write(" value='");
					// As with Start, this holds either 'now' or text that parsed as a long.
					itsOutput.write(itsTimeRangeEndStr);
					itsOutput.write("' onchange='updateTimeRangeEnd()'>&nbsp;&nbsp;<span id=humanEnd></span></td>\n");
					itsOutput.write("\t<td width=80></td>\n");
				}
				itsOutput.write("</tr>\n");

				// dynamically-updated Date objects for humans
				itsOutput.write("<script>\n");
				itsOutput.write("\tvar divStart = document.getElementById('humanStart');\n");
				itsOutput.write("\tvar divEnd   = document.getElementById('humanEnd');\n");
				itsOutput.write("\n");
				itsOutput.write("\tvar tdStart = document.getElementById('trStart');\n");
				itsOutput.write("\tvar tdEnd   = document.getElementById('trEnd');\n");
				itsOutput.write("\n");
				// updateTimeRangeStart shows a readable start date: a negative start shows nothing
				// while the end is 'now', and shows end plus offset when the end is numeric.
				itsOutput.write("\tfunction updateTimeRangeStart()\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tvar startStr = tdStart.value;\n");
				itsOutput.write("\t\tif (startStr < 0)\n");
				itsOutput.write("\t\t{\n");
				itsOutput.write("\t\t\tvar endStr = tdEnd.value;\n");
				itsOutput.write("\t\t\tif (endStr == 'now')\n");
				itsOutput.write("\t\t\t\tdivStart.innerHTML = '';\n");
				itsOutput.write("\t\t\telse\n");
				itsOutput.write("\t\t\t\tdivStart.innerHTML = new Date(Number(startStr) + Number(endStr));\n");
				itsOutput.write("\t\t}\n");
				itsOutput.write("\t\telse\n");
				itsOutput.write("\t\t{\n");
				itsOutput.write("\t\t\tdivStart.innerHTML = new Date(Number(startStr));\n");
				itsOutput.write("\t\t}\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\n");
				itsOutput.write("\tfunction updateTimeRangeEnd()\n");
				itsOutput.write("\t{\n");
				itsOutput.write("\t\tvar endStr = tdEnd.value;\n");
				itsOutput.write("\t\tif (endStr == 'now')\n");
				itsOutput.write("\t\t\tdivEnd.innerHTML = '';\n");
				itsOutput.write("\t\telse\n");
				itsOutput.write("\t\t\tdivEnd.innerHTML = new Date(Number(endStr));\n");
				itsOutput.write("\t\tupdateTimeRangeStart();\n");
				itsOutput.write("\t}\n");
				itsOutput.write("\n");
				// Both functions run once at load, so the readable dates appear before any edit.
				itsOutput.write("\tupdateTimeRangeStart();\n");
				itsOutput.write("\tupdateTimeRangeEnd();\n");
				itsOutput.write("</script>\n");
			}

			itsOutput.write("</table>\n");

			// The banner reads the identity in effect from AccessControlState, which service
			// switched before calling the action.
			if (itsSupportsTieredAdmin && ((getParameter(PARAM_TA_USER) != null) || (getParameter(PARAM_TA_ROLE) != null)))
			{
				itsOutput.write("<div><p>");
				itsOutput.write("Query executed on behalf of Tiered Admin user <b>");
				itsOutput.write(Serializer.escape(AccessControlState.getUserName(), true));
				itsOutput.write("</b> and role <b>");
				itsOutput.write(Serializer.escape(AccessControlState.getUserRoleName(), true));
				itsOutput.write("</b></div>");
			}
		}

//---------- displayPseudoBaseData ----------
		// this method may be used to show the output of generic query by record sets, which returns untyped results
		void displayPseudoBaseData(Object o) throws Exception
		{
			// The bddata class makes nested pre blocks display inline, per the style written in
			// displayHeader.
			itsOutput.write("<span class='bddata'>\n");
			displayObject(o, false, true, null);
			itsOutput.write("</span>\n");
		}

//---------- displayBaseData ----------
		void displayBaseData(BaseData base) throws Exception
		{
			itsOutput.write("<span class='bddata'>\n");
			// The query base is extended with property paths by writeValue. For key K1 and a
			// byte[] element in a property 'data', the hex link becomes
			// ?asHex=true&keyID=K1&queryId=.data, which findByKey serves.
			displayObject(base, false, true, PARAM_KEYID + '=' + base.getKeyID() + '&' + PARAM_QUERYID + '=');
			itsOutput.write("</span>\n");
		}

//---------- displayObject ----------
		void displayObject(Object object,
						boolean	isPopulated,
						boolean	showDetails,
						String	queryBase)	throws Exception
		{
			BaseData	base = null;
			// Every object is introduced by its runtime class name; BaseData instances also get
			// the WSDL link, their bold key name and state markers.
			String		className	= object.getClass().getName();

			itsOutput.write(className);
			if (object instanceof BaseData)
			{
				base = (BaseData) object;
				// The view link is added only when the WSDL servlet class was found at startup and
				// the object's class is exactly WsdlFile.
				if (itCanDisplayWsdl && "com.ixderio.soapstation.db.WsdlFile".equals(className))
				{
					itsOutput.write(" [<a href='../wsdlfile.asvc");
					itsOutput.write("?keyid=");
					itsOutput.write(base.getKeyID());
					itsOutput.write("'>view</a>]");
				}
				if (base.getKeyName() != null)
				{
					itsOutput.write("   <b>");
					itsOutput.write(Utils.escape(base.getKeyName(), true));
					itsOutput.write("</b>   ");
				}
				// Leaf and null BaseData entries are shown as a summary line only, whatever the
				// caller asked for.
				if (base._getIsLeaf() || base._getIsNull())
				{
					isPopulated	= false;
					showDetails	= false;
				}
				if (base._getIsNull())
				{
					itsOutput.write(" null");
				}
			}
			if (isPopulated) itsOutput.write(" direct");
			// Without details, the method stops after the one-line summary.
			if (!showDetails) itsOutput.write(" partial");

			if (!showDetails)
			{
				return;
			}

			// artificial vector that contains the weak references of the object
			BaseData.VectorOf	weakrefs = null;
			// Only a BaseData with a key ID can have back references, so only those are scanned.
			if (base == null)
			{
				// no need to scan for weak references if we can't possibly have one
				weakrefs	= null;
			}
			else if (base.getKeyID() != null)
			{
				itsOutput.write("&nbsp;&nbsp;[<a href='?edit=true&");
				itsOutput.write("l_get");
				itsOutput.write("=");
				itsOutput.write(base.getKeyID());
				itsOutput.write("'>explore</a>]");

				// see which items in the cache are referencing this object through
				// a weak reference
				AccessControlState.startImpersonateSuperuser();
				// Back references are searched as superuser so all referrers are found, then
				// filtered to those the real user can read; the finally block restores the
				// caller's identity even if the search throws.
				try
				{
					weakrefs	= itsConfigMgr.findHiddenUsers(base.getKeyID());
				}
				finally
				{
					AccessControlState.endImpersonate();
				}

				// filter out all objects that are not readable by the user
				if (BaseUtil.size(weakrefs) > 0)
				{
					// Removing through the iterator keeps the loop valid while pruning; canRead is
					// called with null and -1 as given.
					for (Iterator<BaseData> it = weakrefs.iterator(); it.hasNext();)
					{
						BaseData	child	= it.next();

						if (!itsConfigMgr.canRead(child, null, -1))
						{
							it.remove();
						}
					}
				}
			}

			// When neither properties nor back references exist, no list is opened, avoiding an
			// empty ul.
			IPropertyDescriptor[] properties = Util.getProperties(object.getClass());

			// only open a list if there are weak references or properties to show
			boolean truelist = BaseUtil.size(weakrefs) > 0 || BaseUtil.length(properties) > 0;

			if (truelist)
			{
				itsOutput.write("<ul class='ulmargin'>\n");
			}

			if (BaseUtil.length(properties) > 0)
			{
				// Sorting by name gives a stable property order on every render.
				Arrays.sort(properties, Util.COMPARATOR_PROPERTY_DESC_NAME);
				for (int i = 0; i < properties.length; i++)
				{
					IPropertyDescriptor	property = properties[i];
					String			propertyName = property.getName();
					// Properties typed Class, and any that are not both readable and writable, are
					// skipped.
					Class<?>	propertyType = property.getType();

					// skip properties that cannot be serialized
					if (propertyType.equals(Class.class) || !property.isReadable() || !property.isWriteable())
					{
						continue;
					}

					// Special cases apply only to BaseData: keyName and isDirty are hidden, code
					// is shown as hex plus decoded text, a non-blank keyID is printed in bold, and
					// rights bit fields are decoded.
					if (base != null)
					{
						if (propertyName.equals("keyName") ||
							propertyName.equals("isDirty"))
						{
							continue;
						}
						else if (propertyName.equals("code"))
						{
							// For code 255 the buffer starts as '[ff]', and decodeBaseDataCode
							// appends its description to the same buffer.
							StringBuffer sb = new StringBuffer(64);

							int code = base.getCode();

							sb.append('[');
							sb.append(Integer.toHexString(code));
							sb.append(']');
							base.decodeBaseDataCode(sb);

							itsOutput.write("\t<li>");
							writePropertyValue(base, "code", sb.toString(), null);
							itsOutput.write("</li>\n");
							continue;
						}
						else
						{
							String	keyID	= base.getKeyID();
							// A blank keyID falls through to the generic display below, where
							// blank values are omitted.
							if (propertyName.equals("keyID") && !Util.isBlank(keyID))
							{
								itsOutput.write("\t<li><b>");
								writePropertyValue(base, propertyName, keyID, queryBase);
								itsOutput.write("</b></li>\n");
								continue;
							}
							// Check for 'accessBits' & 'classBits' & 'instanceBits' properties in TieredAdminRights
							else if (propertyName.equals("accessBits") ||
									(base instanceof TieredAdminRights && (propertyName.equals("classBits") || propertyName.equals("instanceBits"))))
							{
								// skip access bits if value is null
								Object value	= property.get(base);
								// accessBits is decoded on any BaseData, but classBits and
								// instanceBits only on TieredAdminRights; a null value hides the
								// property, and a non-Integer value falls through to the generic
								// display.
								if (value == null)
									continue;

								if (value instanceof Integer)
								{
									// replace the normal property display with hexa code and names
									displayRights(base, propertyName, (Integer) value);
									continue;
								}
							}
						}
					}

					// Blank values are omitted, except record sets, which always get a line so
					// their browse link or missing-ID note appears.
					Object	fieldvalue	= property.get(object);
					if (!Util.isBlank(fieldvalue) || fieldvalue instanceof RecordSet)
					{
						itsOutput.write("\t<li>");
						writePropertyValue(base, propertyName, fieldvalue, queryBase);
						itsOutput.write("</li>\n");
					}
				}
			}

			// display the weak refs vector if we have at least one entry in that list
			if (BaseUtil.size(weakrefs) > 0)
			{
				// Back references are listed last as a pseudo-property, with null as the query
				// base.
				itsOutput.write("\t<li>");
				writePropertyValue(base, "Back References", weakrefs, null);
				itsOutput.write("</li>\n");
			}

			if (truelist)
			{
				itsOutput.write("</ul>\n");
			}
		}

//---------- writePropertyValue ----------

		void writePropertyValue(BaseData base, String fieldName, Object value,
							String queryBase) throws Exception
		{
			// add special link if the value is a recordset
			if (value instanceof RecordSet)
			{
				// For a RecordSet, a gotoRecSetID link carrying its cache-info string is written
				// first; the value then goes on through the checks below like any other.
				RecordSetID	recID	= ((RecordSet) value).getID();

				itsOutput.write(fieldName);
				itsOutput.write(" = ");
				if (recID == null || recID.isBlank())
				{
					itsOutput.write("<< record set without an ID >>");
				}
				else
				{
					itsOutput.write(" <a href=\'javascript:gotoRecSetID(\"");
					itsOutput.write(recID._getRDBCacheInfo());
					itsOutput.write("\")\'>Browse record set</a>");
				}
			}
			// A blank value writes nothing more.
			if (Util.isBlank(value))
				return;

			Class<?> valueClass	= value.getClass();
			itsOutput.write(fieldName);

			// unwrap the WeakReference - no need to try to load the object in this case...
			if (value instanceof WeakReference)
			{
				// The referent is read once; when it is gone or blank, output ends after the class
				// note, and otherwise its class drives the checks below.
				itsOutput.write(" WeakReference='");
				itsOutput.write(value.getClass().getName());
				itsOutput.write("'");

				WeakReference<?> weakref = (WeakReference<?>) value;
				value = weakref.get();

				if (Util.isBlank(value))
					return;

				valueClass = value.getClass();
			}

			itsOutput.write(" = ");
			// Encrypted values are never expanded; only a placeholder shows that one exists.
			if (EncryptedString.class.isAssignableFrom(valueClass))
			{
				// do not try to serialize encrypted data, we just know it is there...
				itsOutput.write("<< encrypted value >>");
			}
			else if (Collection.class.isAssignableFrom(valueClass))
			{
				// Indexes count only non-null elements, because nulls are skipped before the index
				// is incremented; [a, null, b] shows '0) a' and '1) b'.
				Collection<?> src = (Collection<?>) value;
				int index	= 0;

				itsOutput.write("<ul class='ulmargin'>\n");
				for (Object	element : src)
				{
					if (element == null)
					{
						continue;
					}

					itsOutput.write("\t<li>");
					itsOutput.write(Integer.toString(index++));
					itsOutput.write(") ");
					Class<?> elementClass	= element.getClass();
					// BaseData elements become links through displayBaseDataRef; other elements go
					// to writeValue with the property name appended to the query path.
					if (BaseData.class.isAssignableFrom(elementClass))
					{
						BaseData	child		= (BaseData) element;
						String		childPath	= fieldName;
						displayBaseDataRef(base, childPath, child);
					}
					else
					{
						writeValue(element, queryBase + '.' + fieldName);
					}
					itsOutput.write("</li>\n");
				}
				itsOutput.write("</ul>\n");

			}
			else if (Object[].class.isAssignableFrom(valueClass))
			{
				// Unlike collections, object arrays keep their original indexes and show empty
				// slots as <<null>>.
				Object[]	objects	= (Object[]) value;
				int			count	= objects.length;

				itsOutput.write("<ul class='ulmargin'>\n");
				for (int j = 0; j < count; j++)
				{
					Object element	= objects[j];
					itsOutput.write("\t<li>[");
					itsOutput.write(Integer.toString(j));
					itsOutput.write("] ");
					if (element == null)
					{
						itsOutput.write("<<null>>");
					}
					else
					{
						Class<?> elementClass	= element.getClass();
						if (BaseData.class.isAssignableFrom(elementClass))
						{
							BaseData	child		= (BaseData) element;
							String		childPath	= fieldName;
							displayBaseDataRef(base, childPath, child);
						}
						else
						{
							writeValue(element, queryBase + '.' + fieldName);
						}
					}
					itsOutput.write("</li>\n");
				}
				itsOutput.write("</ul>\n");

			}
			else if (valueClass.isArray())
			{
				// Primitive arrays, byte[] properties included, print only their length and
				// component type; a 3-element int[] gives '3 int in the array.'
				itsOutput.write(Integer.toString(Array.getLength(value)));
				itsOutput.write(' ');
				itsOutput.write(valueClass.getComponentType().getName());
				itsOutput.write(" in the array.");
			}
			else if (BaseData.class.isAssignableFrom(valueClass))
			{
				// A single referenced BaseData is shown as a link, or inline when it has no key
				// ID.
				BaseData	child		= (BaseData) value;
				String		childPath	= fieldName;

				displayBaseDataRef(base, childPath, child);
			}
			else
			{
				// Any other value is handled by writeValue, which either prints text or expands
				// the object.
				writeValue(value, queryBase + '.' + fieldName);
			}
		}


		//-------------------------   Display Rights  -------------------------

		void displayRights(BaseData base,String fieldName, Integer rights) throws Exception
		{
			if (rights == null)
				return;

			// Rights 5 become '[5] ' followed by what decodeAllRights appends, and the result is
			// shown through writePropertyValue as an ordinary string property.
			StringBuffer sb = new StringBuffer(64);

			sb.append('[');
			sb.append(Integer.toHexString(rights.intValue()));
			sb.append("] ");
			decodeAllRights(sb, rights);

			itsOutput.write("\t<li>");
			writePropertyValue(base, fieldName, sb.toString(), null);
			itsOutput.write("</li>\n");
		}

		//-------------------------   Display Base Data Reference  -------------------------

		void displayBaseDataRef(BaseData parent, String fieldName, BaseData child) throws Exception
		{
			// An object without a key ID is rendered inline in full; one with a key ID becomes a
			// gotoKeyID link labelled with the escaped ID, plus the display name that
			// fetchBrowserRefName derives from the parent and field name.
			String	childID	= Utils.escape(child.getKeyID(), false);

			itsOutput.write(" ");
			if (BaseUtil.isBlank(childID))
			{
				displayObject(child, false, true, null);
			}
			else
			{
				itsOutput.write(child.getClass().getName());
				itsOutput.write(" <a href=\'javascript:gotoKeyID(\"");
				itsOutput.write(child.getKeyID());
				itsOutput.write("\")\'>");
				itsOutput.write(childID);
				itsOutput.write("</a>");
				String childName = child.fetchBrowserRefName(parent, fieldName);
				if (!BaseUtil.isBlank(childName))
				{
					itsOutput.write(" &nbsp; <b>'"); itsOutput.write(Utils.escape(childName, true)); itsOutput.write("'</b>");
				}
			}
		}

		/**
		 * Renders a leaf value and returns whether it was written as text; a value that cannot be
		 * is expanded recursively through displayObject, with the query path as its base.
		 */
		boolean writeValue(Object value, String query) throws Exception
		{
			Class<?>	valueClass	= value.getClass();
			boolean		writeValue	= true;

			if (value instanceof byte[])
			{
				 // byte[] values get a hex link that reaches findByKey with asHex and the property
				 // path, plus a download link keyed by DownloadBytesServlet.generateUrlBase and
				 // opened through the page's contextUrl script.
				 itsOutput.write(Integer.toString(((byte[]) value).length));
				 itsOutput.write(" bytes [<a href='?");
				 itsOutput.write(PARAM_ASHEX);
				 itsOutput.write("=true&");
				 itsOutput.write(query);
				 itsOutput.write("'>hex</a>]");

				// generate a key for the URL
				String urlBytes = DownloadBytesServlet.generateUrlBase(query,null);

				itsOutput.write(" [<a href=\"#" + urlBytes);
				itsOutput.write("\" onclick=\"location.href=contextUrl(\'" + urlBytes);
				itsOutput.write("\');\">download</a>]");
			}
			else if (value instanceof Calendar)
			{
				if (Util.isBlank(value))
				{
					// display nothing
				}
				else
				{
					Calendar c	= (Calendar) value;
					// SimpleDateFormat is not thread-safe and is shared across requests, so it is
					// locked while its time zone is switched to the value's own zone and then
					// used.
					synchronized (itsCalendarFormat)
					{
						itsCalendarFormat.setTimeZone(c.getTimeZone());
						itsOutput.write(itsCalendarFormat.format(c.getTime()));
					}
				}
			}
			else if (value instanceof Date)
			{
				if (Util.isBlank(value))
				{
					// display nothing
				}
				else
				{
					// Same locking as the calendar format; this format's time zone is never
					// changed here.
					synchronized (itsDateFormat)
					{
						itsOutput.write(itsDateFormat.format((Date) value));
					}
				}
			}
			else if (Util.isEnumClass(valueClass))
			{
				// Enum constants print their escaped toString text.
				itsOutput.write(Utils.escape(value.toString(), false));
			}
			else
			{
				// check if this object can be saved as a text value...
				if (writeValue)
				{
					try
					{
						// A public constructor taking one String, as Integer and String have, is
						// taken to mean the value can be shown as text; otherwise the value must
						// be Serializable and is expanded as an object, or kSerializeFailed is
						// thrown.
						valueClass.getConstructor(new Class[] { String.class });
					}
					catch (Exception exc)
					{
						writeValue	= false;

						if (!(value instanceof Serializable))
						{
							throw new APIException(exc, CfgmgrMessages.kSerializeFailed, value.getClass());
						}
					}
				}

				if (writeValue)
				{
					itsOutput.write(Utils.escape(value.toString(), false));

					// check for a potential long time value
					if (value instanceof Long && BaseUtil.compareLong(itsMinimumDateMS, (Long)value) <= 0)
					 {
						// A Long at or beyond the minimum date is also shown as a date, using the
						// shared calendar format with whatever time zone the last Calendar value
						// set on it.
						Date date = new Date(((Long)value).longValue());
						itsOutput.write("<pre> (as Date: ");
						synchronized (itsCalendarFormat)
						{
							itsOutput.write(itsCalendarFormat.format(date));
						}
						itsOutput.write(")</pre>");
					}
				}
				else
				{
					itsOutput.write("");
					// Non-text values are expanded with full details, passing the property path on
					// as their query base.
					displayObject(value, false, true, query);
				}
			}
			return writeValue;
		}

		Class<?> nonPrimitive(Class<?> nonPrimitiveClass)
		{
			// Delegates directly to Serializer.nonPrimitive.
			return Serializer.nonPrimitive(nonPrimitiveClass);
		}

		/**
		 * Linear search by exact property name; returns null when the class has no properties or
		 * none matches.
		 */
		IPropertyDescriptor getProperty(Class<?> cls, String name) throws Exception
		{
			IPropertyDescriptor[]	properties	= Util.getProperties(cls);
			if (properties == null)
				return null;

			for (int i = 0, count = properties.length; i < count; i++)
			{
				if (properties[i].getName().equals(name))
					return properties[i];
			}
			return null;
		}

	}
}
