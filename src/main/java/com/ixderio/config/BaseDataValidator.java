/*
 * Checks, by reflection, that classes reachable from BaseData, TypedVector and enum roots follow
 * the persistence rules: field name prefixes, matching bean accessors, typed vectors instead of
 * raw Vectors, enum constants with string twins, paired FieldInfo back-references, and parent
 * classes that list their subclasses as dependencies. validateAll is the recursive driver: it
 * marks each class once, dispatches on its kind to a specific checker, and then recurses into
 * every dependency that checker collected. Problems become ErrorBase objects in a sorted set,
 * filtered against an optional known-issues set. main reads class names from the command line or
 * from files, then completeMsg prints the report and can save it as XML in the same format that
 * -knownIssues reads back.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.IEnum;
import com.ixderio.Log;
import com.ixderio.LogLevel;
import com.ixderio.StreamLogSink;
import com.ixderio.TypedVector;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 *  This class is used for validating BaseData, TypedVector and enum classes
 *  and the classes they depend on.
 */
public class BaseDataValidator
{
  static final boolean  DEBUG              = false;

  /**
   * These levels are thresholds compared with itsErrorLevel: a message is kept only when
   * itsErrorLevel is at least its level. The default ERROR keeps errors but drops warnings and
   * info, INFO keeps all three, and a negative level drops even errors.
   */
  static final int      ERROR              = 0;
  static final int      WARNING            = 1;
  static final int      INFO               = 2;

  /**
   * Classes already taken by validateAll, including ones still in progress. Because a class is
   * added before its dependencies are walked, cycles between classes end instead of recursing
   * forever.
   */
  HashSet<Class<?>>        itsValidatedClasses;
  boolean               itHasErrors;
  Class<?>                 itsLastErrorClass;
  /**
   * validateAll pushes each class before checking it and pops it after its dependencies are done,
   * so the top is always the class being checked. Errors given as a class and a message, and the
   * WARNING and INFO headers, are tied to this top entry.
   */
  Stack<Class<?>>           itsCurrentClass;

  /**
   * Defaults to System.out; main replaces it for -out.
   */
  PrintStream           itsOutput;
  /**
   * Set only by -issues; when null, completeMsg writes no XML file.
   */
  String                itsIssuesFilename;
  int                   itsErrorLevel;
  int                   itsWarningCount;
  /**
   * Sorted by ErrorBase.compareTo, so entries for the same class sit next to each other and
   * entries that compare equal are stored once.
   */
  TreeSet<ErrorBase>       itsErrors;
  /**
   * Stays null unless -knownIssues loads a set saved earlier by completeMsg; error() then drops
   * any new error that compares equal to a loaded one.
   */
  TreeSet<ErrorBase>       itsKnownIssues;

  public BaseDataValidator ()
  {
    // These classes count as already validated, so validateAll returns at once for them and never
    // reports them or their members.
    itsValidatedClasses = new HashSet<Class<?>> ();
    itsValidatedClasses.add (BaseData.class);
    itsValidatedClasses.add (Object.class);
    itsValidatedClasses.add (Vector.class);
    itsValidatedClasses.add (InternedBytes.class);
    // The null entry lets validateAll return when getSuperclass() gives null, as it does for
    // Object, interfaces and primitive types.
    itsValidatedClasses.add (null);

    itsErrors = new TreeSet<ErrorBase>();
    itsCurrentClass = new Stack<Class<?>>();
    itsErrorLevel = ERROR;
    itsOutput = System.out;
  }

  /**
   * Prints every collected error grouped under a "class" header, optionally writes the set to the
   * issues file, and always prints the final error and warning counts. Call it once, after all
   * validate calls.
   */
  public void completeMsg()
  {
    if (itsErrors.size() > 0)
    {
      String lastClassName = null;
      for(ErrorBase error : itsErrors)
      {
        // A header is printed whenever the class name changes from the previous entry; because the
        // TreeSet sorts by class name first, each class gets one header followed by all of its
        // errors.
        if (lastClassName != error.getClassName())
        {
          lastClassName = error.getClassName();
          itsOutput.print("class ");
          itsOutput.println(lastClassName);
        }

        itsOutput.print("\t  ERROR: ");
        itsOutput.println(error.toString());
      }

      if (itsIssuesFilename != null)
      {
        try
        {
          // XMLEncoder can store the error objects because every ErrorBase subclass has a public
          // no-argument constructor and get/set pairs for its fields; XMLDecoder in main needs the
          // same to rebuild them.
          XMLEncoder e = new XMLEncoder(new BufferedOutputStream(
            new FileOutputStream(itsIssuesFilename)));
          e.writeObject(itsErrors);
          e.close();
        }
        catch(IOException e)
        { e.printStackTrace(); }
      }

      itsOutput.println ("");
      itsOutput.println ("Visit the following link if you want to know how to filter issues:");
      itsOutput.println ("\thttp://wiki.example/default.aspx/BaseDataValidator.html");
    }

    itsOutput.println ("");
    // The error count is the number of set entries, so duplicates that compared equal, and known
    // issues that were filtered out, are not counted.
    itsOutput.println ("Validate complete -- " + itsErrors.size ()
      + " errors, " + itsWarningCount + " warnings");
  }

  /**
   * True only when at least one error passed the level and known-issue filters; main uses it to
   * pick exit code -2.
   */
  public boolean hasErrors ()
  {
    return (itsErrors.size () > 0);
  }

  /**
   * Entry point for one root class. Only BaseData subclasses, TypedVectors and IEnum
   * implementations start a walk; any other class is silently ignored here, although it can still
   * be reached later as a dependency of a root.
   */
  public void validate (Class<?> aClass)
  {
    // Validate BaseData classes.        

    if (BaseData.class.isAssignableFrom (aClass))
      validateAll (aClass);

    // Validate TypedVectors.        

    else if (com.ixderio.TypedVector.class.isAssignableFrom (aClass))
      validateAll (aClass);

    // Validation Enums.
    
    else if (com.ixderio.IEnum.class.isAssignableFrom (aClass))
      validateAll (aClass);
  }

