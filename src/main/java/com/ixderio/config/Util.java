package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIFieldValidateException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.IEnum;
import com.ixderio.Log;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.util.HashKey2;
import com.ixderio.util.HashKeyBase;
import com.ixderio.util.Reflection;
import com.ixderio.util.Shared;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util extends BaseUtil {

	/**
	 * tag string for null objects
	 */
	public static final String NULL_STRING = "<<null>>";
	
	/**
	 * @param <T> the type of the returned class
	 * @param pName
	 * @param pRequired
	 * @return the class for the specified class name
	 * @throws APIException
	 */
	public static <T> Class<T> classForName( String pName, boolean pRequired ) throws APIException {
		// A name that failed once is cached with NULL_CLASS_VALUE. Class.forName is therefore
		// tried only once per name per run, and a class that becomes loadable later stays unknown.
		Class cls = ClassForNameCache.get( pName );
		
		// The marker must be tested before null, since null means the name was never looked up.
		if ( cls == NULL_CLASS_VALUE ) {
			if ( pRequired ) 
				throw new APIException( new ClassNotFoundException( pName ), ApplicationMessages.CLASS_NOT_FOUND_EX );
			else
				return null;
		}
		
		if ( cls == null ) {
			try {
				// Class.forName with one argument uses the class loader that loaded this class.
				cls = Class.forName( pName );
			}
			catch ( ClassNotFoundException ex ) {
				// Recorded before returning or throwing so the next call skips the search.
				ClassForNameCache.put( pName, NULL_CLASS_VALUE );
				
				// With pRequired false a missing class gives null; with true it gives an
				// APIException. This holds whether the miss comes from the cache or from a fresh
				// search.
				if ( pRequired ) 
					throw new APIException( ex, ApplicationMessages.CLASS_NOT_FOUND_EX );
				else
					return null;
			}
			
			// Two threads may both resolve the same name and both store it. Both store the same
			// Class, so the second write changes nothing.
			ClassForNameCache.put( pName, cls );
		}
		
		return cls;
	}
	
	/**
	 * Extract the base name of a class (without the package name).
	 * @param pClass
	 * @return base name of a class, without the package name
	 */
	static public String extractClassName( Class<?> pClass ) {
		String name = pClass.getName();
		Package pkg = pClass.getPackage();
		
		// In case the package could not be found.
		if ( pkg == null )
			return name;
		
		// Drops the package name and the dot after it. "a.b.C" in package "a.b" gives "C", and a
		// nested class "a.b.C$D" gives "C$D".
		return name.substring( pkg.getName().length() + 1 );
	}
	
	public static final void setAccessible( Field[] pFields, boolean pAccessible ) {
		AccessibleObject.setAccessible( pFields, pAccessible );
	}
	
	public static final void setAccessible( Field pField, boolean pAccessible  ) {
		pField.setAccessible( pAccessible );
	}
	
	private static Map<String, Class<?>> ClassForNameCache = Collections.synchronizedMap( new HashMap<String, Class<?>>() );
	
	private static final FieldInfo NULL_FIELD_INFO = new FieldInfo(null);	// dummy used to cache known fields with no field info.
	
	private static class NULL_CLASS {
	};
	/**
	 * The Class object of a private nested class serves as the "not found" marker, since the map
	 * holds Class values and null means "not looked up".
	 */
	private static final Class<?> NULL_CLASS_VALUE = new NULL_CLASS().getClass();
					
	/**
	 * Caches for getAllFields are keyed by class name alone, so two classes of the same name from
	 * different class loaders share an entry. fieldCache1 to fieldCache16 each serve one
	 * combination of the four filter flags.
	 */
	private static Map<String, Field[]>   fieldCache1 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache2 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache3 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache4 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache5 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache6 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache7 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache8 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>   fieldCache9 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache10 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache11 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache12 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache13 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache14 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache15 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	private static Map<String, Field[]>  fieldCache16 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	// fieldCache17: all fields flagged for access control.
	private static Map<String, Field[]>  fieldCache17 = Collections.synchronizedMap( new HashMap<String, Field[]>() );
	
	private static Map<String, Set<Field>>  unirefCache = Collections.synchronizedMap( new HashMap<String, Set<Field>>() );
	
	/**
	 * Parallel arrays: itsFieldInfos[i] describes itsFields[i].
	 */
	static class FieldInfoEx {
		public FieldInfo[] itsFieldInfos;
		public Field[] itsFields;
	}
	
	private static Map<AllFieldInfoKey, FieldInfoEx> fieldInfoCache = Collections.synchronizedMap( new HashMap<AllFieldInfoKey, FieldInfoEx>() );
	
	static class FieldEx {
		public FieldInfo itsFieldInfo;
		public Field itsField;
	}
	
	/** Cache of fields for a type/field name combination */
	private static Map<HashKey2, Field> SingleFieldCache = Collections.synchronizedMap( new HashMap<HashKey2, Field>() );
	
	/** Cache of FieldInfo fields for a type/field name combination */
	private static Map<HashKey2, FieldInfo> SingleFieldInfoCache = Collections.synchronizedMap( new HashMap<HashKey2, FieldInfo>() );
	
	/** Cache of all RecordSet fields for a class, indexed on Class */
	private static Map<Class<? extends BaseData>, List<Field>> recordSetFieldsCache = Collections.synchronizedMap( new HashMap<Class<? extends BaseData>, List<Field>>() );
	
	/** Cache of fields for a class k:(<fieldName>:<declarationClass>)@v  */
	private static Map<String, FieldEx> DeclaredFieldCache = Collections.synchronizedMap( new HashMap<String, FieldEx>() );
	
	/**
	 * Get the fields of a class including the inherited and non-public ones.
	 * @param pClass
	 * @return the fields of a class, including inherited and non-public ones
	 * @throws APIException
	 */
	public static Field[] getAllFields( Class<?> pClass ) throws APIException {
		return getAllFields( pClass, false, false, true, false, false );
	}

	public static List<Field> getAllRecordSetFields(Class<? extends BaseData> pClass) throws APIException {

	    // Cached per Class object. The list stored here is the one returned on every call, so
	    // callers must not change it.
	    List<Field> fields = recordSetFieldsCache.get(pClass);
		
		if (fields != null)
			return fields;
		
		// Only fields whose declared type is RecordSet or a subtype are kept; fields typed more
		// loosely are not, whatever they hold.
		Field[] allFields = getAllFields(pClass, false, false, true);
		fields = new ArrayList<Field>();
		
		for (Field field : allFields) {
			if (field != null && RecordSet.class.isAssignableFrom(field.getType()))
				fields.add(field);
		}
		
		recordSetFieldsCache.put(pClass, fields);
		
		return fields;
	}

	public static Field[] getAllFields( Class<?> pClass, boolean pExcludeCacheMgr, boolean pExcludeVolatile ) throws APIException {
		return getAllFields( pClass, pExcludeCacheMgr, pExcludeVolatile, true, false, false );
	}
	
	public static Field[] getAllFields( Class<?> pClass, boolean pExcludeCacheMgr, boolean pExcludeVolatile, boolean pIncludeDummy ) throws APIException {
		return getAllFields( pClass, pExcludeCacheMgr, pExcludeVolatile, pIncludeDummy, false, false );
	}
		
	public static Field[] getAllFields( Class<?> pClass, boolean pExcludeCacheMgr, boolean pExcludeVolatile, 
			boolean pIncludeDummy, boolean pExcludeAccess ) throws APIException {
		return getAllFields( pClass, pExcludeCacheMgr, pExcludeVolatile, pIncludeDummy, pExcludeAccess, false );
	}
	
	/**
	 * Get the fields of a class including the inherited and non-public ones.
	 * @param pClass
	 * @return the fields of a class, including inherited and non-public ones
	 * @throws APIException
	 */
	public static Field[] getAllFields( Class<?> pClass, boolean pExcludeCacheMgr, boolean pExcludeVolatile, 
			boolean pIncludeDummy, boolean pExcludeAccess, boolean pAccessOnly ) throws APIException {
		Class<?> startClass = pClass;
		try {
			
			final String key = pClass.getName();
			
			Map<String, Field[]>  cache;
			
			// Each of the sixteen combinations of pExcludeAccess, pExcludeCacheMgr,
			// pExcludeVolatile and pIncludeDummy has its own cache. A list built under one
			// combination is never handed out for another. pAccessOnly selects fieldCache17 ahead
			// of every other flag.
			if ( pAccessOnly )
				cache = fieldCache17;
			else if ( pExcludeAccess && pExcludeCacheMgr && pExcludeVolatile && pIncludeDummy )
				cache = fieldCache1;
			else if ( pExcludeAccess && pExcludeCacheMgr && pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache2;
			else if ( pExcludeAccess && pExcludeCacheMgr && !pExcludeVolatile && pIncludeDummy )
				cache = fieldCache3;
			else if ( pExcludeAccess && pExcludeCacheMgr && !pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache4;
			else if ( pExcludeAccess && !pExcludeCacheMgr && pExcludeVolatile && pIncludeDummy )
				cache = fieldCache5;
			else if ( pExcludeAccess && !pExcludeCacheMgr && pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache6;
			else if ( pExcludeAccess && !pExcludeCacheMgr && !pExcludeVolatile && pIncludeDummy )
				cache = fieldCache7;
			else if ( pExcludeAccess && !pExcludeCacheMgr && !pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache8;
			else if ( !pExcludeAccess && pExcludeCacheMgr && pExcludeVolatile && pIncludeDummy )
				cache = fieldCache9;
			else if ( !pExcludeAccess && pExcludeCacheMgr && pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache10;
			else if ( !pExcludeAccess && pExcludeCacheMgr && !pExcludeVolatile && pIncludeDummy )
				cache = fieldCache11;
			else if ( !pExcludeAccess && pExcludeCacheMgr && !pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache12;
			else if ( !pExcludeAccess && !pExcludeCacheMgr && pExcludeVolatile && pIncludeDummy )
				cache = fieldCache13;
			else if ( !pExcludeAccess && !pExcludeCacheMgr && pExcludeVolatile && !pIncludeDummy )
				cache = fieldCache14;
			else if ( !pExcludeAccess && !pExcludeCacheMgr && !pExcludeVolatile && pIncludeDummy )
				cache = fieldCache15;
			else
				cache = fieldCache16;
			
			// A cached array is returned itself, not a copy. Writing into it changes what every
			// later caller receives.
			Field[] contained = cache.get( key );
			if ( contained != null )
				return contained;
			
			List<Field> fields = new ArrayList<Field>();
			// Walks from the given class up through its superclasses and stops before Object. A
			// subclass's fields therefore come before those of its superclasses in the result.
			do {
				startClass = pClass;	// the exception handler reports the class currently being scanned
				
				Field[] declaredFields = pClass.getDeclaredFields();
				
				// Every declared field is made accessible here so that later reflective reads and
				// writes also work on private fields.
				Util.setAccessible( declaredFields, true );
				
				for ( int i = 0; i < declaredFields.length; i++ ) {
					final int fmod = declaredFields[i].getModifiers();
					
					// Final, static and transient fields are never returned, whatever flags are
					// passed.
					if ( Modifier.isFinal( fmod ) ) 
						continue;
					if ( Modifier.isStatic( fmod ) ) 
						continue;
					if ( Modifier.isTransient( fmod ) )
						continue;

					boolean hasAccessControl = false;
					FieldInfo fieldInfo = getFieldInfo(declaredFields[i], pClass);
					if (fieldInfo != null) {
						hasAccessControl = (fieldInfo.getAccessCode() & 0x80) != 0;	// access control flag
					}
					
					// A flagged field is skipped when pExcludeAccess is set, and otherwise taken
					// at once when pAccessOnly is set. An unflagged field is skipped when
					// pAccessOnly is set. A field with no FieldInfo counts as unflagged.
					if (hasAccessControl) {
						if (pExcludeAccess)		// we specified to exclude access flagged fields
							continue;
						if (pAccessOnly) {		// we specifically said to only include access flagged fields
							fields.add(declaredFields[i]);
							continue;
						}
					}
					else if (pAccessOnly)		// we wanted access controlled fields, but this isn't one
						continue;
					
					if ( !pClass.equals( BaseData.class ) ) 	// add all fields except those in BaseData
						fields.add( declaredFields[i] );
					else {										// BaseData.itsCode and BaseData.itsVersion only on request
						String fname = declaredFields[i].getName();
						// Inside BaseData nothing is kept unless pIncludeDummy is true. Then
						// itsCode is kept only when pExcludeVolatile is true, and itsVersion only
						// when pExcludeCacheMgr is true. Any other BaseData field is kept.
						if ( pIncludeDummy && (pExcludeVolatile || !fname.equals( "itsCode" ))
								&& (pExcludeCacheMgr || !fname.equals( "itsVersion" )) )
							fields.add( declaredFields[i] );
					}
				}
				pClass = pClass.getSuperclass(); 
			}
			while ( pClass!=null && !pClass.equals( Object.class ) );
			
			Field[] values = new Field[fields.size()];
			fields.toArray( values );
			cache.put( key, values );
			return values;
		}
		catch ( Throwable e ) {
			// Any Throwable becomes an APIException naming the class that was being scanned when
			// it happened.
			throw new APIException( e, CfgmgrMessages.kFieldInfoError, startClass.getName() );
		}			
	}

	
	
	/**
	 * Get the fields and FieldInfo of a class including the inherited and non-public ones.
	 * @param pClass
	 * @return the fields and FieldInfo of a class including the inherited and non-public ones
	 * @throws APIException
	 */
	public static FieldInfoEx getAllFieldInfo( Class<?> pClass ) throws APIException {
		// Mask 0 with the all-bits test always matches, since any graph code AND 0 gives 0. Every
		// field that has a FieldInfo is returned.
		return getAllFieldInfo(pClass, 0, true, true);
	}
	
	/**
	 * Get the fields and FieldInfo of a class including the inherited and non-public ones matching graph mask in
	 * every bit, or bit in mask.
	 * @param pClass
	 * @return the fields and FieldInfo of a class including the inherited and non-public ones matching graph mask.
	 * @throws APIException
	 */
	public static FieldInfoEx getAllFieldInfo( Class<?> pClass, int pGraphMask ) throws APIException {
		return getAllFieldInfo(pClass, pGraphMask, true, true);
	}
	
	/**
	 * Get the fields and FieldInfo of a BaseData-derivative class including the inherited and non-public
	 * ones matching graph mask in every bit (andMask==true) or bit in mask (andMask==false).
	 * @param pClass
	 * @return the fields and FieldInfo of a class including the inherited and non-public ones matching graph mask.
	 * @throws APIException
	 */
	public static FieldInfoEx getAllFieldInfo( Class<? extends BaseData> pClass, int pGraphMask, boolean pAndMask ) 
		throws APIException {
		return getAllFieldInfo(pClass, pGraphMask, pAndMask, true);
	}
	
	/**
	 * Cache key for getAllFieldInfo. It combines the class name with the mask and both flags, each
	 * of which changes the result.
	 */
	private static class AllFieldInfoKey extends HashKeyBase {
		private final int	itsGraphMask;
		private final boolean itsAndMask;
		private final boolean itsUseBDFields;

		AllFieldInfoKey(Class<?> pClass, int pGraphMask, boolean pAndMask, boolean pUseBDFields) {
			super( pClass.getName());
			itsGraphMask = pGraphMask;
			itsAndMask = pAndMask;
			itsUseBDFields = pUseBDFields;
		}

		@Override
		protected boolean doEquals(HashKeyBase pThat) {
			if(!super.doEquals(pThat)) {
				return false;
			}
			
			AllFieldInfoKey that = (AllFieldInfoKey) pThat;
			return itsGraphMask == that.itsGraphMask
				   && itsAndMask ==  that.itsAndMask
				   && itsUseBDFields == that.itsUseBDFields;
		}

		@Override
		protected int buildHashCode() {
			int result = super.buildHashCode();
			// Gives 32 times the base hash plus the mask, wrapping on overflow. For a base hash of
			// 5 and mask 3 that is 5 + (155 + 3) = 163. The two flags add 41 and 71. Equal keys
			// always hash the same, since only compared fields feed in.
			result = result + (31 * result + itsGraphMask);
			if ( itsAndMask )
				result += 41;
			if ( itsUseBDFields )
				result += 71;
			return result;
		}
	}
	

	/**
	 * Get field info for fields for a given type.
	 * @param pClass
	 * @param pGraphMask
	 * @param pAndMask
	 * @param pUseBDFields  boolean indicating if BDs fields, or just non-BD fields should be returned.
	 * @return FieldInfoEx for all fields of <pClass> and it's super classes (non primitive).
	 * @throws APIException
	 */
	public static FieldInfoEx getAllFieldInfo( Class<?> pClass, int pGraphMask, boolean pAndMask, boolean pUseBDFields ) 
		throws APIException {

		try {
			AllFieldInfoKey key = new AllFieldInfoKey( pClass, pGraphMask, pAndMask, pUseBDFields );
			FieldInfoEx cache = fieldInfoCache.get( key );
			if ( cache != null)
				return cache;

			Class<?> startClass = pClass;

			List<Field> fields = new ArrayList<Field>();
			List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();

			do {
				Field[] declaredFields = pClass.getDeclaredFields();

				Util.setAccessible( declaredFields, true );

				for ( int i = 0; i < declaredFields.length; i++ ) {

					// eliminate final and static fields
					int fmod = declaredFields[i].getModifiers();
					if ( Modifier.isFinal( fmod ) )
						continue;
					if ( Modifier.isStatic( fmod ) )
						continue;
					if ( Modifier.isTransient( fmod ) )
						continue;
						
					// eliminate fields in BaseData if asked
					if ( pClass.equals( BaseData.class ) && !pUseBDFields)		
						continue;
					
					// FieldInfo is looked up from the class first asked for, not from the class
					// declaring the field. An Info field in a subclass therefore takes precedence
					// over one in a superclass. Fields with no FieldInfo are never returned here.
					FieldInfo fieldInfo = getFieldInfo(declaredFields[i], startClass);
					// add stuff with graphcode set!
					if ( fieldInfo != null) {
						// With pAndMask, every bit of pGraphMask must be set in the graph code;
						// otherwise any one bit is enough. For graph code 6 and mask 2, both modes
						// add the field. With mask 3 the masked value is 2, so only the any-bit
						// mode adds it.
						int maskVal = fieldInfo.getGraphCode() & pGraphMask;
						boolean add;
						if ( pAndMask )
							add = maskVal == pGraphMask;
						else
							add = maskVal != 0;

						if ( add ) {
							fields.add( declaredFields[i] );
							fieldInfos.add( fieldInfo );
						}
					}
				}
				// The walk continues while the superclass still derives from BaseData, so BaseData
				// itself is scanned last. For a class not derived from BaseData, only its own
				// declared fields are looked at.
				pClass = pClass.getSuperclass(); 
			}
			while ( BaseData.class.isAssignableFrom( pClass ) );

			FieldInfoEx result = new FieldInfoEx();
			result.itsFields = new Field[ fields.size() ];
			result.itsFieldInfos = new FieldInfo[ fieldInfos.size() ];
			assert result.itsFields.length == result.itsFieldInfos.length; 
			fields.toArray( result.itsFields );
			fieldInfos.toArray( result.itsFieldInfos );

			// The cached FieldInfoEx and its arrays are shared by every later caller and must not
			// be modified.
			fieldInfoCache.put( key, result);
			return result;
		}
		catch ( Throwable e ) {
			// The class named is the one being scanned when the failure happened, which may be a
			// superclass of the one asked for.
			throw new APIException( e, CfgmgrMessages.kFieldInfoError, pClass.getName() );
		}			
	}
	
	/**
	 * Find the set of BD classes referred to by the specified object(s) or collection(s) of such,
	 * including the specified object's own class.  (Field name and ID not considered - add later
	 * if needed.)
	 * 
	 * @param pObj
	 * @return the set of BD classes referred to by the specified object(s) or collection(s) of such
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Class<? extends BaseData>> locateBDClasses( Collection<?> pObj ) throws APIException {
		Set<Class<? extends BaseData>> result = new HashSet<Class<? extends BaseData>>();
		locateBDClasses( pObj, result );
		return result;
	}
	
	/**
	 * Find the set of BD classes referred to by the specified object(s) or collection(s) of such,
	 * including the specified object's own class.  (Field name and ID not considered - add later
	 * if needed.)
	 * 
	 * <P>Implementation: Simple recursion.</P>
	 * 
	 * @param pObj
	 * @param pCollectVisited Collected visited objects.
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	protected static void locateBDClasses( Collection<?> pObj, Set<Class<? extends BaseData>> pCollectVisited ) throws APIException {
		if ( isBlank( pObj ) )
			return;
		
		// Each element must be non-null. Its class and BaseData superclasses are collected; field
		// references are not followed.
		for ( Object obj : pObj )
			locateBDClasses( obj.getClass(), pCollectVisited );
	}
	
	/**
	 * Find the set of BD classes referred to by the specified object(s) or collection(s) of such,
	 * including the specified object's own class.  (Field name and ID not considered - add later
	 * if needed.)
	 * 
	 * <P>Implementation: Simple recursion.</P>
	 * 
	 * @param pClass
	 * @param pCollectVisited Collected visited objects.
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	protected static void locateBDClasses( Class<?> pClass, Set<Class<? extends BaseData>> pCollectVisited ) throws APIException {
		// A class already collected ends the walk, since its superclasses were collected with it.
		if ( pCollectVisited.contains( pClass ) )
			return;
		
		// Stops at the first class outside BaseData, so the walk ends after BaseData itself.
		if ( !BaseData.class.isAssignableFrom( pClass ) )
			return;
		
		pCollectVisited.add( (Class<BaseData>)pClass );
		
		locateBDClasses( pClass.getSuperclass(), pCollectVisited );
	}

	/**
	 * Get the dependencies of the specified class - i.e. the classes that must be saved first before saving this class (?)
	 * 
	 * @param <T>
	 * @param pType
	 * @return an array of dependency classes for the specified type
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T>[] getDependencies(Class<T> pType) throws APIException {
		Field field;
		
		try {
			// Only a field declared on pType itself counts; a DEPENDENCIES field inherited from a
			// superclass is not seen.
			field = pType.getDeclaredField( "DEPENDENCIES" );
		}
		catch ( NoSuchFieldException ex ) {
			return null;
		}
		
		if ( field == null )
			return null;
		
		int modifiers = field.getModifiers();
		// A field that is not public static final gives null, as does any value that is not one of
		// the array forms below.
		if ( Modifier.isPublic( modifiers ) && Modifier.isStatic( modifiers ) && Modifier.isFinal( modifiers ) ) {	// correct signature?
			
			// Read as a static field, so no instance is passed. A Class[] value is handed back as
			// the field's own array, not a copy.
			Object fieldValue = Reflection.getField( field, null );
			
			// Not specified?
			if ( fieldValue == null )
				return null;
			
			// Specified as a class array?
			else if ( fieldValue instanceof Class[] )
				return (Class[])fieldValue;
				
			// Specified as a string name array?
			else if ( fieldValue instanceof String[] ) {
				// Names are resolved with pRequired true, so one unknown name fails the whole call
				// with an APIException.
				String[] fieldNames = (String[])fieldValue;
				Class[] array = new Class[ fieldNames.length ];
				
				for ( int i = 0; i < fieldNames.length; i++ )
					array[i] = Util.classForName( fieldNames[i], true );
				
				return array;
			}
			
			// option to mix the two up?
			else if ( fieldValue instanceof Object[] ) {
				// The Class[] and String[] tests must stay ahead of this one. Both array types are
				// also Object[] and would otherwise be handled here. Mixed arrays may hold Class
				// objects and class names side by side.
				Object[] fieldArray = (Object[])fieldValue;
				Class[] array = new Class[ fieldArray.length ];
				
				for ( int i = 0; i < fieldArray.length; i++ ) {
					Object item = fieldArray[i];
					if ( item instanceof Class )
						array[i] = (Class<?>)item;
					else if ( item instanceof String )
						array[i] = Util.classForName( (String)item, true );
					else
						throw new APIException( new ClassNotFoundException( "Invalid item in DEPENDENCIES: " + item.getClass().getName() ), ApplicationMessages.CLASS_NOT_FOUND_EX );
				}
				
				return array;
			}
			else
				return null;
		}
		
		return null;
	}
	
	/**
	 * Get the cached field for the specified type and field name.
	 * 
	 * @param pType
	 * @param pFieldName
	 * @return the cached field for the specified type and field name
	 * @throws APIException
	 */
	public static Field getField( Class<?> pType, String pFieldName ) throws APIException {
		// Keyed by the class asked for, not the declaring class, so inherited fields are cached
		// once per subclass.
		HashKey2 key = new HashKey2( pType.getName(), pFieldName );
			
		Field field = SingleFieldCache.get( key );
		if ( field != null )
			return field;
			
		if ( SingleFieldCache.containsKey( key ) ) 
			throw new APIException( CfgmgrMessages.kFieldNotFound, pType.getName(), pFieldName );
		
		// Now, not found. Cache all the fields for this guy and try again
		
		Field[] fields = getAllFields( pType, true, true, true );

		// On a miss every field of the class is entered at once, so later lookups of other fields
		// on this class hit the cache. Only fields that getAllFields returns can be found; final,
		// static and transient fields never are.
		for ( int i = 0; i < fields.length; i++ ) {
			Field f = fields[i];
			
			SingleFieldCache.put( new HashKey2( pType.getName(), f.getName() ), f );
		}
			
		// A name still missing is not cached. Each later lookup of it scans all the fields again
		// before throwing.
		if ( !SingleFieldCache.containsKey( key ) )
			throw new APIException( CfgmgrMessages.kFieldNotFound, pFieldName, pType.getName() );
		
		// The second call is served from the cache filled above.
		return getField( pType, pFieldName );			
		
	}
	
	public static FieldEx getField( String pCacheKey ) throws APIException {
		// The key has the form "fieldName:className", as built by buildFieldKey. For example,
		// "x:a.b.C" names field x declared in a.b.C.
		FieldEx field = DeclaredFieldCache.get( pCacheKey );
		if ( field != null )
			return field;
		
		if ( DeclaredFieldCache.containsKey( pCacheKey ) )
			throw new APIException( CfgmgrMessages.kFieldNotFound, pCacheKey ); 
		
		String className = null;
		
		try {
			String fieldName = null;
			
			// StringTokenizer skips empty tokens and anything after the second token is ignored.
			// So ":a.b.C" yields one token and is rejected.
			StringTokenizer stok = new StringTokenizer( pCacheKey, ":" );
			
			if ( stok.hasMoreTokens() )
				fieldName = stok.nextToken();
			
			if ( stok.hasMoreTokens() )
				className = stok.nextToken();
			
			if ( fieldName == null || className == null )
				throw new APIException( ApplicationMessages.INVALID_ARGUMENT, "cacheKey" );
			
			Class cls = Util.classForName( className, true );
			
			// Use getDeclaredField() to whine here rather than getField() that will
			// give us traditional getField() semantics with public superclass fields.
			
			Field declaredField = cls.getDeclaredField( fieldName );
			// FieldInfo may be null here; the pair is cached either way.
			FieldInfo fieldInfo = Util.getFieldInfo( declaredField, cls );
			
			FieldEx f = new FieldEx();
			Util.setAccessible( declaredField, true );
			
			f.itsField = declaredField;
			f.itsFieldInfo = fieldInfo;
			
			// Failed lookups are not cached, so a bad key is parsed and searched again on each
			// call.
			DeclaredFieldCache.put( pCacheKey, f );
			
			return f;
			
		}
		catch ( Throwable e ) {
			// Every failure, including the invalid-key APIException thrown above, is rewrapped
			// with kFieldInfoError.
			throw new APIException( e, CfgmgrMessages.kFieldInfoError, className );
		}			

	}

	/**
	 * Get the field key for the specified field. In case of class inheritance, the
	 * specified field's declaring class is to be taken as the base for the field key.
	 * 
	 * @param pField
	 * @return the field key for the specified field
	 */
	public static String getFieldKey( Field pField ) {
		// The declaring class is used, so a field inherited by many subclasses has one key. This
		// matches getField(String), which looks the field up only on that class.
		return buildFieldKey( pField.getDeclaringClass().getName(), pField.getName() );
	}

	private static String buildFieldKey( String pClassName, String pFieldName ) {
		// Capacity is exact: class name, one colon and field name. Field "x" in class "a.b.C"
		// gives "x:a.b.C".
		StringBuilder builder = new StringBuilder( pClassName.length() + 1 + pFieldName.length() );
		builder.append( pFieldName ).append( ':' ).append( pClassName );
		return builder.toString();
	}

	/**
	 * Get field information for the specified field. 
	 * @param pField
	 * @param pObj
	 * @return field information for the specified field
	 */
	public static FieldInfo getFieldInfo( Field pField, Object pObj ) {
		return getFieldInfo( pField, pObj.getClass() );
	}
	
	/**
	 * Get field information for the specified field.
	 * 
	 * @param pField
	 * @param pType
	 * @return field information for the specified field
	 */
	public static FieldInfo getFieldInfo( Field pField, Class<?> pType ) {
		// Only the field's name is used. Lookup starts at pType, not at the class declaring the
		// field, so a subclass can give an inherited field its own info.
		return getFieldInfo( pType, pField.getName() );
	}
	
	/**
	 * Get field information for the specified field, given a field name.
	 * @param pType
	 * @param pFieldName
	 * @return field information for the specified field, given a field name
	 */
	public static FieldInfo getFieldInfo( Class<?> pType, String pFieldName ) {
		HashKey2 key = new HashKey2( pType.getName(), pFieldName );
		
		FieldInfo info = SingleFieldInfoCache.get( key );
		// A miss is cached with the NULL_FIELD_INFO marker, so a class and field pair with no info
		// is searched by reflection only once per run. The marker is compared by identity and is
		// never returned to callers.
		if ( info == NULL_FIELD_INFO )
			return null;
		else if ( info != null )
			return info;
		
		try {
			Field fieldInfoField = null;
			
			try {
				// FieldInfo is found in a field named after the data field plus "Info", for
				// example "xInfo" for a field "x". It is read as a static value.
				fieldInfoField = pType.getDeclaredField( pFieldName + "Info" );
		
				setAccessible( fieldInfoField, true );
				
				info = (FieldInfo)Reflection.getField( fieldInfoField, null );
			} catch ( Exception e ) {
				if (pType.getSuperclass() != null) {
					info = getFieldInfo(pType.getSuperclass(), pFieldName);
				}
			}
		} catch (Throwable e) {
			info = null;
		}
			
		// An Info field that exists but holds null is cached as a miss as well.
		if ( info == null ) {
			SingleFieldInfoCache.put( key, NULL_FIELD_INFO );
			return null;
		}
			
		SingleFieldInfoCache.put( key, info );
		return info;
	}
	
	/**
	 * Property information (per class). Computed on demand, one per class over whole run.
	 */
	static class PropertyInfo {
		public IPropertyDescriptor[] itsProperties;				// all properties
		public IPropertyDescriptor[] itsWritableProperties;		// writeable properties only
		public IPropertyDescriptor[] itsRecordSetProperties; 	// recordset properties only
		public Map<String, IPropertyDescriptor> itsPropertyMap = new HashMap<String, IPropertyDescriptor>(); // property map
	}
	
	/**
	 * Cache of class property information.
	 */
	private static Map<Class<?>, PropertyInfo> PropertyCache = Collections.synchronizedMap( new HashMap<Class<?>, PropertyInfo>() );
		
	/**
	 * Get property information for the specified class.
	 * @param pClass
	 * @return PropertyInfo for the specified class
	 * @throws APIException
	 */
	public static PropertyInfo getClassPropertyInfo( Class<?> pClass ) throws APIException {
		// Cached by Class object, not by name, so same-named classes from different class loaders
		// get separate entries.
		PropertyInfo info = PropertyCache.get( pClass );
		if ( info != null )
			return info;
		
		List<IPropertyDescriptor> props = getPropertyDescriptors( pClass );
		// Bean properties are added before public fields and the sort is stable. When a getter
		// property and a public field share a name, the bean property wins and the field is
		// reported as a duplicate.
		Collections.sort( props, COMPARATOR_PROPERTY_DESC_NAME );
		List<IPropertyDescriptor> prop = new ArrayList<IPropertyDescriptor>();
		List<IPropertyDescriptor> rs = new ArrayList<IPropertyDescriptor>();
		List<IPropertyDescriptor> write = new ArrayList<IPropertyDescriptor>();
		
		info = new PropertyInfo();
		Map<String, IPropertyDescriptor> propMap = info.itsPropertyMap;
		
		for ( IPropertyDescriptor p : props ) {
			String name = p.getName();
			if ( propMap.get( name ) == null ) {
				propMap.put( name, p );
				
				prop.add( p );
				
				// Class-typed properties, such as the "class" property the Introspector reports
				// for getClass, stay in the full list. They never appear in the writable or record
				// set lists.
				if ( !p.getType().equals( Class.class ) ) {
					// Record set properties are a subset of the writable ones and must be both
					// readable and writeable.
					if ( p.isReadable() && p.isWriteable() ) {
						write.add( p );
						if ( RecordSet.class.isAssignableFrom( p.getType() ) )
							rs.add( p );
					}
				}
			}
			else if ( pClass.getName().equals( "com.ixderio.lg.db.NormBinStruct" ) )
				Log.debug( ApplicationMessages.CATALOG, "Duplicate class property: " + pClass.getName() + '#' + name );
			else
				Log.log( ApplicationMessages.DUPLICATE_CLASS_PROPERTY , pClass.getName(), name );
		}
		
		// These arrays are built once per class and shared by every caller.
		info.itsProperties = toPropertyArray( prop );
		info.itsRecordSetProperties = toPropertyArray( rs );
		info.itsWritableProperties = toPropertyArray( write );
		
		PropertyCache.put( pClass, info );
		
		return info;
	}

	/**
	 * Compute class property information.
	 * @param pClass
	 * @return class property information, newly computed
	 * @throws APIException
	 */
	private static List<IPropertyDescriptor> getPropertyDescriptors( Class<?> pClass ) throws APIException {
		BeanInfo beanInfo;
		try {
			// Introspector results include properties inherited from superclasses.
			beanInfo = Introspector.getBeanInfo( pClass );
		} catch ( IntrospectionException ex ) {
			throw new APIException( ex, ApplicationMessages.INTROSPECTION__EX );
		}
		List<IPropertyDescriptor> props = new ArrayList<IPropertyDescriptor>();
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		for ( int i = 0; i < descriptors.length; i++ ) 
			props.add( new BeanPropertyDescriptor( descriptors[i] ) );
		
		// getFields returns public fields, inherited ones included. The checks keep only instance
		// fields that are neither final nor transient.
		Field[] fields = pClass.getFields();
		for ( int i = 0; i < fields.length; i++ ) {
			Field field = fields[i];
			
			int modifiers = field.getModifiers();
			if ( !Modifier.isPublic( modifiers ) ) continue;
			if ( Modifier.isStatic( modifiers ) ) continue;
			if ( Modifier.isFinal( modifiers ) ) continue;
			if ( Modifier.isTransient( modifiers ) ) continue;
			
			props.add( new FieldPropertyDescriptor( field ) );
		}
		
		return props;
	}

	/**
	 * Convert the given list into an array.
	 * @param props
	 * @return array of IPropertyDescriptor, based on the specified list of same
	 */
	static private IPropertyDescriptor[] toPropertyArray(List<IPropertyDescriptor> props) {
		return props.toArray( new IPropertyDescriptor[props.size()] );
	}
	
	/**
	 * Get property descriptors for RecordSet properties for given class.
	 * @param pClass
	 * @return property descriptors for RecordSet properties for given class.
	 * @throws APIException
	 */
	static public IPropertyDescriptor[] getRecordSetProperties( Class<?> pClass ) throws APIException {
		return getClassPropertyInfo( pClass ).itsRecordSetProperties;
	}
	
	/**
	 * Get all property descriptors for given class.
	 * @param pClass
	 * @return all property descriptors for given class.
	 * @throws APIException
	 */
	static public IPropertyDescriptor[] getProperties( Class<?> pClass ) throws APIException {
		return getClassPropertyInfo( pClass ).itsProperties;
	}
	
	/**
	 * Get property descriptors for writeable properties for given class.
	 * @param pClass
	 * @return property descriptors for writeable properties for given class.
	 * @throws APIException
	 */
	static public IPropertyDescriptor[] getWritableProperties( Class<?> pClass ) throws APIException {
		return getClassPropertyInfo( pClass ).itsWritableProperties;
	}
	
	/**
	 * Get named property.
	 * @param pClass
	 * @param pPropertyName
	 * @return named property descriptor
	 * @throws APIException
	 */
	static public IPropertyDescriptor getProperty( Class<?> pClass, String pPropertyName ) throws APIException {
		Map<String, IPropertyDescriptor> props = getClassPropertyInfo( pClass ).itsPropertyMap;
		return props.get( pPropertyName );
	}
	
	/**
	 * Get named property if writable.
	 * @param pClass
	 * @param pPropertyName
	 * @return named property if writable.
	 * @throws APIException
	 */
	static public IPropertyDescriptor getWritableProperty( Class<?> pClass, String pPropertyName ) throws APIException {
		IPropertyDescriptor prop = getProperty( pClass, pPropertyName );
		// Only isWriteable is checked, so a write-only property is returned here even though
		// getWritableProperties leaves it out.
		if ( prop != null && prop.isWriteable() )
			return prop;
		else
			return null;
	}
	
	/**
	 * Determine if the specified object is a Vector or subclass that contains BaseData.
	 * (by type and/or by contents)
	 * @param pValue
	 * @return true if the specified object is a Vector or subclass that contains BaseData
	 */
	public static boolean vecIsBaseData( Object pValue ) {
		if ( pValue == null )
			return false;
		
		// A TypedVector is judged by its entity class alone, a plain Vector by its first element
		// only. So a vector holding a BaseData then a String gives true, and a null first element
		// gives false.
		Class<?> type = getVecType( pValue.getClass() );
		if ( type == null )
			return false;
		
		if ( BaseData.class.isAssignableFrom( type ) )
			return true;
		else if ( !Object.class.equals( type ) )
			return false;
		
		Vector<?> vec = (Vector<?>)pValue;
		if ( isBlank( vec ) )
			return false;
		
		Object obj = vec.get( 0 );
		if ( obj != null )
			return BaseData.class.isAssignableFrom( obj.getClass() );
		
		return false;
	}
	
	/**
	 * Determine if the specified vector type contains BaseData
	 * @param pType
	 * @return true if the specified vector type contains BaseData
	 */
	public static boolean vecIsBaseData( Class<?> pType ) {
		Class<?> type = getVecType( pType );
		if ( type == null )
			return false;
		
		return BaseData.class.isAssignableFrom( type );
	}
	
	/**
	 * Determine if the specified object is a Vector or subclass that contains PRIMITIVE.
	 * (by type and/or by contents)
	 * @param pValue
	 * @return true if the specified object is a Vector or subclass that contains PRIMITIVE
	 */
	public static boolean vecIsPrimitive( Object pValue ) {
		// Unlike vecIsBaseData, null counts as primitive here.
		if ( pValue == null )
			return true;
		
		Class<?> type = getVecType( pValue.getClass() );
		if ( type == null )
			return false;
		
		// A TypedVector of a primitive entity type passes even when empty, since the type test
		// comes before the blank test.
		if ( isPrimitive( type ) )
			return true;
		
		Vector<?> vec = (Vector<?>)pValue;
		if ( isBlank( pValue ) )
			return false;
		else if ( !Object.class.equals( type ) )
			return false;
		
		Object obj = vec.get( 0 );
		if ( obj != null )
			return isPrimitive( obj.getClass() );
		
		return false;
	}

	/**
	 * @param pType
	 * @return Vector type, or <code>null</code> if the specified type is not a Vector of any flavor.
	 */
	public static Class<?> getVecType( Class<?> pType ) {
		// Tested first so that a TypedVector that is also a Vector reports its entity class
		// instead of Object.
		if ( TypedVector.class.isAssignableFrom( pType ) )
			return TypedVector.getEntityClass( pType );

		if ( Vector.class.isAssignableFrom( pType ) )
			return Object.class;

		return null;
	}	

	/////////////////////////////////////////////////////
	// utility methods for new implementation of store
	/////////////////////////////////////////////////////
	
	/**
	 * Set the explicit null fields of the specified <code>BaseData</code>.
	 * 
	 * <P>Implementation: Leaves and empty objects are left alone; otherwise all <code>null</code>
	 * fields are filled in with explicit null BDs or new Vectors or Strings.</P>
	 * @param pData
	 * @throws APIException
	 */
	public static void setExplicitNullFields( BaseData pData ) throws APIException {
		if ( pData._getIsLeaf() ) 
			return;

		// empty objects -- null objects (that should exist) are represented by fields in 
		// a non-leaf object as allowed below
		if ( isBlank( pData ) ) { 
			// probably a new object -- the field in the parent will be used to 
			// tell whether this is an explicitly null object or a non-existent object
			// (i.e., some fields are set non-null for one, while others will not be null).
			return;
		}
		
		pData._setExplicitNull( false );
		
		// Default flags, so BaseData.itsCode and BaseData.itsVersion are not in this list and are
		// never touched here.
		Field[] fields = getAllFields( pData.getClass() );
		try {
			for ( int i = 0; i < fields.length; i++ ) {
				// Only fields that are null are filled; fields holding values are left alone.
				if ( Reflection.getField( fields[i], pData ) == null ) {
					// Only BaseData, Vector and String fields are filled. Vector and String fields
					// get a new instance, and fields of other types stay null.
					Class<?> type = fields[i].getType();
					if ( BaseData.class.isAssignableFrom( type ) ) {
						// The field type must be concrete with an accessible no-argument
						// constructor. Otherwise the pass ends in an APIException, leaving earlier
						// fields already filled.
						BaseData bd = (BaseData)type.newInstance();
						bd._setIsNull( true );
						Reflection.setField( fields[i], pData, bd );
					}
					else if ( Vector.class.isAssignableFrom( type ) || String.class.isAssignableFrom( type ) )
						Reflection.setField( fields[i], pData, (Object)type.newInstance() );
				}
			} 
		}
		catch ( InstantiationException ex ) {
			throw new APIException( ex, ApplicationMessages.INSTANTIATION_EX );
		}
		catch ( IllegalAccessException ex ) {
			throw new APIException( ex, ApplicationMessages.ILLEGAL_ACCESS_EX );
		}
	}
	
	/**
	 * Traverse graph,
	 * setting all null BaseData sub-objects to explicitly null.
	 * 
	 * @param pData
	 * @throws APIException
	 */
	public static void setExplicitNull( BaseData pData ) throws APIException {
		BaseDataNullifier walker = new BaseDataNullifier();
	 	walker.traverse( pData );
	}
	
	/**
	 * Traverse graph of each item,
	 * setting all null BaseData sub-objects to explicitly null.
	 * 
	 * @param pCol
	 * @throws APIException
	 */
	public static void setExplicitNull( Collection<? extends BaseData> pCol ) throws APIException {
        if(pCol == null) return;
		for ( BaseData item : pCol )
			setExplicitNull( item );
	}
	
	/**
	 * Nullify the supplied object's key.
	 * 
	 * @param pData
	 * @throws APIException
	 */
	public static void nullifyKey( BaseData pData ) throws APIException {
		if ( pData == null ) return;
		pData.setKeyID( null );
	}
	
	/**
	 * Nullify the supplied object graph, leaving the entire graph in
	 * either a fully leaf or non-leaf state.
	 * 
	 * <P>Implementation: Simple recursion, with memory of visited objects.</P>
	 * 
	 * @param pData
	 * @throws APIException
	 */
	public static void nullifyLeaves( BaseData pData ) throws APIException {
		nullifyLeaves( pData, new HashSet<BaseData>() );
	}

	/**
	 * {@link #nullifyLeaves(BaseData)} but also records visited objects.
	 * 
	 * @param pData Object graph to flatten.
	 * @param pVisited Persistent record of visited objects.
	 * @throws APIException In case of API failure. 
	 */
	public static void nullifyLeaves( BaseData pData, Set<BaseData> pVisited ) throws APIException {
		// Marking the object visited before any other check means each object is processed once
		// and cycles end. Visited membership follows the objects' equals and hashCode.
		if ( pVisited.contains( pData ) ) return;
		pVisited.add( pData );
		if ( pData._getIsLeaf() ) return;
		if ( isBlank( pData ) ) return;

		Field[] fields = getAllFields( pData.getClass() );
		for ( int i = 0; i < fields.length; i++ ) {
			Object fieldValue = Reflection.getField( fields[i], pData );

			// A leaf held directly in a field is cut off by setting the field to null. A non-leaf
			// held directly is left as is and not descended into.
			if ( fieldValue instanceof BaseData ) {
				BaseData bd = (BaseData)fieldValue;
				if ( bd._getIsLeaf() )
					Reflection.setField( fields[i], pData, null );
			}
			else if ( vecIsBaseData( fieldValue ) ) {
				Vector<?> vec = (Vector<?>)fieldValue;
				for ( int j = 0; j < vec.size(); j++ ) {
					// Every element is cast to BaseData and dereferenced. A vector passing
					// vecIsBaseData must therefore hold only non-null BaseData elements.
					BaseData bd = (BaseData)vec.get( j );
					// A leaf inside a vector is acervated in place rather than removed, then
					// walked like any other element.
					if ( bd._getIsLeaf() )
						bd.acervate();
					nullifyLeaves( bd, pVisited );
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// field validation
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Validate that the specified object is null,
	 * logging an error and returning the result if it is not.
	 * 
	 * Note: The validation is <i>not</i> short-circuited.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pObjValue
	 * @return {@code true} if the object is null, otherwise {@code false}.
	 * @throws APIException
	 */
	public static boolean validateIsBlank( List<APIException> pErrs, BaseData pObj, String pFieldName, Object pObjValue ) throws APIException {
		// Not short-circuited: a non-blank value always adds an error, even if other checks
		// already failed.
		boolean result = isBlank( pObjValue );
		if ( !result ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NO_VALUE, pFieldName, pObjValue ) );
		}
		return result;
	}

	/**
	 * Validate that the specified object is <i>not</i> null,
	 * logging an error and returning the result if it is.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pObjValue
	 * @param pOptional
	 * @return true if the object is not null, otherwise false.
	 * @throws APIException
	 */
	public static boolean validateNotIsBlank( List<APIException> pErrs, Object pObj, String pFieldName, Object pObjValue, boolean pOptional ) throws APIException {		
		// Optional blank values pass without an error; every validator below begins the same way.
		if ( pOptional && isBlank( pObjValue ) )
			return true;
		
		if ( isBlank( pObjValue ) ) {			
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NEED_A_VALUE, pFieldName ) );
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Validate that the specified string is <i>not</i> empty,
	 * logging an error and returning the result if it is.
	 * 
	 * Short-circuits, per {@link #validateNotIsBlank(List, Object, String, Object, boolean)}
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pObjValue
	 * @param pOptional
	 * @return a value indicating whether the string is not empty
	 * @throws APIException
	 */
	public static boolean validateContainsText( List<APIException> pErrs, BaseData pObj, String pFieldName, String pObjValue, boolean pOptional ) throws APIException {		
		if ( pOptional && isBlank( pObjValue ) )
			return true;
		
		if ( !validateNotIsBlank( pErrs, pObj, pFieldName, pObjValue, pOptional ) )
			return false;
		
		// A value of only whitespace, such as "   ", fails with the same message as a missing
		// value.
		if ( (pObjValue.trim().length() <= 0) ) {			
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NEED_A_VALUE, pFieldName ) );
			return false;
		}
		else
			return true;		
	}
	
	/**
	 * Validate that the specified string does end in the specified suffix,
	 * logging an error and returning the result if it does not.
	 * 
	 * Short-circuits, per {@link #validateContainsText(List, BaseData, String, String, boolean)}
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pEndStr
	 * @param pOptional
	 * @return a value indicating whether the string ends with the specified suffix
	 * @throws APIException
	 */
	public static boolean validateEndsWith( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, String pEndStr, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;		
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;
		
		if ( !pValue.endsWith( pEndStr ) ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_DOES_NOT_END_IN_ENDSTR, pFieldName, pValue, pEndStr ) );
			return false;
		}
		else
			return true;		
	}

	/**
	 * Validate that the specified value is in the specified range.
	 * 
	 * Short-circuits if {@code pValue} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * @param <T>
	 * @param pErrs
	 * @param pOwner
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pMin
	 * @param pMax
	 * @return true if the value is within range (or blank), false otherwise
	 * @throws APIException
	 */
	public static <T extends Comparable<T>> boolean validateInRange( List<APIException> pErrs, Object pOwner, String pFieldName, 
			T pValue, boolean pOptional, T pMin, T pMax) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pOwner, pFieldName, pValue, pOptional ) )
			return false;

		// Both bounds are inclusive, and a blank bound is not checked. With min 1 and max 10, 10
		// passes and 0 fails. Only the first failing bound is reported.
		if ( !isBlank( pMin ) && (pValue.compareTo( pMin ) < 0) ) {
			pErrs.add( new APIFieldValidateException( pOwner, pFieldName, CfgmgrMessages.VAL_VALUE_GREATER_THAN, pValue, pFieldName, pMin ) );
			return false;
		}

		if ( !isBlank( pMax ) && (pValue.compareTo( pMax ) > 0) ) {
			pErrs.add( new APIFieldValidateException( pOwner, pFieldName, CfgmgrMessages.VAL_VALUE_LESS_THAN, pValue, pFieldName, pMax ) );
			return false;
		}

		return true;
	}

	/**
	 * Validate that the specified value is a valid Java symbol.
	 * (per <code>Character.isJavaIdentifierStart()</code> and <code>Character.isJavaIdentifierPart()</code>).
	 * 
	 * Short-circuits per {@link #validateContainsText(List, BaseData, String, String, boolean)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return a value indicating if the value is a valid Java symbol.
	 * @throws APIException
	 */
	public static boolean validateJavaSymbol( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		// A leading digit gets its own message before the character loop runs. Only characters are
		// checked: surrounding spaces fail because the value is not trimmed, but Java keywords
		// such as "class" pass.
		if ( Character.isDigit( pValue.charAt( 0 ) ) ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NODIGITFIRST, pFieldName, pValue ) );
			return false;
		}
		else {
			for ( int i = 0; i < pValue.length(); i++ ) {
				char c = pValue.charAt( i );
				if ( (i == 0 && Character.isJavaIdentifierStart( c )) || (i != 0 && Character.isJavaIdentifierPart( c )) )
					continue;
				
				pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_CHARS_JAVASYM, pFieldName, pValue ) );
				return false;
			}
		}

		return true;
	}

	/**
	 * Only letters, digits and '_' are allowed, so "report.txt" fails on the dot.
	 */
	protected static final char VALID_FILE_NAME[]={'_'};

	/**
	 * Validate that the specified value is a valid file name.
	 * Short-circuits per {@link #validateChars(List, BaseData, String, String, boolean, char[])}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return a value indicating if the value is a valid file name
	 * @throws APIException
	 */
	public static boolean validateFileName( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		return validateChars( pErrs, pObj, pFieldName, pValue, pOptional, VALID_FILE_NAME);
	}

	/**
	 * Validate that the specified value is a valid version number.
	 * Short-circuits per {@link #validateContainsText(List, BaseData, String, String, boolean)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return a value indicating if the value is a valid version number
	 * @throws APIException
	 */
	public static boolean validateVersionNumber( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;
		
		// Requires exactly two runs of ASCII digits joined by one dot. "1.2" and "10.04" pass;
		// "1", "1.2.3" and "v1.2" fail.
		Pattern p = Pattern.compile( "^\\d+\\.\\d+$" );
		Matcher m = p.matcher( pValue );
		if ( !m.matches() ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_VERSION_NUMBER, pFieldName, pValue ) );
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Validate that the specified value is a valid API URL. Currently only supports 
	 * the HTTP/HTTPS and JMS protocols.<p>
	 *
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return a value indicating whether the value is a valid API URL
	 * @throws APIException
	 */
	public static boolean validateApiUrl( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateUrl( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		// Prefixes are matched case-sensitively on the raw value.
		if ( pValue.startsWith( "http://" ) ) {
			return true;
		}
		else if ( pValue.startsWith( "https://" ) ) {
			return true;
		}
		else if ( pValue.startsWith( "jms://" ) ) {
			return true;
		}
		else {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_URL, pFieldName, pValue ) );
			return false;
		}
	}
	
	/**
	 * Check whether the URL string is formatted correctly.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return true if the URL format is valid.
	 * @throws APIException
	 */
	public static boolean validateUrl( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		try {
			validateUrl( pValue );
		}
		catch ( Exception e ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_URL, pFieldName, pValue ) );
			return false;
		}

		return true;
	}

	/**
	 * Throws URISyntaxException for text that does not parse, and a plain Exception when the
	 * scheme or host is missing. Callers here only test whether it throws.
	 */
	public static void validateUrl( String pURL ) throws Exception {
        URI uri = new URI( pURL );
        if ( isBlank( uri.getScheme() ) )
        	throw new Exception( "protocol is missing!" );
        if ( isBlank( uri.getHost() ) )
        	throw new Exception( "host is missing!" );
	}

	/**
	 * Check whether an HTTP or HTTPS URL is formatted correctly. See {@link #validateUrl(List, BaseData, String, String, boolean)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return a value indicating whether the URL is formatted correctly.
	 * @throws APIException
	 */
	public static boolean validateHttpUrl( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateUrl( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		if ( !(pValue.toLowerCase().startsWith( "http:" ) || pValue.toLowerCase().startsWith( "https:" )) ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_HTTP_URL, pFieldName, pValue ) );
			return false;
		}

		return true;
	}

	/**
	 * Validate that the specified value is equal to one of the given objects.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * @param pErrs
	 * @param pOwner
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pOptions
	 * @return true, if the value matches a given object.
	 * @throws APIException
	 */
	static public boolean validateOneOf( List<APIException> pErrs, Object pOwner, String pFieldName, Object pValue, boolean pOptional, Object[] pOptions ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pOwner, pFieldName, pValue, pOptional ) )
			return false;

		if ( pOptions != null ) {
			for ( int i = 0; i < pOptions.length; i++ ) {
				// Matching uses the value's equals, so types must agree: Integer 1 does not match
				// Long 1. With null options, every value fails.
				if ( pValue.equals( pOptions[i] ) )
					return true;
			}
		}
		
		// The list in the message starts with a space and separates options with ", ". Options "x"
		// and "y" give " x, y".
		StringBuffer buff = new StringBuffer();
		synchronized ( buff ) {
			if ( pOptions != null ) {
				for ( int i = 0; i < pOptions.length; i++ ) {
					if ( buff.length() > 0 )
						buff.append( ", " );
					else
						buff.append( " " );
					
					buff.append( pOptions[i] );
				}
			}
		}
  
		pErrs.add( new APIFieldValidateException( pOwner, pFieldName, CfgmgrMessages.VAL_ONE_OF, pFieldName, pValue, buff ) );
		return false;
	}

	/**
	 * Validate that the specified value contains the specified item.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * Will fail if {@code value} is <code>null</code> or does not contain {@code pIsRequired} as checked by {@link List#contains(Object)}.
	 * 
	 * @param pErrs
	 * @param pOwner
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pIsRequired
	 * @return true, if the value contains the specified items
	 * @throws APIException
	 */
	static public boolean validateContains( List<APIException> pErrs, Object pOwner, String pFieldName, List<?> pValue, boolean pOptional, Object pIsRequired ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pOwner, pFieldName, pValue, pOptional ) )
			return false;

		if ( pValue != null && pValue.contains( pIsRequired ) )
			return true;

		pErrs.add( new APIFieldValidateException( pOwner, pFieldName, CfgmgrMessages.VAL_CONTAINS, pFieldName, pIsRequired ) );
		return false;
	}

	/**
	 * Validate that the specified value is equal to the given item.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * Will fail if not equal, per {@link Object#equals(Object)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pIsRequired
	 * @return true, if the value is equal to the specified, required item
	 * @throws APIException
	 */
	static public boolean validateEquals( List<APIException> pErrs, BaseData pObj, String pFieldName,  Object pValue, boolean pOptional, Object pIsRequired ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		// A null required value makes every non-blank value fail.
		if ( pIsRequired != null && pValue.equals( pIsRequired ) )
			return true;
		
		StringBuffer buff = new StringBuffer();
		synchronized ( buff ) {
			if ( pIsRequired != null ) 
				buff.append( pIsRequired );
		}
  
		pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_EQUALS, pFieldName, pValue, buff ) );
		return false;
	}

	/**
	 * Validate that the specified value is an instance of one of the given classes.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pIsRequired
	 * @return whether the value is an instance of one of the specified classes
	 * @throws APIException
	 */
	static public boolean validateInstanceOf( List<APIException> pErrs, BaseData pObj, String pFieldName,  Object pValue, boolean pOptional, Class<?>[] pIsRequired ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		if ( pIsRequired != null ) {
			for ( int i = 0; i < pIsRequired.length; i++ ) {
				// isInstance also accepts subclasses and implementations. A null class list makes
				// every value fail.
				if ( pIsRequired[i].isInstance( pValue ) )
					return true;
			}
		}
		
		StringBuffer buff = new StringBuffer();
		synchronized ( buff ) {
			if ( pIsRequired != null ) {
				for ( int i = 0; i < pIsRequired.length; i++ ) {
					if ( buff.length() > 0 )
						buff.append( ", " );
					else
						buff.append( " " );
					
					buff.append( pIsRequired[i].getName() );
				}
			}
		}

		pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INSTANCE_OF, pFieldName, pValue.getClass().getName(), buff ) );
		return false;
	}

	/**
	 * Validate that the specified value is not an instance of one of the given classes.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pFailOnList
	 * @return whether the value is not an instance of one of the specified classes
	 * @throws APIException
	 */
	static public boolean validateNotInstanceOf( List<APIException> pErrs, BaseData pObj, String pFieldName,  Object pValue, boolean pOptional, Class<?>[] pFailOnList ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;

		if ( !validateNotIsBlank( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		boolean isFail = false;
		
		// A null class list lets every value pass.
		if ( pFailOnList != null ) {
			for ( int i = 0; i < pFailOnList.length; i++ ) {
				if ( pFailOnList[i].isInstance( pValue ) ) {
					isFail = true;
					break;
				}
			}
		}
		
		if ( !isFail )
			return true;
		
		StringBuffer buff = new StringBuffer();
		synchronized ( buff ) {
			if ( pFailOnList != null ) {
				for ( int i = 0; i < pFailOnList.length; i++ ) {
					if ( buff.length() > 0 )
						buff.append( ", " );
					else
						buff.append( " " );
					
					buff.append( pFailOnList[i].getName() );
				}
			}
		}

		pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NOT_INSTANCE_OF, pFieldName, pValue.getClass().getName(), buff ) );
		return false;
	}

	/**
	 * URL_CHARS adds '~' to the characters UNIQUE_ID_CHARS allows.
	 */
	public static final char URL_CHARS[] = new char[] { '_', '-', '.', '/', '~' };

	protected static final char UNIQUE_ID_CHARS[] = new char[] { '_', '-', '.', '/' };

	static final char kKeyDelimChar = '/';
	/**
	 * Gives "/47/", the same "/code/" form filterKeyID uses for other escaped characters, since
	 * (int)'/' is 47.
	 */
	static final String kKeyDelimStr = kKeyDelimChar + "47" + kKeyDelimChar;

	/**
	 * Validate that the specified value is composed of valid URL arguments.
	 * 
	 * Short-circuits per {@link #validateChars(List, BaseData, String, String, boolean, char[])}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return  whether the value is composed of valid URL arguments
	 * @throws APIException
	 */
	public static boolean validateUrlArg( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		return validateChars( pErrs, pObj, pFieldName, pValue, pOptional, URL_CHARS );
	}

	/**
	 * Validate that the specified value is a valid unique ID, as composed of specific characters
	 * (see {@code UNIQUE_ID_CHARS}) and already in normalized URI form.
	 * 
	 * Short-circuits per {@link #validateChars(List, BaseData, String, String, boolean, char[])}.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @return whether the value is a valid unique ID.
	 * @throws APIException
	 */
	public static boolean validateUniqueID( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		boolean result = false;
		
		if ( validateChars( pErrs, pObj, pFieldName, pValue, pOptional, UNIQUE_ID_CHARS ) ) {
			try {
				if ( !isBlank( pValue ) ) {
					// normalize removes "." and ".." segments, so comparing with the path rejects
					// values such as "a/./b" or "a/../b" that pass the character check. The
					// allowed characters include no ':', '?' or '#', so the whole value parses as
					// a path.
					URI uri = (new URI( pValue )).normalize();
					// check it is already in normal form -- so URI does not catch stuff like "..", etc
					boolean isOK = uri.getPath().equals( pValue ) && !pValue.startsWith( "/" );
		
					// A leading '/' is rejected as well, so IDs stay relative.
					if ( !isOK )
						pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_ID, pFieldName, pValue ) );
		
					result = isOK;
				}
				else
					result = true;
			}
			catch ( Throwable e ) {
				// A value URI cannot parse is reported with the same message.
				pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_ID, pFieldName, pValue ) );
			}
		}
		
		return result;
	}
	
	/**
	 * @param pKeyIDToset
	 * @return	{@code true} if the specified value is a valid unique ID, as composed of specific characters
	 * (see {@code UNIQUE_ID_CHARS}) and already in normalized URI form.
	 * See {@link #validateUniqueID(List, BaseData, String, String, boolean)}
	 */
	public static boolean isValidUniqueID( String pKeyIDToset ) {
		if ( isBlank( pKeyIDToset ) )
			return false;
		
		if ( pKeyIDToset.trim().length() == 0 )
			return false;
			
		// Filtering removes disallowed characters, so any difference from the input means at least
		// one was present.
		String filtered = removeNonAsciiLettersOrDigits( pKeyIDToset, UNIQUE_ID_CHARS );
		
		if ( !equals( pKeyIDToset, filtered ) )
			return false;
		
		URI uri;
		try {
			uri = (new URI( pKeyIDToset )).normalize();
		}
		catch ( URISyntaxException ex ) {
			return false;
		}
		// check it is already in normal form -- so URI does not catch stuff like "..", etc
		return uri.getPath().equals( pKeyIDToset ) && !pKeyIDToset.startsWith( "/" );
	}

	/**
	 * Validate whether the specified string contains only valid characters.
	 * 
	 * Short-circuits if {@code value} is blank. See {@link #validateNotIsBlank(List, Object, String, Object, boolean)}.
	 * 
	 * See {@link #removeNonAsciiLettersOrDigits(String, char[])}.
	 * 
	 * @param pErrs 
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @param pOptional
	 * @param pValidChars
	 * @return whether the string contains only valid characters
	 * @throws APIException
	 */
	public static boolean validateChars( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional, char[] pValidChars ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		String filtered = removeNonAsciiLettersOrDigits( pValue, pValidChars );
		// With UNIQUE_ID_CHARS, "a b" filters to "ab", which differs, so it fails. The message
		// lists the allowed extras as Arrays.toString gives them, e.g. "[_, -, ., /]".
		if ( equals( filtered, pValue ) )
			return true;
		else { 
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_INVALID_CHARS, pFieldName, pValue, Arrays.toString(pValidChars) ) );
			return false;
		}
	}
	
	/**
	 * Throw {@link APIException} if the specified value contains any invalid characters.
	 * 
	 * See {@link #removeNonAsciiLettersOrDigits(String, char[])}.
	 * 
	 * @param pFieldName
	 * @param pValue
	 * @param pValidChars
	 * @throws APIException if the specified value contains invalid characters
	 */
	public static void validateChars(String pFieldName, String pValue, char[] pValidChars) throws APIException {
		String filtered = removeNonAsciiLettersOrDigits( pValue, pValidChars );
		if ( !equals( filtered, pValue ) )
			throw new APIException( CfgmgrMessages.VAL_INVALID_CHARS, pFieldName, pValue, Arrays.toString(pValidChars) );
	}

	/**
	 * Confirm that the given field is <i>false</i>,
	 * logging an error and returning the result if it is not.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @return whether the field is not true
	 * @throws APIException
	 */
	public static boolean validateIsFalse( List<APIException> pErrs, BaseData pObj, String pFieldName, Boolean pValue ) throws APIException {		
		// A blank value counts as false and passes.
		if ( !isBlank( pValue ) && BaseData.booleanValue( pValue ) ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NOT_TRUE, pFieldName, pValue ) );
			return false;
		}
		else
			return true;		
	}

	/**
	 * Confirm that the given field is <i>true</i>,
	 * logging an error and returning the result if it is not.
	 * 
	 * @param pErrs
	 * @param pObj
	 * @param pFieldName
	 * @param pValue
	 * @return whether the field is true
	 * @throws APIException
	 */
	public static boolean validateIsTrue( List<APIException> pErrs, BaseData pObj, String pFieldName, Boolean pValue ) throws APIException {		
		// A blank value fails.
		if ( isBlank( pValue ) || !BaseData.booleanValue( pValue ) ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_NOT_FALSE, pFieldName, pValue ) );
			return false;
		}
		else
			return true;		
	}

	/**
	 * Remove all characters that are neither letters, digits nor one of the given valid characters.
	 * 
	 * @param pId
	 * @param pzValidChars  extra chars besides letter/digits that are valid
	 * @return ID with invalid characters removed.
	 */
	public static String removeNonAsciiLettersOrDigits( String pId, char[] pzValidChars ) {
		if ( pId==null || pId.length()==0 ) 
			return pId;
		StringBuilder cleanId = new StringBuilder( pId.length() );

		for ( int i = 0; i < pId.length(); i++ ) {
			char c = pId.charAt( i );
			
			// Character.isLetter and isDigit accept any Unicode letter or digit, so 'é' is kept.
			// Each char is tested alone, and surrogate halves are neither letters nor digits, so
			// characters outside the Basic Multilingual Plane are removed.
			if ( isLetter( c ) )
				cleanId.append( c );
			else if ( Character.isDigit( c) )
				cleanId.append( c );
			else if ( pzValidChars != null ) {
				for ( char d :  pzValidChars ) {
					if ( c == d ) {
						cleanId.append( c );
						break;
					}
				}
			}
			
		}
		return cleanId.toString();
	}

	/**
	 * @param pChar
	 * @return true if the character is a letter
	 */
	private static boolean isLetter( char pChar ) {
		return Character.isLetter( pChar );
	}
	
	/**
	 * Filter the content of a keyID replacing all non-alphanumeric 'junk' characters by an underscore. 
	 * @param pKeyId Any value, e.g. a keyId or a sub-part of a keyId.
	 * @return the filtered keyID
	 * @throws APIException
	 */
	public static String filterKeyID(String pKeyId) throws APIException {
		return filterKeyID(pKeyId, false);
	}
	
	public static String filterKeyID(String pKeyId, boolean pEscapeAllSpecial) throws APIException {
		if ( isBlank( pKeyId ) )
			throw new APIException(ApplicationMessages.INVALID_ALGORITHM_PARAMETER_EX, "keyId");
		
		// Room for twice the input. Escaped output can need more, e.g. a space becomes "/32/",
		// four chars for one, and the builder grows as needed.
		StringBuilder keyID = new StringBuilder( pKeyId.length()*2 );
		boolean remove;
		int len = pKeyId.length();
        for(int i = 0; i < len; i++) {
            // Letters, digits and the UNIQUE_ID_CHARS extras are kept as is. With
            // pEscapeAllSpecial, '/' becomes "/47/" and any other character becomes '/', its
            // decimal char code, '/': "a b" gives "a/32/b". Without it, '/' is kept and other
            // characters become '_': "a b" gives "a_b".
            char c = pKeyId.charAt(i);
            // check for escaped all
            if ( c == '/' && pEscapeAllSpecial ) {
            	keyID.append( kKeyDelimStr ); 	// *escaped* delimiter
            	continue;
            }
            remove = false;
            if(!isLetter(c)) {
                if(!Character.isDigit(c)) {
                    remove = true;
                    // may be it's in our list of valid chars then?
                	for ( char d : UNIQUE_ID_CHARS ) 
                		if ( c == d ) {
                			remove = false;
                			break;
                		}
                }
            }
            if(!remove)
                keyID.append(c);
            else 
            	if ( pEscapeAllSpecial ) { // replace other specials with *escaped* ascii code
            		keyID.append( kKeyDelimChar ).append( (int)c ).append( kKeyDelimChar );
            	}
            	else {
                    keyID.append("_");			// replace other specials with *underscore*
                }
        }
        return keyID.toString();
    }
	
	protected static final char USER_NAME_CHARS[] = new char[] { '_' };

	/**
	 * Letters, digits and '_' only, so "a.b" fails.
	 */
	public static boolean validateUserName( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		return validateChars( pErrs, pObj, pFieldName, pValue, pOptional, USER_NAME_CHARS );
	}
	
	/**
	 * Takes a string and tests it to see if it looks like an e-mail address.
	 *
	 * @param  pEmail		The string to be tested
	 * @return boolean		Whether the string looks like an e-mail address or not.
	 **/
	public static boolean isValidEmail ( String pEmail ) {
		if( isBlank( pEmail ) )
			return false;
		
		int at = pEmail.indexOf( '@' );
		int dot = pEmail.lastIndexOf( '.' );
		
		if( at > 0                         &&
			 at == pEmail.lastIndexOf( '@' )    &&	// only one '@' !
			 at <  dot                          &&
			 (dot == pEmail.length()-3 || dot == pEmail.length()-4) )
			return true;
		else
			return false;
	}
	
	/**
	 * Takes a string and tests it to see if it looks like a list of e-mail
	 * addresses.  Separate entries must be separated by either a space ' ', a
	 * semicolon ';', or a comma ','.
	 *
	 * @see #isValidEmail(String)
	 * @param  pAddrs	The string to be tested.
	 * @return boolean	Whether the string looks like a list of e-mail addresses.
	 **/
	public static boolean isValidEMailList( String pAddrs ) {
		if( isBlank( pAddrs ) )
			return false;
		
		String delims = new String( " ;," );
		String singleaddr = new String("");
		
		// StringTokenizer skips empty tokens, so repeated delimiters such as ";, " between
		// addresses are accepted.
		StringTokenizer st = new StringTokenizer( pAddrs, delims, false );
		while ( st.hasMoreTokens() ) {
			singleaddr = st.nextToken().trim();
			if ( !singleaddr.equals("") )
				if ( !isValidEmail( singleaddr ) )
					return false;
		}
		return true;
	}

	public static boolean validateEMail( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		if ( isValidEmail( pValue ) )
			return true;
		else {
			pErrs.add( new APIFieldValidateException( pObj,  pFieldName, CfgmgrMessages.VAL_INVALID_EMAIL, pFieldName, pValue ) );
			return false;
		}
	}
	
	public static boolean validateEMailList( List<APIException> pErrs, BaseData pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateContainsText( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;

		String delims = new String( " ;," );
		String singleaddr = new String("");
		
		StringTokenizer st = new StringTokenizer( pValue, delims, false );
		while ( st.hasMoreTokens() ) {
			singleaddr = st.nextToken().trim();
			if ( !singleaddr.equals("") )
				if ( !isValidEmail( singleaddr ) ) {
					// Only the first bad address is reported.
					pErrs.add( new APIFieldValidateException( pObj,  pFieldName, CfgmgrMessages.VAL_INVALID_EMAIL_LIST, pFieldName, pValue, singleaddr ) );
					return false;
				}
		}
		
		return true;
	}

	public static boolean validateIsInteger( List<APIException> pErrs, Object pObj, String pFieldName, String pValue, boolean pOptional ) throws APIException {
		if ( pOptional && isBlank( pValue ) )
			return true;
		
		if ( !validateNotIsBlank( pErrs, pObj, pFieldName, pValue, pOptional ) )
			return false;
		
		boolean result = true;
		
		try {
			// Integer.parseInt does not trim and has a 32-bit range. " 5" and "2147483648" fail;
			// "-2147483648" passes.
			Integer.parseInt( pValue );
		}
		catch ( NumberFormatException e ) {
			pErrs.add( new APIFieldValidateException( pObj, pFieldName, CfgmgrMessages.VAL_MUST_BE_INTEGER, pFieldName, pValue ) );
			result = false;
		}
		
		return result;
	}

	/**
	 * Tests whether specified class is an {@link IEnum} sub-class.
	 * @param pFieldType
	 * @return  {@code true} if specified class is an {@link IEnum} sub-class, otherwise {@code false}.
	 */
	public static boolean isEnumClass( Class<?> pFieldType ) {
		return IEnum.class.isAssignableFrom( pFieldType );
	}

	/////////////////////////////////////////////////////
	// utility methods for new implementation of store
	/////////////////////////////////////////////////////
	
	/**
	 * Produce an unmapped, partially acervated copy of the specified object graph, down to the given depth.
	 * Copies already produced are looked up in (and added to) the given map, keyed by key ID.
	 * Objects that may not be read are left out.
	 * 
	 * @param pBCopy The original
	 * @param pMaxDepth How many nested levels deep the object graph should be copied
	 * @param pGMap Copies produced so far, by key ID
	 * @param pExcludeAccess True to leave out fields flagged for access control
	 * @return the stripped copy, or <b>null</b> if the object is null or may not be read
	 * @throws APIException
	 */
	static public BaseData stripPrep( BaseData pBCopy, int pMaxDepth, Map<String, BaseData> pGMap, boolean pExcludeAccess ) throws APIException {
		if ( pBCopy == null )
			return null;
		
        if ( pMaxDepth < 0 ) { // should never be called!
        	assert false : "Should not be returning a direct reference to objects owned by the config manager!";
            return pBCopy;
        }
        // An explicit-null placeholder becomes a plain null in the copy.
        if(pBCopy._getIsNull()) {
            return null;
        }
        String keyID = pBCopy.getKeyID();
        
        BaseData out = pGMap.get(keyID);
        
        // A copy made earlier under the same key ID is reused. If that copy was cut off as a leaf
        // and this visit still has depth left, its leaf flag is cleared and its fields are filled
        // in below. For example, an object first reached at depth 0 and later at depth 2 ends up
        // with its fields copied.
        if(out != null) {	// if we reached a leaf and this is an earlier instance, try others
            if(!out._getIsLeaf() || pMaxDepth == 0)		// else this one works
            	return out;
            else
            	out._setIsLeaf(false);

        }
        
        Class<?> type = pBCopy.getClass();
		
		if ( out == null ) {
			// Read permission is checked only when a new copy is made. A copy already in pGMap is
			// returned or completed without checking again.
			if ( !BDAccessControl.readPermission( pBCopy, null, -1 ) )
				return null;
			
			out = (BaseData)BaseUtil.newInstance( type );		// use appropriate class so policies work as expected
			
			// The copy is registered under its key ID before its fields are filled. A reference
			// cycle that leads back to this object then finds this partly built copy in pGMap and
			// returns it, instead of recursing without end.
			pGMap.put( keyID, out );
		}
        if(pMaxDepth != 0 && !pBCopy._getIsLeaf()) {		// stop this part if reached max depth or is MEANT to be a leaf.
            // With pExcludeCacheMgr true and pExcludeVolatile false, the BaseData rule in
            // getAllFields keeps BaseData.itsVersion and leaves out BaseData.itsCode.
            Field[] fields = getAllFields(type, true, false, true, pExcludeAccess);

			for(int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				Reflection.setField( field, out, stripPrepField( Reflection.getField( field, pBCopy ), pMaxDepth, pGMap, pExcludeAccess ) );
            }
            
			out.setCode(pBCopy.getCode());
            out._setIsMapped(false);	// force not map on this view
            out._setIsCopy( true );
			
			out._setIsAcervated( true );
			// The copy is marked fully acervated only when no access-controlled field was left
			// out.
			if ( !pExcludeAccess )
				out._setIsFullAcervated( true );
			return out;
		}

		// this is either a leaf or we reached max depth
        out.makeLeaf(pBCopy);
        out._setIsCopy( true );
		return out;
	}

	/**
	 * Strip a single field value: record sets are reduced to their IDs, vectors and BDs are stripped
	 * item by item and other cloneable values are cloned.
	 */
	@SuppressWarnings("unchecked")
	private static Object stripPrepField( Object pValue, int pMaxDepth, Map<String, BaseData> pGMap, boolean pExcludeAccess ) throws APIException {
		if ( pValue == null )
			return null;
		
		// RecordSet is tested before Vector, BaseData and Cloneable. A record set is therefore
		// always reduced by cloneID, whichever of those types it also has.
		if ( pValue instanceof RecordSet )
			return ((RecordSet)pValue).cloneID();
		
		if ( pValue instanceof Vector ) {
			Vector<?> vec = (Vector<?>)pValue;
			// The new vector has the same class as the original and starts empty. Elements that
			// strip to null, such as unreadable or explicit-null objects, are dropped, so later
			// elements move to lower indices.
			Vector<Object> bin = (Vector<Object>)BaseUtil.newInstance( vec.getClass() );
			int vlen = vec.size();
			
			for ( int j = 0; j < vlen; j++ ) {
				Object val = stripPrepField( vec.get( j ), pMaxDepth, pGMap, pExcludeAccess );
				if ( val != null )
					bin.add( val );
			}
			return bin;
		}
		
		if ( pValue instanceof BaseData ) {
			BaseData bd = (BaseData)pValue;
			if ( !BDAccessControl.readPermission( bd, null, -1 ) )
				return null;
			// Depth drops by one only when stepping into a BaseData. Vector nesting uses up no
			// depth, so elements of a vector field are copied at the same depth as a direct
			// BaseData field.
			return stripPrep( bd, pMaxDepth-1, pGMap, pExcludeAccess );
		}
		
		if ( pValue instanceof Cloneable )
			return Reflection.cloneObject( pValue );
		
		assert pValue == null || isPrimitive( pValue.getClass() ) || pValue.getClass() == InternedBytes.class
				|| pValue instanceof com.ixderio.Enum : "Unexpected type: " + pValue + " - " + (pValue != null ? pValue.getClass() : null);
		// Values that reach here are returned as they are, so the copy shares them with the
		// original.
		return pValue;
	}

	public static Set<Field> getUnirefFields( Class<? extends BaseData> pClass ) throws APIException {
		try {
			final String cacheKey = pClass.getName();
			// Cached by class name. The cached set is returned to every caller and must not be
			// changed.
			Set<Field> uniRefs = unirefCache.get( cacheKey );
			if( uniRefs != null) return uniRefs;

			final Set<Field> result = new HashSet<Field>();
	
			Field[] declaredFields = getAllFields( pClass );
			if( declaredFields == null ) {
				unirefCache.put( cacheKey, uniRefs = result );
				return uniRefs;
			}

			for(int i = 0; i < declaredFields.length; i++)  {
				
				boolean unirefField = false;

				final Field field = declaredFields[i];
				final Class<?> fieldType = field.getType();

				// Candidates are fields typed as BaseData, as vectors of BaseData, as Object, or
				// as vectors with no entity type, plain Vector included. A candidate counts when
				// it has no FieldInfo or its FieldInfo has a blank mirror name.
				if ((BaseData.class.isAssignableFrom(fieldType) 
					  || Util.vecIsBaseData(fieldType)
					  || Object.class.equals(fieldType)
					  || Object.class.equals(Util.getVecType(fieldType)))) {

					// FieldInfo is looked up starting at pClass.
					FieldInfo finfo = Util.getFieldInfo(declaredFields[i], pClass);
					if(finfo == null)
						unirefField = true;
					else if(isBlank(finfo.getMirrorName()))
						unirefField = true;
				}
				if(unirefField) result.add(field);
			}
			unirefCache.put( cacheKey, uniRefs = result );
			return uniRefs;
		}
		catch ( Throwable e ) {
			throw new APIException( e, CfgmgrMessages.kFieldInfoError, pClass.getName() );
		}
	}

	/**
	 * Extract IDs from BDs.
	 * 
	 * @param pBDs
	 * @param pIDs
	 * @throws APIException In case of API call failure.
	 */
	public static void extractKeyIds( List<? extends BaseData> pBDs, VectorOfString pIDs ) throws APIException  {
        if(pBDs == null)
            return;
        if(pIDs == null)
            return;

		// IDs are appended to what pIDs already holds. A null argument on either side makes the
		// call do nothing.
		pIDs.ensureCapacity( pBDs.size() + pIDs.size() );
		for ( BaseData element: pBDs )
			pIDs.add( element.getKeyID() );
	}
 
	public static void extractKeyIds(Collection<? extends BaseData> pBDs, Collection<String> pIDs ) throws APIException {
        if(pBDs == null)
            return;
        if(pIDs == null)
            return;

        for ( BaseData element: pBDs )
			pIDs.add( element.getKeyID() );
	}

	////////////////////////////
	// utility cloning methods
	////////////////////////////

	/**
	 * Perform a generic clone of the specified object, using Java reflection.
	 * 
	 * @param <T>
	 * @param pObject
	 * @return the cloned object, or <b>null</b> if {@code pObject} is <b>null</b>
	 * @throws APIException In case of API failure.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone( T pObject ) throws APIException {
		if ( pObject == null )
			return null;
		
		return Reflection.cloneObject( pObject );
	}

	/**
	 * Perform a generic manual clone of the specified object, using Java reflection.
	 *
	 * @param <T>
	 * @param pObject
	 * @return the cloned object, or <b>null</b> if {@code pObject} is <b>null</b>
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T manualClone( T pObject ) throws APIException {
		if ( pObject == null )
			return null;

		// The runtime class must be one newInstance can create.
		Object clone = newInstance( pObject.getClass() );
		// Shallow: each field value is assigned, not cloned, so both objects share referenced
		// objects. Final, static and transient fields keep whatever the new instance's constructor
		// gave them. With both exclude flags true, BaseData.itsCode and itsVersion are copied.
		Field[] fields = getAllFields( pObject.getClass(), true, true, true );

		for ( int i = 0, len=BaseUtil.length( fields );  i<len;  i++ ) {
			Field field = fields[i];
			Reflection.setField( field, clone, Reflection.getField( field, pObject ) );
		}

		return (T)clone;
	}

	/**
	 * Clone the specified collection, using reflection for cloning the collection itself, but cloning
	 * individual items using {@link #clone(Object)}.
	 * 
	 * @param <T>
	 * @param pObjColl
	 * @return a copy of the specified collection.
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> cloneCollection( Collection<T> pObjColl ) throws APIException {
		if ( pObjColl == null )
			return null;
		
		Collection<T> coll = Reflection.cloneObject( pObjColl );
		// The reflective copy is emptied so that it holds only the per-item clones, in the
		// source's iteration order.
		coll.clear();
		for ( T item : pObjColl )
			coll.add( clone( item ) );
		return coll;
	}

	/**
	 * Clone the specified collection of BaseDatas, using reflection for cloning the collection itself, but cloning
	 * individual items using {@link #manualClone(Object)}.
	 *
	 * @param pObjColl
	 * @return  A new collection of cloned BaseData objects.
	 * @throws APIException In case of API failure.
	 */
	static public <T extends BaseData> Collection<T> cloneBDsCollection(Collection<T> pObjColl) throws APIException {
		if ( pObjColl == null )
			return null;

		Collection<T> coll = Reflection.cloneObject( pObjColl );
		coll.clear();

		for ( T item : pObjColl )
			coll.add( manualClone( item ) );

		return coll;
	}

	/**
	 * Perform a generic, non-throwing clone of the specified object, using Java reflection.
	 * If an exception occurs, it will be logged.
	 * 
	 * @param <T>
	 * @param pObject
	 * @return a cloned copy of the source object
	 */
	public static <T> T cloneNoThrow( T pObject ) {
		// On failure null is returned, which cannot be told apart from a null input. Only
		// Exceptions are caught; Errors propagate.
		try {
			if ( pObject == null )
				return null;
			return Reflection.cloneObject( pObject );
		}
		catch ( Exception e ) {
			Log.log( ApplicationMessages.EXCEPTION, e );
			return null;
		}
	}
	
	
	/**
	 * Given a BaseData, confirm that the object is registered with the Cache Manager. Optionally create a dummy object.
	 * 
	 * @param pObj
	 * @param pCreateDummy
	 * @param pClass
	 * @return the registered object, a new dummy object, or <b>null</b>
	 * @throws APIException
	 */
	public static BaseData _confirmObject( BaseData pObj, boolean pCreateDummy, Class<?> pClass ) throws APIException {
		if ( pObj == null ) return null;
		
		BaseData inpool;
		String keyID = pObj.getKeyID();
		
		// Looked up by key ID only; pObj itself is never returned.
		inpool = Shared.runtimeConfigMgr( 1 ).findByKey( keyID );

        // A dummy is made only when nothing is found and pCreateDummy is set. It gets pObj's key
        // ID and name, and this method does not add it to the pool. Without pCreateDummy, a miss
        // gives null.
        if ( inpool==null && pCreateDummy ) {
        	inpool = (BaseData)BaseUtil.newInstance( pClass );
       		inpool.setKeyID( keyID );
       		inpool.setKeyName( pObj.getKeyName() );
        	inpool._setDummy( true );
        	inpool._setIsPublished( false );        	
        }
		
		return inpool;
	}
	
	/////////////////////////////////////////////////////
	// Comparators
	/////////////////////////////////////////////////////

	/**
	 * Singleton comparator instance for comparing property descriptors by name.
	 */
	public static final Comparator<IPropertyDescriptor> COMPARATOR_PROPERTY_DESC_NAME = new ComparePropertyDescName();

	/**
	 * See {@link Util#COMPARATOR_PROPERTY_DESC_NAME}.
	 */
	public static class ComparePropertyDescName implements Comparator<IPropertyDescriptor> {
		/** @see java.util.Comparator#compare(Object, Object) */
		public int compare( IPropertyDescriptor pOne, IPropertyDescriptor pTwo ) {
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". Names must be
			// non-null.
			return pOne.getName().compareTo( pTwo.getName() );
		}
	}
	
	/**
	 * Singleton comparator instance for comparing classes by name.
	 */
	public static final Comparator<Class<?>> COMPARATOR_CLASS_NAME = new CompareClassName();

	/**
	 * See {@link Util#COMPARATOR_CLASS_NAME}.
	 */
	public static class CompareClassName implements Comparator<Class<?>> {
		/** @see java.util.Comparator#compare(Object, Object) */
		public int compare( Class<?> pOne, Class<?> pTwo ){
			return pOne.getName().compareTo( pTwo.getName() );
		}
	}
	
	/**
	 * Get the value of the named property from the given properties text.
	 */
	public static String getPropertyValue(String pProperties, String pPropertyName) throws APIException {
		Properties p = new Properties();
		try {
			p.load(new ByteArrayInputStream(pProperties.getBytes()));
		} catch (IOException e) {
			throw new APIIOException(e);
		}
		// Gives null when the name is absent. If the name appears twice, the later line wins.
		return (String) p.get(pPropertyName);
	}

	public static String getKeyName( BaseData pBD ) throws APIException {
		// A null object yields the NULL_STRING placeholder, so the result can go straight into
		// messages.
		if ( pBD == null )
			return NULL_STRING;
		else
			return pBD.getKeyName();
	}

}
