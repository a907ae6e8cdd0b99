package com.ixderio.io;

import com.ixderio.BaseUtil;
import com.ixderio.IEnum;
import com.ixderio.TypedVector;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseDataMatcher;
import com.ixderio.config.IBaseDataMatcher;
import com.ixderio.config.IPropertyDescriptor;
import com.ixderio.config.RecordSet;
import com.ixderio.config.RecordSetID;
import com.ixderio.config.Serializer;
import com.ixderio.config.Util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.rmi.Remote;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes an object graph as indented XML. Each non-text value gets an id the first time it is
 * seen, and later visits of the same instance are written as a ref to that id, so shared objects
 * and cycles are written only once.
 */
public class XmlSerializer {
	/**
	 * Keyed by identity, not equals(), so two equal but distinct objects each get their own id.
	 */
	private Map<Object, Integer> itsVisited;
	private Map<Object, Integer> itsExistingIDs;
	private final Writer itsWriter;
	private int itsCounter;
	private int itsIndent;
	private boolean itForcesType;
	private boolean itsFullBDDetails;	// If true, print _DecodedCode and _IBaseDataMatcher
	private static final long itsMinimumDateMS;

	static {
		// Long values at or after this time are also written as dates
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the time fields, so the cutoff is midnight local time rather than
		// the current time of day.
		cal.clear();
		cal.set(1990, Calendar.FEBRUARY, 1);

		Date date = cal.getTime();
		itsMinimumDateMS = date.getTime();
	}
	
	public XmlSerializer(Writer writer) throws Exception {
		itsWriter = writer;
		itsVisited = new IdentityHashMap<Object, Integer>();
	}
	
	public void setForceType(boolean force) {
		this.itForcesType = force;
	}

	/**
	 * @param fullBDDetails If true, print information originating from
	 *                      BaseData.decodeBaseDataCode() and fetchBaseDataMatcher().
	 */
	public void setFullBDDetails(boolean fullBDDetails) {
		this.itsFullBDDetails = fullBDDetails;
	}
	
	/**
	 * Starts a new pass that gives the same instances the ids they had before. Refs start over, so
	 * each object is written in full again, and the counter keeps running so new objects get fresh
	 * ids.
	 */
	public void rememberVisited() {
		itsExistingIDs = itsVisited;
		itsVisited = new IdentityHashMap<Object, Integer>();
		itsIndent = 0;
	}
	
	public static void xmlSerialize(Writer writer, Object object) {
		try {
			// A null root fails on getClass() and is reported below as a stack trace.
			new XmlSerializer(writer).writeObject("message", object, object.getClass());
		}
		catch (Throwable err) {
			// On any failure, a stack trace follows whatever XML was already written, and closing
			// the PrintWriter closes the caller's writer too.
			PrintWriter pw = new PrintWriter(writer);
			pw.println();
			pw.println();
			err.printStackTrace(pw);
			pw.close();
		}
	}
	
	public static String xmlSerializeToString(Object object) {
		StringWriter writer = new StringWriter();
		xmlSerialize(writer, object);
		return writer.toString();
	}