  /**
   * Recursively validates one class, then its superclass, its nested VectorOf class, and every
   * type its checker collected. Each class is handled at most once, and a class seeded in the
   * constructor is never handled.
   */
  void validateAll(final Class<?> aClass)
  {
    // If this class has already been validated, skip it.
    
    if (itsValidatedClasses.contains (aClass))
      return;

    try
    {
      // Mark this class as validated.
      
      itsValidatedClasses.add (aClass);
      
      // When BaseUtil.isPrimitive reports true, the class stays marked but receives no checks, and
      // it is never pushed, so the stack stays balanced.
      if (BaseUtil.isPrimitive(aClass))
        return;
      
      // Keep track of the current class in order to print useful errors.
      
      itsCurrentClass.push(aClass);

      // Validate superclass.

      validateAll(aClass.getSuperclass());

      // Check whether the class has a VectorOf.

      try
      {
        // Looks for a nested class named VectorOf, for example Foo$VectorOf for Foo; Class.forName
        // throws when none exists, and the catch below treats that as normal.
        Class<?> vectorOf = Class.forName(aClass.getName()
          + '$' + "VectorOf");
        
        if (vectorOf != null)
          validateAll(vectorOf);
      }
      catch (ClassNotFoundException e)
      {
        // OK, class has no VectorOf.
      }

      // Validate all public members.

      Set<Class<?>> dependencies = new HashSet<Class<?>>();
      // Both dependency checks run for every class kind, before the kind-specific checker adds its
      // own entries to the same set.
      validateDependencies(aClass, dependencies);
      validateExtendsDependencies(aClass);

      // TypedVector is tested before Vector so that a TypedVector never lands in the raw-Vector
      // error branch.
      if (TypedVector.class.isAssignableFrom(aClass))
        validateTypedVector (aClass, dependencies);

      else if (Vector.class.isAssignableFrom (aClass))
      {
        // Vector does not inherit either from BaseData nor 
        // TypedVector. This is not multiplatform friendly.

        error(new NotTypedVectorError(aClass));
      }
      else if (BaseData.class.isAssignableFrom (aClass))
      {
        // The cast is safe because the isAssignableFrom test just above guarantees the class is a
        // BaseData subtype.
        @SuppressWarnings("unchecked")
        Class<? extends BaseData> baseDataClass = (Class<? extends BaseData>)aClass;
        validateBaseData (baseDataClass, dependencies);
      }

      // Enums

      else if (IEnum.class.isAssignableFrom (aClass))
        validateEnum (aClass, dependencies);

      else if (
          !aClass.equals(String.class)
          && !aClass.equals(Calendar.class)
          && !aClass.equals(Date.class)
          && !aClass.equals(byte[].class)
          && !aClass.equals(String[].class))
      {
        // If this class is one of the basic classes (i.e. basic java class
        // or an internal class, no need to report it)

        String className = aClass.getName();

        // Only classes under the com.ixderio. package prefix are validated as serializable
        // infrastructure. Any other class outside the listed basic types is an error.
        if (!className.startsWith("com.ixderio."))
        {
          // In this case, this class is not acceptable in the context of 
          // the task engine. We have requested this to be reported as 
          // an error.

          error(new InvalidClassError(aClass));
        }
        else
        {
          // In this case, this class is part of the infrastructure but does
          // not derive from BaseData, so we validate it as a generic 
          // serializable object.
          
          validateSerializable (aClass, dependencies);
        }
        
      }

      // Process all dependencies.

      for(Class<?> toValidate : dependencies)
        validateAll(toValidate);

      // Popped only after all dependencies have been walked; each nested validateAll pushes and
      // pops its own entry, so this pop removes this class.
      itsCurrentClass.pop();
    }
    catch(Throwable t)
    {
      // Any unexpected exception while checking ends the whole run with exit code -1; completeMsg
      // is never reached, so errors collected so far are not printed.
      error(aClass, "Unexpected exception while processing class: " + aClass.getName());
      com.ixderio.util.Util.printStackTrace(t);
      
      System.exit(-1);
    }
  }

