package com.ixderio.config.encode;

import com.ixderio.BaseUtil;
import com.ixderio.Enum;
import com.ixderio.config.BaseData;
import com.ixderio.config.EncryptedString;
import com.ixderio.config.IConfigMgr;
import com.ixderio.util.Shared;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Used to decode objects written by the <code>Encoder</code>; the exact reverse of it.
 *
 */
public class Decoder extends EncodingConstants
{
	// *** fields **************************************************************

	// 6-bit value of each digit of the alphabet, by character
	private static final int[] DIGITS = new int[128];
	static
	{
		java.util.Arrays.fill(DIGITS, -1);
		for (int i = 0; i < CHAR_MAP.length; i++)
			DIGITS[CHAR_MAP[i]] = i;
	}

	// map of type ids to types
	private HashMap<Long, TypeInfo> itsTypes = new HashMap<Long, TypeInfo>();

	// the encoded text
	private PushbackReader itsReader;

	// map of object ids to objects
	private HashMap<Long, Object> itsObjects = new HashMap<Long, Object>();


	// *** internal classes ****************************************************

	// type info
	static class TypeInfo
	{
		// id (22, 23 and 24 for arrays, lists and maps)
		long itsID;

		// class
		Class<?> itsClass;

		// fields (for non-fundamental; null where the class no longer has the field)
		Field[] itsFields;

		// field types (for non-fundamental)
		TypeInfo[] itsFieldTypes;

		// element type (for arrays and lists)
		TypeInfo itsElement;

		// construct
		TypeInfo(
			long	id
			, Class<?>	c
		)
		{
			itsID = id;
			itsClass = c;
		}

	} // end of class TypeInfo


	// *** construction ********************************************************

	public Decoder(
		Reader reader
	)
		throws IOException
	{
		itsReader = new PushbackReader(reader, 1);

		// the fixed ids, as the Encoder gives them
		Class<?>[] fixed = {
			Object.class, boolean.class, char.class, byte.class, short.class, int.class, long.class
			, float.class, double.class, Boolean.class, Character.class, Byte.class, Short.class
			, Integer.class, Long.class, Float.class, Double.class, String.class
			, EncryptedString.class, Date.class, GregorianCalendar.class
		};
		for (int i = 0; i < fixed.length; i++)
		{
			itsTypes.put(Long.valueOf(i + 1), new TypeInfo(i + 1, fixed[i]));
		}

		// skip the version the Encoder writes first
		readString();
	}


	// *** reading primitives ***************************************************

	private char readChar()
		throws IOException
	{
		int c = itsReader.read();
		if (c < 0)
			throw new EOFException();
		return (char)c;
	}

	// reads one digit of a number
	private int readDigit()
		throws IOException
	{
		char c = readChar();
		int v = (c < DIGITS.length) ? DIGITS[c] : -1;
		if (v < 0)
			throw new IOException("Invalid encoded digit '" + c + "'");
		return v;
	}

	// true (and consumed) if null comes next
	private boolean readNull()
		throws IOException
	{
		char c = readChar();
		if (c == CHAR_MAP[16])
			return true;
		itsReader.unread(c);
		return false;
	}

	long readLong()
		throws IOException
	{
		// sign bit and the low 3 bits, then 5-bit groups while the continuation bit is set
		int i = readDigit();
		boolean negative = (i & 0x08) != 0;
		long v = i & 7;
		int shift = 3;
		while ((i & 0x20) != 0)
		{
			i = readDigit();
			v |= ((long)(i & 0x1f)) << shift;
			shift += 5;
		}

		// the Encoder writes Long.MIN_VALUE as a negative zero
		if (negative)
			return (v == 0) ? Long.MIN_VALUE : -v;
		return v;
	}