	/**
	 * Serialize an object as XML.  Primitive wrappers, enums, strings and dates are written
	 * as escaped text.  Otherwise, for regular POJOs and collections of POJOs, nested XML
	 * will be written to the underlying Writer.
	 * @param elementName the element name to use as the root tag.
	 * @param value the object to encode as a string of XML.
	 * @param fieldClass the class to use in generating the &lt;item type=?&gt; value if the 
	 * actual class and field class do not match. 
	 * @throws Exception if there is a problem getting getter methods, or writing the result.
	 */
	public void writeObject(String elementName, Object value, Class<?> fieldClass) throws Exception {
		// A null value becomes an empty element with no id, so it is never tracked or referenced.
		if (value == null) {
			writeIndentation();
			itsWriter.write('<');
			itsWriter.write(elementName);
			itsWriter.write("/>\n");
			return;
		}
		Class<?> actualClass = value.getClass();
		String str = null, asDate = null;
		// Long is tested before BaseUtil.isPrimitive so that it can get the asDate attribute. For
		// example, 1000 is written as plain text, while values at or after the cutoff also carry a
		// readable date.
		if (actualClass.equals(Long.class)) {
			str = value.toString();
			long longValue = ((Long)value).longValue();
			if (longValue >= itsMinimumDateMS) {
				asDate = Serializer.escape(new java.util.Date(longValue).toString(), true);
			}
			// A primitive declared type such as long is replaced by its wrapper, so boxing alone
			// does not add a type attribute.
			if (fieldClass.isPrimitive()) {
				fieldClass = actualClass;
			}
		}
		else if (BaseUtil.isPrimitive(actualClass)) {
			str = value.toString();
			if (fieldClass.isPrimitive()) {
				fieldClass = actualClass;
			}
		}
		else if (value instanceof IEnum) {
			str = value.toString();
		}
		else if (value instanceof String) {
			str = (String)value;
		}
		else if (value instanceof java.util.Date) {
			str = value.toString();
		}
		else if (value instanceof Calendar) {
			str = ((Calendar)value).getTime().toString();
		}
		Integer id = null;
		// Only non-text values are tracked. Strings, wrappers, enums and dates are written in full
		// every time and are never refs.
		if (str == null) {
			Integer integer = itsVisited.get(value);
			if (integer != null) {
				writeIndentation();
				itsWriter.write('<');
				itsWriter.write(elementName);
				itsWriter.write(" ref='");
				itsWriter.write(integer.toString());
				itsWriter.write("'/>\n");
				return;
			}
			if (itsExistingIDs == null) {
				integer = id = new Integer(itsCounter++);
			}
			else {
				// Reuses the id this instance had in the previous pass, if it had one.
				integer = id = itsExistingIDs.get(value);
				if (integer == null) {
					integer = id = new Integer(itsCounter++);
				}
			}
			itsVisited.put(value, integer);
		}
		writeIndentation();
		itsWriter.write('<');
		itsWriter.write(elementName);
		if (id != null) {
			itsWriter.write(" id='");
			itsWriter.write(id.toString());
			itsWriter.write('\'');
		}
		// The type attribute appears when forced or when the runtime class differs from the
		// declared one, for example a subclass in a field.
		if (itForcesType || !fieldClass.equals(actualClass)) {
			itsWriter.write(" type='");
			itsWriter.write(actualClass.getName());
			itsWriter.write('\'');
		}
		if (asDate != null) {
			itsWriter.write(" asDate='");
			itsWriter.write(asDate);
			itsWriter.write('\'');
		}
		itsWriter.write('>');
		
		if (str != null) {
			// Written as escaped text content.
			writeElementString(str);
		}
		else if (value instanceof Remote) {
			itsWriter.write("This is a remote object");
		}
		else if (value instanceof BaseData) {
			itsWriter.write('\n');
			writeBaseData((BaseData)value);
			writeIndentation();
		}
		else if (value instanceof Map) {
			itsWriter.write('\n');
			writeMap((Map<?, ?>)value);
			writeIndentation();
		}
		else if (value instanceof Collection) {
			itsWriter.write('\n');
			writeCollection((Collection<?>)value);
			writeIndentation();
		}
		else if (value instanceof byte[]) {
			// The hex text is not indented, so the closing tag follows it directly.
			HexadecimalOutput out = new HexadecimalOutput();
			out.write((byte[]) value);
			itsWriter.write('\n');
			itsWriter.write(out.toString());
		}
		else if (actualClass.isArray()) {
			itsWriter.write('\n');
			writeArray(value);
			writeIndentation();
		}
		else if (value instanceof Serializable) {
			itsWriter.write('\n');
			writeSerializable(value);
			writeIndentation();
		}
		else {
			// Anything not matched above falls back to toString() as escaped text.
			writeElementString(value.toString());
		}
		itsWriter.write("</");
		itsWriter.write(elementName);
		itsWriter.write(">\n");
	}


