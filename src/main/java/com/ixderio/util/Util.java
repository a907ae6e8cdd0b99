/*
 * Provides static helpers: hex and big-endian byte conversion, encoding detection from leading
 * bytes or an XML declaration, byte and string search and replace, sorted list comparison and
 * merging, a backslash-escaped comma codec, CDATA wrapping, HTML escaping, URL joining, servlet
 * error replies, and calls to shell commands, native code and an optional thread-dump hook. Most
 * methods stand alone; the byte find overloads serve getStringEncoding and replace, string replace
 * serves the comma codec, and StreamToStringThread drains the error stream of each started
 * process. Static state is only fixed tables and strings plus a reflective Method resolved once at
 * class load.
 */
package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.APIThread;
import com.ixderio.BaseUtil;
import com.ixderio.GeneralUtil;
import com.ixderio.Log;
import com.ixderio.Nativex86DLL;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.Message;
import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.io.IOUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Util
{
	/**
	 * Resolved once when the class loads; it is null when the class lookup fails, which makes
	 * canDoThreadDump false and generateThreadDump a no-op.
	 */
	private final static Method itsThreadDumpMethod = getRequestThreadDumpMethod();

	/**
	 * Indexed by a nibble value from 0 to 15 to give its lowercase hex digit.
	 */
	private static final char hexChars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Marker read by html(): characters after it are copied without escaping until HTMLEND, and
	 * neither marker is written to the output.
	 */
	public static final char HTMLSTART = '\uFE01';

	public static final char HTMLEND = '\uFE02';

	public static final String US_ASCII = B64Code.US_ASCII;
	
	public static final String ISO_8859_1 = B64Code.ISO_8859_1;

	public static final String JAVA_ENCODING_UTF8 = "UTF-8";

	public static final String JAVA_ENCODING_UTF16 = "UTF-16";
		
	/**
	 * Each byte is masked to 0-255 and then split into its high and low nibble; 0xA7 gives 167/16
	 * = 10 and 167%16 = 7, written as "a7". The result is twice as long as the input, and empty
	 * for an empty array.
	 */
	public static String bytesToHexString(byte[] someBytes)
	{
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < someBytes.length; ++i)
		{
			int highInt = (someBytes[i] & 0xff) / 16;
			int lowInt = (someBytes[i] & 0xff) % 16;

			result.append(hexChars[highInt]).append(hexChars[lowInt]);
		}

		return result.toString();
	}

	/**
	 * Uses the same encoding as bytesToHexString, but inserts padding (newline plus tab when null)
	 * after every maxLineLengthInBytes bytes. The length check suppresses padding after the last
	 * byte: with 4 bytes and a width of 2, padding follows byte 2 only. A width of zero or less
	 * disables wrapping.
	 */
	public static String bytesToHexStringWrapLines(byte[] someBytes, int maxLineLengthInBytes, String padding)
	{
		StringBuffer result = new StringBuffer();
		int currLineLength = 0;

		if (padding == null)
			padding = "\n\t";

		for (int i = 0; i < someBytes.length; ++i)
		{
			int highInt = (someBytes[i] & 0xff) / 16;
			int lowInt = (someBytes[i] & 0xff) % 16;

			result.append(hexChars[highInt]).append(hexChars[lowInt]);

			if (maxLineLengthInBytes > 0)
			{
				currLineLength++;

				if (currLineLength % maxLineLengthInBytes == 0 && currLineLength < someBytes.length)
				{
					result.append(padding);
				}
			}
		}

		return result.toString();
	}

	/**
	 * The charset comes from getStringEncoding, so a leading marker or declared encoding takes
	 * priority over the UTF-8 default; a charset name the JVM does not support surfaces as
	 * APIException.
	 */
	public static String bytesToString(byte[] someBytes) throws APIException
	{
		try
		{
			return new String(someBytes, getStringEncoding(someBytes));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new APIException(e, ApplicationMessages.UNSUPPORTED_ENCODING_EX);
		}
	}

	/**
	 * Searched from offset 5 to locate the end of the XML declaration; its position bounds every
	 * later scan in getStringEncoding.
	 */
	private static byte[] XML_DECLARATION_END_BYTES =
	{
		0x3f,
		0x3e
	};

	/**
	 * Searched only inside the declaration; the attribute value is read after it, past an equals
	 * sign.
	 */
	private static byte[] ENCODING_BYTES =
	{
		0x65,
		0x6e,
		0x63,
		0x6f,
		0x64,
		0x69,
		0x6e,
		0x67
	};

	/**
	 * Checks in order: a three-byte prefix that gives UTF-8, then either of two two-byte prefixes
	 * that give UTF-16, then an XML declaration at offset 0 with an encoding attribute. Anything
	 * else, including null or input shorter than two bytes, gives UTF-8. For a declaration, the
	 * end pattern is found first and the attribute is searched only before it. Spaces are skipped
	 * up to the equals sign and up to the opening quote, and the bytes up to the matching quote or
	 * the declaration end form the returned name.
	 */
	public static String getStringEncoding(byte[] input)
	{

		if (input == null)
			return JAVA_ENCODING_UTF8;

		if (input.length >= 3 && input[0] == (byte) 0xEF && input[1] == (byte) 0xBB && input[2] == (byte) 0xBF)
			return JAVA_ENCODING_UTF8;
		else

			if (input.length >= 2)
				if ((input[0] == (byte) 0xFE && input[1] == (byte) 0xFF) || (input[0] == (byte) 0xFF && input[1] == (byte) 0xFE))
					return JAVA_ENCODING_UTF16;
				else

					if (input.length > 7 && input[0] == (byte) '<' && input[1] == (byte) '?' && input[2] == (byte) 'x' && input[3] == (byte) 'm' && input[4] == (byte) 'l')
					{
						// The search starts past the five bytes already matched; -1 means the
						// declaration has no end, so the default is returned.
						int declarationEndPos = find(input, 5, XML_DECLARATION_END_BYTES);

						if (declarationEndPos != -1)
						{
							int encodingPos = find(input, 5, declarationEndPos, ENCODING_BYTES);

							if (encodingPos != -1)
							{
								int equalPos = skipSpaces(input, encodingPos + ENCODING_BYTES.length, declarationEndPos);

								// skipSpaces returns declarationEndPos when only whitespace remains. Comparing
								// against declarationEndPos therefore keeps every read inside the declaration.
								if (equalPos != declarationEndPos && input[equalPos] == '=')
								{
									int quotePos = skipSpaces(input, equalPos + 1, declarationEndPos);

									if (quotePos != declarationEndPos && (input[quotePos] == 0x27 || input[quotePos] == 0x22))
									{
										// The opening quote byte is remembered so the value ends
										// at the same kind of quote; reading also stops at the
										// declaration end when the quote is never closed.
										byte quote = input[quotePos++];

										StringBuffer buf = new StringBuffer();

										while (quotePos != declarationEndPos && input[quotePos] != quote) {
											// Each byte becomes one char by a plain cast, with no
											// charset decoding.
											buf.append((char)input[quotePos++]);
										}

										return buf.toString();
									}
								}                                  
							}
						}                  
					}

		return JAVA_ENCODING_UTF8; 
	}

	/**
	 * Encodes as UTF-8 first only to read any declared encoding from those bytes, then re-encodes
	 * with that charset, so a string whose declaration names another charset comes back in that
	 * charset.
	 */
	public static byte[] xmlStringToBytes(String someString) throws APIException
	{
		try
		{
			byte[] bytes = someString.getBytes(JAVA_ENCODING_UTF8);
			String encoding = getStringEncoding(bytes);
			if (!encoding.equals(JAVA_ENCODING_UTF8))
			{
				bytes = someString.getBytes(encoding);                  
			}
			return bytes;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new APIException(e, ApplicationMessages.UNSUPPORTED_ENCODING_EX);
		}
	}

	/**
	 * Returns the first index in [start, end) that is not whitespace, or end when none is left;
	 * callers compare the result with end before reading at it.
	 */
	private static int skipSpaces(byte[] input, int start, int end)
	{
		while (start < end && Character.isWhitespace((char) input[start]))
		{
			start++;
		}
		return start;
	}

	public static String getAsString(byte[] someBytes) throws APIException
	{
		return bytesToString(someBytes);
	}

	/**
	 * Writes big-endian into the caller's array, which must hold at least 4 bytes; 0x01020304
	 * becomes 01 02 03 04. The same array is returned so calls can be chained.
	 */
	public static byte[] intToBytes(int anInteger, byte[] byteRepresentation)
	{
		byteRepresentation[0] = (byte) (0xff & (anInteger >> 24));
		byteRepresentation[1] = (byte) (0x0ff & (anInteger >> 16));
		byteRepresentation[2] = (byte) (0x0ff & (anInteger >> 8));
		byteRepresentation[3] = (byte) (0x0ff & (anInteger));

		return byteRepresentation;
	}

	/**
	 * Big-endian like intToBytes and needs 8 bytes; the right shift is arithmetic, but the mask
	 * keeps only the low byte of each shifted value.
	 */
	public static byte[] longToBytes(long aLong, byte[] byteRepresentation)
	{
		byteRepresentation[0] = (byte) (0xff & (aLong >> 56));
		byteRepresentation[1] = (byte) (0x0ff & (aLong >> 48));
		byteRepresentation[2] = (byte) (0x0ff & (aLong >> 40));
		byteRepresentation[3] = (byte) (0x0ff & (aLong >> 32));
		byteRepresentation[4] = (byte) (0xff & (aLong >> 24));
		byteRepresentation[5] = (byte) (0x0ff & (aLong >> 16));
		byteRepresentation[6] = (byte) (0x0ff & (aLong >> 8));
		byteRepresentation[7] = (byte) (0x0ff & (aLong));

		return byteRepresentation;
	}

	/**
	 * Reverses intToBytes. Each byte is masked to 0-255 before shifting so a negative byte cannot
	 * sign-extend over the higher bits; bytes FF FF FF FE give -2.
	 */
	public static int bytesToInt(byte[] someBytes)
	{
		return (someBytes[0] & 0xff) << 24 | (someBytes[1] & 0xff) << 16 | (someBytes[2] & 0xff) << 8 | (someBytes[3] & 0xff);
	}

	/**
	 * Each masked byte is widened to long before shifting, because an int shift by 48 or 56 would
	 * use only the low five bits of the count and place bits wrongly.
	 */
	public static long bytesToLong(byte[] someBytes)
	{
		return (long) (someBytes[0] & 0xff) << 56 | (long) (someBytes[1] & 0xff) << 48 | (long) (someBytes[2] & 0xff) << 40
				| (long) (someBytes[3] & 0xff) << 32 | (long) (someBytes[4] & 0xff) << 24 | (long) (someBytes[5] & 0xff) << 16
				| (long) (someBytes[6] & 0xff) << 8 | (long) (someBytes[7] & 0xff);
	}

	/**
	 * Three-way split that does not collect list2's copies of the matching elements.
	 */
	public static void intersect(List list1, List list2, List list1only, List identical,
			List list2only, Comparator comparator)
	{
		intersect(list1, list2, list1only, identical, null, list2only, comparator);
	}

	/**
	 * Sorts both inputs in place (natural order when comparator is null, so elements must then be
	 * Comparable) and walks them with two indices like a merge. Equal elements go to list1and2 and
	 * list2and1; the smaller side's element goes to its only-list. A null output list is skipped.
	 * [1,3,5] against [3,4] gives only1 [1,5], both [3], only2 [4]. Duplicates pair one by one, so
	 * [2,2] against [2] shares one 2 and puts the other in list1only. An empty side copies the
	 * other side's list unsorted.
	 */
	public static void intersect(List list1, List list2, List list1only, List list1and2,
			List list2and1, List list2only, Comparator comparator)
	{
		if (list1 == null || list1.size() == 0)
		{
			if (list2only != null && list2 != null)
				list2only.addAll(list2);
			return;
		}
		if (list2 == null || list2.size() == 0)
		{
			if (list1only != null)
				list1only.addAll(list1);
			return;
		}

		if (comparator == null)
		{
			Collections.sort(list1);
			Collections.sort(list2);
		}
		else
		{
			Collections.sort(list1, comparator);
			Collections.sort(list2, comparator);
		}

		Object current1;
		Object current2;
		int comparison;

		int list1len = list1.size();
		int list2len = list2.size();
		int i = 0;
		int j = 0;

		while ((i < list1len) && (j < list2len))
		{
			current1 = list1.get(i);
			current2 = list2.get(j);

			if (comparator == null)
				comparison = ((Comparable) current1).compareTo(current2);
			else
				comparison = comparator.compare(current1, current2);

			if (comparison == 0)
			{
				if (list1and2 != null)
					list1and2.add(current1);

				if (list2and1 != null)
					list2and1.add(current2);

				i++;
				j++;
			}
			else
			{
				if (comparison < 0)
				{
					if (list1only != null)
						list1only.add(current1);
					i++;
				}
				else
				{
					if (list2only != null)
						list2only.add(current2);
					j++;
				}
			}
		}

		if (list1only != null)
			while (i < list1len)
			{
				list1only.add(list1.get(i++));
			}

		if (list2only != null)
			while (j < list2len)
			{
				list2only.add(list2.get(j++));
			}
	}

	/**
	 * Removes duplicates through a HashSet, so the result order is unspecified. The result is a
	 * new instance of the first argument's class for which BaseUtil.isBlank is false, built with
	 * its no-argument constructor; a class that cannot be instantiated that way ends in
	 * APIException. Returns null when both arguments are blank.
	 */
	public static <T> List<T> merge(List<T> someList1, List<T> someList2) throws APIException
	{
		List<T> list = null;
		Set<T> set = null;
		Class listClass = null;

		if (BaseUtil.isBlank(someList1) && BaseUtil.isBlank(someList2))
		{
			return null;
		}
		else if (!BaseUtil.isBlank(someList1) && !BaseUtil.isBlank(someList2))
		{
			set = new HashSet<T>(someList1);
			set.addAll(someList2);
			listClass = someList1.getClass();
		}
		else if (!BaseUtil.isBlank(someList1))
		{
			set = new HashSet<T>(someList1);
			listClass = someList1.getClass();
		}
		else
		{

			set = new HashSet<T>(someList2);
			listClass = someList2.getClass();
		}

		try
		{
			list = (List<T>)listClass.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new APIException(e, ApplicationMessages.INSTANTIATION_EX);
		}
		catch (IllegalAccessException e)
		{
			throw new APIException(e, ApplicationMessages.ILLEGAL_ACCESS_EX);
		}

		list.addAll(set);

		return list;
	}

	/**
	 * When one side is null or empty, the other array itself is returned. Otherwise duplicates are
	 * dropped through a HashSet in unspecified order, and the result's component type is the
	 * runtime class of the first element of someObjectArray1.
	 */
	public static <T> T[] merge(T[] someObjectArray1, T[] someObjectArray2)
	{
		T[] result = null;
		if (someObjectArray1 == null || someObjectArray1.length == 0)
		{
			result = someObjectArray2;
		}
		else if (someObjectArray2 == null || someObjectArray2.length == 0)
		{
			result = someObjectArray1;
		}
		else
		{

			List list1 = Arrays.asList(someObjectArray1);
			List list2 = Arrays.asList(someObjectArray2);
			HashSet<T> mergedSet = new HashSet<T>();
			mergedSet.addAll(list1);
			mergedSet.addAll(list2);

			result = mergedSet.toArray((T[]) Array.newInstance(someObjectArray1[0].getClass(), mergedSet.size()) );
		}
		return result;
	}

	public static List union(List list1, List list2)
	{
		return union(list1, list2, null);
	}

	/**
	 * Keeps first-seen order, list1 before list2, and drops repeats by equals. Below 10 elements
	 * in total it checks result with contains, which is quadratic but cheap at that size; from 10
	 * on it uses a LinkedHashMap keyed by element. A non-null result is appended to rather than
	 * replaced.
	 */
	public static List union(List list1, List list2, List result)
	{
		int m = 0;
		if (list1 != null)
			m = list1.size();
		if (list2 != null)
			m += list2.size();

		if (m < 10)
		{
			if (result == null)
				result = new ArrayList(m);

			// A list that is the result already holds its own elements, so it is skipped.
			if (list1 != null && list1 != result)
			{
				for (int i = 0, listLen = list1.size(); i < listLen; i++)
				{
					Object obj1 = list1.get(i);
					if (!result.contains(obj1))
						result.add(obj1);
				}
			}

			if (list2 != null && list2 != result)
			{
				for (int i = 0, listLen = list2.size(); i < listLen; i++)
				{
					Object obj2 = list2.get(i);
					if (!result.contains(obj2))
						result.add(obj2);
				}
			}
		}
		else
		{

			// Unlike the small branch, this branch does not consult elements already in result, so
			// a value already present there is appended again.
			Map map = new LinkedHashMap();

			if (list1 != null)
			{
				for (int i = 0, m1 = list1.size(); i < m1; i++)
				{
					Object obj1 = list1.get(i);
					map.put(obj1, obj1);
				}
			}
			if (list2 != null)
			{
				for (int i = 0, m2 = list2.size(); i < m2; i++)
				{
					Object obj2 = list2.get(i);
					map.put(obj2, obj2);
				}
			}

			Set set = map.keySet();
			Iterator it = set.iterator();

			if (result == null)
				result = new ArrayList(set.size());

			// Runs set.size() times and takes the keys from the iterator in insertion order.
			for (int i = 0, size = set.size(); i < size; i++)
			{
				result.add(it.next());
			}
		}

		return result;
	}

	/**
	 * Copies the bytes between matches and writes someNewBytes at each match. The search resumes
	 * after the old pattern, so matches never overlap: "aaa" with old "aa" and new "b" gives "ba".
	 * With no match, the input array itself is returned.
	 */
	public static byte[] replace(byte[] someBytes, byte[] someOldBytes, byte[] someNewBytes)
			throws APIException
	{
		int oldIndex = find(someBytes, someOldBytes);
		if (oldIndex == -1)
			return someBytes;

		try
		{
			ChunkByteArrayOutputStream out = new ChunkByteArrayOutputStream(someBytes.length
					+ someNewBytes.length * 2);

			int prevIndex = 0;
			do
			{
				out.write(someBytes, prevIndex, oldIndex - prevIndex);
				out.write(someNewBytes);
				prevIndex = oldIndex + someOldBytes.length;
				oldIndex = find(someBytes, prevIndex, someOldBytes);
			}
			while (oldIndex != -1);

			out.write(someBytes, prevIndex, someBytes.length - prevIndex);

			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
	}

	public static int find(byte[] someBytes, byte[] someValueBytes)
	{
		return find(someBytes, 0, someValueBytes);
	}

	/**
	 * A null array matches only a null pattern, at index 0.
	 */
	public static int find(byte[] someBytes, int startIndex, byte[] someValueBytes)
	{
		if (someBytes == null)
			return someBytes == someValueBytes ? 0 : -1;

		return find(someBytes, startIndex, someBytes.length, someValueBytes);
	}

	/**
	 * Searches [startIndex, someLastIndex) for the first full occurrence. On a first-byte hit, fh
	 * is set one past it; if the rest of the pattern cannot fit before someLastIndex, the result
	 * is -1, because later starts have even less room. On a mismatch the scan resumes at fh, so
	 * overlapping candidates are still tried: searching "aab" for "ab" fails at 0 and returns 1.
	 */
	public static int find(byte[] someBytes, int startIndex, int someLastIndex, byte[] someValueBytes)
	{
		if (someBytes == null)
			return someBytes == someValueBytes ? 0 : -1;
		if (someValueBytes == null)
			return -1;

		int fh = 0;
		int fp = startIndex;
		int fl;

		int valueByteLength = someValueBytes.length;

		findLoop: while (fp < someLastIndex)
		{
			if (someBytes[fp] == someValueBytes[0])
			{
				fh = ++fp;

				// the remaining valueByteLength - 1 bytes must fit before someLastIndex
				if (someLastIndex - fh < valueByteLength - 1)
					break findLoop;

				fl = 1;

				for (; fl < valueByteLength; ++fl)
				{
					if (someBytes[fp] == someValueBytes[fl])
					{
						++fp;
					}
					else
					{
						// resume the search one past the match start
						fp = fh;
						continue findLoop;
					}
				}
				// fh is one past the matched first byte, so fh - 1 is the start of the match.
				return fh - 1;
			}
			else
			{
				++fp;
			}
		}
		return -1;
	}


	/**
	 * Scans from the end, so the last element that is an instance of someClass wins; null elements
	 * are skipped.
	 */
	public static <T> T find(List<?> someList, Class<T> someClass)
	{
		if (someList == null)
			return null;
		for (int i = someList.size(); i-- > 0;)
		{
			Object obj = someList.get(i);
			if (obj != null && someClass.isAssignableFrom(obj.getClass()))
			{
				return (T)obj;
			}
		}
		return null;
	}

	/**
	 * Unlike the List overload, this scans from the front and returns the first instance.
	 */
	public static Object find(Object[] someArray, Class someClass)
	{
		if (someArray == null)
			return null;
		for (int i = 0; i < someArray.length; i++)
		{
			Object obj = someArray[i];
			if (obj != null && (someClass.isAssignableFrom(obj.getClass())))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * A null someClass copies every element; otherwise only elements whose runtime class is
	 * assignable to someClass are added. A null target or source does nothing.
	 */
	public static void addAll(Collection someToCol, Collection someFromCol, Class someClass)
	{
		if (someToCol == null)
			return;
		if (someFromCol == null)
			return;
		if (someClass == null)
		{
			someToCol.addAll(someFromCol);
			return;
		}

		for(Object obj : someFromCol)
		{
			if (someClass.isAssignableFrom(obj.getClass()))
			{
				someToCol.add(obj);
			}
		}
	}

	/**
	 * Returns the text before the first separator, or the whole string when there is none; "a.b.c"
	 * with '.' gives "a".
	 */
	public static String firstPart(String someStr, char someSeparatorChar)
	{
		if (someStr != null)
		{
			int index = someStr.indexOf(someSeparatorChar);
			if (index != -1)
				return someStr.substring(0, index);
		}
		return someStr;
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right, and returns the same instance
	 * when nothing matches.
	 */
	public static String replace(String someString, String someOldString, String someNewString)
	{
		int indexFound;

		if (someString == null)
		{
			return null;
		}

		indexFound = someString.indexOf(someOldString);
		if (indexFound < 0)
		{
			return someString;
		}
		else
		{
			int pos = 0;
			StringBuffer buffer = new StringBuffer(someString.length() + someNewString.length());
			
			synchronized(buffer)
			{
				do
				{
					buffer.append(someString.substring(pos, indexFound));
					buffer.append(someNewString);
					
					pos = indexFound + someOldString.length();
					indexFound = someString.indexOf(someOldString, pos);
				} while (indexFound >= 0);
				
				if (pos < someString.length())
				{
					buffer.append(someString.substring(pos, someString.length()));
				}
				
				return buffer.toString();
			}
		}
	}
	
	/**
	 * Builds one string that splitStringUsingComma reverses. Backslashes are doubled before commas
	 * are escaped; in the other order, the backslash added before a comma would itself be doubled.
	 * Null becomes a backslash-x token and an empty string a backslash-space token, so {"a,b",
	 * null, ""} gives a\,b,\x,\ .
	 */
	public static String joinStringsUsingComma(String[] someStrings)
	{
		String ret = "";
		
		for (int i = 0; i < someStrings.length; i++ )
		{
			if (i > 0)
			{
				ret += ",";
			}
			String someStr = someStrings[i];
			if (someStr == null)
			{
				someStr = "\\x";
			}
			else
			if (someStr.length() == 0)
			{
				someStr = "\\ ";
			}
			else
			{
				someStr = replace(someStr, "\\", "\\\\");
				someStr = replace(someStr, ",", "\\,");
			}
			ret += someStr;
		}
		return ret;
	}

	/**
	 * Matches one field: runs of characters that are neither backslash nor comma, or a backslash
	 * followed by any character, so an escaped comma stays inside its field.
	 */
	private static final Pattern PATTERN_MATCH_NON_COMMA = Pattern.compile("(?:[^\\\\,]+|\\\\.)+");
	
	/**
	 * Each match is one field. The two special tokens come back as null and an empty string, and
	 * other fields have their escapes undone in the reverse order of joinStringsUsingComma. An
	 * empty field between two commas produces no match, so it is dropped rather than returned as
	 * an empty string.
	 */
	public static List splitStringUsingComma(String someStr)
	{
		Matcher m = PATTERN_MATCH_NON_COMMA.matcher(someStr);
		ArrayList strings = new ArrayList();
		while (m.find())
		{
			String s = m.group();
			if (s.equalsIgnoreCase("\\x"))
			{
				strings.add(null);
			}
			else
			if (s.equalsIgnoreCase("\\ "))
			{
				strings.add("");
			}
			else
			{
				s = replace(s, "\\,", ",");
				s = replace(s, "\\\\", "\\");
				strings.add(s);
			}
		}
		return strings;
	}
	
    /**
     * Orders objects by identity hash so unrelated objects can be sorted or intersected by
     * reference; two distinct objects with equal identity hashes compare as 0.
     */
    public static final Comparator<Object> IDENTITY_COMPARATOR = new Comparator<Object>()
    {
        public int compare(Object o1, Object o2) 
        {
            if (o1 == o2)
                return 0;                
            else
                return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        }
    };    

	
	/**
	 * Writes control characters below 0x20, other than tab, newline and carriage return, as
	 * backslash-x plus hex digits. If the value also holds <, > or &, the whole result is wrapped
	 * in a CDATA section, and each CDATA end sequence inside it is replaced by ESCAPED_CDEND.
	 * Values without those three characters come back unwrapped; null gives an empty string.
	 */
	public static String xmlEscape(String someValue)
	{
		if (someValue == null)
			return "";

		StringBuffer buffer = new StringBuffer(CDSTART.length() + CDEND.length() + someValue.length());
		
		synchronized(buffer)
		{
			boolean escapeCharactersFound = xmlEscapeCharacters(someValue, buffer);
			
			if (!escapeCharactersFound)
			{
				return buffer.toString();
			}
			
			String intermediateBuf = buffer.toString();
			buffer.setLength(0);
			
			int index = intermediateBuf.indexOf(CDEND);
			if (index == -1)
			{
				buffer.append(CDSTART);
				buffer.append(intermediateBuf);
				buffer.append(CDEND);
				return buffer.toString();
			}

			int start = 0;

			buffer.append(CDSTART);
			do
			{
				buffer.append(intermediateBuf.substring(start, index));
				buffer.append(ESCAPED_CDEND);
				start = index + CDEND.length();
				index = intermediateBuf.indexOf(CDEND, start);
			}
			while (index != -1);

			buffer.append(intermediateBuf.substring(start));

			buffer.append(CDEND);
			return buffer.toString();
		}
	}
	
	/**
	 * Returns true only when one of the three markup characters was copied; control-character
	 * escapes alone do not make the caller wrap the value.
	 */
	private static boolean xmlEscapeCharacters(String someValue, StringBuffer someStringBuf)
	{
		boolean escapeCharactersInserted = false;

		for (int i = 0; i < someValue.length(); i++)
		{
			char c = someValue.charAt(i);
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
			{
				someStringBuf.append("\\x");
				someStringBuf.append(Integer.toString(c, 16));
			}
			else
			{
				if (c == '<' || c == '>' || c == '&')
				{
					escapeCharactersInserted = true;
				}
				someStringBuf.append(c);
			}
		}
		
		return escapeCharactersInserted;
	}
	
	/**
	 * Reverses xmlEscape for wrapped values: strips the outer CDATA markers and turns each
	 * ESCAPED_CDEND back into the plain end sequence. Unwrapped strings are returned unchanged, so
	 * control-character escapes are never reversed here. A string that opens a section without
	 * ending in one throws IllegalArgumentException.
	 */
	public static String xmlUnescape(String someString) throws IllegalArgumentException
	{
		if (someString == null || !someString.startsWith(CDSTART))
			return someString;

		if (!someString.endsWith(CDEND))
			throw new IllegalArgumentException(someString);

		someString = someString.substring(CDSTART.length(), someString.length() - CDEND.length());

		int index = someString.indexOf(ESCAPED_CDEND);
		if (index == -1)
			return someString;

		StringBuffer ret = new StringBuffer(someString.length());

		while (index != -1)
		{
			ret.append(someString.substring(0, index)).append(CDEND);

			someString = someString.substring(index + ESCAPED_CDEND.length());

			index = someString.indexOf(ESCAPED_CDEND);
		}
		ret.append(someString);

		return ret.toString();
	}

	private static String CDSTART = "<![CDATA[";

	private static String CDEND = "]]>";

	/**
	 * Closes the open section, writes the end sequence as escaped text and opens a new section, so
	 * an XML parser reading the value gets the original sequence back.
	 */
	private static String ESCAPED_CDEND = CDEND + "]]&gt;" + CDSTART;

	/**
	 * Returns the text between firstTag and the next lastTag. When that text starts with a CDATA
	 * section, a lastTag inside a section must not end it: the loop finds a section end, takes the
	 * next lastTag after it, and accepts it only if no other section starts first; otherwise it
	 * moves into that next section and repeats. The CDATA markup is kept in the result, ready for
	 * xmlUnescape. A missing firstTag gives an empty string.
	 */
	public static String getXMLElement(String xmlString, String firstTag, String lastTag)
	{
		int i = xmlString.indexOf(firstTag);
		if (i == -1)
			return "";

		i = i + firstTag.length();

		String sub = xmlString.substring(i);

		if (!sub.startsWith(CDSTART))
		{
			int lastTagIndex = xmlString.indexOf(lastTag, i);
			if (lastTagIndex == -1)
				throw new IllegalArgumentException(xmlString);
			return xmlString.substring(i, lastTagIndex);
		}


		int lastIndex = -1;
		int searchIndex = i + CDSTART.length();

		int index;

		while (true)
		{
			index = xmlString.indexOf(CDEND, searchIndex);

			if (index == -1)
				throw new IllegalArgumentException(xmlString);

			lastIndex = xmlString.indexOf(lastTag, index);

			if ((lastIndex < xmlString.indexOf(CDSTART, index)) || (xmlString.indexOf(CDSTART, index) == -1))
				break;

			searchIndex = xmlString.indexOf(CDSTART, index) + CDSTART.length();
		}

		return xmlString.substring(i, lastIndex);
	}

	/**
	 * Reads single bytes up to a newline or the end of the stream and widens each byte to one
	 * char, so multi-byte characters are not decoded. The newline is consumed but not returned,
	 * and a carriage return before it is kept.
	 */
	public static String readLine(InputStream input) throws IOException
	{
		StringBuffer readen = new StringBuffer();
		int b;

		while ((b = input.read()) != -1)
		{
			if (b == '\n')
				break;
			readen.append((char) b);
		}
		return readen.toString();
	}

	/**
	 * Reads the file line by line for name=value pairs, splitting at the first equals sign and
	 * trimming both sides; names compare case-insensitively and the first match wins. Lines
	 * without an equals sign, or starting with one, are skipped, and null means no match. The
	 * reader is closed in finally, even after a return.
	 */
	public static String readValue(String filename, String propertyName) throws APIException
	{
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(filename));

			
			for (String line; (line = br.readLine()) != null;)
			{
				int index = line.indexOf('=');
				if (index > 0)
				{
					String key;
					String value;
					key = line.substring(0, index).trim();
					value = line.substring(index + 1).trim();
					if (key.equalsIgnoreCase(propertyName))
					{
						return value;
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			throw new APIException(e, ApplicationMessages.FILE_NOT_FOUND_EX);
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return null;
	}

	/**
	 * Asks a shell to echo the variable and reads one line of output, while the error stream is
	 * drained on its own thread so the child does not stall writing to it. Any exception,
	 * including a missing output line, gives null, and the process is closed in finally.
	 */
	public static String getEnv(String key)
	{
		Process p = null;
		try
		{
			if (GeneralUtil.runningOnWindows())
			{

				String s = "%" + key + "%";
				p = Runtime.getRuntime().exec("cmd /c echo " + s);
				new StreamToStringThread(p.getErrorStream()).start();

				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

				s = stdInput.readLine().trim();
				// an undefined variable is echoed back unexpanded
				if (s.equals("%" + key + "%"))
				{
					return null;
				}
				else
				{
					return s;
				}

			}
			else
			{
				p = Runtime.getRuntime().exec(new String[] { "sh", "-c", "echo $" + key });
				new StreamToStringThread(p.getErrorStream()).start();
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String s = stdInput.readLine();
				// An unset variable expands to nothing, so an empty line is treated as not set.
				if (s.length() == 0)
				{
					return null;
				}
				else
				{
					return s;
				}
			}

		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (p != null)
			{
				closeProcess(p);
			}
		}
	}

	/**
	 * Closes the three pipes before destroying the process; an IOException while closing is
	 * ignored, so destroy still runs.
	 */
	private static void closeProcess(Process p)
	{
		try
		{
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (IOException e)
		{
		}
		p.destroy();
	}

	/**
	 * Returns the whole environment listing printed by the platform command, or null on any
	 * exception. The error stream is drained on a separate thread while standard output is read
	 * here.
	 */
	public static String getFullEnv()
	{
		try
		{
			Process p;
			if (GeneralUtil.runningOnWindows())
			{
				p = Runtime.getRuntime().exec("cmd /c set");
			}
			else
			{
				p = Runtime.getRuntime().exec("env");
			}
			StreamToStringThread stream = new StreamToStringThread(p.getErrorStream());
			stream.start();

			return IOUtil.toString(p.getInputStream());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads a stream fully on its own thread; the reading happens in doRun, and getOutputString
	 * blocks until it finishes. Start the thread before the stream's producer can fill its pipe.
	 */
	public static class StreamToStringThread extends APIThread
	{

		protected InputStream itsInputStream;
		protected String itsOutputString;
		protected boolean itIsDone;

		public StreamToStringThread(InputStream someInputStream)
		{
			super("StreamToString");

			itsInputStream = someInputStream;
		}

		protected Object getMonitor()
		{
			return this;
		}

		@Override
		protected void doRun()
		{
			// The monitor is held for the whole read, so a caller of getOutputString during the
			// read waits to enter; itIsDone and notifyAll release a caller that entered and waited
			// before the read began.
			synchronized (getMonitor())
			{
				itIsDone = false;
				try
				{
					itsOutputString = IOUtil.toString(itsInputStream);
				}
				catch (Throwable t)
				{
					// A failed read stores the throwable's text as the output, so the caller gets
					// a string describing the failure instead of an exception.
					itsOutputString = t.toString();
				}
				itIsDone = true;
				getMonitor().notifyAll();
			}
		}

		/**
		 * Waits at most once when the read has not finished; an interrupt is ignored, and whatever
		 * is stored, possibly null, is returned.
		 */
		public String getOutputString()
		{
			synchronized (getMonitor())
			{
				if (!itIsDone)
				{
					try
					{
						getMonitor().wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
				return itsOutputString;
			}
		}

	}

	public static String nslookup(String someHost)
	{
		StringBuffer sbtemp = new StringBuffer();
		
		synchronized(sbtemp)
		{
			nslookup(sbtemp, someHost);
			return sbtemp.toString();
		}
	}
	
	/**
	 * Appends the command, each non-blank trimmed output line indented by two spaces, then the
	 * error-stream text, and the exit code only when it is not zero. Standard output is read to
	 * the end before waitFor so the child is not blocked writing it. Any failure appends an arrow
	 * and the throwable's message instead.
	 */
	public static void nslookup(StringBuffer aLogBuf, String someHost)
	{

		aLogBuf.append("\nnslookup ").append(someHost);

		try
		{
			String[] argv =
			{
				"nslookup",
				someHost
			};
			
			Process process = Runtime.getRuntime().exec(argv);
			StreamToStringThread errorThread = new StreamToStringThread(process.getErrorStream());
			errorThread.start();
			InputStream inputStream = process.getInputStream();
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			while (line != null)
			{
				line = line.trim();
				if (line.length() > 0)
				{
					aLogBuf.append("\n  ").append(line);
				}
				line = reader.readLine();
			}
			
			int exitCode = process.waitFor();
			aLogBuf.append("\n  ").append(errorThread.getOutputString());
			if (exitCode != 0)
			{
				aLogBuf.append("\n  exit=").append(exitCode);
			}
		}
		catch (Throwable t)
		{
			aLogBuf.append(" ==> ").append(t.getMessage());
		}
	}

	/**
	 * Computes h = 31*h + c over the chars in order and lets int overflow wrap, the same value
	 * String.hashCode returns; "ab" gives 31*97 + 98 = 3105.
	 */
	public static int getHashCode(String s)
	{
		int h = 0;
		char[] chars = s.toCharArray();
		for (int i = 0, nChars = chars.length; i < nChars; ++i)
		{
			h = 31 * h + chars[i];
		}
		return h;
	}

	public static Throwable getExceptionCause(Throwable exception)
	{
		return exception.getCause();
	}

	public static void printStackTrace(Throwable t, PrintStream stream)
	{
		t.printStackTrace(stream);
	}

	/**
	 * Adds context only to unknown-host errors; APIException uses its toString, and anything else
	 * returns its plain message, which may be null.
	 */
	public static String getMessage(Throwable t)
	{

		if (t instanceof UnknownHostException)
		{
			return "Unknown host: " + t.getMessage();
		}
		if (t instanceof APIException)
		{
			return t.toString();
		}

		return t.getMessage();
	}

	/**
	 * Flushes but does not close the PrintWriter, so the caller's Writer stays open.
	 */
	public static void printStackTrace(Throwable t, Writer w)
	{
		PrintWriter pw = new PrintWriter(w);
		t.printStackTrace(pw);
		pw.flush();
	}
	
	public static String stackTraceAsString(Throwable t) 
	{
		StringWriter sw = new StringWriter();
		printStackTrace(t, sw);
		return sw.toString();
	}

	public static void printStackTrace(Throwable t)
	{
		printStackTrace(t, System.err);
	}

	/**
	 * Accepts only null, read as false, or a Boolean; any other type throws
	 * IllegalArgumentException naming the class.
	 */
	public static boolean booleanValue(Object someObj)
	{
		if (someObj == null)
			return false;

		if (someObj instanceof Boolean)
			return ((Boolean) someObj).booleanValue();

		throw new IllegalArgumentException("booleanValue: unsupported type: " + someObj.getClass().getName());
	}

	/**
	 * Only a 32-bit JVM on Windows loads the native library and asks it; other platforms, and an
	 * IOException while loading, give -1.
	 */
	public static int availablePhysicalProcessors() throws APIException
	{
		if (GeneralUtil.runningIn32bitsJVMOnWindows())
		{
			try
			{
				Nativex86DLL.load();

				return _availablePhysicalProcessors();

			}
			catch (IOException e)
			{
				Log.log(ApplicationMessages.EXCEPTION, e);
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	public static native int _availablePhysicalProcessors();

	/**
	 * The count the JVM reports, as opposed to the native physical count above.
	 */
	public static int availableLogicalProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Uses the same platform check as availablePhysicalProcessors, but any Throwable from loading
	 * or from the native call is logged and turned into -1.
	 */
	public static int physicalRam() throws APIException
	{
		if (GeneralUtil.runningIn32bitsJVMOnWindows())
		{
			try
			{
				Nativex86DLL.load();

				return _physicalRam();

			}
			catch (Throwable t)
			{
				Log.log(ApplicationMessages.EXCEPTION, t);
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	public static native int _physicalRam();

	/**
	 * Escapes text for HTML: markup characters become entities, carriage returns are dropped, each
	 * tab becomes four non-breaking spaces each followed by a plain space, and newlines become
	 * <br> or a non-breaking space. Text between HTMLSTART and HTMLEND passes through unescaped. A
	 * non-negative aMaxLength keeps at most aMaxLength - 1 chars and then appends "...". With both
	 * flags set, a word longer than 20 chars gets a new <nobr> group at each multiple of 4 from
	 * 24, each closing the previous group.
	 */
	public static String html(Object someObject, boolean aSetNewLinesAsBreaks, boolean wrapLongWords, int aMaxLength)
	{
		if (someObject == null)
			return "";

		char[] chars = someObject.toString().toCharArray();

		int lastSpace = 0;
		int wordLength = 0;
		boolean inNobr = false;
		boolean inHtmlTag = false;

		StringBuffer buf;
		// Large inputs with a large limit get more room, since entities can grow a single char
		// several times over.
		if (chars.length > 1000 && aMaxLength > 1000)
		{
			buf = new StringBuffer(chars.length * 10);
		}
		else
		{
			buf = new StringBuffer(chars.length * 2);
		}
		int max;
		if (aMaxLength < 0)
		{
			max = chars.length;
		}
		else
		{
			max = Math.min(aMaxLength - 1, chars.length);
		}

		for (int i = 0; i < max; i++)
		{
			// Checked before the verbatim flag so that it ends verbatim mode; it is never written,
			// and outside verbatim mode it is simply dropped.
			if (chars[i] == HTMLEND)
			{
				inHtmlTag = false;
				continue;
			}

			// text between HTMLSTART and HTMLEND is copied without escaping
			if (inHtmlTag)
			{
				buf.append(chars[i]);
				continue;
			}

			// Whitespace ends the current word and closes any open <nobr> before the whitespace
			// itself is written.
			if (aSetNewLinesAsBreaks && wrapLongWords)
			{
				if (Character.isWhitespace(chars[i]))
				{
					if (inNobr)
					{
						buf.append("</nobr>");
						inNobr = false;
					}
					wordLength = 0;
				}
				else
				{
					wordLength++;
				}
			}
			switch (chars[i])
			{
				case '<' :
					buf.append("&lt;");
					break;
				case '>' :
					buf.append("&gt;");
					break;
				case '\'' :
					buf.append("&#39;");
					break;
				case '"' :
					buf.append("&quot;");
					break;
				case '&' :
					buf.append("&amp;");
					break;
				case '\r' :
					break;
				case HTMLSTART :
					inHtmlTag = true;
					break;
				case '\n' :
					if (aSetNewLinesAsBreaks)
					{
						buf.append("<br>");
					}
					else
					{
						buf.append("&nbsp;");
					}
					break;
				case '\t' :
					buf.append("&nbsp; &nbsp; &nbsp; &nbsp; ");
					break;
				// A space right after the last plain space becomes &nbsp;, and the next space is
				// plain again. A run of three spaces turns into " &nbsp; ", so runs keep their
				// width in HTML.
				case ' ' :
					if (i == lastSpace + 1)
					{
						buf.append("&nbsp;");
					}
					else
					{
						lastSpace = i;
						buf.append(" ");
					}
					break;
				default :
					buf.append(chars[i]);
					break;
			}
			if (aSetNewLinesAsBreaks && wrapLongWords)
			{
				if (wordLength > 20 && wordLength % 4 == 0)
				{
					if (inNobr)
					{
						buf.append("</nobr>");
						inNobr = false;
					}
					buf.append("<nobr>");
					inNobr = true;
				}
			}
		}

		if (max < chars.length)
		{
			buf.append("...");
		}
		if (inNobr)
		{
			buf.append("</nobr>");
		}
		return buf.toString();
	}

	public static String getUrlToPath(String aUrl)
	{
		int p = aUrl.indexOf("://");
		if (p == -1)
			return null;
		int q = aUrl.substring(p + 3).indexOf('/');
		if (q == -1)
			return aUrl;
		return aUrl.substring(0, p + q + 3);
	}

	/**
	 * Returns what follows getUrlToPath's prefix: "/a/b" in that example, an empty string when
	 * there is no path, and null when there is no separator.
	 */
	public static String getUrlFromPath(String aUrl)
	{
		String s = getUrlToPath(aUrl);
		if (s == null)
			return null;
		return aUrl.substring(s.length());
	}

	/**
	 * Joins with one slash at the seam: a trailing and a leading slash collapse to one, and a
	 * missing slash is added. Mutates and returns aBase; a null base is replaced by a new builder
	 * only when aUrl is non-empty.
	 */
	public static StringBuilder joinUrlParts(StringBuilder aBase, String aUrl)
	{
		if (aBase == null || aBase.length() == 0)
		{
			if (aUrl == null || aUrl.length() == 0)
				return aBase;
			if (aBase == null)
				aBase = new StringBuilder();
			aBase.append(aUrl);
			return aBase;
		}
		else if (aUrl == null || aUrl.length() == 0)
			return aBase;
		char a = aBase.charAt(aBase.length() - 1);
		if (a == '/' && aUrl.startsWith("/"))
			aBase.append(aUrl.substring(1));
		else if (a == '/' || aUrl.startsWith("/"))
			aBase.append(aUrl);
		else
			aBase.append('/').append(aUrl);
		return aBase;
	}

	/**
	 * Follows the same seam rule while building a new String: "a/" with "/b" and "a" with "b" both
	 * give "a/b". A blank side returns the other argument unchanged.
	 */
	public static String joinUrlParts(String aBase, String aUrl)
	{
		if (aBase == null || aBase.length() == 0)
			return aUrl;
		else if (aUrl == null || aUrl.length() == 0)
			return aBase;
		if (aBase.charAt(aBase.length() - 1) == '/')
		{
			if (aUrl.charAt(0) == '/')
				return aBase + aUrl.substring(1);
			return aBase + aUrl;
		}
		else if (aUrl.charAt(0) == '/')
			return aBase + aUrl;
		return aBase + '/' + aUrl;
	}

	/**
	 * Inserts a carriage return before each newline that lacks one and leaves existing pairs
	 * alone; "a\nb\r\nc" becomes "a\r\nb\r\nc".
	 */
	public static String toDos(String str)
	{
		if (str == null)
		{
			return null;
		}
		char[] chars = str.toString().toCharArray();

		StringBuffer result = new StringBuffer(chars.length * 2);

		
		synchronized(result)
		{
			int len = chars.length;
	
			for (int i = 0; i < len; i++)
			{
				if (chars[i] == '\n' && (i == 0 || chars[i - 1] != '\r'))
				{
					result.append("\r");
				}
				result.append(chars[i]);
			}
	
			return result.toString();
		}
	}

	/**
	 * Stores the message as a request attribute before sendError so an error page can read it.
	 */
	@Deprecated
	public static void sendHttpError(HttpServletRequest aRequest, HttpServletResponse aResponse, int aStatus, String aMsg)
	throws IOException
	{
		aRequest.setAttribute(REQUEST_ATTRIBUTE_NAME_ERROR_MSG, aMsg);
		aResponse.sendError(aStatus, aMsg);
	}
	
	public static final String REQUEST_ATTRIBUTE_NAME_ERROR_MSG = "com.ixderio.error.message";

	/**
	 * Uses formatText with someParams when they are given, otherwise the plain text, then stores
	 * and sends it like the other message overload.
	 */
	public static void sendHttpError(HttpServletRequest aRequest, HttpServletResponse aResponse, int aStatus, Message aMessage, Object [] someParams) 
	throws IOException
	{		
		String msg = (someParams == null) ? aMessage.text() : aMessage.formatText(someParams);

		{
			
			aRequest.setAttribute(REQUEST_ATTRIBUTE_NAME_ERROR_MSG, msg);
			aResponse.sendError(aStatus, msg);		
		
		}
		
	}
	
	/**
	 * Stores the throwable under the servlet error-exception attribute name, then sends the status
	 * without a message.
	 */
	public static void sendHttpError(HttpServletRequest aRequest, HttpServletResponse aResponse, int aStatus, Throwable aT) 
	throws IOException
	{		
		aRequest.setAttribute( "javax.servlet.error.exception", aT);
		aResponse.sendError(aStatus);
	}
	
	/**
	 * Prints headers, session details, session attributes and cookies to the writer, then flushes.
	 * getSession() creates a session when the request has none, so calling this can start one.
	 */
	public static void printHttpHeadersAndSession(HttpServletRequest someRequest, PrintWriter aPrintWriter)
	{

		aPrintWriter.println("HTTP HEADERS");
		aPrintWriter.println("=================================================================");
		for (final Enumeration headerNames = someRequest.getHeaderNames(); headerNames.hasMoreElements();)
		{
			final String headerName = (String) headerNames.nextElement();
			final String headerValue = someRequest.getHeader(headerName);

			aPrintWriter.print(headerName);
			aPrintWriter.print('=');
			aPrintWriter.println(headerValue);
		}
		
		aPrintWriter.println();
		
		final HttpSession session = someRequest.getSession();
		aPrintWriter.println("HTTP SESSION INFORMATION");
		aPrintWriter.println("=================================================================");
		aPrintWriter.println("  the session id is: " + session.getId());
		aPrintWriter.println("  is session new? " + session.isNew());
		aPrintWriter.println("  is session from cookie? " + someRequest.isRequestedSessionIdFromCookie());
		aPrintWriter.println("  is session from url? " + someRequest.isRequestedSessionIdFromURL());
		aPrintWriter.println("  the request session id is: " + someRequest.getRequestedSessionId());

		for (final Enumeration sessionNames = session.getAttributeNames(); sessionNames.hasMoreElements();)
		{
			final String sessionName = (String) sessionNames.nextElement();
			aPrintWriter.println(" Session [" + sessionName + "] --> [" + session.getAttribute(sessionName) + "]");
		}

		final Cookie[] cookies = someRequest.getCookies();
		// getCookies() returns null when the request carries no cookies
		if (cookies != null)
		{
			for (int i=0; i<cookies.length; i++)
			{
				aPrintWriter.println(" Cookie [" + cookies[i].getName() + "] --> [" + cookies[i].getValue() + "]");
			}
		}
		
		aPrintWriter.flush();
	}

	/**
	 * Looks up the class by name, so there is no compile-time dependency on it; a missing class
	 * gives null silently, and any other failure is logged before returning null.
	 */
	private static Method getRequestThreadDumpMethod()
	{
		try
		{
			Class wmClass = Class.forName("org.tanukisoftware.wrapper.WrapperManager");
			return wmClass.getMethod("requestThreadDump", (Class[]) null);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (Throwable t)
		{
			Log.log(ApplicationMessages.EXCEPTION, t);
			return null;
		}
	}

	public static boolean canDoThreadDump()
	{
		return itsThreadDumpMethod != null;
	}

	/**
	 * Invokes the static method with no arguments; does nothing when it was not found, and logs
	 * rather than throws any failure.
	 */
	public static void generateThreadDump()
	{
		if (itsThreadDumpMethod == null)
			return;
		try
		{
			itsThreadDumpMethod.invoke(null, (Object[]) null);
		}
		catch (Throwable t)
		{
			Log.log(ApplicationMessages.EXCEPTION, t);
		}
	}
}
