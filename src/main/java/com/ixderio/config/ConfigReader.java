package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.Cryptor;
import com.ixderio.IndexedVector;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.eventlog.EventLogConfigConverter;
import com.ixderio.license.License;
import com.ixderio.util.B64Code;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads back what {@link Serializer} writes: one element per object, named after its class, with
 * its key and name as attributes and one element per property. References hold the key of the
 * object referred to, collections hold &lt;item&gt; elements, byte arrays are Base64, and
 * encrypted strings are encrypted with the key on the root element. Every reference to a key
 * gives the same instance; a key that the document only refers to gives a leaf.
 * <p>
 * A document written by an older product version is converted: the converters run on the
 * objects, then each object finishes its own conversion, and the objects it asked to remove
 * ({@link #getRemoveBDs()}) are dropped.
 */
public class ConfigReader extends DefaultHandler implements IVersionInfo
{
	/** Old class names and the names that replace them. */
	private static final Map<String, String> itsClassMappings = Collections.synchronizedMap(new HashMap<String, String>());

	private static final int ROOT = 0;
	private static final int OBJECT = 1;
	private static final int VALUE = 2;
	private static final int IGNORE = 3;

	private final boolean itMustConvert;
	private final boolean itIsForDeploy;

	private String itsRootName;
	private String itsVersion;
	private String itsProductName;
	private Cryptor itsCryptor;

	/** Every object met so far, by key: written in full, or only referred to. */
	private final Map<String, BaseData> itsObjects = new HashMap<String, BaseData>();
	/** The objects written in full, in document order. */
	private final List<BaseData> itsDefined = new ArrayList<BaseData>();
	private final Map<BaseData, BaseData> itsDefinedSet = new IdentityHashMap<BaseData, BaseData>();
	/** Values of properties the classes no longer have, by object. */
	private final Map<BaseData, Map<String, Object>> itsObsolete = new IdentityHashMap<BaseData, Map<String, Object>>();
	private final List<BaseData> itsRemoveBDs = new ArrayList<BaseData>();
	private final LinkedList<Frame> itsFrames = new LinkedList<Frame>();

	private final SimpleDateFormat itsCalendarFormat = Serializer.getCalendarFormat();
	private final SimpleDateFormat itsDateFormat = Serializer.getDateFormat();

	/**
	 * @param mustConvert true converts the objects of a document written by an older version
	 * @param forDeploy true tells each object it is imported ({@link BaseData#onImport()})
	 */
	public ConfigReader(boolean mustConvert, boolean forDeploy)
	{
		itMustConvert = mustConvert;
		itIsForDeploy = forDeploy;
	}

	public static Map<String, String> getClassMappings()
	{
		return itsClassMappings;
	}

	/**
	 * Objects add themselves here while they finish their conversion, to be left out.
	 */
	public List<BaseData> getRemoveBDs()
	{
		return itsRemoveBDs;
	}

	/**
	 * @return the logical product version that wrote the document
	 */
	public String getVersion()
	{
		return itsVersion;
	}

	public String getProductName()
	{
		return itsProductName;
	}

	public boolean versionOlderThan(String aVersion)
	{
		return compareVersion(aVersion) < 0;
	}

	/**
	 * @return less than 0, 0 or more than 0 as the document's version is older than, equal to or
	 *         newer than the given one
	 */
	public int compareVersion(String aVersion)
	{
		return ProductInfo.compareLogicalProductVersions(itsVersion, aVersion);
	}

	/**
	 * @param aRootName the name the root element must have
	 * @return the objects written in full in the document
	 */
	public List<BaseData> parse(InputStream anIn, String aRootName) throws APIException
	{
		itsRootName = aRootName;
		try
		{
			SAXParserFactory aFactory = SAXParserFactory.newInstance();
			aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			aFactory.newSAXParser().parse(anIn, this);
		}
		catch (SAXException e)
		{
			if (e.getException() instanceof APIException)
				throw (APIException) e.getException();
			throw new APIException(e, ApplicationMessages.SAX_EX);
		}
		catch (ParserConfigurationException e)
		{
			throw new APIException(e, ApplicationMessages.PARSER_CONGIGURATION_EX);
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}

		for (BaseData aData : itsObjects.values())
		{
			if (!itsDefinedSet.containsKey(aData))
				aData._setIsLeaf(true);
		}
		List<BaseData> theDatas = new ArrayList<BaseData>(itsDefined);
		if (itMustConvert && compareVersion(ProductInfo.getLogicalProductVersion()) < 0)
			theDatas = convert(theDatas);
		if (itIsForDeploy)
		{
			for (BaseData aData : theDatas)
				aData.onImport();
		}
		return theDatas;
	}

	private List<BaseData> convert(List<BaseData> theDatas) throws APIException
	{
		IConfigConverter[] theConverters = { new License.ConfigConverter(), new EventLogConfigConverter() };
		for (IConfigConverter aConverter : theConverters)
			theDatas = aConverter.convert(this, theDatas);
		for (BaseData aData : new ArrayList<BaseData>(theDatas))
		{
			Map<String, Object> theValues = itsObsolete.get(aData);
			aData.finishConversion((IVersionInfo) this, theValues == null ? new HashMap<String, Object>() : theValues);
		}
		theDatas.removeAll(itsRemoveBDs);
		return theDatas;
	}

	// -------------------------------------
	// SAX
	// -------------------------------------

	@Override
	public void startElement(String anURI, String aLocalName, String aName, Attributes theAttributes) throws SAXException
	{
		try
		{
			Frame aParent = itsFrames.peek();
			if (aParent == null)
				startRoot(aName, theAttributes);
			else if (aParent.itsKind == ROOT)
				startObject(aName, theAttributes);
			else if (aParent.itsKind == OBJECT)
				startProperty(aParent.itsOwner, aName, theAttributes, aParent.itsBaseData);
			else if (aParent.itsKind == VALUE && !aParent.itIsNull && aParent.itsType != null)
				startNested(aParent, aName, theAttributes);
			else
				itsFrames.push(new Frame(IGNORE));
		}
		catch (APIException e)
		{
			throw new SAXException(e);
		}
		catch (Exception e)
		{
			throw new SAXException(new APIException(e, ApplicationMessages.SAX_EX));
		}
	}

	@Override
	public void characters(char[] theChars, int aStart, int aLength)
	{
		Frame aFrame = itsFrames.peek();
		if (aFrame != null && aFrame.itsKind == VALUE)
			aFrame.itsText.append(theChars, aStart, aLength);
	}

	@Override
	public void endElement(String anURI, String aLocalName, String aName) throws SAXException
	{
		Frame aFrame = itsFrames.pop();
		if (aFrame.itsKind != VALUE)
			return;
		try
		{
			setFieldValue(aFrame, valueOf(aFrame));
		}
		catch (APIException e)
		{
			throw new SAXException(e);
		}
		catch (Exception e)
		{
			throw new SAXException(new APIException(e, ApplicationMessages.SAX_EX));
		}
	}

	private void startRoot(String aName, Attributes theAttributes) throws APIException
	{
		if (!aName.equals(itsRootName))
			throw new APIException(ApplicationMessages.SAX_EX);
		itsVersion = theAttributes.getValue("ProductVersion");
		itsProductName = theAttributes.getValue("ProductName");
		String aKey = theAttributes.getValue("key");
		if (aKey != null)
			itsCryptor = new Cryptor(aKey);
		itsFrames.push(new Frame(ROOT));
	}

	/**
	 * An object at the top level: a BaseData, written in full or partially.
	 */
	@SuppressWarnings("deprecation")
	private void startObject(String aName, Attributes theAttributes) throws Exception
	{
		Class<?> aClass = classFor(aName, null);
		String aKey = theAttributes.getValue("key");
		BaseData aData = aKey == null ? null : itsObjects.get(aKey);
		if (aData == null || aData.getClass() != aClass)
		{
			aData = (BaseData) aClass.newInstance();
			aData.setKeyID(aKey);
			if (aKey != null)
				itsObjects.put(aKey, aData);
		}
		aData.setKeyName(theAttributes.getValue("name"));
		if ("true".equals(theAttributes.getValue("null")))
			aData._setIsNull(true);
		else if (!"true".equals(theAttributes.getValue("partial")) && itsDefinedSet.put(aData, aData) == null)
			itsDefined.add(aData);

		Frame aFrame = new Frame(OBJECT);
		aFrame.itsOwner = aData;
		aFrame.itsBaseData = aData;
		itsFrames.push(aFrame);
	}

	/**
	 * A property of a BaseData or of a nested object.
	 */
	private void startProperty(Object anOwner, String aName, Attributes theAttributes, BaseData aBaseData) throws Exception
	{
		Frame aFrame = new Frame(VALUE);
		aFrame.itsOwner = anOwner;
		aFrame.itsName = aName;
		aFrame.itsBaseData = aBaseData;
		aFrame.itsProperty = Util.getWritableProperty(anOwner.getClass(), aName);
		Class<?> aDeclared;
		if (aFrame.itsProperty != null)
			aDeclared = aFrame.itsProperty.getType();
		else if (anOwner == aBaseData)
			aDeclared = aBaseData.obsoleteFieldType(aName);
		else
			aDeclared = null;
		if (aDeclared == null)
		{
			itsFrames.push(new Frame(IGNORE));
			return;
		}
		startValue(aFrame, aDeclared, theAttributes);
	}

	/**
	 * Inside a value: an item of a collection, the wrapper of a nested object, or a property of a
	 * nested object written without wrapper.
	 */
	@SuppressWarnings("deprecation")
	private void startNested(Frame aParent, String aName, Attributes theAttributes) throws Exception
	{
		Class<?> aType = aParent.itsType;
		if (aType.isArray() || Collection.class.isAssignableFrom(aType))
		{
			if (aParent.itsValue == null)
				aParent.itsValue = newContainer(aParent);
			Frame aFrame = new Frame(VALUE);
			aFrame.itIsItem = true;
			aFrame.itsOwner = aParent.itsValue;
			aFrame.itsName = aParent.itsName;
			aFrame.itsBaseData = aParent.itsBaseData;
			startValue(aFrame, aParent.itsItemType, theAttributes);
		}
		else if (aName.indexOf('.') >= 0)
		{
			Frame aFrame = new Frame(OBJECT);
			aFrame.itsOwner = classFor(aName, aParent).newInstance();
			aFrame.itsBaseData = aParent.itsBaseData;
			aParent.itsValue = aFrame.itsOwner;
			itsFrames.push(aFrame);
		}
		else
		{
			if (aParent.itsValue == null)
				aParent.itsValue = aType.newInstance();
			startProperty(aParent.itsValue, aName, theAttributes, aParent.itsBaseData);
		}
	}

	private void startValue(Frame aFrame, Class<?> aDeclared, Attributes theAttributes) throws Exception
	{
		aFrame.itIsNull = "true".equals(theAttributes.getValue("null"));
		String aTypeName = theAttributes.getValue("type");
		aFrame.itsType = aTypeName == null ? aDeclared : classFor(aTypeName, aFrame);
		aFrame.itsRDBKey = theAttributes.getValue(Serializer.RECORD_SET_INSTANCE);
		aFrame.itsFlowMap = theAttributes.getValue(Serializer.RECORD_SET_FLOWMAP);
		itsFrames.push(aFrame);
	}

	/**
	 * Sets a value read on the object it belongs to. An item is added to its collection here.
	 */
	@SuppressWarnings("unchecked")
	private void setFieldValue(Frame aFrame, Object aValue) throws Exception
	{
		if (aFrame.itIsItem)
		{
			((Collection<Object>) aFrame.itsOwner).add(aValue);
			return;
		}
		BaseData aBaseData = aFrame.itsBaseData;
		if (aFrame.itsProperty == null)
		{
			Map<String, Object> theValues = itsObsolete.get(aBaseData);
			if (theValues == null)
			{
				theValues = new HashMap<String, Object>();
				itsObsolete.put(aBaseData, theValues);
			}
			theValues.put(aFrame.itsName, aValue);
		}
		else if (aFrame.itsOwner instanceof Blob && "bytes".equals(aFrame.itsName))
		{
			((Blob) aFrame.itsOwner)._setCompressedBytes((byte[]) aValue);
		}
		else if (aValue != null)
		{
			aFrame.itsProperty.set(aFrame.itsOwner, aValue);
		}
	}

	// -------------------------------------
	// Values
	// -------------------------------------

	private Object valueOf(Frame aFrame) throws Exception
	{
		Class<?> aType = aFrame.itsType;
		if (aFrame.itIsNull || aType == null)
			return null;

		Object aValue = aFrame.itsValue;
		if (aValue == null && (aType.isArray() && aType != byte[].class || Collection.class.isAssignableFrom(aType)))
			aValue = newContainer(aFrame);
		if (aValue != null)
		{
			if (aType.isArray())
			{
				List<?> theItems = (List<?>) aValue;
				Object anArray = Array.newInstance(aType.getComponentType(), theItems.size());
				for (int i = 0; i < theItems.size(); i++)
					Array.set(anArray, i, theItems.get(i));
				return anArray;
			}
			if (InternMap.isIndexedVector(aValue))
				((IndexedVector<?>) aValue).enableIndex();
			return aValue;
		}

		String aText = aFrame.itsText.toString();
		if (BaseData.class.isAssignableFrom(aType) || aType == IBaseDataRef.class)
			return reference(aType, aText.trim());
		return convert(aType, aText, !aFrame.itIsItem);
	}

	/**
	 * The same instance for every reference to a key; created here when the key was not met yet.
	 */
	@SuppressWarnings("deprecation")
	private BaseData reference(Class<?> aType, String aKey) throws Exception
	{
		if (aKey.length() == 0)
			return null;
		BaseData aData = itsObjects.get(aKey);
		if (aData == null)
		{
			if (aType.isInterface() || Modifier.isAbstract(aType.getModifiers()))
				aType = BaseData.class;
			aData = (BaseData) aType.newInstance();
			aData.setKeyID(aKey);
			itsObjects.put(aKey, aData);
		}
		return aData;
	}

	/**
	 * A value written as text.
	 *
	 * @param isProperty true when the value is a property (encrypted strings are encrypted with
	 *            the document's key there), false for an item
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	private Object convert(Class<?> aType, String aText, boolean isProperty) throws Exception
	{
		aType = Serializer.nonPrimitive(aType);
		if (aType == String.class)
			return aText;
		if (aType == byte[].class)
			return B64Code.decode(aText.trim().toCharArray());
		String aTrimmed = aText.trim();
		if (Calendar.class.isAssignableFrom(aType))
		{
			if (aTrimmed.length() == 0)
				return null;
			Class<? extends Calendar> aClass = (Class<? extends Calendar>) (aType == Calendar.class ? GregorianCalendar.class : aType);
			return Serializer.parseCalendar(aClass, aTrimmed, itsCalendarFormat);
		}
		if (java.util.Date.class.isAssignableFrom(aType))
		{
			if (aTrimmed.length() == 0)
				return null;
			java.util.Date aDate;
			try
			{
				aDate = itsDateFormat.parse(aTrimmed);
			}
			catch (ParseException e)
			{
				throw new APIException(e, ApplicationMessages.PARSE_DATE_FAILED, aTrimmed);
			}
			if (aType == java.util.Date.class)
				return aDate;
			return aType.getConstructor(long.class).newInstance(Long.valueOf(aDate.getTime()));
		}
		if (Util.isEnumClass(aType))
		{
			if (aType.isEnum())
				return java.lang.Enum.valueOf((Class<? extends java.lang.Enum>) aType, aTrimmed);
			return com.ixderio.Enum.fromStringForceInit(aType, aTrimmed);
		}
		// The writer writes nothing for an encrypted string holding null.
		if (isProperty && aType == EncryptedString.class)
			return new EncryptedString(aTrimmed.length() == 0 ? null : itsCryptor.decrypt(aTrimmed));
		if (Serializer.supportsToString(aType))
			return aType.getConstructor(String.class).newInstance(aText);
		if (aTrimmed.length() == 0)
			return null;
		return aType.newInstance();
	}

	/**
	 * The collection or list of array items that the items of a value go into.
	 */
	@SuppressWarnings("deprecation")
	private Object newContainer(Frame aFrame) throws Exception
	{
		Class<?> aType = aFrame.itsType;
		if (aType.isArray())
		{
			aFrame.itsItemType = aType.getComponentType();
			return new ArrayList<Object>();
		}
		Object aCollection;
		if (!aType.isInterface() && !Modifier.isAbstract(aType.getModifiers()))
			aCollection = aType.newInstance();
		else if (SortedSet.class.isAssignableFrom(aType))
			aCollection = new TreeSet<Object>();
		else if (Set.class.isAssignableFrom(aType))
			aCollection = new HashSet<Object>();
		else
			aCollection = new ArrayList<Object>();

		// Serializer writes the items of a set as objects, those of a vector as its entity type
		Class<?> anItemType = aCollection instanceof Set ? null : Util.getVecType(aCollection.getClass());
		aFrame.itsItemType = anItemType == null ? Object.class : anItemType;

		if (aCollection instanceof RecordSet && aFrame.itsRDBKey != null)
			((RecordSet<?>) aCollection).setID(RecordSetID.create(aFrame.itsRDBKey, aFrame.itsFlowMap));
		return aCollection;
	}

	/**
	 * A class named in the document; an old name is mapped to its new one. When the class cannot
	 * be found, the object being read may give a substitute.
	 */
	private Class<?> classFor(String aName, Frame aFrame) throws Exception
	{
		String aMapped = itsClassMappings.get(aName);
		if (aMapped != null)
			aName = aMapped;
		Class<?> aClass = Util.classForName(aName, false);
		if (aClass == null && aFrame != null && aFrame.itsBaseData != null)
			aClass = aFrame.itsBaseData.substituteClass(aFrame.itsName, null, aName);
		if (aClass == null)
			throw new APIException(new ClassNotFoundException(aName), ApplicationMessages.CLASS_NOT_FOUND_EX);
		return aClass;
	}

	/**
	 * An element being read.
	 */
	private static final class Frame
	{
		final int itsKind;
		/** OBJECT: the object; VALUE: the object or the collection the value goes into. */
		Object itsOwner;
		/** The BaseData the element belongs to. */
		BaseData itsBaseData;
		/** The property name (of the collection, for an item). */
		String itsName;
		IPropertyDescriptor itsProperty;
		boolean itIsItem;
		boolean itIsNull;
		Class<?> itsType;
		/** The items, or the nested object, read so far. */
		Object itsValue;
		Class<?> itsItemType;
		String itsRDBKey;
		String itsFlowMap;
		final StringBuilder itsText = new StringBuilder();

		Frame(int aKind)
		{
			itsKind = aKind;
		}
	}
}