  /**
   * Checks each stored (non-transient, non-static) field declared directly in the class: raw
   * Vector and primitive types, the name prefix, and the get/set pair implied by that prefix.
   * Every stored field type is queued as a dependency. It finishes with validateProperties, which
   * applies the bean-level checks including inherited properties.
   */
  void validateBaseData(final Class<? extends BaseData> aClass, final Set<Class<?>> dependencies)
  {
    Field[] fields = aClass.getDeclaredFields();

    for(int i=0;i<fields.length;i++)
    {
      Field f = fields[i];
      String fieldName;
      Class<?> fieldType;
      Class<?> entityClass;
      int modifiers = f.getModifiers();

      // If field is a contained 'data-type', register its class for it to be validated later

      // Skip the transient members since they will not be saved anyway.

      if (Modifier.isTransient(modifiers))
        continue;

      // Transient fields were already skipped above, so a transient field is neither checked nor
      // queued as a dependency.
      fieldType = f.getType();

      // Skip fields that have to do with BaseData's internal mechanics.

      if (FieldInfo.class.isAssignableFrom(fieldType))
      {
        // FieldInfo fields are handled before the static test, so they are validated here even
        // when static, and they are never treated as data fields.
        validateFieldInfo(f, dependencies);
        continue;
      }

      // Skip static fields.

      else if (Modifier.isStatic(modifiers))
      {
        continue;
      }

      // If the field implements an extension of the BaseData class, then
      // remember it to be processed later.

      entityClass = null;
      fieldName = f.getName();

      // Register the extension type.

      dependencies.add(fieldType);

      // entityClass ends up non-null only for a BaseData field or for a TypedVector whose entity
      // class is BaseData.
      if (BaseData.class.isAssignableFrom(fieldType))
        entityClass = fieldType;
      else if (TypedVector.class.isAssignableFrom (fieldType))
      {
        entityClass = TypedVector.getEntityClass(fieldType);

        if (!BaseData.class.isAssignableFrom(entityClass))
          entityClass = null;
      }
      else if (Vector.class.isAssignableFrom (fieldType))
        error(new FieldNotTypedVectorError(aClass, fieldName));
      else if (fieldType.isPrimitive () 
        && (!aClass.getName().endsWith ("CallData")) && (!aClass.getName().endsWith ("NormBin")))
        error(new PrimitiveFieldError(aClass, fieldName));

      // Verify prefix.      

      String bwSuffix = null;
      String fwSuffix = null;

      // The prefix decides which accessor names are expected. Example: itsName gives bwSuffix
      // "Name" (getName/setName). itIsActive gives bwSuffix "Active" and fwSuffix "IsActive", so
      // getActive/setActive is tried first and getIsActive/setIsActive second. Any other prefix is
      // an InvalidPrefixError and no accessor check runs.
      if (fieldName.startsWith("its"))
        bwSuffix = fieldName.substring(3);
      else if (fieldName.startsWith("itIs"))
      {
        // Only fields whose declared type is assignable to the wrapper Boolean pass; a primitive
        // boolean field with this prefix is reported here, besides the primitive error above.
        if (!Boolean.class.isAssignableFrom (fieldType))
          error(new BooleanPrefixError(aClass, fieldName));

        bwSuffix = fieldName.substring(4);
        fwSuffix = fieldName.substring(2);
      }
      else if (fieldName.startsWith("itHas"))
      {
        if (!Boolean.class.isAssignableFrom (fieldType))
          error(new BooleanPrefixError(aClass, fieldName));

        bwSuffix = fieldName.substring(5);
        fwSuffix = fieldName.substring(2);
      }
      else if (fieldName.startsWith("itMust"))
      {
        if (!Boolean.class.isAssignableFrom (fieldType))
          error(new BooleanPrefixError(aClass, fieldName));
        bwSuffix = fieldName.substring(6);
        fwSuffix = fieldName.substring(2);
      }
      else if (fieldName.startsWith("it") && fieldName.substring(2,3).toUpperCase().equals(fieldName.substring(2,3)))
      {
        // This branch accepts "it" followed by any character that upper-casing leaves unchanged,
        // for example itFoo, giving bwSuffix "Foo" and the boolean type check.
        if (!Boolean.class.isAssignableFrom (fieldType))
          error(new BooleanPrefixError(aClass, fieldName));
          
        bwSuffix = fieldName.substring(2);
      }
      else error(new InvalidPrefixError(aClass, fieldName));

      // InternedBytes fields are accessed through byte[] accessors.

      if (InternedBytes.class.equals(fieldType))
        fieldType = byte[].class;

      // Verify setter/getter.

      if (bwSuffix != null)
      {
        // Only methods declared in this class itself are searched, and the setter must take
        // exactly the field type, so an inherited accessor or a setter with a wider parameter
        // counts as missing.
        Method getter = getDeclaredMethod(aClass, "get" + bwSuffix, null);
        Method setter = getDeclaredMethod(aClass, "set" + bwSuffix, new Class [] {fieldType});

        boolean hasGetter = getter != null;
        boolean hasSetter = setter != null;

        // The fwSuffix names are tried only when neither bwSuffix accessor exists; if just one
        // bwSuffix accessor exists, the pair is judged on that alone.
        if (!hasGetter && !hasSetter && null != fwSuffix)
        {
          getter = getDeclaredMethod(aClass, "get" + fwSuffix, null);
          setter = getDeclaredMethod(aClass, "set" + fwSuffix, new Class[] { fieldType });

          hasGetter = (getter != null);
          hasSetter = (setter != null);
        }
                
        if (hasGetter)
        {
          Class<?> returnType = getter.getReturnType ();
          
          // A getter with the wrong return type is reported and then treated as missing, so it
          // also takes part in the pairing rule below.
          if (returnType == null || !returnType.equals(fieldType))
          {
            error(new GetReturnNotMatchingError(aClass, fieldName));
            
            hasGetter = false;
          }
        }

        if (hasSetter)
        {
          Class<?> returnType = setter.getReturnType ();
          
          // A setter that returns anything other than void is reported and then treated as
          // missing.
          if (returnType != null && !returnType.equals (void.class))
          {
            error(new SetReturnNotMatchingError(aClass, fieldName));
            
            hasSetter = false;
          }
        }
        
        // Exactly one usable accessor reports the missing one, neither reports
        // NoBeanAccessorError. Example: getName returns Integer for a String field while
        // setName(String) is fine, which gives GetReturnNotMatchingError and then NoGetFoundError.
        if (hasGetter != hasSetter)
        {
          if (hasGetter != false)
            error(new NoSetFoundError(aClass, fieldName));
          else error(new NoGetFoundError(aClass, fieldName));
        }
        else if (hasGetter == false && hasSetter == false)
          error(new NoBeanAccessorError(aClass, fieldName));
      }

      // Verify that there is a matching 'Info'.
      if (entityClass != null)
        if (getDeclaredField(aClass, fieldName + "Info") == null)
          ;
    }

    // Runs once per class after the field loop, adding the property types to the same dependency
    // set.
    validateProperties(aClass, dependencies);
  }

  /**
   * Reduces a TypedVector class to its entity class; any other class is returned unchanged.
   */
  Class<?> getBaseType (Class<?> info)
  {
    if (!TypedVector.class.isAssignableFrom (info))
      return info;        
    
    return TypedVector.getEntityClass(info);
  }

  /**
   * Used for com.ixderio. classes that are not BaseData. They must be Serializable and Cloneable,
   * may not hold BaseData fields or raw Vectors, and every non-static, non-transient field type is
   * queued for validation.
   */
  void validateSerializable(Class<?> aClass, Set<Class<?>> dependencies)
  {
    // Serializable and Cloneable are tested on the class and its ancestors, so implementing them
    // through a superclass passes.
    if (!java.io.Serializable.class.isAssignableFrom (aClass))
      error(aClass, aClass.getName() + " does not implement Serializable.");

    if (!java.lang.Cloneable.class.isAssignableFrom (aClass))
      error(aClass, aClass.getName() + " does not implement Cloneable.");

    Field[] fields = aClass.getDeclaredFields();

    for (int i = 0; i < fields.length; i++)
    {
      Field f = fields[i];
      
      Class<?> fieldType = f.getType();
      int modifiers = f.getModifiers();

      // Skip the transient members.

      if (Modifier.isTransient (modifiers))
        continue;

      // Skip static fields.

      if (Modifier.isStatic (modifiers))
        continue;
      
      // The field type is still queued below, so a BaseData field here is both reported and later
      // validated as its own class.
      if (BaseData.class.isAssignableFrom(fieldType))
        error(new BaseDataInsideNonBaseDataError(aClass, f.getName()));

      // Verify that if vectors are used, they are typed vectors.

      if (Vector.class.isAssignableFrom(fieldType) && !TypedVector.class.isAssignableFrom(fieldType))
        error(new FieldNotTypedVectorError(aClass, f.getName()));

      // Every stored field type is queued, including reported ones and basic types; types seeded
      // in the constructor are skipped when the queue is walked.
      dependencies.add(fieldType);
    }

    validateProperties (aClass, dependencies);    
  }