	/**
	 * Serialize the specified BaseData with acervation disabled, optionally followed
	 * by its decoded code and its non-default matcher.
	 * @param bd The object to serialize.
	 */
	private void writeBaseData(BaseData bd) throws Exception
	{
		// Saves the caller's acervation setting and restores it in the finally block, so
		// serializing never changes it, even on failure.
		boolean disableAcervate = bd._disableAcervate();
		bd._disableAcervate(true);
		try {
			writeSerializable(bd);
		} finally {
			// In case an exception gets thrown.
			bd._disableAcervate(disableAcervate);
		}
		if (itsFullBDDetails) {
			StringBuffer decodedCode = new StringBuffer(64);
			// Indents so the extra elements sit at the same depth as the properties.
			indent();
			bd.decodeBaseDataCode(decodedCode);
			if (decodedCode.length() > 0) {
				writeObject("_DecodedCode", decodedCode.toString(), String.class);
			}
			// This is an identity comparison. Only a matcher other than the shared default
			// instance is written.
			if (bd.fetchBaseDataMatcher() != BaseDataMatcher.getInstance()) {
				writeObject("_IBaseDataMatcher", bd.fetchBaseDataMatcher(), IBaseDataMatcher.class);
			}
			unindent();
		}
	}
	
	private void writeSerializable(Object value) throws Exception {
		indent();
		IPropertyDescriptor[] props = Util.getProperties(value.getClass());
		int count = Util.length(props);
		for (int i = 0; i < count; i++) {
			IPropertyDescriptor prop = props[i];
			// Unreadable properties, null values and the "class" property are skipped, so null
			// fields leave no element at all.
			if (prop.isReadable()) {
				Object getValue = prop.get(value);
				if (getValue != null) {
					String name = prop.getName();
					if (!"class".equals(name)) {
						writeObject(name, getValue, prop.getType());
					}
				}
			}
		}
		unindent();
	}

	private void writeMap(Map<?, ?> map) throws Exception {
		indent();
		Set<? extends Map.Entry<?, ?>> set = map.entrySet();
		for (Map.Entry<?, ?> entry : set) {
			// Each entry is written as its key and value, each of which goes through writeObject,
			// so they are written by whichever branch matches their runtime class.
			writeIndentation();
			itsWriter.write("<entry>\n");
			indent();
			writeObject("key", entry.getKey(), Object.class);
			writeObject("value", entry.getValue(), Object.class);
			unindent();
			writeIndentation();
			itsWriter.write("</entry>\n");
		}
		unindent();
	}
	
	private void writeCollection(Collection<?> collection) throws Exception {
		indent();
		Class<?> componentClass;
		// The RecordSet id is written first, as text, before the items.
		if (collection instanceof RecordSet) {
			RecordSetID id = ((RecordSet)collection).getID();
			if (id != null) {
				writeObject("recordSetID", id.debugInfo(), String.class);
			}
		}
		// A TypedVector's entity class is used as the declared type, so items of exactly that
		// class carry no type attribute.
		if (collection instanceof TypedVector) {
			componentClass = ((TypedVector<?>)collection).getEntityClass();
		}
		else {
			componentClass = Object.class;
		}
		for (Object o : collection) {
			writeObject("item", o, componentClass);
		}
		unindent();
	}
	
	private void writeArray(Object value) throws Exception {
		indent();
		Class<?> componentType = value.getClass().getComponentType();
		int count = Array.getLength(value);
		for (int i = 0; i < count; i++) {
			// Array.get boxes primitive elements. The primitive component type is then swapped for
			// the wrapper, so no type attribute is written.
			writeObject("item", Array.get(value, i), componentType);
		}
		unindent();
	}

	private void writeElementString(String str) throws Exception {
		if (str == null) {
			return;
		}
		
		itsWriter.write(Serializer.escape(str, false));
	}
	
	private void indent() {
		itsIndent++;
	}

	private void unindent() {
		itsIndent--;
	}
	
	private void writeIndentation() throws Exception {
		itsWriter.write(Serializer.getIndent(itsIndent));
	}
}
