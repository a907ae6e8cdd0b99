package com.ixderio;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for string-valued enums. Each instance registers itself in a per-class table at
 * construction, and lookups and deserialization read that table.
 */
public class Enum
	implements IEnum, Comparable<Object>
{
	/**
	 * Maps a class to its value-to-instance map. A later instance with the same value replaces the
	 * earlier one.
	 */
	private static Map<Class<?>, Map<String, Enum>> 			itsTable = new HashMap<>();

	private String												itsValue;

	/**
	 * @see IEnum
	 */
	@SuppressWarnings("deprecation")
	protected Object			readResolve() throws ObjectStreamException
								{
									// Swaps a deserialized copy for the registered instance so
									// identity equality holds across serialization. Falls back to
									// this when the value is unknown.
									Class<?> aClass = getClass();

									//Look for a static singleton with the proper value, if is there return it, otherwise return 'this', should not happen though
									Object aRet = GetMap(aClass).get(itsValue);
									if(aRet != null) return aRet;
									else return this;
								}

	/**
	 * @see IEnum
	 */
	@SuppressWarnings("deprecation")
	protected Object			writeReplace() throws ObjectStreamException
								{
									// Serializes only class and value, which is all readResolve
									// needs to find the instance.
									SerializedEnum aSerializedApiEnum = new SerializedEnum();

									aSerializedApiEnum.itsClass = getClass();
									aSerializedApiEnum.itsValue = itsValue;

									return aSerializedApiEnum;
								}

	private static synchronized Map<String, Enum> GetAndCreateMap(Class<?> aClass)
								{
									Map<String, Enum> aMap = itsTable.get(aClass);
									if(aMap == null)
									{
										aMap = new HashMap<String, Enum>();
										itsTable.put(aClass, aMap);
									}
									return aMap;
								}

	private static synchronized Map<String, Enum>		GetMap(Class<?> aClass)
								{ return itsTable.get(aClass); }

	protected					Enum(String aValue)
								{
									itsValue = aValue;
									// Registers under getClass(), the concrete subclass, so each
									// subclass has its own value space.
									GetAndCreateMap(getClass()).put(itsValue, this);
								}


	public String				getValue() { return itsValue; }
	public String 				toString() { return itsValue; }
 
	public int					hashCode() { return itsValue.hashCode(); }
	/**
	 * Identity only. hashCode by value still agrees, since equal objects share a value.
	 */
	public boolean				equals(Object aObj) { return aObj == this; } // NOTE: It is possible to have multiple instances with the same value
	/**
	 * A non-Enum argument throws ClassCastException; otherwise ordering is by value string.
	 */
	public int					compareTo(Object aObj) throws ClassCastException
								{
									if(equals(aObj)) return 0;
									Enum aOther = (Enum) aObj;
									return itsValue.compareTo(aOther.itsValue);
								}

	/**
	 * Returns the API enum that matches the string
	 * Will crash if there is no value for the string, and the enum class has not be initialized yet
	 * @throws IllegalArgumentException if the value cannot be found
	 */
	@SuppressWarnings("unchecked")
	public static <T> T			fromValue(Class<T> aClass, String aValue)
								{ return fromValue(aClass, aValue, true); }

	/**
	 * With aException false, an unknown value yields null instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T			fromValue(Class<T> aClass, String aValue, boolean aException)
								{
									Object aRet = GetMap(aClass).get(aValue);
									if(aException && aRet == null)
										throw new IllegalArgumentException("class:" + aClass.getName() + " value:" + aValue);

									return (T) aRet;
								}


	/**
	 * Returns the API enum that matches the string
	 * Will crash if there is no value for the string, and the enum class has not be initialized yet
	 */
	@SuppressWarnings("unchecked")
	public static <T> T			fromString(Class<T> aClass, String aValue)
								{ return fromValue(aClass, aValue); }

	/**
	 * Forces class initialization when nothing is registered yet. An unknown value in an
	 * initialized class returns null.
	 */
	public static Enum			fromStringForceInit(Class<?> aClass, String aValue)
								{
									Map<String, Enum> aMap = GetMap(aClass);
									if(aMap == null)
									{
										_forceInitialize(aClass);
										aMap = GetMap(aClass);
										if(aMap == null)
											throw new IllegalArgumentException("Failed to locate enum value '" + aValue + "' in class: " + aClass.getName());
									}
									return aMap.get(aValue);
								}


	@SuppressWarnings("unchecked")
	public static <T extends Enum> Collection<T>	getValues(Class<T> aClass)
								{
									Map<String, Enum> aMap = GetMap(aClass);
									if(aMap == null)
									{
										_forceInitialize(aClass);
										aMap = GetMap(aClass);
									}
									// Returns the live values view of the map, in HashMap order,
									// not a copy.
									return (Collection<T>)aMap.values();
								}

    /**
     * Reading a static field runs the class's static initializer, which constructs and registers
     * its instances. Needs at least one public field. Any failure, including having none, is
     * ignored.
     */
    private static void         _forceInitialize(Class<?> aClass)
                                {
                                    try { aClass.getFields()[0].get(null); }
                                    catch(Exception ex) // Ignore
                                    {}
                                }
	public static final Comparator<Enum>	VALUE_COMPARATOR =
								new Comparator<Enum>()
								{
									public int compare(Enum aE1, Enum aE2)
									{
										return aE1.getValue().compareTo(aE2.getValue());
									}
								};
}