  /**
   * Uses bean introspection, which includes properties inherited from superclasses. A property
   * with only one accessor is reported only in the class that declares that accessor, so a gap
   * introduced high in a hierarchy is not reported again for each subclass.
   */
  void validateProperties(Class<?> aClass, final Set<Class<?>> dependencies)
  {
    try
    {
      // Validate bean accessors.
  
      BeanInfo info = Introspector.getBeanInfo(aClass);
      
      PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
      if (descriptors != null)
      {
        for(int i=0;i<descriptors.length;i++)
        {
          PropertyDescriptor descriptor = descriptors[i];
          
          Class<?> fieldType = descriptor.getPropertyType();

          Method getter = descriptor.getReadMethod();
          Method setter = descriptor.getWriteMethod();
          
          boolean hasGetter = (getter != null);
          boolean hasSetter = (setter != null);

          // The "class" property that every bean gets from Object.getClass is skipped and not
          // queued as a dependency.
          if (fieldType.equals(Class.class))
            continue;
          else if (hasGetter && hasSetter)
          {
            // OK, field is properly implemented.
          }
          else if (hasGetter && !hasSetter)
          {
            // If the problem is introduced at the beginning of the inheritence
            // tree, we only want the issue to be reported once.

            if (aClass.equals(getter.getDeclaringClass ()))
              error(new NoSetFoundError(aClass, descriptor.getName ()));
          }
          else if (!hasGetter && hasSetter)
          {
            // If the problem is introduced at the beginning of the inheritence
            // tree, we only want the issue to be reported once.

            if (aClass.equals(setter.getDeclaringClass ()))
              error(new NoGetFoundError(aClass, descriptor.getName ()));
          }
          else
          {
            // Neither accessor exists.

            error(new PublicFieldError(aClass, descriptor.getName()));
          }

          // Register the extension type.

          dependencies.add(fieldType);
        }
      }
    }
    catch(IntrospectionException ie)
    {
      // An introspection failure becomes one error for the class on top of the stack, and no
      // property of this class is checked.
      error(aClass, ie.toString());
    }
  }

  /**
   * Checks that the class extends com.ixderio.Enum and has public static fromString/fromValue
   * methods taking a String. Each constant of the enum type must be public final static, non-null
   * and exactly of the enum class, and must have a twin.
   */
  void validateEnum(Class<?> enumClass, Set<Class<?>> dependencies)
  {
    // Is this really an enum?

    if (!com.ixderio.Enum.class.isAssignableFrom(enumClass) && enumClass != IEnum.class)
      error(new MustExtendEnumError (enumClass));

    // Does this class have the 'fromString' method?

    int methodModifiers = Modifier.PUBLIC | Modifier.STATIC;

    // For com.ixderio.Enum and IEnum themselves, validation stops here, including the constant
    // checks below.
    if (enumClass.equals(com.ixderio.Enum.class))
      return;
    else if (enumClass.equals(IEnum.class))
      return;
    else
    {
      // getMethod finds only public methods, inherited ones included, that take exactly one
      // String; anything else ends in the catch, which reports the method as missing.
      try
      {
        Method m = enumClass.getMethod ("fromString", String.class);
  
        // Does this method return the right type?
  
        Class<?> returnType = m.getReturnType ();
  
        // The return type must be exactly the enum class, not a subtype or supertype.
        if (!enumClass.equals(returnType))
          error(enumClass, "The return type of the static method " +
            "fromString should be " + enumClass.getName () +
            " instead of " + returnType.getName ());
  
        // Is it public and static?
  
        if ((m.getModifiers () & methodModifiers) != methodModifiers)
          error(enumClass, "The method fromString of the enum " +
            enumClass.getName () + " must be public " +
            "and static.");
      }
      catch(Exception e)
      {
        error(enumClass, "The enum called '" + enumClass.getName() +
          " does not have a 'fromString' static method.");
      }
  
      // Does this class have the 'fromValue' method?

      try
      {
        Method m = enumClass.getMethod ("fromValue", String.class);

        // Does this method return the right type?

        Class<?> returnType = m.getReturnType ();

        if (!enumClass.equals (returnType))
          error(enumClass, "The return type of the static method " +
            "fromValue should be " + enumClass.getName () +
            " instead of " + returnType.getName ());

        // Is it public and static?

        if ((m.getModifiers () & methodModifiers) != methodModifiers)
          error(enumClass, "The method fromValue of the enum " +
            enumClass.getName () + " must be public " +
            "and static.");
      }
      catch (Exception e)
      {
        error(enumClass, "The enum called '" + enumClass.getName () +
          " does not have a 'fromValue' static method.");
      }
    }

    // Do all constants have twins?

    Field[] constants = enumClass.getDeclaredFields();
    // A constant passes only when all three bits are set, so a missing public, final or static bit
    // each fails the test.
    int constantModifiers =  Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC;

    if (constants != null)
      for (Field f : constants)
      {
        Class<?> type = f.getType ();
        String fieldName = f.getName ();

        // Only fields whose declared type is the enum class or a subtype count as constants; the
        // String twins are selected by other fields' names and are not themselves checked here.
        if (enumClass.isAssignableFrom (type))
        {
          // Is it public final static?

          if ((f.getModifiers() & constantModifiers)
            != constantModifiers)
            error(enumClass, "The constant " + fieldName +
              " of the enum " + enumClass.getName () + " is not " +
              "public final static.");
          else
          {
            // Is the value null?

            try
            {
              // Reading with a null receiver works because the constant is known to be static at
              // this point.
              Object fieldValue = f.get (null);

              if (fieldValue == null)
              {
                error(enumClass, "The constant " + fieldName + " of " +
                  "the enum " + enumClass.getName () +
                  " does not have a value.");
                continue;
              }

              // Is the value defined by an anonymous class?

              if (!enumClass.equals (fieldValue.getClass ()))
              {
                // The value's runtime class must be exactly the enum class, so a constant built as
                // an anonymous subclass is rejected and its twin is not checked.
                error(enumClass, "The constant " + fieldName + " of the enum " +
                    enumClass.getName() + " uses an anonymous class; this is forbidden.");
                continue;
              }
            }
            catch(IllegalAccessException iae)
            {
              error(enumClass, "Error while processing constant " + f.getName ()
                + " of the enum " + enumClass.getName ());
              iae.printStackTrace ();
              continue;
            }

            // Does this field have a twin starting with a low dash?

            String twinFieldName = "_" + fieldName;

            try
            {
              // The twin of constant FOO must be a field named _FOO that is public final static
              // and holds the String "FOO". When no such field exists, the error names the
              // expected twin, except for DEFAULT in LogLevel.
              Field twinFieldRef = enumClass.getDeclaredField (twinFieldName);

              // Right, but is it also public final static?

              if ((twinFieldRef.getModifiers() & constantModifiers)
                  != constantModifiers)
                // Twin field exists, but does not have the right modifiers.

                error(enumClass, "The constant " + twinFieldName + " of the enum " +
                  enumClass.getName () + " is not public final static.");
              else
                // Right, does it have the same value?

                try
                {
                  Object twinFieldValue = twinFieldRef.get (null);

                  String name = enumClass.getName ();

                  // The value comparison uses String.equals on the twin's value, so a twin holding
                  // anything other than the exact constant name fails. Four fully named enum
                  // classes listed here are exempt, one of them only for its _NONE twin.
                  if (!fieldName.equals (twinFieldValue)
                    && !name.equals ("com.ixderio.soapstation.db.TimeRangeOrdinalTerm")
                    && !name.equals ("com.ixderio.soapstation.db.TimeRangeOrdinalUnit")
                    && !name.equals ("com.ixderio.soapstation.db.TransitionPhase")
                    && !(name.equals ("com.ixderio.soapstation.db.SendingAlgType")
                        && twinFieldName.equals ("_NONE")))
                    // Nope, twin field does not have the same value.

                    error(enumClass, "The twin constant " + twinFieldName +
                      " of the enum " + enumClass.getName () +
                      " must have have the value " + fieldName);
                }
                catch(IllegalAccessException iae)

                { iae.printStackTrace (); }
            }
            catch(NoSuchFieldException nfe)
            {
              // Does not have a twin starting with one dash.
              
              if (!"DEFAULT".equals (fieldName)
                  || !enumClass.equals (LogLevel.class))
                error(enumClass, "The constant " + f.getName () +
                  " of the enum " + enumClass.getName () +
                  " must have a 'twin' constant called " + twinFieldName);
            }
          }
        }
      }
  }

