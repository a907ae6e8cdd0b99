package com.ixderio.config.encode;

import com.ixderio.APIException;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.EncryptedString;
import com.ixderio.io.ChunkStringWriter;
import com.ixderio.util.Shared;
import com.ixderio.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Used to encode objects.
 *
 */
public class Encoder extends EncodingConstants
{
	// *** fields **************************************************************

	// map of classes to type ids
	private HashMap<Class<?>, TypeInfo> itsTypes = new HashMap<Class<?>, TypeInfo>();

	// the resulting encoded string
	private Writer itsWriter;

	// next type id
	private int itsNext;

	// map of objects to ids
	private IdentityHashMap<Object, Long> itsObjects = new IdentityHashMap<Object, Long>();

	// next object id
	private int itsNextObj;

	// true if trying to detect key references
	private boolean itDetectsRefs = true;

	// true if clearing arrays
	private boolean itClearsArrays = false;

	// true to not actually write BaseDatas (references only)
	private boolean itReferenceBaseDatas = false;


	// *** internal classes ****************************************************

	// type info
	static class TypeInfo
	{
		// id
		long itsID;

		// field (for non-fundamental)
		Field[] itsFields;

		// construct
		TypeInfo(
			long	id
			, Field[]	fields
		)
		{
			itsID = id;
			itsFields = fields;
		}

	} // end of class TypeInfo


	public boolean getDetectRefs() { return itDetectsRefs; }
	public void setDetectRefs(boolean v) { itDetectsRefs = v; }

	public boolean getClearsArrays() { return itClearsArrays; }
	public void setClearsArrays(boolean v)
	{
		itClearsArrays = v;
		// Turning clearing on also turns reference detection off; turning clearing off again does
		// not turn it back on.
		if (itClearsArrays)
			itDetectsRefs = false;
	}

	public void setReferenceBaseDatas(boolean v) { itReferenceBaseDatas = v; }
	public boolean getReferenceBaseDatas() { return itReferenceBaseDatas; }


	// *** construction ********************************************************

	public Encoder(
		Writer writer
	)
		throws IOException
	{
		itsNextObj = 1;
		// Ids 1 to 25 are fixed: 1 to 21 are the built-in types and 22 to 25 mark array, list, map
		// and back-reference, so new classes start at 26.
		itsNext = 0x1a; // first id after the built-in type ids

		// use specified writer (user can set what writer to use)
		itsWriter = writer;

		// bool
		itsTypes.put(boolean.class, new TypeInfo(2L, null));

		// numbers
		itsTypes.put(char.class, new TypeInfo(3L, null));
		itsTypes.put(byte.class, new TypeInfo(4L, null));
		itsTypes.put(short.class, new TypeInfo(5L, null));
		itsTypes.put(int.class, new TypeInfo(6L, null));
		itsTypes.put(long.class, new TypeInfo(7L, null));
		itsTypes.put(float.class, new TypeInfo(8L, null));
		itsTypes.put(double.class, new TypeInfo(9L, null));


		// defaultos
		itsTypes.put(String.class, new TypeInfo(18L, null));
		itsTypes.put(EncryptedString.class, new TypeInfo(19L, null));
		itsTypes.put(Date.class, new TypeInfo(20L, null));
		itsTypes.put(Calendar.class, new TypeInfo(21L, null));
		// Both calendar classes share id 21; the content is the time zone id and the millisecond
		// time.
		itsTypes.put(GregorianCalendar.class, new TypeInfo(21L, null));

		// wrappers
		itsTypes.put(Boolean.class, new TypeInfo(10L, null));
		itsTypes.put(Character.class, new TypeInfo(11L, null));
		itsTypes.put(Byte.class, new TypeInfo(12L, null));
		itsTypes.put(Short.class, new TypeInfo(13L, null));
		itsTypes.put(Integer.class, new TypeInfo(14L, null));
		itsTypes.put(Long.class, new TypeInfo(15L, null));
		itsTypes.put(Float.class, new TypeInfo(16L, null));
		itsTypes.put(Double.class, new TypeInfo(17L, null));

		// object
		itsTypes.put(Object.class, new TypeInfo(1L, null));

		// write current version
		writeString(ProductInfo.getLogicalProductVersion());
	}


	public Encoder(
		int bufSize
	)
		throws IOException
	{
		// The result is then read through toString, which returns this writer's text.
		this(new ChunkStringWriter(bufSize));
	}