	String readString()
		throws IOException
	{
		if (readNull())
			return null;

		// the length is that of the escaped text
		int len = (int)readLong();
		StringBuilder b = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char c = readChar();
			if (c == '~' && i + 1 < len)
			{
				c = readChar();
				i++;
				if (c == 'n')
					c = '\n';
				else if (c == 'r')
					c = '\r';
			}
			b.append(c);
		}
		return b.toString();
	}

	// reads a value written by the Encoder's field and array loops for the primitive type id
	private Object readPrimitive(
		long id
	)
		throws IOException
	{
		switch ((int)id)
		{
			case 2: return Boolean.valueOf(readLong() != 0);
			case 3: return Character.valueOf(readChar());
			case 4: return Byte.valueOf((byte)readLong());
			case 5: return Short.valueOf((short)readLong());
			case 6: return Integer.valueOf((int)readLong());
			case 7: return Long.valueOf(readLong());
			case 8: return Float.valueOf(Float.intBitsToFloat((int)readLong()));
			default: return Double.valueOf(Double.longBitsToDouble(readLong()));
		}
	}


	// *** reading types ********************************************************

	private TypeInfo readType()
		throws Exception
	{
		return readType(readLong());
	}

	private TypeInfo readType(
		long id
	)
		throws Exception
	{
		// array
		if (id == 22L)
		{
			TypeInfo info = new TypeInfo(id, null);
			info.itsElement = readType();
			info.itsClass = Array.newInstance(info.itsElement.itsClass, 0).getClass();
			return info;
		}

		// list
		if (id == 23L)
		{
			TypeInfo info = new TypeInfo(id, List.class);
			info.itsElement = readType();
			return info;
		}

		// map (key and value types are always Object)
		if (id == 24L)
		{
			readType();
			return new TypeInfo(id, Map.class);
		}

		// see if already defined
		if (id > 0)
		{
			TypeInfo info = itsTypes.get(Long.valueOf(id));
			if (info == null)
				throw new IOException("Unknown encoded type id " + id);
			return info;
		}

		// new type: class name, then each field's name and type
		id = -id;
		Class<?> c = com.ixderio.config.Util.classForName(readString(), true);
		TypeInfo info = new TypeInfo(id, c);
		itsTypes.put(Long.valueOf(id), info);

		Field[] fields = com.ixderio.config.Util.isEnumClass(c)
			? new Field[] { com.ixderio.config.Util.getField(c, "itsValue") }
			: com.ixderio.config.Util.getAllFields(c, true, true, true);
		int n = (int)readLong();
		info.itsFields = new Field[n];
		info.itsFieldTypes = new TypeInfo[n];
		for (int i = 0; i < n; i++)
		{
			String name = readString();
			info.itsFieldTypes[i] = readType();

			// same place as the Encoder's, else by name
			if (i < fields.length && fields[i].getName().equals(name))
			{
				info.itsFields[i] = fields[i];
			}
			else
			{
				for (int j = 0; j < fields.length && info.itsFields[i] == null; j++)
				{
					if (fields[j].getName().equals(name))
						info.itsFields[i] = fields[j];
				}
			}
		}
		return info;
	}


	// *** reading objects ******************************************************

	// reads what the Encoder's writeObjectContent writes for the declared type
	private Object readObjectContent(
		TypeInfo t
	)
		throws Exception
	{
		if (readNull())
			return null;

		int id = (int)t.itsID;
		if (id == 11)
			return Character.valueOf((char)readLong());
		if (id >= 10 && id <= 17)
			return readPrimitive(id - 8);

		switch (id)
		{
			case 18:
				return readString();
			case 19:
			{
				// the value is kept as written (encrypted)
				EncryptedString s = new EncryptedString();
				com.ixderio.config.Util.getField(EncryptedString.class, "itsValue").set(s, readString());
				return s;
			}
			case 20:
				return new Date(readLong());
			case 21:
			{
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(readString()));
				cal.setTimeInMillis(readLong());
				return cal;
			}
			case 22:
				return readArray(t);
			case 23:
			{
				List list = (List)BaseUtil.newInstance(readString());
				int n = (int)readLong();
				for (int i = 0; i < n; i++)
					list.add(readObjectContent(t.itsElement));
				return list;
			}
			case 24:
			{
				Map map = (Map)BaseUtil.newInstance(readString());
				int n = (int)readLong();
				for (int i = 0; i < n; i++)
				{
					Object key = readObject();
					map.put(key, readObject());
				}
				return map;
			}
			default:
				// written as an object, with its own type
				return readObject();
		}
	}


	private Object readArray(
		TypeInfo t
	)
		throws Exception
	{
		int len = (int)readLong();
		TypeInfo et = t.itsElement;
		Object array = Array.newInstance(et.itsClass, len);
		for (int i = 0; i < len; i++)
		{
			if (et.itsClass.isPrimitive())
				Array.set(array, i, readPrimitive(et.itsID));
			else
				Array.set(array, i, readObjectContent(et));
		}
		return array;
	}


	// read object
	public Object readObject()
		throws Exception
	{
		// see if null
		if (readNull())
			return null;

		// see if back reference
		long tid = readLong();
		if (tid == 25L)
			return itsObjects.get(Long.valueOf(readLong()));

		// fundamentals, arrays, lists and maps are content only
		TypeInfo info = readType(tid);
		if (info.itsFields == null)
			return readObjectContent(info);

		// object id (0 when the Encoder does not detect references)
		Long id = Long.valueOf(readLong());

		// enums are their registered instance
		if (com.ixderio.config.Util.isEnumClass(info.itsClass))
		{
			Object value = Enum.fromStringForceInit(info.itsClass, (String)readObjectContent(info.itsFieldTypes[0]));
			itsObjects.put(id, value);
			return value;
		}

		Object obj = BaseUtil.newInstance(info.itsClass);
		itsObjects.put(id, obj);

		// basedata written as a reference only
		if (obj instanceof BaseData && readLong() != 0)
		{
			String key = readString();
			IConfigMgr cfg = Shared.runtimeConfigMgr();
			if (readLong() != 0 && cfg != null)
			{
				obj = cfg.get(key);
			}
			else
			{
				((BaseData)obj).setKeyID(key);
				((BaseData)obj)._setIsLeaf(true);
			}
			itsObjects.put(id, obj);
			return obj;
		}

		// then for each field
		for (int i = 0; i < info.itsFields.length; i++)
		{
			TypeInfo ft = info.itsFieldTypes[i];
			Object value = (ft.itsClass.isPrimitive())
				? readPrimitive(ft.itsID)
				: readObjectContent(ft);

			// fields the class no longer has are skipped
			if (info.itsFields[i] != null)
				info.itsFields[i].set(obj, value);
		}
		return obj;
	}
}