  /**
   * Queues the vector's entity class and, for a nested vector such as Foo$VectorOf, requires the
   * entity class to be exactly Foo.
   */
  void validateTypedVector(Class<?> aClass, Set<Class<?>> dependencies)
  {
    // Register entity's class.

    Class<?> entityClass = TypedVector.getEntityClass (aClass);
    dependencies.add(entityClass);

    String internalName = aClass.getName ();
    int idx = internalName.lastIndexOf ('$');

    // Names without '$' are top-level TypedVectors, and their entity class is accepted without a
    // parent comparison.
    if (idx > 0)
    {
      // In this case, we have here an array which is the 'VectorOf'
      // of a parent.

      String parentName =
        internalName.substring (0, idx);

      if (!entityClass.getName ().equals (parentName))
        error(aClass, "TypedVector.typedGet() return type " +
          entityClass.getName () + " does not match parent class: " +
          parentName);
    }
  }

  /**
   * Adds every class that Util.getDependencies lists for this class to the walk; a failure becomes
   * one error for the current class and adds nothing.
   */
  void validateDependencies(Class<?> aClass, Set<Class<?>> dependencies)
  {
    try
    {
      Class<?>[] refs = Util.getDependencies(aClass);

      if (refs != null)
        dependencies.addAll(Arrays.asList(refs));
    }
    catch(Exception e)
    {
      error(aClass, "Failed to retrieve dependencies: "
        + e.toString() + "\n" + APIException.stackDump(e));
    }
  }

  /**
   * Parents whose dependency lists are never checked; null covers classes with no superclass.
   */
  protected static Set<Class<?>> EXTEND_PARENTS_TO_IGNORE = new HashSet<Class<?>>();
  static
  {
    EXTEND_PARENTS_TO_IGNORE.add (null);
    EXTEND_PARENTS_TO_IGNORE.add (Object.class);
    EXTEND_PARENTS_TO_IGNORE.add (Vector.class);
  }

  <T> void validateExtendsDependencies (Class<T> dependant)
  {
    try
    {
      // The rule is the reverse direction: a parent's dependency list must name each direct
      // subclass.
      Class<? super T> parent = dependant.getSuperclass ();
      
      if (EXTEND_PARENTS_TO_IGNORE.contains(parent))
        return;
      
      // A known-issues entry of type SkipParentDependancyCheck for the parent's name turns this
      // check off for every direct subclass of that parent, because the TreeSet lookup matches on
      // class name and error type.
      if (itsKnownIssues != null && itsKnownIssues.contains(new SkipParentDependancyCheck(parent)))
        return;
      
      Class<?>[] refs = Util.getDependencies (parent);

      // The comparison is by identity, so the parent must list this exact Class object.
      for (int i = 0, len = BaseUtil.length (refs); i < len; ++i)
        if (refs[i] == dependant)
          return;

      error(new ParentDependancyError (dependant, parent));
    }
    catch (Exception e)
    {
      error(dependant, "Failed to process parent dependencies: "
        + e.toString () + "\n" + APIException.stackDump (e));
    }
  }