	public Writer getWriter()
	{
		return itsWriter;
	}

	@Override
	public String toString()
	{
		return itsWriter.toString();
	}


	// *** writing primitives ***************************************************

	public void writeLong(
		long	v
	)
		throws IOException
	{
		if (v == 0)
		{
			itsWriter.write(ZERO_INT);
		}
		else
		{
			// sign bit, then the low 3 bits; further 5-bit groups follow with the continuation bit set
			int i;
			if (v < 0)
			{
				i = 0x08;
				v = (-v);
			}
			else
			{
				i = 0x00;
			}

			i |= (int)(v & 7L);
			v >>= 3;
			while (v > 0)
			{
				itsWriter.write(CHAR_MAP[0x20 | i]);
				i = (int)(v & 0x1fL);
				v >>= 5;
			}
			itsWriter.write(CHAR_MAP[i]);
		}
	}

	void writeFloat(
		float f
	)
		throws IOException
	{
		// The float bits are sign-extended to a long, so floats with the sign bit set are written
		// as negative numbers.
		writeLong(Float.floatToIntBits(f));
	}

	void writeDouble(
		double d
	)
		throws IOException
	{
		writeLong(Double.doubleToLongBits(d));
	}

	void writeBoolean(
		boolean b
	)
		throws IOException
	{
		if (b)
			writeLong(1);
		else
			writeLong(0);
	}
	void writeByte(
		byte v
	)
		throws IOException
	{
		writeLong(v);
	}
	void writeShort(
		short v
	)
		throws IOException
	{
		writeLong(v);
	}
	void writeInt(
		int v
	)
		throws IOException
	{
		writeLong(v);
	}

	public void writeChar(
		char v
	)
		throws IOException
	{
		itsWriter.write(v);
	}


	// *** writing string *******************************************************

	public void writeString(
		String v
	)
		throws IOException
	{
		if (v == null)
		{
			writeNull();
		}
		else
		{
			// The tilde is doubled before newlines and returns become ~n and ~r, so those escapes
			// are not doubled again. The length written is that of the escaped text, so "a\nb" is
			// written with length 4.
			v = Util.replace(v, "~", "~~");
			v = Util.replace(v, "\n", "~n");
			v = Util.replace(v, "\r", "~r");
			writeLong(v.length());
			itsWriter.write(v);
		}
	}


	// *** writing other primitives *********************************************

	private void writeNull()
		throws IOException
	{
		itsWriter.write(CHAR_MAP[16]);
	}

	private boolean isArray(
		Class<?> c
	)
	{
		return (c.isArray() || List.class.isAssignableFrom(c));
	}

	public boolean isFundamental(
		Class<?> c
	)
	{
		return (c.isPrimitive()
			|| c == Boolean.class
			|| c == Character.class
			|| c == Byte.class
			|| c == Short.class
			|| c == Integer.class
			|| c == Long.class
			|| c == Float.class
			|| c == Double.class
			|| c == String.class
			|| c == EncryptedString.class
			|| c == Date.class
			|| Calendar.class.isAssignableFrom(c)
		);
	}

	/**
	 * Writes the specified class into the type table, if it isn't already there.
	 */
	private TypeInfo writeType(
		Class<?> c
		, boolean isTopLevel
	)
		throws APIException, IOException
	{
		// see if array (can't be encoded)
		if (c.isArray())
		{
			writeLong(22L);
			writeType(c.getComponentType(), false);
			return null;
		}

		// see if list (can't be encoded)
		if (List.class.isAssignableFrom(c))
		{
			writeLong(23L);
			if (TypedVector.class.isAssignableFrom(c))
			{
				writeType(com.ixderio.config.Util.getVecType(c), false);
			}
			else
			{
				// Element type 1 is Object, so each element then carries its own type.
				writeLong(1L);
			}
			return null;
		}

		// see if map (can't be encoded)
		if (Map.class.isAssignableFrom(c))
		{
			writeLong(24L);
			writeLong(1L);
			return null;
		}

		// see if already encoded
		TypeInfo info = itsTypes.get(c);
		if (info != null)
		{
			// ID is just the value
			writeLong(info.itsID);
			return info;
		}

		// we encode
		if (com.ixderio.config.Util.isEnumClass(c))
		{
			// create new info with just value method
			info = new TypeInfo(
				itsNext++
				, new Field[] { com.ixderio.config.Util.getField(c, "itsValue") }
			);
		}
		else
		{
			// create new info
			info = new TypeInfo(
				itsNext++
				, com.ixderio.config.Util.getAllFields(c, true, true, true)
			);
		}

		// put into types map
		itsTypes.put(c, info);

		// indicate creating next type
		writeLong(-info.itsID);

		// write class name
		writeString(c.getName());

		// then number of fields
		writeLong(info.itsFields.length);

		// then for each
		for (int i = 0; i < info.itsFields.length; i++)
		{
			// get field
			Field f = info.itsFields[i];

			// write its name
			writeString(f.getName());

			// write its type
			writeType(f.getType(), false);
		}

		return info;
	}


