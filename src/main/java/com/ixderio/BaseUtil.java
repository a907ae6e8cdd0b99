package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseMatcher;
import com.ixderio.config.IBaseDataMatcher;
import com.ixderio.config.Serializer;
import com.ixderio.config.Util;
import com.ixderio.db.Handle;
import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.util.HashKeyList;
import com.ixderio.util.Shared;
import com.ixderio.util.UIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

//========================================
// SECURITY NOTE: please consider using
// the secure byte class when dealing with
// sensitive data in this class.
//========================================
public class BaseUtil extends GeneralUtil
{
	public static <T> T getFirst( T[] theArray )
	{
		// Null or empty returns null, which cannot be told apart from a null first element.
		if ((theArray == null) || (theArray.length == 0))
		{
			return null;
		}
		return theArray[0];
	}
	
	public static <T> T getFirst( List<T> theVector )
	{
		if ((theVector == null) || (theVector.size() == 0))
		{
			return null;
		}
		return theVector.get(0);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> uncheckedCast( List<?> theList )
	{
		// please do be careful when using this method
		return (List<T>)theList;
	}
	
	private static UIDGenerator itsGUIDGenerator = new UIDGenerator();
	
	public static String newGUID()
	{
		return itsGUIDGenerator.generate();
	}
	
	public static java.net.URI newURI(String theURI)
	throws APIException
	{
		try
		{
			return new java.net.URI(theURI);
		}
		catch (URISyntaxException e)
		{
			throw new APIException(e, ApplicationMessages.INVALID_URI, theURI);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void addValue( String name, T theValue, Map<String, Object> theMap )
	{
		// The first value is stored bare, and a second value turns the entry into a list. A stored
		// value that is itself a List is taken as that list and appended to in place.
		Object obj = theMap.get(name);
		if (obj == null)
		{
			theMap.put(name, theValue);
		}
		else
		{
			if (obj instanceof List)
			{
				((List<T>)obj).add(theValue);
			}
			else
			{
				List<T> theVector = new ArrayList<T>();
				theVector.add((T)obj);
				theVector.add(theValue);
				theMap.put(name, theVector);
			}

		}
	}
	
	public static final String CRLF = System.getProperty("line.separator");

	public static String getHostNameAPIEx()
		throws APIException
	{
		try
		{
			return getHostName();
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.MACHINE_HOST_EX);
		}
	}

	public static <T> List<T> getAllAssignableToType( Class<T> theClass,
													  List<?>  theList )
	{
		if (isBlank(theList))
		{
			return Collections.emptyList();
		}

		List<T> result = new ArrayList<T>();
		for (Object obj : theList)
		{
			// getClass is called on every element, so the list must not hold nulls.
			if (theClass.isAssignableFrom(obj.getClass()))
			{
				@SuppressWarnings("unchecked")
				T element = (T)obj;
				result.add(element);
			}
		}
		
		return result;
	}
	
	public static String canonicalHostNameAPIEx( String theHostName )
	throws APIException
	{
		try
		{
			String canName = canonicalHostName(theHostName);
			if (isBlank(canName))
			{
				throw new APIException(ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX);
			}
			return canName;
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX);
		}
	}
	
	public static String canonicalHostNameLoggedFirstTime( String theHostName )
	{
		try
		{
			String canName = canonicalHostName(theHostName);
			if (!isBlank(canName))
			{
				return canName;
			}
		}
		catch(Exception e)
		{
			Log.log(new APIException(e, ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX));
		}
		
		// When resolution fails or comes back blank, the input is lowercased and returned. A null
		// input throws here.
		return theHostName.toLowerCase();
	}

	public static String getCanonicalHostNameAPIEx()
		throws APIException
	{
		try
		{
			return getCanonicalHostName();
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.MACHINE_CANONICAL_HOST_EX);
		}
	}