  /**
   * Validates one FieldInfo field. Its name must be a data field name plus "Info", and that data
   * field must exist in the class or an ancestor. When the FieldInfo names a mirror, the link must
   * be two-way: the mirror field in the target type needs its own ...Info whose mirror name points
   * back. The target type is also queued as a dependency.
   */
  void validateFieldInfo(Field f, Set<Class<?>> dependencies)
  {
    String dataFieldName;
    String infoName = f.getName();

    Field dataField = null;

    if (infoName.endsWith("Info"))
    {
      // Example: itsOwnerInfo gives data field name itsOwner, found by walking up from the
      // declaring class.
      dataFieldName = infoName.substring(0, infoName.length() - 4);

      // Verify that its data field exists somewhere up the tree.

      dataField = findField(f.getDeclaringClass(), dataFieldName);

      if (dataField == null)
        error(f.getDeclaringClass(), "\tFound a FieldInfo that does not have a matching data field: " +
            infoName);
    }
    else
    {
      error(f.getDeclaringClass(),
          "\tFound a FieldInfo that does not follow the naming convention (must end with *Info): "
              + infoName);

      dataFieldName = null;
    }

    // Only a badly named FieldInfo reaches this return; a missing data field still goes on to the
    // mirror checks, up to the dataField null test below.
    if (dataFieldName == null)
      return;

    FieldInfo fi;

    try
    {
      Util.setAccessible(f, true);
      // The value is read with a null receiver, so FieldInfo definitions are expected to be static
      // fields.
      fi = (FieldInfo) f.get(null);
    }
    catch(IllegalAccessException iae)
    {
      error(f.getDeclaringClass(), "Could not retrieve the FieldInfo definition for "
          + infoName);

      return;
    }

    // A null mirror name means a one-way field, and no further checks apply.
    String mirrorFieldName = fi.getMirrorName();

    if (mirrorFieldName == null)
      return;

    info(dataFieldName + " has a back-reference (we discourage using this feature).");

    if (dataField == null)
      return;

    // Reported when the class holding the data field is neither the FieldInfo's class nor one of
    // its ancestors.
    if (!dataField.getDeclaringClass().isAssignableFrom(f.getDeclaringClass()))
      error(f.getDeclaringClass(), "FieldInfo for " + dataFieldName + " is declared in a superclass (" +
          f.getDeclaringClass().getName() + ") of " + dataField.getDeclaringClass().getName() + ".");

    // Verify that mirror field exists in the mirror type.

    Class<?> mirrorType = getBaseType(dataField.getType());

    // Verify that unique is not specified.

    if (BaseData.class.isAssignableFrom(mirrorType) && fi._getIsUnique())
      error(dataField.getDeclaringClass(), "Field " + dataFieldName + " of class " +
          dataField.getDeclaringClass().getName() + " is declared unique, which is not allowed" +
          " for fields of type BaseData or BaseData.VectorOf");

    // Verify that it's either a BaseData entity or a VectorOf.

    dependencies.add(mirrorType);

    // Example: A.itsOwner of type B has itsOwnerInfo naming itsItems; B or one of its ancestors
    // must declare itsItems and itsItemsInfo, and itsItemsInfo's mirror name must be itsOwner. For
    // a TypedVector data field, B is its entity class.
    Field mirrorField = findField(mirrorType, mirrorFieldName);
    boolean generic = false;

    if (mirrorField == null)
    {
      // Detect whether the field has a VectorOf in which case it allowed to
      // be generic and therefore the mirror data field can be of declared
      // type BaseData or BaseData.VectorOf.

      if (!BaseData.class.equals(mirrorType)
          && !BaseData.VectorOf.class.equals(mirrorType))
        error(mirrorType, "Mirror field " + mirrorType.getName() + "." + mirrorFieldName
            + " does not exist.");
      else
      {
        // A target declared as plain BaseData or BaseData.VectorOf cannot be searched for the
        // mirror, so it is reported as generic and the back-pointer check is skipped.
        generic = true;

        error(new GenericMirrorFieldError(f.getDeclaringClass (), mirrorFieldName));
      }
    }

    // Verify that mirror field has a matching info that back references
    // this field.

    if (!generic)
    {
      Field mirror_inverse_field = findField(mirrorType, mirrorFieldName + "Info");

      if (mirror_inverse_field == null)
      {
        error(mirrorType, mirrorType.getName() + "." + mirrorFieldName
            + " does not have a FieldInfo pointing back at " + dataFieldName + ".");
        return;
      }

      // Retrieve inverse field info

      try
      {
        Util.setAccessible(mirror_inverse_field, true);
        fi = (FieldInfo) mirror_inverse_field.get(null);
      }
      catch(IllegalAccessException iae)
      {
        error(mirrorType, "Could not retrieve the FieldInfo definition for "
            + mirrorType.getName() + "." + mirrorFieldName);
        return;
      }

      // BaseUtil.equals is used for the comparison because the mirror's getMirrorName may return
      // null here.
      if (!BaseUtil.equals(fi.getMirrorName(), dataFieldName))
        error(mirrorType, mirrorType.getName() + "." + mirrorFieldName
            + " has a FieldInfo that is not pointing back at " + dataFieldName + ".");
    }
  }

  void validateBeanAccessor(Method m)
  {
  }

  /**
   * Prints the current class as a header only when it differs from the class of the previous
   * WARNING or INFO line, so consecutive messages for one class share a header.
   */
  void displayCurrentClass()
  {
    if (itsLastErrorClass  != itsCurrentClass.peek())
    {
      itsOutput.println(itsCurrentClass.peek());
      itsLastErrorClass = itsCurrentClass.peek();
    }
  }

  Class<?> getCurrentClass()
  {
    return itsCurrentClass.peek();
  }

  /**
   * Collects one error unless the level is below ERROR or an equal entry, by compareTo, was loaded
   * as a known issue. Nothing is printed here; output happens in completeMsg.
   */
  void error(ErrorBase error)
  {
    if (itsErrorLevel < ERROR)
      return;
    else if (itsKnownIssues != null && itsKnownIssues.contains(error))
      return;
    
    itsErrors.add (error);
  }

  /**
   * The error is attributed to the class on top of itsCurrentClass, not to the class passed in,
   * and its message becomes part of its identity through UndiscardableError.compareTo.
   */
  void error(Class<?> c, String msg)
  {
      error(new UndiscardableError (getCurrentClass(), msg));
  }
  
  /**
   * Unlike errors, warnings are printed at once and only counted, never stored or filtered by
   * known issues.
   */
  void warning(String msg)
  {
    if (itsErrorLevel < WARNING)
      return;

    itsWarningCount++;
    displayCurrentClass();
    itsOutput.println("\tWARNING: " + msg);
  }

  /**
   * Printed immediately when the level is INFO or higher; not counted and not stored.
   */
  void info(String msg)
  {
    if (itsErrorLevel < INFO)
      return;

    displayCurrentClass();
    itsOutput.println("\tINFO: " + msg);
  }

  /**
   * Searches the class and then each superclass up to and including Object, returning the first
   * declared field with that name, or null when none matches.
   */
  Field findField(Class<?> aClass, String fieldName)
  {
    for(;;)
    {
      // Attempt to retrieve the field.

      Field f = getDeclaredField(aClass, fieldName);

      if (f != null)
        return f;

      // In this case, we've already attempted to validate that the field
      // is defined in one of the parent classes of this class. Therefore
      // we do not have a valid data type.

      if (Object.class.equals(aClass))
        return null;

      aClass = aClass.getSuperclass();
    }
  }

  /**
   * Looks only at fields declared in this exact class, of any visibility; returns null instead of
   * throwing when the name is absent.
   */
  static Field getDeclaredField(Class<?> aClass, String fieldName)
  {
    try
    {
      return aClass.getDeclaredField(fieldName);
    }
    catch(NoSuchFieldException nsfe)
    {
      return null;
    }
  }

  /**
   * Same contract for methods: only this class's own declared methods, and null when no method
   * matches the name and exact parameter types.
   */
  static Method getDeclaredMethod(Class<?> aClass, String methodName, Class<?>[] params)
  {
    try
    {
      return aClass.getDeclaredMethod(methodName, params);
    }
    catch(NoSuchMethodException nsfe)
    {
      return null;
    }
  }