	private void writeObjectContent(
		Class<?> c
		, Object value
	)
		throws APIException, IOException
	{
		if (value == null)
		{
			writeNull();
		}
		else
		{
			// see if primitive
			if (c == Boolean.class)
				writeBoolean(((Boolean)value).booleanValue());

			// integers
			else if (c == Character.class)
				writeLong(((Character)value).charValue());
			else if (c == Byte.class)
				writeLong(((Byte)value).byteValue());
			else if (c == Short.class)
				writeLong(((Short)value).shortValue());
			else if (c == Integer.class)
				writeLong(((Integer)value).intValue());
			else if (c == Long.class)
				writeLong(((Long)value).longValue());

			// floats
			else if (c == Float.class)
				writeFloat(((Float)value).floatValue());
			else if (c == Double.class)
				writeDouble(((Double)value).doubleValue());

			// other defaultos
			else if (c == String.class)
				writeString((String)value);
			else if (c == EncryptedString.class)
				writeString(((EncryptedString)value).getValue());
			else if (c == Date.class)
			{
				// Dates are written as milliseconds since the epoch.
				writeLong(((Date)value).getTime());
			}
			else if (Calendar.class.isAssignableFrom(c))
			{
				Calendar cal = (Calendar)value;
				writeString(cal.getTimeZone().getID());
				writeLong(cal.getTimeInMillis());
			}
			else if (c.isArray())
			{
				writeArray(c, value);
			}
			else if (List.class.isAssignableFrom(c))
			{
				// write actual type
				writeString(value.getClass().getName());

				// get element type
				Class vt = Object.class;
				if (Vector.class.isAssignableFrom(c))
				{
					vt = com.ixderio.config.Util.getVecType(c);
				}
				List vec = (List)value;

				// write count
				writeLong(vec.size());

				// then for each
				for (int i = 0; i < vec.size(); i++)
				{
					// get element
					writeObjectContent(vt, vec.get(i));

					// clear if asked
					if (itClearsArrays)
						vec.set(i, null);
				}
			}
			else if (Map.class.isAssignableFrom(c))
			{
				// write actual type
				writeString(value.getClass().getName());

				// cast map
				Map m = (Map)value;

				// write count
				writeInt(m.size());

				// then each
				if (m.size() > 0)
				{
					for (Map.Entry ent : (Set<Map.Entry>)m.entrySet())
					{
						// Keys and values go through writeObject, so each carries its own type,
						// and map keys can become back-references.
						writeObject(ent.getKey());
						writeObject(ent.getValue());
					}
				}
			}

			// not primitive, write as an object
			else
			{
				writeObject(value);
			}
		}
	}


	private void writeArray(
		Class<?> c
		, Object array
	)
		throws APIException, IOException
	{
		// get element type
		Class componentType = c.getComponentType();

		// write count
		int len = Array.getLength(array);
		// The element count comes first, even for an empty array.
		writeLong(len);

		// if byte, short, int, long
		if (componentType == byte.class
		|| componentType == short.class
		|| componentType == int.class
		|| componentType == long.class
		)
		{
			for (int i = 0; i < len; i++)
			{
				// The four integer element kinds share one loop because getLong widens byte, short
				// and int.
				writeLong(Array.getLong(array, i));
			}
		}
		else if (componentType == boolean.class)
		{
			for (int i = 0; i < len; i++)
			{
				writeBoolean(Array.getBoolean(array, i));
			}
		}
		else if (componentType == char.class)
		{
			for (int i = 0; i < len; i++)
			{
				writeChar(Array.getChar(array, i));
			}
		}
		else if (componentType == float.class)
		{
			for (int i = 0; i < len; i++)
			{
				writeFloat(Array.getFloat(array, i));
			}
		}
		else if (componentType == double.class)
		{
			for (int i = 0; i < len; i++)
			{
				writeDouble(Array.getDouble(array, i));
			}
		}
		else
		{
			// then for each
			for (int i = 0; i < len; i++)
			{
				// write
				writeObjectContent(componentType, Array.get(array, i));

				// clear?
				if (itClearsArrays)
					Array.set(array, i, null);
			}
		}
	}