	public static String getCanonicalHostNameAPIEx( String theAddress )
		throws APIException
	{
		try
		{
			String theCanHostName = getCanonicalHostName(theAddress);
			if (isBlank(theCanHostName))
			{
				throw new APIException(ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX);
			}
			return theCanHostName;
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX);
		}
	}

	public static String getAddressAPIEx()
		throws APIException
	{
		try
		{
			String theAddress = getAddress();
			if (theAddress == null)
			{
				throw new APIException(ApplicationMessages.MACHINE_ADDRESS_EX);
			}
			return theAddress;
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.MACHINE_ADDRESS_EX);
		}
	}

	public static String getAddressAPIEx( String theHostname )
		throws APIException
	{
		try
		{
			String theAddress = getAddress(theHostname);
			if (theAddress == null)
			{
				throw new APIException(ApplicationMessages.UNKNOWN_ADDRESS_EX);
			}
			return theAddress;
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.UNKNOWN_ADDRESS_EX);
		}
	}

	public static String getCanonicalHostNameAPIEx( byte[] theIP )
		throws APIException
	{
		try
		{
			return getCanonicalHostName(theIP);
		}
		catch(Exception e)
		{
			throw new APIException(e, ApplicationMessages.UNKNOWN_CANONICAL_HOST_EX);
		}
	}

	public static <T> T newInstance( Class<T> theClass )
		throws APIException
	{
		try
		{
			return theClass.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new APIException(e, ApplicationMessages.INSTANTIATION_EX);
		}
		catch (IllegalAccessException e)
		{
			throw new APIException(e, ApplicationMessages.ILLEGAL_ACCESS_EX);
		}
	}
	
	public static Object newInstance( String theClassName )
		throws APIException
	{
		return newInstance(Util.classForName(theClassName, true));
	}

	public static <T extends Comparable<T>> int compare( T[] a1, T[] a2 )
	{
		if (a1 == null)
		{
			return (a2 == null) ? 0 : -1;
		}

		if (a2 == null)
		{
			return 1;
		}

		// A shorter array always sorts first, whatever its contents. Elements are compared only
		// when the lengths match.
		int result = a1.length - a2.length;
		if (result != 0)
		{
			return result;
		}
		
		for (int i = 0, N = a1.length; i < N; i++)
		{
			result = compare(a1[i], a2[i]);
			if (result != 0)
			{
				return result;
			}
		}
		
		return 0;
	}
	
	public static int compareBaseData( BaseData theData1, BaseData theData2 )
	{
		// Null and a BaseData flagged null are both treated as the smallest value.
		boolean null1 = ((theData1 == null) || theData1._getIsNull());
		boolean null2 = ((theData2 == null) || theData2._getIsNull());
		
		if (null1)
		{
			return (null2) ? 0 : -1;
		}

		if (null2)
		{
			return 1;
		}

		return theData1.compareTo(theData2);
	}

	/**
	 * 
	 * @param theHandle1
	 * @param theHandle2
	 * @return <code>0</code> if both Strings are <code>null</code> (even if the '==' is false).
	 * 		   <code>&lt; 0</code> if theHandle1 is <code>null</code>.
	 * 		   <code>&gt; 0</code> if theHandle2 is <code>null</code>.<br>
	 * 		   See the compareTo of the String class.
	 */
	public static int compareHandlesNull( String theHandle1,
										  String theHandle2 )
	{
		if (theHandle1 == null)
		{
			return (theHandle2 == null) ? 0 : -1;
		}
		
		if (theHandle2 == null)
		{
			return 1;
		}
		
		//invoke String compareTo as both are not Null
		return theHandle1.compareTo(theHandle2);
	}
	
	public static boolean startWith(String theString, String theChars) 
	{
		if (theString == null || theChars == null)
		{
			return false;
		}
		return theString.startsWith(theChars);
	}

	public static boolean startWith(String theString, char theChar) 
	{
		return startWith(theString, String.valueOf(theChar));
	}
	
	public static boolean startWith(String theString, List<String> theChars) 
	{
		boolean retValue = false;
		// Stops at the first matching prefix. A null list gives false.
		for(int i = 0, max = size(theChars); (i < max) && !retValue; ++i)
		{
			retValue = startWith(theString, theChars.get(i));
		}
		return retValue;
	}
	

	/**
	 * Determines if the given string starts with the given prefix 
	 * string. If the case of the prefix string and the string are not the same, the 
	 * <code>isCaseSensitive</code> parameter must be set to false and the prefix given
	 * in lowercase to yield the expected result. 
	 * @param aString the string that needs to be compared to the prefix.
	 * @param aPrefix the prefix string that is compared against the given string.
	 * @param isCaseSensitive a flag to set case sensitivity to match or not.
	 * @return true if the string begins with the same characters as the prefix, false if not.
	 */
	public static boolean startsWith(final String  aString,
									 final String  aPrefix, 
									 final boolean isCaseSensitive)
	{
		boolean answer = false;
		
		if (null != aPrefix && null != aString)
		{
			if (isCaseSensitive)
			{
				answer = aString.startsWith(aPrefix);
			}
			else
			{
				// Only aString is lowercased, so the prefix must already be lowercase. The assert
				// checks this only when assertions are enabled.
				assert aPrefix.equals(aPrefix.toLowerCase()) : "when case insensitive, the prefix text must be provided in lowercase.";
				answer = aString.toLowerCase().startsWith(aPrefix);
			}
		}
		
		return answer;
	}
	 
	public static boolean endsWith(String theString, String theChars) 
	{
		if (theString == null || theChars == null)
		{
			return false;
		}
		return theString.endsWith(theChars);
	}
	
	public static String concatWithDelimiter( List<?> theStrings, char theDelimiter )
	{
		return concatWithDelimiter(theStrings, String.valueOf(theDelimiter));
	}
	
	public static String concatWithDelimiter( Collection<?> theStrings, String theDelimiter )
	{
		if (theStrings == null)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder(256);
		for (Object o : theStrings)
		{
			// The delimiter is added only once the buffer is non-empty, so leading empty elements
			// get no delimiter: ["", "a"] gives "a", not ",a". Use join for positional delimiters.
			if (sb.length() != 0)
			{
				sb.append(theDelimiter);
			}

			sb.append(o);
		}
		
		return sb.toString();
	}
	
	public static int compareStr( String a, String b )
	{
		return compareStr(a, b, false);
	}
	
	public static int compareStr( String  a, 
								  String  b, 
								  boolean theIgnoreCase )
	{
		// Null and "" both count as empty, so they compare equal and sort before any non-empty
		// string.
		boolean alen = (length(a) == 0);
		boolean blen = (length(b) == 0);
		
		if (alen)
		{
			return (blen) ? 0 : -1;
		}

		if (blen)
		{
			return 1;
		}

		return theIgnoreCase
						?
						a.compareToIgnoreCase(b)
						:
						a.compareTo(b);
	}
	
	/*
	 * Utilities for string padding
	 */
	public static String padWithChar( String theString, char theChar, int theNewSize )
	{
		if (theString == null)
		{
			theString = "";
		}
		
		// Pads on the right only and never truncates. For example, ("ab", '.', 5) gives "ab...".
		int padLength = theNewSize - theString.length();
		if (padLength <= 0)
		{
			return theString;
		}
		
		StringBuilder sb = new StringBuilder(theNewSize);
		char[] pad = new char[padLength];
		Arrays.fill(pad, theChar);
		sb.append(theString).append(pad);
		
		return sb.toString();
	}

	public static <T extends Comparable<T>> int compare( T o1, T o2 )
	{
		if (o1 == null)
		{
			return (o2 == null) ? 0 : -1;
		}

		if (o2 == null)
		{
			return 1;
		}

		return o1.compareTo(o2);
	}
	
	public static int compare( Calendar o1, Calendar o2 )
	{
		if ((o1 == null) && (o2 == null))
		{
			return 0;
		}
		
		if (o1 == null)
		{
			return -1;
		}
		
		if (o2 == null)
		{
			return 1;
		}

		long result = o1.getTimeInMillis() - o2.getTimeInMillis();
		if (result == 0)
		{
			return 0;
		}
		
		return (result < 0) ? -1 : 1;
	}

	/**
	 * Compares time of two Date objects. A <code>null</code> Date object will be treated as having a time of 0.
	 * @param d1 a Date object.
	 * @param d2 a Date object.
	 * @return 0 if d1 equal to d2, -1 if d1 is before d2, 1 if d1 is after d2.
	 */
	public static int compare( Date d1, Date d2 )
	{
		// A null Date counts as time 0.
		long result = getTime(d1) - getTime(d2);
		if (result == 0)
		{
			return 0;
		}
		
		return (result < 0) ? -1 : 1;
	}

	public static int compareIgnoreCase( String a, String b )
	{
		// Null is equal to "" here as well as to null.
		if (a == null)
		{
			if (b == null)
			{
				return 0;
			}
			else if (b.length() == 0)
			{
				return 0;
			}
			
			return -1;
		}
		else if (b == null)
		{
			if (a.length() == 0)
			{
				return 0;
			}
			
			return 1;
		}

		return a.compareToIgnoreCase(b);
	}

	public static boolean equalsIgnoreCase(String a, String b)
	{
		return compareIgnoreCase(a,b) == 0;
	}

	public static boolean equals( String a, String b )
	{
		return compareStr(a, b) == 0;
	}
	
	public static boolean equals( String a, String b, boolean isCaseSensitive )
	{
		if (isCaseSensitive)
		{
			return equals(a, b);
		}

		return equalsIgnoreCase(a, b);
	}

	public static boolean equals( Object a, Object b )
	{
		if (a == b)
		{
			return true;
		}
		else if (a == null)
		{
			// a is null and b is not, since a == b already failed. Asking b keeps the answer in
			// b's equals.
			return b.equals(a);
		}
		else if (b == null)
		{
			return a.equals(b);
		}
		
		// Arrays of the same class are compared element by element. Object arrays use each
		// element's equals, so nested arrays compare by reference.
		Class<? extends Object> ca = a.getClass();
		Class<? extends Object> cb = b.getClass();
		if (ca.equals(cb))
		{
			if (ca.isArray())
			{
				if (ca == byte[] .class) { return equals ((byte[]  )a, (byte[]  )b); }
				if (ca == char[] .class) { return Arrays.equals ((char[]  )a, (char[]  )b); }
				if (ca == short[].class) { return Arrays.equals ((short[] )a, (short[] )b); }
				if (ca == int[]  .class) { return Arrays.equals ((int[]   )a, (int[]   )b); }
				if (ca == long[] .class) { return Arrays.equals((long[]   )a, (long[]  )b); }
				if (ca == float[].class) { return Arrays.equals((float[]  )a, (float[] )b); }
				if (ca == double[].class) { return Arrays.equals((double[] )a, (double[])b); }
				if (a instanceof Object[]) { return Arrays.equals ((Object[])a, (Object[])b); }
			}
		}
		else if ((a instanceof Object[]) && (b instanceof Object[]))
		{
			return Arrays.equals ((Object[])a, (Object[])b);
		}

		return a.equals(b);
	}
	
	public static boolean equals( List a, List b )
	{
		return equals(a, b, null);
	}
	
	/**
	 * Does each element of two lists equal each other?
	 * Per API policy, null lists will be treated as equivalent to an empty list.
	 * Only use this method by default if both of your lists have all the same types of elements.
	 * Pass in your own Comparator if your lists may contain more than one type of element.
	 * 
	 * @param a
	 * @param b
	 * @param c a Comparator of element values. Null to use object equals.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static boolean equals( List  a, 
								  List  b, 
								  Comparator c )
	{
		// A null list is equal to an empty list or to null.
		if (a == null)
		{
			return ((b == null) || (b.size() == 0));
		}
		
		int size = a.size();
		if (b == null)
		{
			return (size == 0);
		}
		if (size != b.size())
		{
			return false;
		}
		
		for (int i = 0; i < size; i++)
		{
			if (c == null)
			{
				if (!equals(a.get(i), b.get(i)))
				{
					return false;
				}
			}
			else
			{
				if (c.compare(a.get(i), b.get(i)) != 0)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	public static boolean equals( byte[] a, byte[] b )
	{
		return Arrays.equals(a, b);
	}

	public static boolean equals( Handle h1, Handle h2 )
	{
		// A handle is blank when it is null or its key is blank. Two blank handles are equal.
		if (isBlank(h1))
		{
			return isBlank(h2);
		}

		if (isBlank(h2))
		{
			return false;
		}
		
		return equals(h1.getKey(), h2.getKey());
	}

	public static int hashCode( Object obj )
	{
		return (obj == null) ? 0 : obj.hashCode();
	}

	public static String indent( Object theObj,
								 String theSpaces )
	{
		if (theObj == null)
		{
			return "";
		}

		return indent(theObj.toString(), theSpaces);
	}

	public static String indent( String theStr,
								 String theSpaces )
	{
		// With blank spaces the input is returned unchanged, even when it is null.
		if (length(theSpaces) == 0)
		{
			return theStr;
		}

		// The capacity estimate assumes about one line per 40 characters.
		StringBuilder sb = new StringBuilder(
			theStr.length() + ((theStr.length() / 40) * theSpaces.length()));

		int oldBase = 0;
		int newBase = 0;

		// Every line gets the prefix, including the empty one after a trailing newline. "a\nb"
		// gives "  a\n  b", and "a\n" gives "  a\n  ".
		while ((newBase = theStr.indexOf('\n', oldBase)) >= 0)
		{
			newBase++;
			sb.append(theSpaces);
			sb.append(theStr.substring(oldBase, newBase));
			oldBase = newBase;
		}

		sb.append(theSpaces);
		sb.append(theStr.substring(oldBase));

		return sb.toString();
	}

	public static boolean isBlank(String theStr)
	{
		return (theStr == null) || (theStr.length() == 0);
	}

	public static boolean isBlank(StringBuffer theStringBuffer)
	{
		return (theStringBuffer == null) || (theStringBuffer.length() == 0);
	}

	public static boolean isBlank(StringBuilder theStringBuilder)
	{
		return (theStringBuilder == null) || (theStringBuilder.length() == 0);
	}

	public static boolean isBlank(byte[] theBytes)
	{
		return (theBytes == null) || (theBytes.length == 0);
	}
	
	public static boolean isBlank(Object[] theArray)
	{
		return (theArray == null) || (theArray.length == 0);
	}
	
	public static boolean isBlank( Collection<?> theCollection )
	{
		return (theCollection == null) || theCollection.isEmpty();
	}

	public static boolean isBlank( Map<?, ?> theMap )
	{
		return (theMap == null) || theMap.isEmpty();
	}

	public static boolean isBlank( BaseData theBaseData )
	{
		return (theBaseData == null) || theBaseData._getIsNull();
	}

	public static boolean isBlank( Object theObj )
	{
		if (theObj == null)
		{
			return true;
		}

		if (theObj instanceof BaseData)
		{
			return isBlank((BaseData)theObj);
		}
		
		if (theObj instanceof Collection)
		{
			return isBlank((Collection<?>)theObj);
		}
		
		if (theObj instanceof Map)
		{
			return isBlank((Map<?, ?>)theObj);
		}
		
		if (theObj instanceof String)
		{
			return isBlank((String)theObj);
		}
		
		if (theObj instanceof StringBuffer)
		{
			return isBlank((StringBuffer)theObj);
		}
		
		if (theObj instanceof StringBuilder)
		{
			return isBlank((StringBuilder)theObj);
		}
		
		if (theObj instanceof Object[])
		{
			return isBlank((Object[])theObj);
		}
		
		if (theObj instanceof byte[])
		{
			return isBlank((byte[])theObj);
		}
		
		return false;
	}
	
	public static boolean isBlank(Handle theHandle)
	{
		if (theHandle == null)
		{
			return true;
		}
		
		return isBlank(theHandle.getKey());
	}

	public static int length( String theObj )
	{
		if (theObj == null)
		{
			return 0;
		}

		return theObj.length();
	}

	public static int length( Object[] theObj )
	{
		if (theObj == null)
		{
			return 0;
		}

		return theObj.length;
	}

	public static int length( int[] theObj )
	{
		return (theObj == null) ? 0 : theObj.length;
	}

	public static int length( boolean[] theObj )
	{
		return (theObj == null) ? 0 : theObj.length;
	}

	public static int length( byte[] theObj )
	{
		return (theObj == null) ? 0 : theObj.length;
	}

	public static int size( Collection<?> theObj )
	{
		if (theObj == null)
		{
			return 0;
		}

		return theObj.size();
	}

	public static int size( Object[] theObj )
	{
		if (theObj == null)
		{
			return 0;
		}

		return theObj.length;
	}

	public static <T> Collection<T> smallestCollection( Collection<T> theCollection1,
																		Collection<T> theCollection2 )
	{
		if (theCollection1 == null)
		{
			return theCollection2;
		}

		if (theCollection2 == null)
		{
			return theCollection1;
		}
		
		// On equal sizes the first collection is returned.
		return (theCollection1.size() <= theCollection2.size()) ? theCollection1 : theCollection2;
	}

	public static int size( Map<?, ?> theObj )
	{
		if (theObj == null)
		{
			return 0;
		}

		return theObj.size();
	}
	
	/**
	 * Does a Collection contain a specific object?
	 * Per API policy, if theCollection is null, that is treated as an empty list.
	 * @param theCollection a possibly null collection 
	 * @param theObject the object to search for.
	 * @return <code>true</code> if the collection contains the object.
	 */
	public static boolean contains( Collection<?> theCollection, Object theObject )
	{
		if (theCollection == null)
		{
			return false;
		}
		
		return theCollection.contains(theObject);
	}
	
	/**
	 * Does an Object[] contain a specific object?
	 * Per API policy, if theArray is null, that is treated as an empty array.
	 * @param theArray a possibly null array.
	 * @param theObject the object to search for.
	 * @return <code>true</code> if the collection contains the object.
	 */
	public static boolean contains( Object[] theArray, Object theObject )
	{
		if (theArray == null)
		{
			return false;
		}
		
		for (int i = 0; i < theArray.length; i++)
		{
			// do not compare null.equals() !!!
			if ((theObject == null) && (theArray[i] == null))
			{
				// we have a null object and a null in the array -- a match!
				return true;
			}
			else if ((theObject != null) && theObject.equals(theArray[i]))
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Does an int[] contain a specific int?
	 * Per API policy, if theArray is null, that is treated as an empty array.
	 * @param theArray a possibly null int[] array.
	 * @param theInt the int to search for.
	 * @return <code>true</code> if the collection contains the object.
	 */
	public static boolean contains( int[] theArray, int theInt )
	{
		if (theArray == null)
		{
			return false;
		}
		
		for (int i = 0; i < theArray.length; i++)
		{
			if (theArray[i] == theInt)
			{
				return true;
			}
		}

		return false;
	}
	
	public static <T> Iterator<T> iterator( Collection<T> theCollection )
	{
		if (theCollection == null)
		{
			// A null collection yields an empty iterator instead of throwing.
			return Collections.<T>emptySet().iterator();
		}

		return theCollection.iterator();
	}

	public static <K, V> Iterator<Map.Entry<K, V>> iterator( Map<K, V> theMap )
	{
		// Also guards a map whose entrySet() returns null.
		if ((theMap == null) || (theMap.entrySet() == null))
		{
			return Collections.<K, V>emptyMap().entrySet().iterator();
		}

		return theMap.entrySet().iterator();
	}

	public static <K, V> Iterator<V> valuesIterator( Map<K, V> theMap )
	{
		if (theMap == null)
		{
			return Collections.<V>emptyList().iterator();
		}

		return theMap.values().iterator();
	}

	public static <T> Iterable<T> iterable( Iterable<T> theCollection )
	{
		if (theCollection != null)
		{
			return theCollection;
		}

		return Collections.<T>emptyList();
	}

	public static <K, V> Iterable<Map.Entry<K, V>> iterable( Map<K, V> theMap )
	{
		if (theMap != null)
		{
			Set<Map.Entry<K, V>> theSet = theMap.entrySet();
			if (theSet != null)
			{
				return theSet;
			}
		}

		return Collections.<K, V>emptyMap().entrySet();
	}

	public static <K, V> Iterable<V> valuesIterable( Map<K, V> theMap )
	{
		if (theMap == null)
		{
			return Collections.<V>emptyList();
		}

		return theMap.values();
	}

	public static boolean booleanValue(String theVal)
	{
		if (theVal == null)
		{
			return false;
		}

		theVal = theVal.trim();
		if (theVal.length() == 0)
		{
			return false;
		}

		// Accepts true/yes/on/y/t and false/no/off/n/f in any case, after trimming. Otherwise an
		// integer is non-zero-true ("2" is true, "0" is false), and any other text is false.
		if (theVal.equalsIgnoreCase("true"))
		{
			return true;
		}

		if (theVal.equalsIgnoreCase("yes"))
		{
			return true;
		}

		if (theVal.equalsIgnoreCase("false"))
		{
			return false;
		}

		if (theVal.equalsIgnoreCase("no"))
		{
			return false;
		}

		if (theVal.equalsIgnoreCase("on"))
		{
			return true;
		}

		if (theVal.equalsIgnoreCase("off"))
		{
			return false;
		}

		if (theVal.equalsIgnoreCase("y"))
		{
			return true;
		}

		if (theVal.equalsIgnoreCase("n"))
		{
			return false;
		}

		if (theVal.equalsIgnoreCase("t"))
		{
			return true;
		}

		if (theVal.equalsIgnoreCase("f"))
		{
			return false;
		}

		try
		{
			int iVal = Integer.parseInt(theVal);
			// Any integer other than zero reads as true.
			return (iVal != 0);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}

	public static Boolean booleanValue( boolean thePrimitive )
	{
		return thePrimitive ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static Boolean BooleanValue( Boolean theBoolean )
	{
		if (theBoolean != null)
		{
			return theBoolean;
		}

		return Boolean.FALSE;
	}
	
	public static Boolean BooleanValue( boolean thePrimitive )
	{
		return thePrimitive ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Returns the time of a Date object.
	 * @param d a Date object, which may be null.
	 * @return the time of a Date as a long, or 0 if the Date is null.
	 */
	public static long getTime( Date d )
	{
		return (d == null)
					?
					0
					:
					d.getTime();
	}
	
	/**
	 * This is a separate instance from LONG_VALS[0]. It is equal to it but not the same reference.
	 */
	public static final Long LONG_ZERO = new Long(0);
	
	protected static final int MIN_LONG_VALS = 0;
	protected static final int MAX_LONG_VALS = 100;
	protected static Long[] LONG_VALS;
	
	static
	{
		// Shared Long instances for 0 to 100 inclusive, which is 101 entries.
		LONG_VALS = new Long [MAX_LONG_VALS - MIN_LONG_VALS + 1];
		for (int i = 0; i < LONG_VALS.length; i++)
		{
			LONG_VALS[i] = new Long(MIN_LONG_VALS + i);
		}
	}
	
	public static Long LongValue( long thePrimitive )
	{
	    // The range check comes before the int cast, so a long outside the int range never reaches
	    // the array index.
	    return ((thePrimitive <= MAX_LONG_VALS) && (thePrimitive >= MIN_LONG_VALS))
	               ?
	           LONG_VALS[(int)(thePrimitive - MIN_LONG_VALS)]
	               :
	           new Long(thePrimitive);
	}
	
	public static Long LongValueNullIfZero( long thePrimitive )
	{
		if (thePrimitive == 0)
		{
			return null;
		}
		
	    return ((thePrimitive <= MAX_LONG_VALS) && (thePrimitive >= MIN_LONG_VALS))
	               ?
	           LONG_VALS[(int)(thePrimitive - MIN_LONG_VALS)]
	               :
	           new Long(thePrimitive);
	}

	public static Long addLong( Long theLong1,
								Long theLong2 )
	{
		long val1;
		
		// Zero is treated like null. The other operand's instance is returned unchanged, and
		// LONG_ZERO is returned when it is null too.
		if (theLong1 == null || (val1 = theLong1.longValue()) == 0)
		{
			return (theLong2 == null) ? LONG_ZERO : theLong2;
		}

		long val2;

		if (theLong2 == null || (val2 = theLong2.longValue()) == 0)
		{
			return theLong1;
		}

		val1 += val2;

	    return ((val1 <= MAX_LONG_VALS) && (val1 >= MIN_LONG_VALS))
	               ? 
	           LONG_VALS[(int)(val1 - MIN_LONG_VALS)]
	               :
	           new Long(val1);
	}

	public static Long addLongNullIfZero( Long theLong1,
										  Long theLong2 )
	{
		long val1;
		
		if (theLong1 == null || (val1 = theLong1.longValue()) == 0)
		{
			// val1 is reused here only as scratch to test theLong2 for zero. Both null or zero
			// gives null.
			return (theLong2 == null || (val1 = theLong2.longValue()) == 0) ? null : theLong2;
		}

		long val2;

		if (theLong2 == null || (val2 = theLong2.longValue()) == 0)
		{
			return theLong1;
		}

		val1 += val2;
		
		// A sum of zero gives null, for example 5 + (-5).
		if (val1 == 0)
		{
			return null;
		}

	    return ((val1 <= MAX_LONG_VALS) && (val1 >= MIN_LONG_VALS))
	               ? 
	           LONG_VALS[(int)(val1 - MIN_LONG_VALS)]
	               :
	           new Long(val1);
	}
	
	/**
	 * Compare 2 long values and return an integer representing comparison.
	 * The semantics are exactly what we would expect (see the code).
	 * 
	 * @param theLong1 a Long value
	 * @param theLong2 another Long value
	 * @return -1 if theLong1 is less than theLong2; 0 if equal; 1 if greater.
	 */
	public static int compareLong( Long theLong1, 
								   Long theLong2 )
	{
		// A null Long compares as 0, so null and 0L are equal.
		long val1 = (theLong1 == null) ? 0 : theLong1.longValue();
		long val2 = (theLong2 == null) ? 0 : theLong2.longValue();

	    return (val1 < val2)
	               ? -1
	               : ((val1 == val2) ? 0 : 1);
	}
	
	/**
	 * Compare 2 double values and return an integer representing comparison.
	 * The semantics are exactly what we would expect (see the code).
	 * 
	 * @param theDouble1 a Double value
	 * @param theDouble2 another Double value
	 * @return -1 if theDouble1 is less than theDouble2; 0 if equal; 1 if greater.
	 */
	public static int compare( double theDouble1, 
							   double theDouble2 )
	{
	    // When either value is NaN, neither comparison holds and the result is 0.
	    return (theDouble1 < theDouble2)
	               ? -1
	               : ((theDouble1 > theDouble2) ? 1 : 0);
	}
	
	/**
	 * Compare 2 boolean values and return an integer representing comparison.
	 * The comparison is assuming that false < true, just as one would assume.
	 * 
	 * @param theBool1 a boolean value
	 * @param theBool2 another boolean value
	 * @return -1 if theBool1 is less than theBool2; 0 if equal; 1 if greater.
	 */
	public static int compare( boolean theBool1, boolean theBool2 )
	{
		return (theBool1 == theBool2)
					?
					0
					:
					(theBool1 ? 1 : -1);
	}
	
    static final String BEGIN_REGEX_QUOTE_CTRL   = "\\Q";
    static final String END_REGEX_QUOTE_CTRL     = "\\E";
    static final String ESCAPED_END_REGEX_QUOTE_CTRL = "\\\\E";

    /**
     * Extra room for one embedded \E: two quote openers and two quote closers of 2 characters
     * each, plus the 3-character escaped form, giving 11.
     */
    static final int EMBEDDED_END_QUOTE_LITERAL_SIZE =
    BEGIN_REGEX_QUOTE_CTRL.length() * 2 + 
    END_REGEX_QUOTE_CTRL.length() * 2 + 
    ESCAPED_END_REGEX_QUOTE_CTRL.length();

	public static int intValue( Object theObj )
	{
        if (theObj == null)
        {
        	return 0;
        }
        
        if (theObj instanceof Number)
        {
            return ((Number)theObj).intValue();
        }

        if (theObj instanceof String)
        {
            // A non-numeric string throws NumberFormatException. Numbers are truncated, so 3.9
            // gives 3.
            return Integer.parseInt(((String)theObj));
        }

        return 0;
    }
	
	protected static final int MIN_INTEGER_VALS = 0;
	protected static final int MAX_INTEGER_VALS = 200;
	protected static final int MAX_INTEGER_MAP_SIZE = 300;
	protected static Integer[]          INTEGER_VALS;
	private static Map<String, Integer> STRING_TO_INTEGER_MAP;
	private static Map<Integer, Integer> INTEGER_TO_INTEGER_MAP;
	
	static
	{
		// These maps are plain HashMaps, so every access below holds the map's monitor.
		STRING_TO_INTEGER_MAP  = new HashMap<String,  Integer>(MAX_INTEGER_MAP_SIZE);
		INTEGER_TO_INTEGER_MAP = new HashMap<Integer, Integer>(MAX_INTEGER_MAP_SIZE);
		
		INTEGER_VALS = new Integer [MAX_INTEGER_VALS - MIN_INTEGER_VALS + 1];
		for (int i = 0; i < INTEGER_VALS.length; i++)
		{
			INTEGER_VALS[i] = new Integer(MIN_INTEGER_VALS + i);
			// Pre-fills the cache with "0" to "200". Lookups use equals, so callers need not pass
			// interned strings.
			STRING_TO_INTEGER_MAP.put(Integer.toString(i).intern(), INTEGER_VALS[i]);
			INTEGER_TO_INTEGER_MAP.put(INTEGER_VALS[i], INTEGER_VALS[i]);
		}
	}
	
	public static final Integer INTEGER_ZERO = new Integer(0);
	
	public static Integer IntegerValue( int thePrimitive )
	{
	    // Values from 0 to 200 come from the shared array. Others go through the bounded identity
	    // cache, so repeated out-of-range values may share one instance.
	    return ((thePrimitive <= MAX_INTEGER_VALS) && (thePrimitive >= MIN_INTEGER_VALS))
	              ?
	           INTEGER_VALS[thePrimitive - MIN_INTEGER_VALS]
	              :
	           IntegerValue(new Integer(thePrimitive)); 
	}
	
	public static Integer IntegerValue( String theVal )
	{
		if (theVal == null)
		{
			return null;
		}
		
		Integer retVal;
		synchronized (STRING_TO_INTEGER_MAP)
		{
			retVal = STRING_TO_INTEGER_MAP.get(theVal);
			if (null == retVal)
			{
    			// Non-numeric text throws NumberFormatException. "007" and "7" parse to the same
    			// value but are cached under separate keys.
    			int iVal = Integer.parseInt(theVal);
    			
    			retVal = new Integer(iVal);
    			
    			// The cache stops growing at MAX_INTEGER_MAP_SIZE entries. Later values are still
    			// returned, just not kept.
    			if (STRING_TO_INTEGER_MAP.size() < MAX_INTEGER_MAP_SIZE)
    			{				
    				STRING_TO_INTEGER_MAP.put(theVal, retVal);
    			}
			}
		}
		return retVal;
	}
	
	public static Integer IntegerValue( Integer theVal )
	{
		if (theVal == null)
		{
			return null;
		}

		Integer retVal;
		synchronized (INTEGER_TO_INTEGER_MAP)
		{
			// Returns the first instance seen for an equal value, while the map has room.
			// Otherwise theVal itself is returned.
			retVal = INTEGER_TO_INTEGER_MAP.get(theVal);
			if (retVal == null)
			{ 
				retVal = theVal;
				if (INTEGER_TO_INTEGER_MAP.size() < MAX_INTEGER_MAP_SIZE)
				{
					INTEGER_TO_INTEGER_MAP.put(retVal, retVal);
				}
			}
		}
		return retVal;
	}	
	
	public static Integer IntegerValueNullIfZero( int thePrimitive )
	{
		if (thePrimitive == 0)
		{
			return null;
		}
		
	    return IntegerValue(thePrimitive); 
	}
	
	public static String InternString( String theStr )
	{
		return (theStr == null) 
					?
					null
					:
					theStr.intern();
	}

	/**
	 * Return index of first occurrence of aValue in anArray or -1 if not found.
	 * @param anArray an array of values to search, which may be null.
	 * @param aValue the value to search for, or null.
	 * @return the index of the first occurrence of the given value, or -1 if not found.
	 */
	public static int indexOf( Object[] anArray, Object aValue )
	{
		int result = -1;
		
		int N = length(anArray);
		if (N == 0)
		{
			return result;
		}
		
		for (int i = 0; i < N; i++)
		{
			if (equals(anArray[i], aValue))
			{
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	/*
	 * Utilities for adding collections to collections
	 */
	public static <T> void addAll( T[] theSource, Collection<T> theTarget )
	{
		if ((theSource == null) || (theTarget == null))
		{
			return;
		}

		for (T o : theSource)
		{
			theTarget.add(o);
		}
	}

	public static <T> List<T> addAll( List<?> theSource, List<T> theTarget )
	{
		if ((theSource == null) || theSource.isEmpty() || (theTarget == null))
		{
			return theTarget;
		}

		for (int i = 0, n = theSource.size(); i < n; i++)
		{
			theTarget.add(BaseUtil.<T>uncheckedCast(theSource).get(i));
		}
		
		return theTarget;
	}

	/**
	 * Add contents of one Collection to another.  This is a SOURCE-TARGET ordered method, taking cues from the
	 * Collection copy(), add(dest, source), etc. 
	 * @param theSource The Collection from which to copy contents.
	 * @param theTarget The Collection in which to insert copied contents.
	 */
	public static <T> Collection<T> addAll( Collection<?> theSource, Collection<T> theTarget )
	{
		if ((theSource == null) || theSource.isEmpty() || (theTarget == null))
		{
			return theTarget;
		}

		for (Object o : theSource)
		{
			@SuppressWarnings("unchecked")
			T toTarget = (T)o;
			theTarget.add(toTarget);
		}
		
		return theTarget;
	}

	public static boolean isPrimitive( Class<?> theClass )
	{
		// Wrapper types, Void and String all count as primitive here.
		return theClass.isPrimitive() ||
			   Boolean  .class.isAssignableFrom(theClass) ||
			   Character.class.isAssignableFrom(theClass) ||
			   Byte     .class.isAssignableFrom(theClass) ||
			   Short    .class.isAssignableFrom(theClass) ||
			   Integer  .class.isAssignableFrom(theClass) ||
			   Long     .class.isAssignableFrom(theClass) ||
			   Float    .class.isAssignableFrom(theClass) ||
			   Double   .class.isAssignableFrom(theClass) ||
			   Void	    .class.isAssignableFrom(theClass) ||
			   String   .class.isAssignableFrom(theClass);
	}

	/**
	 * return an empty string if the given string is null and that's how you like it...
	 * @param self
	 * @return
	 */
	public static String emptyStringIfNull( String self )
	{
		return (self == null) ? "" : self;
	}

	/**
	 * split a string to an weird format ... style newspaper, with a trailing return at
	 * some arbitrary length. slow but powerful ... profile before you use it on big strings
	 * 
	 * @param theOriginalText
	 * @return
	 */
	public static String wordWrap( String theOriginalText ) 
	{
		return wordWrap(theOriginalText, 80);
	}

	public static String wordWrap( String theOriginalText,
								   int    theWrapCount ) 
	{
		if ( theOriginalText == null ) return null;
	
		// There is a default look back of 5 characters to look for word
		// breaks and a maximum line length of the word wrap length.
		final int wordLookBack = 5;
		
		int originalLength = theOriginalText.length();
		// Holds the indexes of break characters. The slot after the last break gets a sentinel of
		// originalLength + 1, which charIndex never reaches.
		int[] breakPoints = new int[originalLength+1];

		int breakCount = 0;

		// Walk the string looking for line breaks		
		for (int lineBegin = 0, lineNext = theWrapCount; lineNext < originalLength; )
		{
			// If there is a carriage return or line feed within the wrap count from the
			// beginning then we do not need to do anything.
			boolean foundCRLF = false;
			int crlfIndex;
			// If a CR or LF lies within the next theWrapCount characters, the text already breaks
			// there, so scanning restarts just after it.
			for (crlfIndex = lineBegin; crlfIndex < lineNext; crlfIndex++)
			{
				char aChar = theOriginalText.charAt(crlfIndex);
				if ( aChar == '\n' || aChar == '\r' )
				{
					foundCRLF = true;
					break;
				}
			}
			if ( foundCRLF )
			{
				// Begin the new line after the found CRLF with the max next.
				lineBegin = crlfIndex + 1;
				lineNext  = lineBegin + theWrapCount;
				continue;
			}
	
			int backIndex;
	
			// Get the next break point by going backwards from the max to the
			// begin.
	
			for (backIndex = lineNext; 
				 (backIndex > lineBegin) && !Character.isWhitespace(theOriginalText.charAt(backIndex));
				 backIndex--
				) 
			{
				// Keep skipping backward.
			}
	
			// Fires when a single word is longer than the wrap count. The line is then cut
			// mid-word at lineNext.
			if ( backIndex <= lineBegin ) 
			{
				// No exit on the word, force the exit on a character.
				backIndex = lineNext;
			}
			
			// Back over any carriage returns or line feeds and whitespace.
			boolean foundCRLFInLookBack = true;
			// Looks back at most wordLookBack characters from the chosen break. If a CR or LF is
			// among them, no break is recorded, so two line ends do not sit close together.
			for (crlfIndex = 0;
				 foundCRLFInLookBack && (crlfIndex < wordLookBack) && ((backIndex-crlfIndex) > lineBegin); 
				 crlfIndex++
				) 
			{
				char aChar = theOriginalText.charAt(backIndex - crlfIndex);
				if ( aChar == '\n' || aChar == '\r' )
				{
					foundCRLFInLookBack = false;
				}
			}
	
			if ( foundCRLFInLookBack )
			{
				breakPoints[breakCount++] = backIndex;
			}
			// The next line is measured from the break character itself, not from the character
			// after it.
			lineBegin = lineNext = backIndex;
			lineNext += theWrapCount;
		}
	
		// Mark the last one.
		breakPoints[breakCount] = originalLength + 1;

		// Create a buffer for the new string.
		StringBuilder newStringBuffer = new StringBuilder(theOriginalText.length() + breakCount);
		
		// Run all the characters again dropping tabs, carriage returns and
		// undefined characters and adding line breaks at the break points.
		
		char newCRLFChar = 0x0A; // '\n';
		for (int charIndex = 0, breakIndex = 0; charIndex < originalLength; charIndex++) {
			char aChar = theOriginalText.charAt(charIndex);
	
			// Tabs, CRs and undefined characters are dropped. A dropped character still takes part
			// in the break test below.
			if ( Character.isDefined(aChar) &&
				 (aChar != '\t')            && 
				 (aChar != '\r')
				) 
			{
				newStringBuffer.append(aChar);
			}
	
			// The newline goes after the break character, so a space that was broken on stays at
			// the end of its line.
			if ( charIndex >= breakPoints[breakIndex] ) 
			{
				newStringBuffer.append(newCRLFChar);
				breakIndex++;
			}
		}
		return newStringBuffer.toString();
	}

	/**
	 * Extract the string inside a url, such as http://www.example.com/index.html or actionalws://agent.example:7005/tcs, according to the
	 * given token specification ...
	 * you can extract the protocol, hostname, port, context 
	 * @param theUrl
	 * @param theLevel
	 * @return
	 */
	static public String nameFromUrl( String theUrl, int theLevel )
	{
		if ( theUrl == null) return null;
		
		StringTokenizer parser = new StringTokenizer( theUrl, ":/?=" );
		if (theLevel ==0) 
			return (parser.hasMoreTokens()?parser.nextToken():theUrl);
		String fieldVal = null;
		int fieldNo = 0;
		try 
		{
			// Returns token theLevel counted from 0. If there are fewer tokens, the last one is
			// returned.
			while (parser.hasMoreTokens() && (fieldNo++ <= theLevel)) 
			{
				fieldVal = parser.nextToken();
			}
		} 
		catch (NoSuchElementException e) 
		{
			fieldVal = null;
		}
		return fieldVal;
 	}
 
	public 	static String getMyRMIServerURL( ) throws APIException
	{
		String uPort = APIFactory.getProperty ("rmi.port");
		String uName = APIFactory.getProperty ("rmi.name");
		// Returns an empty string when either property is unset.
		if ((null == uPort) || (null == uName)) return "";
		String uHost = getHostNameAPIEx ();		
		return "rmi://" + uHost + ":" + uPort + "/" + uName; 
	}
	
	public static String getMySOAPServerURL( String theContext )
	throws APIException
	{
		String uPort     = APIFactory.getProperty ("soap.port");
		String uProtocol = APIFactory.getProperty ("soap.protocol");
		if (isBlank(theContext))
		{
			return "";
		}

		if (isBlank(uPort))
		{
			uPort = "";
		}
		else
		{
			uPort = ":" + uPort;
		}
		
		uProtocol = isBlank(uProtocol) ? "http://" : (uProtocol + "://");
		
		String uHost = getHostNameAPIEx();
		// No separator is inserted, so theContext must carry its own leading '/'.
		return uProtocol + uHost + uPort + theContext; 
	}

	private static Map<HashKeyList, Object> itsConnections = new Hashtable<HashKeyList, Object>();

	// Remote objects are pinged; loopback and RMI connections are only touched,
	// any other connection is accepted as it is.
	private static void testConnection( Object     theConn,
										String     theUrl  )  
	throws APIException
	{
		// Remote objects get a real round trip. Any failure is unwrapped, an APIException inside
		// is rethrown as it is, and anything else becomes a connection error naming the URL.
		if (theConn instanceof IIxderioRemoteObject)
		{
			try
			{
				((IIxderioRemoteObject)theConn).ping();
			}
			catch (Throwable e)
			{
				Throwable t = APIException._unwrap(e); 
				if (t instanceof APIException)
				{
					throw (APIException)t;
				}
				throw new CanNotConnectException(theUrl, t);
			}
		}
		else if (theUrl == null)
		{
			// Loopback. No checks needed
			theConn.hashCode();
		}
		else if (theUrl.startsWith("rmi://"))
		{
			// Assume that rmi Url will fault in conn if not bound
			// and that there's no need to invoke a method on it
			theConn.hashCode(); 
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T connect( String              theUrl,       // can be null for Loopback to Master Agent
							  Class<T>  theInterface, // top level interface
								APICredential theCredential,// can be null for Loopback to Master Agent
								  boolean     theIsOnlyValidateSession  )
	throws APIException
	{
		 // Check if connection already cached.
		Object[] list = new Object[5];
		
		list[0] = theUrl;
		list[1] = theInterface.getName ();
		list[2] = booleanValue(theIsOnlyValidateSession);

		if (theCredential != null)
		{
			list[3] = theCredential.getUser     ();
			list[4] = theCredential.getPassword ();
		}
		
		// The key is built from the URL, the interface name, the validate-only flag, the user and
		// the password. A null credential leaves the last two slots null, so loopback and
		// credentialed connections are cached apart.
		HashKeyList key = new HashKeyList (list);
		Object      obj = itsConnections.get  (key);

		try
		{
			if (obj != null)
			{
				try
				{
					// A cached connection is used only if it still passes testConnection. Any
					// failure drops it and a new session is created below.
					testConnection (obj, theUrl);
					
					return (T)obj;
				}
				catch (Exception e)
				{
					obj = null;
				}
			}

			// Get the connection.
			APISession factory = APIFactory.sessionCreate(theUrl, theCredential, theIsOnlyValidateSession);
			obj = factory.create(theInterface);
			testConnection(obj, theUrl);
	
			// Cache the connection.
			itsConnections.put (key, obj);
			return (T)obj;
		}
		catch (APIException e)
		{
			// On failure the cache entry is removed, so the next call does not pick up a
			// connection that failed. The cause is wrapped as a connection error.
			itsConnections.remove(key);
			throw new CanNotConnectException(theUrl, e);
		}
	}
	
	public static <T> T connect( String         theUrl,       // can be null for Loopback to Master Agent
									 Class<T> theInterface, // top level interface
									 APICredential theCredential )// can be null for Loopback to Master Agent
			throws APIException
	{
		return connect(theUrl, theInterface, theCredential,false);
	}
	
	private static class CanNotConnectException extends com.ixderio.ConnectionException
	{
		public CanNotConnectException (String theUrl, Throwable theCause)
		{
			super (ApplicationMessages.CANT_CONNECT_TO_AGENT, new Object [] {theUrl}, theCause);
		}
	}
	
	/**
	 * Get the port number for a URL. If no port is specified in the URL, then
	 * use the default port number for the transport protocol (80/http or 443/https). 
	 * If there is no port and the transport protocol is not HTTP or HTTPS, then return
	 * the URL's default port value (-1 when it has none).
	 * @param theUrl
	 */
	public static int getPort(URL theUrl)
	{
		// The URL's explicit port wins, then the handler's default. The http and https numbers are
		// a last resort when the handler reports none.
		int port = theUrl.getPort();
			 if (port > 0) return port;
		port = theUrl.getDefaultPort();
		if (port > 0) return port;
		
		String protocol = theUrl.getProtocol();
		     if ("http" .equals(protocol)) return 80;
		else if ("https".equals(protocol)) return 443;
		return port;
	}

	/**
	 * @return an empty collection implemented as a HashMap.
	 */
	public static Map createMap()
	{
		return new HashMap();
	}

	private static Constructor itsSynchronizedMapConstructor;

	private static synchronized Constructor findSynchronizedMapConstructor()
	throws APIException
	{
		// The constructor is looked up once and then reused. The method is synchronized so that
		// concurrent first callers see one lookup.
		if (itsSynchronizedMapConstructor != null)
		{
			return itsSynchronizedMapConstructor;
		}

		// see if we can find java.util.concurrent.ConcurrentHashMap

		// if we can't just default to old HashTable

		Class c;
		try
		{
			c = Util.classForName("java.util.concurrent.ConcurrentHashMap", false);
		}
		catch (Throwable t)
		{
			c = null;
		}

		// Hashtable is the fallback when ConcurrentHashMap cannot be loaded. Both have the int
		// initial-capacity constructor looked up below.
		if (c == null)
		{
			c = Hashtable.class;
		}

		Class[] params = new Class[] {int.class};
        try
        {
			itsSynchronizedMapConstructor = c.getConstructor(params);
        }
        catch (NoSuchMethodException e)
        {
			throw new APIException(ApplicationMessages.NO_SUCH_METHOD_EX, e);
        }

        return itsSynchronizedMapConstructor;
	}

	/**
	 * Create a Map that is synchronized for read and write access, but it does not
	 * lock the entire map when a single read or write is being performed. I.e. it is
	 * "concurrent" as well as "synchronized".
	 * The "initial capacity" parameter is used to help ensure that any increase
	 * in storage space is done just once.
	 *
	 * @param  theInitialCapacity This will be passed into the constructor for the map with an int parameter
	 *  if that is how it is done with the map being instantiated/returned.
	 *  
	 * @return A synchronized map for concurrent access by multiple threads.
	 * @throws APIException if any problems
	 */
	public static Map createSynchronizedMap( int theInitialCapacity )
	throws APIException
	{
		try
		{
			Object[] params = new Object[] {new Integer (theInitialCapacity)};
			return (Map) (findSynchronizedMapConstructor().newInstance(params));
		}
		catch (InstantiationException e)
		{
			throw new APIException(ApplicationMessages.INSTANTIATION_EX, e);
		}
		catch (IllegalAccessException e)
		{
			throw new APIException(ApplicationMessages.ILLEGAL_ACCESS_EX, e);
		}
		catch (InvocationTargetException e)
		{
			throw new APIException(ApplicationMessages.INVOCATION_TARGET_EX, e);
		}
	}
	
	/**
	 * clear will clear a Map if the contents don't exceed the maxSize. if the
	 * contents of the Map size exceed maxSize, then the Map will be cleared
	 * by setting it to a new loadable class.
	 */
	public static Map clearMap(Map theMap, int theMaxSize, Class theMapClass)
	{
		// A null or oversized map is replaced by a new instance of theMapClass, which releases its
		// storage. Callers must use the returned map. On instantiation failure the error is logged
		// and null is returned.
		if (theMap == null || theMap.size() > theMaxSize)
		{
			try
			{
				return (Map) theMapClass.newInstance();
			}
			catch (Exception e)
			{
				Log.log(ApplicationMessages.EXCEPTION, e);
				return null;
			}
		}
		else
		{
			theMap.clear();
			return theMap;
		}
	}
	
	/**
	 * clear will clear a Collection if the contents don't exceed the maxSize. if the
	 * contents of the Collection size exceed maxSize, then the Collection will be cleared
	 * by setting it to a new loadable class.
	 */
	public static Collection clearCollection(Collection theCollection, int theMaxSize, Class theCollectionClass)
	{
		// A null or oversized collection is replaced by a new instance of theCollectionClass.
		// Callers must use the returned collection. On instantiation failure the error is logged
		// and null is returned.
		if (theCollection == null || theCollection.size() > theMaxSize)
		{
			try
			{
				return (Collection) theCollectionClass.newInstance();
			}
			catch (Exception e)
			{
				Log.log(ApplicationMessages.EXCEPTION, e);
				return null;
			}
		}
		else
		{
			theCollection.clear();
			return theCollection;
		}
	}
	
	public static Object deepClone( Object theObject )
	throws APIException
	{
		return serializationFilter(theObject);
	}
	
	public static Object serializationFilter( Object theObject )
	throws APIException
	{
		if (theObject == null)
		{
			return null;
		}
		
		try
		{
			// Copies the object by writing it out and reading it back, so the whole object graph
			// must be serializable. A non-serializable member surfaces as an IOException and is
			// rethrown as APIIOException.
			ChunkByteArrayOutputStream cbaos = new ChunkByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(cbaos);
			oos.writeObject(theObject);
			oos.flush();
			oos.close();
	
			ByteArrayInputStream bais = new ByteArrayInputStream(cbaos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new APIException (e, ApplicationMessages.CLASS_NOT_FOUND_EX);
		}
	}
	
	public static byte[] javaSerialize( Object theObject )
	throws APIException
	{
		try
		{
			ChunkByteArrayOutputStream cbaos = new ChunkByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(cbaos);
			oos.writeObject(theObject);
			oos.flush();
			oos.close();
			
			return cbaos.toByteArray();
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
	}
	
	public static Object javaDeserialize( byte[] theBytes )
	throws APIException
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(theBytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new APIException (e, ApplicationMessages.CLASS_NOT_FOUND_EX);
		}
	}
	
	public static String[] split( String theSplitTarget, char theChar )
	{
		if (isBlank(theSplitTarget))
		{
			return null;
		}
		// The character is used as a regex, so a metacharacter such as '.' is not taken literally.
		// Trailing empty fields are dropped, and blank input returns null.
		return theSplitTarget.split(String.valueOf(theChar));
	}
	
	public static String join( Collection<?> theObjects, String theTokenString )
	{
		if ((theObjects == null) || theObjects.isEmpty())
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(256);

		boolean isFirst = true;
		for (Object o : theObjects)
		{
			if (isFirst)
			{
				isFirst = false;
			}
			else
			{
				sb.append(theTokenString);
			}
			
			sb.append(o);
		}

		return sb.toString();
	}

	public static String join( Object[] theObjects, String theTokenString )
	{
		if ((theObjects == null) || (theObjects.length == 0))
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(256);
		
		for (int i = 0; i < theObjects.length; i++)
		{
			if (i > 0)
			{
				sb.append(theTokenString);
			}
			
			sb.append(theObjects[i]);
		}

		return sb.toString();
	}
		
	// Dump utilities for building dump()
	// methods in various classes

	// Minimum legal date (Feb 1, 1990).
	
	private static long MIN_DATE_MS;
	
	static
	{
		// Uses the default time zone, so the millisecond value depends on where the process runs.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(1990, Calendar.FEBRUARY, 1);
		MIN_DATE_MS = cal.getTime().getTime();
	}
	
	public static long getMinDateMS()
	{
		return MIN_DATE_MS;
	}
	
	public static String getIndent( int theIdt )
	{
		return Serializer.getIndent(theIdt);
	}

	public static void dumpNewLine( StringBuffer theBuff,
									int          theIdt  )
	{
		theBuff.append('\n');
		// Indentation is added only for positive levels.
		if (theIdt > 0)
		{
			theBuff.append(getIndent(theIdt));
		}
	}

	public static void dumpBaseDataID( StringBuffer       theBuff,
									   BaseData  theObj,
									   String             theLabel,
									   int                theIdt  )
	{
		dumpNewLine(theBuff, theIdt);

		theBuff.append(theLabel);
		theBuff.append(" = ");
		if (theObj == null)
		{
			theBuff.append("<< NULL >>");
		}
		else
		{
			theBuff.append(theObj.getKeyID());
			if (theObj.getKeyName() != null)
			{
				theBuff.append(" - ");
				theBuff.append(theObj.getKeyName());
			}
		}
	}

	public static void dump( StringBuffer      theBuff,
							 Collection<?>     theObj,
							 String            theLabel,
							 int               theIdt  )
	{
		dumpNewLine(theBuff, theIdt);

		theBuff.append(theLabel);
		theBuff.append(" = ");
		if (theObj == null)
		{
			theBuff.append("<< NULL >>");
			return;
		}
		
		int count = 0;
		theIdt += 1;
		for (Object o : theObj)
		{
			// Elements are labelled by index one level deeper. Each element is dumped through the
			// Object overload, so a nested collection is printed with toString.
			dump(theBuff, o, Integer.toString(count++), theIdt);
		}
	}

	public static void dump( StringBuffer theBuff,
							 Object             theObj,
							 String             theLabel,
							 int                theIdt  )
	{
		if (theObj instanceof BaseData)
		{
			dumpBaseDataID(theBuff, (BaseData)theObj, theLabel, theIdt);
		}
		else
		{
			dumpNewLine(theBuff, theIdt);

			theBuff.append(theLabel);
			theBuff.append(" = ");
			if (theObj == null)
			{
				theBuff.append("<< NULL >>");
				return;
			}
			theBuff.append(theObj.toString());
		}
	}

	public static void dump( StringBuffer theBuff,
							 long               theObj,
							 String             theLabel,
							 int                theIdt  )
	{
		dumpNewLine(theBuff, theIdt);
		
		theBuff.append(theLabel);
		theBuff.append(" = ");
		theBuff.append(Long.toString(theObj));
	}

	public static void dump( StringBuffer theBuff,
							 int                theObj,
							 String             theLabel,
							 int                theIdt  )
	{
		dumpNewLine(theBuff, theIdt);
		
		theBuff.append(theLabel);
		theBuff.append(" = ");
		theBuff.append(Integer.toString(theObj));
	}

	public static void dump( StringBuffer theBuff,
							 short              theObj,
							 String             theLabel,
							 int                theIdt  )
	{
		dumpNewLine(theBuff, theIdt);
		
		theBuff.append(theLabel);
		theBuff.append(" = ");
		theBuff.append(Short.toString(theObj));
	}

	public static long parseDuration( String theStringForTime )
	{
		if ((theStringForTime == null) || (theStringForTime.length() == 0))
		{
			return -1;
		}
		
		int current = 0;
		boolean isNegative = false;
		// An optional leading '-' negates the result. The 'P' designator is required after it. A
		// null or empty input returns -1 instead of throwing.
		if (theStringForTime.charAt(current) == '-')
		{
			isNegative = true;
			current++;
		}
		if (theStringForTime.charAt(current++) != 'P')
		{
			throw new IllegalArgumentException("Invalid duration: " + theStringForTime);
		}
		
		int number = 0;
		boolean isDate = true;
		// Amounts are added to the current time and the difference is taken. Years, months and
		// days therefore follow the calendar from now, so "P1M" varies with the current month.
		Calendar cal = Calendar.getInstance();
		long start = cal.getTime().getTime();
		int limit = theStringForTime.length();
		for ( ; current < limit; current++)
		{
			char c = theStringForTime.charAt(current);
			
			if (Character.isDigit(c))
			{
				// Digits build up until a designator consumes them. Digits with no designator
				// after them are dropped.
				number = number*10 + Character.digit(c, 10);
				continue;
			}
	
			if (c == 'Y')
			{
				cal.add(Calendar.YEAR, number);
			}
			else if (c == 'M')
			{
				// 'M' means months before 'T' and minutes after it. "PT1H30M" gives 5400 seconds,
				// while "P1M" gives about a month.
				if (isDate)
				{
					cal.add(Calendar.MONTH, number);
				}
				else
				{
					cal.add(Calendar.MINUTE, number);
				}
			}
			else if (c == 'D')
			{
				cal.add(Calendar.DAY_OF_MONTH, number);
			}
			else if (c == 'H')
			{
				cal.add(Calendar.HOUR, number);
			}
			else if (c == 'S')
			{
				cal.add(Calendar.SECOND, number);
			}
			else if (c == 'T')
			{
				isDate = false;
			}
			else
			{
				throw new IllegalArgumentException ("Unexpected character '" + c + "' in duration: " + theStringForTime);
			}
	
			number = 0;
		}
		
		long diffInMS = cal.getTime().getTime() - start;
		
		if (isNegative)
		{
			diffInMS = -diffInMS;
		}
		
		// The result is in whole seconds, with the milliseconds truncated.
		return (diffInMS/1000);
	}

	public static String asDurationString( long timeInSec )
	{
		if (timeInSec == 0)
		{
			return "P0S";
		}
		
		// Splits the value into days, hours, minutes and seconds. For example, 90061 gives
		// "P1DT1H1M1S", 3600 gives "PT1H" and 86400 gives "P1D".
		int days = (int)(timeInSec / (60*60*24));
		timeInSec -= ((long)days*60*60*24);
		
		int hours = (int)(timeInSec / (60*60));
		timeInSec -= (hours*60*60);
		
		int minutes = (int)(timeInSec / (60));
		timeInSec -= (minutes*60);
		
		int seconds = (int)(timeInSec);
		
		StringBuilder buff  = new StringBuilder();
		boolean       firstIn = true;
		buff.append('P');
		
		// check for blanks / avoid them
		if (days != 0)
		{
			buff.append(days);
			buff.append('D');
		}
		
		if (hours != 0)
		{
			// 'T' is written once, before the first time field. Days never need it.
			if (firstIn)
			{
				firstIn = false;
				buff.append('T');
			}
			buff.append(hours);
			buff.append('H');
		}
		
		if (minutes != 0)
		{
			if (firstIn)
			{
				firstIn = false;
				buff.append('T');
			}
			buff.append(minutes);
			buff.append('M');
		}
		
		if (seconds != 0)
		{
			if (firstIn)
			{
				firstIn = false;
				buff.append('T');
			}
			buff.append(seconds);
			buff.append('S');
		}
		
		return buff.toString();
	}

	public static boolean close( OutputStream theStream )
	{
		if (theStream == null)
		{
			// A null stream counts as closed. Exceptions from close are swallowed and reported as
			// false.
			return true;
		}

		try
		{
			theStream.close();
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	public static boolean close( InputStream theStream )
	{
		if (theStream == null)
		{
			return true;
		}

		try
		{
			theStream.close();
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private static boolean itUsesStandardAPIs;

	public static javax.xml.parsers.DocumentBuilderFactory createDocumentBuilderFactory()
	{
		try
		{
			// After the first failure to load the Xerces factory, the flag sends every later call
			// straight to the standard JAXP lookup.
			if (itUsesStandardAPIs)
			{
				return javax.xml.parsers.DocumentBuilderFactory.newInstance();
			}
			else
			{
				String clzname = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
				// The class is loaded through the thread's context loader, not through this
				// class's loader.
				Class<?> clz = Thread.currentThread().getContextClassLoader().loadClass(clzname);
				return (javax.xml.parsers.DocumentBuilderFactory)clz.newInstance();
			}
		}
		catch (Throwable t)
		{
			itUsesStandardAPIs = true;
		}

		return javax.xml.parsers.DocumentBuilderFactory.newInstance();
	}

	/**
	 * This method returns a hash string that is short enough for building file names. The hash string is a function of a long value. The maximum  length
	 * to be returned is 7 characters.
	 * 
	 * @param theValue the value to be folded into a short hash value. For example, the BaseData MSDataID or an index or a sequence number.
	 * 
	 * @return a short encoding of the numeric value.
	 */
	public static String computeCompactHashString (long theValue)
	{
		// XOR-folds the high and low 32 bits into one unsigned 32-bit value and writes it in base
		// 36. The result is below 2^32, which is below 36^7, so it is at most 7 characters. For
		// example, 0x100000001 folds to 1 ^ 1 = 0 and gives "0".
		return Long.toString (((theValue & 0xFFFFFFFFl) ^ ((theValue >>> 32) & 0xFFFFFFFFl)), 36);
	}
	
	/**
	 * Add non blank objects to a collection
	 * 
	 * @param theObject
	 * @param theCollection
	 */
	public static <T> void addIfNotBlank( final T theObject, final Collection<? super T> theCollection )
	{
		if (isBlank(theObject) == false)
		{
			theCollection.add(theObject);
		}
	}
	
	
	/**
	 * Create an unexpected class exception when we receive an object and want to report the unexpected class type
	 * 
	 * @param theObject
	 */
	public static APIException createUnexpectedClassException(final Object theObject)
	{
		final String className;
		if (theObject == null)
		{
			className = "<<null>>";
		}
		else
		{
			className = theObject.getClass().getName();
		}
		
		return new APIException(ApplicationMessages.UNEXPECTED_CLASS, className);
	}
	
	public static void unregisterSecurityProviders()
	{
		if (Log.debugOn())
		{
			Provider[] providers = Security.getProviders();
			if (length(providers) > 0)
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("Currently registered security providers:");
				for (Provider aProvider : providers)
				{
					sb.append("\n\t").append(aProvider.getName()).append(" ==> ") ;
					sb.append(aProvider.getClass().getName());
				}
				
				Log.debug(ApplicationMessages.CATALOG, sb.toString());
			}
		}

		int loop = length(Security.getProviders());
		// Each pass removes at most one provider and then rescans, because removal changes the
		// registered list. The number of passes is bounded by the starting provider count plus
		// one.
		do
		{
			Provider[] providers = Security.getProviders();
			boolean    removed   = false;
			for(int i = 0, N = length(providers); i < N; i++)
			{
				Provider p = providers[i];
				if (isOurSecurityProvider(p))
				{
					String name = p.getName();
					Log.debug(ApplicationMessages.CATALOG, "Unregister our security provider called ", name);
					Security.removeProvider(name);
					removed = true;
					break;
				}
			}

			if (!removed)
			{
				return;
			}
		}
		while(loop-- > 0);
	}
	
	private static boolean isOurSecurityProvider( Object theProvider )
	{
		// A provider counts as ours when this class's loader appears in the parent chain of the
		// provider's loader. That covers this loader and any child of it.
		ClassLoader cl = BaseUtil.class.getClassLoader();

		ClassLoader loader = theProvider.getClass().getClassLoader();
		while(loader != null)
		{
			if (cl == loader)
			{
				return true;
			}
			
			loader = loader.getParent();
		}
		
		return false;
	}
	
	public static String vosToString ( VectorOfString vos, String seperator)
	{
		StringBuilder value = new StringBuilder ();
		for (int i = 0; i < vos.size (); i ++)
		{
			// The separator follows every element, including the last: ["a", "b"] with "," gives
			// "a,b,".
			value.append (vos.typedGet (i)).append (seperator);
		}
		return value.toString ();
	}
	
	public static VectorOfString stringToVos ( String arrProp, String delimiter)
	{
		VectorOfString vos = new VectorOfString ();
		
		// The delimiter is a regex, and trailing empty fields are dropped.
		String [] ev = arrProp.split (delimiter);
		
		for (int i = 0; i < ev.length; i ++)
		{
			vos.add (ev [i]);					
		}
		
		return vos;
	}
	
	public static String[] vosToArray (VectorOfString vos)
	{
		int vosSize = size (vos);
		// An empty or null VectorOfString gives null, not an empty array.
		if (vosSize == 0) return null;
		String[] retVal = new String[vosSize];
		vos.toArray (retVal);
		return retVal;
	}
	
	/**
	 * Make a given string literal a part of a regex.     
	 * @param aString - a string that might contain regex control characters
	 * @return a literal regex string clause enclosed with \Q \E
	 */
	public static String makeRegexLiteral(String aString)
	{
		// -----------------------------------------------------
		// there's a special case where \E is inside \Q string \E. 
		// this special case has to be broken down in BEGIN_REGEX_QUOTE_CTRL, \E, 
		// and the literal \\E. forward search for the index and recursively 
		// find more special cases that are replaced 
		// this routine is expected to grow quadratically with the number of special cases
		// a regular string 
		final int offset = aString.indexOf(END_REGEX_QUOTE_CTRL);
		if (offset == -1)
			return BEGIN_REGEX_QUOTE_CTRL + aString + END_REGEX_QUOTE_CTRL;

		// The capacity covers one embedded \E. Deeper recursion just lets the builder grow.
		final StringBuilder sbtmp = new StringBuilder(aString.length() + EMBEDDED_END_QUOTE_LITERAL_SIZE);
		sbtmp.append(BEGIN_REGEX_QUOTE_CTRL);
		// Splits on each embedded \E. "a\Eb" becomes "\Qa\E" + "\\E" + "\Qb\E", so the pattern
		// matches a backslash and an E taken literally.
		sbtmp.append(aString.substring(0, offset));
		sbtmp.append(END_REGEX_QUOTE_CTRL);
		sbtmp.append(ESCAPED_END_REGEX_QUOTE_CTRL);
		// Skips the two characters of the \E just handled. The remainder is quoted recursively and
		// can hold further \E runs.
		sbtmp.append(makeRegexLiteral(aString.substring(offset + 2)));

		return sbtmp.toString();
	}

	/**
	 * Build a copy of the path to the BaseData with given guid.
	 */
	public static BaseData buildLeafBaseData(final String theGuid) throws APIException
	{
		final class LeafBuilder extends BaseMatcher
		{
			String itsGuid;
			
			public LeafBuilder(String theGuid)
			{
				itsGuid = theGuid;
			}

			BaseData itsLeaf;

			public BaseData getLeaf()
			{
				return itsLeaf;
			}

			@Override
			public List<? extends BaseData> findMatches(BaseData            o,
														IBaseDataMatcher.MatcherContext theContext)
			throws APIException
			{
				BaseData bd = getBaseData(itsGuid);

				// The matcher is used only for this side effect. The leaf stays null when the guid
				// is not found or cannot be read.
				if ((bd != null) && canRead(bd))
				{
					itsLeaf = bd.newLeaf();
				}

				return null;
			}
		}

		LeafBuilder lb = new LeafBuilder(theGuid);
		Shared.designConfigMgr().executeMatcher(lb, null);

		return lb.getLeaf();
	}
	
	public static String concat(Object... theStrings)
	{
		// No arguments gives null. Null elements are appended as "null".
		if (theStrings == null || theStrings.length == 0)
		{
			return null;
		}
		else
		{
			StringBuilder sb = new StringBuilder(256);
			for (Object o : theStrings)
			{
				sb.append(o);
			}
			return sb.toString();
		}
	}
	
	public static byte[] getBytes (String data, String encoding)
	throws APIException
	{
		try
		{
			return data.getBytes(encoding);
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new APIException(uee, ApplicationMessages.UNSUPPORTED_ENCODING_EX);
		}
	}
	
	public static void quotedString(StringBuilder sb, String string)
	{
		if (string == null)
		{
			sb.append("null");
		}
		else
		{
			sb.append('"').append(string).append('"');
		}
	}
	
	public static String quotedString(String string)
	{
		if (string == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder(string.length() + 2);
		sb.append('"').append(string).append('"');
		return sb.toString();
	}
}