  /**
   * Command-line driver. All options are parsed first, so -knownIssues, -level and -out take
   * effect for every class regardless of where they appear. Exit codes: 0 with no errors, -2 when
   * errors remain after filtering, -1 on any exception or bad argument.
   */
  public static void main (String[] args)
  {
    try
    {
      Log.add(new StreamLogSink(System.out));

      // Load and initialize validator.

      BaseDataValidator validator = new BaseDataValidator ();
      // Holds, in argument order, readers for -in files and Class objects for bare names; bare
      // names are loaded while parsing, so an unknown class aborts the run before any validation.
      ArrayList<Object> files = new ArrayList<Object>();

      // Retrieve parameters.

      for (int i = 0; i < args.length; i++)
      {
        String arg = args[i];

        if ("-in".equals(arg))
        {
          if (++i == args.length)
            throw new Exception("Missing filename argument to switch -in");

          String filename = args[i];
          files.add(new LineNumberReader(new FileReader(filename)));
        }
        else if ("-out".equals(arg))
        {
          if (++i == args.length)
            throw new Exception("Missing filename argument to switch -out");

          validator.itsOutput = new PrintStream(
            new FileOutputStream(args[i]));
        }
        else if ("-level".equals(arg))
        {
          if (++i == args.length)
            throw new Exception("Missing filename argument to switch -level");

          // A value that is not a number makes parseInt throw, and the run ends with exit code -1.
          validator.itsErrorLevel = Integer.parseInt(args[i]);
        }
        else if ("-issues".equals(arg))
        {
          if (++i == args.length)
            throw new Exception("Missing filename argument to switch -issues");

          validator.itsIssuesFilename = args[i];
        }
        else if ("-knownIssues".equals(arg))
        {
          if (++i == args.length)
            throw new Exception("Missing filename argument to switch -knownIssues");

          // Reads a TreeSet written by completeMsg through -issues in an earlier run, so that
          // run's errors are suppressed in this one.
          XMLDecoder xmlDecoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(args[i])));
          validator.itsKnownIssues = (TreeSet<ErrorBase>)xmlDecoder.readObject();
          xmlDecoder.close();
        }
        else
          files.add(Class.forName(arg));
      }

      // Inputs are validated in argument order; since each class is handled once per run, a class
      // reached from an earlier root is skipped when it is named again later.
      for (int i = 0; i < files.size(); i++)
      {
        Object o = files.get(i);
        if (o instanceof LineNumberReader)
        {
          LineNumberReader lnr = (LineNumberReader) o;

          // Read one class name per line and validate each class.

          String line;
          Class<?> aClass;

          while ((line = lnr.readLine()) != null)
          {
            // Blank lines are skipped; any other line must be a fully qualified class name, and a
            // name that cannot be loaded aborts the whole run.
            line = line.trim();
            if (line.length() == 0)
              continue;

            try
            {
              aClass = Class.forName(line);
            }
            catch(Throwable t)
            {
              throw new Exception("Failed to process class: " + line, t);
            }

            validator.validate(aClass);
          }
        }
        else if (o instanceof Class<?>)
        {
          Class<?> aClass = (Class<?>) o;
          validator.validate(aClass);          
        }
        else
          throw new Exception("Unexpected class of object");
      }

      // Called only after every input has been validated, so the report and the issues file cover
      // the whole run.
      validator.completeMsg ();

      if (validator.hasErrors())
        System.exit(-2);

      // Exit and return success.