	// write object
	public void writeObject(
		Object obj
	)
		throws APIException, IOException
	{
		// see if null
		if (obj == null)
		{
			writeNull();
			return;
		}

		// get class of object
		Class<?> c = obj.getClass();

		// see if object (instead of fundamentos
		boolean fObj = !isArray(c) && !isFundamental(c) && !Map.class.isAssignableFrom(c);
		long id = 0;

		// if detecting refs, we need to add to object map
		if (itDetectsRefs && fObj)
		{
			// see if already added
			Long id2 = itsObjects.get(obj);
			if (id2 != null)
			{
				// write reference indicator
				writeLong(25L);

				// write id
				writeLong(id2.longValue());
				return;
			}

			// add to objects (else already done)
			id2 = new Long(itsNextObj++);
			itsObjects.put(obj, id2);
			id = id2.longValue();
		}

		// ensure has type id
		TypeInfo info = writeType(c, false);

		// see if primitiveesque
		if (!fObj)
		{
			// write content only
			writeObjectContent(c, obj);
			return;
		}

		// write object id
		writeLong(id);

		// if basedata, write separate data values
		if (BaseData.class.isAssignableFrom(c))
		{
			// cast
			BaseData data = (BaseData)obj;

			// if not writing basedatas, then just use references
			if (itReferenceBaseDatas && data.getKeyID() != null)
			{
				writeBoolean(true); // just key
				writeString(data.getKeyID());

				// write whether or not matches session config
				writeBoolean(data._getConfigMgr() == Shared.runtimeConfigMgr());
				return;
			}
			else
			{
				// full encoding
				writeBoolean(false);
			}
		}

		// then for each field
		for (int i = 0; i < info.itsFields.length; i++)
		{
			// get field
			Field f = info.itsFields[i];

			// get type
			Class<?> t = f.getType();

			// what type?
			try
			{
				// Byte, short and int widen to long through getLong, so all four integer kinds
				// share one encoding.
				if (t == byte.class
				|| t == short.class
				|| t == int.class
				|| t == long.class
				)
				{
					writeLong(f.getLong(obj));
				}
				else if (t == boolean.class)
				{
					writeBoolean(f.getBoolean(obj));
				}
				else if (t == char.class)
				{
					writeChar(f.getChar(obj));
				}
				else if (t == float.class)
				{
					writeFloat(f.getFloat(obj));
				}
				else if (t == double.class)
				{
					writeDouble(f.getDouble(obj));
				}
				else
				{
					writeObjectContent(t, f.get(obj));
				}
			}
			catch (IllegalAccessException ex)
			{
				// Reflection access failures are rethrown as APIException so callers need only the
				// declared exceptions.
				throw new APIException(ex, ApplicationMessages.ILLEGAL_ACCESS_EX);
			}
		}
	}


	// *** test  ****************************************************************

	static public class Test1
	{
		public byte field_byte;
		public short field_short;
		public int field_int;
		public long field_long;
		public float field_float;
		public double field_double;
		public char field_char;

		public Byte field_Byte;
		public Short field_Short;
		public Integer field_Integer;
		public Long field_Long;
		public Float field_Float;
		public Double field_Double;
		public Character field_Character;

		public String field_String;

		// every field by name, so a decoded copy prints as the original does
		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder("Test1");
			try
			{
				for (Field f : Test1.class.getFields())
					b.append(' ').append(f.getName()).append('=').append(f.get(this));
			}
			catch (IllegalAccessException ex)
			{
				b.append(ex);
			}
			return b.toString();
		}
	}


	public static void main(
		String[] args
	)
	{
		try
		{
			test(new Test1());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(1);
		}
	}

	public static void test(
		Object o
	)
		throws Exception
	{
		// encode
		Encoder e = new Encoder(256);
		e.writeObject(o);

		// decode
		Decoder d = new Decoder(new StringReader(e.toString()));
		Object v = d.readObject();
		System.out.println(v);
	}
}