      System.exit(0);
    }
    catch(Throwable t)
    {
      com.ixderio.util.Util.printStackTrace(t);
      System.exit(-1);
    }
  }
  
  /**
   * Common base of every reported problem. Ordering compares the class name first and the concrete
   * error type second, which groups output by class and lets a saved known-issues set match new
   * errors of the same kind for the same class.
   */
  public static abstract class ErrorBase
    implements Serializable, Comparable<ErrorBase>
  {
    protected String itsClassName;
    
    public ErrorBase () {}
    public ErrorBase (Class<?> aClass)
    {
      if (aClass != null)
        itsClassName = aClass.getName ();
    }
    
    public String getClassName ()
    {
      return itsClassName;
    }
    
    public void setClassName (String in_className)
    {
      itsClassName = in_className;
    }

    /**
     * Example: two NoSetFoundError entries for class A compare equal here, and FieldError then
     * breaks the tie by field name. Subclasses cast the argument to their own type only after this
     * returns 0, which happens only when both entries share the class name and the concrete type.
     */
    public int compareTo(ErrorBase o)
    {
      String o_className = o.itsClassName;
      int ret = itsClassName.compareTo(o_className);
      
      if (ret != 0)
        return ret;
      else return getClass ().getName ().compareTo (o.getClass ().getName ());
    }

    public abstract String toString ();
  }
  
  /**
   * Free-text error used by error(Class, String). It goes through the same known-issues filter as
   * the typed errors.
   */
  public static class UndiscardableError
    extends ErrorBase
  {
    protected String itsMessage;
    
    public UndiscardableError () {}
    
    public UndiscardableError (Class<?> aClass, String message)
    { 
      super (aClass);

      itsMessage = message;
    }
    
    public String getMessage ()
    {
      return itsMessage;
    }
    
    public void setMessage (String in_message)
    {
      itsMessage = in_message;
    }
    
    /**
     * The message text is the third key, so a known-issues entry suppresses it only when the class
     * name and the exact message both match.
     */
    public int compareTo(ErrorBase o)
    {
      int ret = super.compareTo (o);
      
      if (ret != 0)
        return ret;
      
      String o_message = ((UndiscardableError)o).itsMessage;
      return itsMessage.compareTo (o_message);
    }
    
    public String toString ()
    {
      return itsMessage;
    }
  }

  public static class NotTypedVectorError
    extends ErrorBase
  {
    public NotTypedVectorError () {}
    
    public NotTypedVectorError(Class<?> aClass)
    {
      super (aClass);
    }
    
    public String toString ()
    {
      return itsClassName + " --> " + 
      "all vectors should derive from com.ixderio.TypedVector." +
      "This is not multiplatform friendly." ;
    }
  }

  public static class InvalidClassError
  extends ErrorBase
  {
    public InvalidClassError () {}
    public InvalidClassError (Class<?> aClass)
    {
      super (aClass);
    }
    
    public String toString ()
    {
      return "Class can not be exposed by the task API: " + itsClassName;
    }
  }

  public static class MustExtendEnumError
    extends ErrorBase
  {
    public MustExtendEnumError () {}
    public MustExtendEnumError (Class<?> aClass)
    {
      super (aClass);
    }
    
    public String toString ()
    {
      return "Enum does not extend " + com.ixderio.Enum.class.getName () + ".";
    }
  }  
  
  /**
   * Not reported by the validator itself; it exists to be placed in a known-issues file, and
   * validateExtendsDependencies looks it up by the parent's class name.
   */
  public static class SkipParentDependancyCheck
      extends ErrorBase
  {
    public SkipParentDependancyCheck () {}
    public SkipParentDependancyCheck (Class<?> aClass)
    {
      super (aClass);
    }
    
    public String toString ()
    {
      return "Skipping parent dependency check for everything that extends: " + getClassName();
    }
  }
  
  public static class ParentDependancyError
    extends ErrorBase
  {
    protected String itsParentClassName;
    
    public ParentDependancyError () {}
    
    public ParentDependancyError (Class<?> aClass, Class<?> aparentClass)
    {
      super (aClass);

      itsParentClassName = aparentClass.getName ();
    }
    
    public String getParentClassName ()
    {
      return itsParentClassName;
    }
    
    public void setParentClassName (String in_parentClassName)
    {
      itsParentClassName = in_parentClassName;
    }
    
    /**
     * The parent name is the third key, so one subclass missing from two different parents gives
     * two distinct entries.
     */
    public int compareTo(ErrorBase o)
    {
      int ret = super.compareTo (o);
      
      if (ret != 0)
        return ret;
      
      String o_parentClassName = ((ParentDependancyError)o).itsParentClassName;
      return itsParentClassName.compareTo (o_parentClassName);
    }
    
    public String toString ()
    {
      return "Class is missing from parent '" + itsParentClassName + "' dependency list.";
    }
  }
  
  /**
   * Base for errors about one named field; the field name is the third ordering key, so each field
   * of a class can carry its own entry of each kind.
   */
  public static abstract class FieldError
    extends ErrorBase
  {
    protected String itsFieldName;
    
    public FieldError () {}
    
    public FieldError (Class<?> aClass, String fieldName)
    {
      super (aClass);

      itsFieldName = fieldName;
    }
    
    public String getFieldName ()
    {
      return itsFieldName;
    }
    
    public void setFieldName (String in_fieldname)
    {
      itsFieldName = in_fieldname;
    }
    
    public int compareTo(ErrorBase o)
    {
      int ret = super.compareTo (o);
      
      if (ret != 0)
        return ret;
      
      String o_fieldname = ((FieldError)o).itsFieldName;
      return itsFieldName.compareTo (o_fieldname);
    }
  }

  public static class BooleanPrefixError
    extends FieldError
  {
    public BooleanPrefixError () {}
    
    public BooleanPrefixError (Class<?> aClass, String fieldname)
    { 
      super (aClass, fieldname);
    }
    
    public String toString ()
    {
      return "Field " + itsFieldName + " has a prefix reserved for booleans.";
    }
  }

  public static class InvalidPrefixError
    extends FieldError
  {
    public InvalidPrefixError () {}

    public InvalidPrefixError(Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);      
    }
    
    public String toString ()
    {
      return "Field " + itsFieldName +
        " does not have a valid prefix (it, its, itIs, or itHas)";
    }
  }
  
  public static class NoBeanAccessorError
    extends FieldError
  {
    public NoBeanAccessorError () {}
    
    public NoBeanAccessorError (Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);      
    }
    
    public String toString ()
    {
      return "Could not find bean accessors for field " + itsFieldName; 
    }
  }  
  
  public static class GetReturnNotMatchingError
    extends FieldError
  {    
    public GetReturnNotMatchingError () {}

    public GetReturnNotMatchingError(Class<?> aClass, String fieldName)
    { 
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return "Return type of get " + itsFieldName + "'s accessor does not match type of field.";
    }
  }
  
  public static class SetReturnNotMatchingError
    extends FieldError
  {
    public SetReturnNotMatchingError () {}
    
    public SetReturnNotMatchingError (Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return "Return type of set " + itsFieldName + "'s accessor does not match type of field.";
    }
  }
  
  public static class NoSetFoundError
    extends FieldError
  {
    public NoSetFoundError () {}
    
    public NoSetFoundError (Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return itsFieldName + " does not have a 'set' accessor.";
    }
  }
  
  public static class NoGetFoundError
    extends FieldError
  {
    public NoGetFoundError () {}
    
    public NoGetFoundError (Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return itsFieldName + " does not have a 'get' accessor.";
    }
  }
  
  public static class PublicFieldError
    extends FieldError
  {
    public PublicFieldError ()  {}
    
    public PublicFieldError (Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return itsFieldName + " is a public field; this is against our API standards.";
    }
  }

  public static class FieldNotTypedVectorError
    extends FieldError
  {
    public FieldNotTypedVectorError () {}

    public FieldNotTypedVectorError(Class<?> aClass, String fieldName)
    { 
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return  "Field " + itsFieldName + " should be of a type which derives from " +
      "com.ixderio.TypedVector. This is not multiplatform friendly." ;
    }
  }

  public static class PrimitiveFieldError
    extends FieldError
  {
    public PrimitiveFieldError () {}

    public PrimitiveFieldError(Class<?> aClass, String fieldName)
    {
      super (aClass, fieldName);
    }
    
    public String toString ()
    {
      return "Field " + itsFieldName + " should not be a primitive, but rather " +
      "a primitive wrapper otherwise you cannot execute QBEs.";
    }
  }

  public static class BaseDataInsideNonBaseDataError
    extends FieldError
  {
    public BaseDataInsideNonBaseDataError () {}
    
    public BaseDataInsideNonBaseDataError (Class<?> aClass, String in_fiieldname)
    {
      super (aClass, in_fiieldname);
    }
    
    public String toString ()
    {
      return "BaseData classes cannot be referenced by non-BaseData classes (found in field " +
      itsFieldName + ")";
    }
  }
  
  /**
   * Created with the declaring class of the FieldInfo and the mirror's field name, so itsClassName
   * in the message is that declaring class.
   */
  public static class GenericMirrorFieldError
  extends FieldError
  {
    public GenericMirrorFieldError () {}
    
    public GenericMirrorFieldError (Class<?> aClass, String in_fiieldname)
    {
      super (aClass, in_fiieldname);
    }
    
    public String toString ()
    {
      return "Mirror field " + itsFieldName + " of declared type " + itsClassName +
      " is generic and cannot be validated.";
    }
  }
}
