/*
 * Builds an XML schema listing BaseData classes and every class they reach, and prints a
 * plain-text field summary of each data class to standard output. generate reads one class name
 * per line and hands each BaseData class to addClass. addClass follows properties, public fields,
 * superclasses, dependencies, array component types and typed-vector element types, with
 * itsVisitedClasses stopping repeats and cycles. Each reached class becomes a DataClass or
 * EnumType held in itsClasses, sorted by class name. Only after all input is read does generate
 * write them through itsWriter between schema tags.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 *  BaseDataSchema
 *  <br>
 *  Generates an XML description of BaseData classes and their properties.
 */
public class BaseDataSchema
{
   public  BaseDataSchema()
   {

   }

   PrintWriter itsWriter;
   /**
    * Holds classes already handled or never to be emitted; an entry here makes addClass return at
    * once.
    */
   HashSet     itsVisitedClasses = new HashSet();
   /**
    * Emitted types, ordered by fully qualified class name through DataType.compareTo, so the
    * output order does not depend on the input order.
    */
   TreeSet     itsClasses = new TreeSet<DataType>();

   /**
    *  Method used to invoke this schema generator.
    *
    *  @param  is
    *          stream with the names of the root BaseData classes, one per line
    *
    *  @param  fos
    *          the stream to write the schema to.
    */
   public void generate(InputStream is, OutputStream fos)
      throws APIException
   {
      LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));
      String     line;


      itsWriter = new PrintWriter(fos);

      // Seeding these types keeps them out of the schema even when a property uses them.
      itsVisitedClasses.add(Object.class);
      itsVisitedClasses.add(String.class);
      itsVisitedClasses.add(Boolean.class);
      itsVisitedClasses.add(Byte.class);
      itsVisitedClasses.add(Character.class);
      itsVisitedClasses.add(Double.class);
      itsVisitedClasses.add(Float.class);
      itsVisitedClasses.add(Integer.class);
      itsVisitedClasses.add(Long.class);
      itsVisitedClasses.add(Short.class);
      itsVisitedClasses.add(Boolean.TYPE);
      itsVisitedClasses.add(Byte.TYPE);
      itsVisitedClasses.add(Character.TYPE);
      itsVisitedClasses.add(Double.TYPE);
      itsVisitedClasses.add(Float.TYPE);
      itsVisitedClasses.add(Integer.TYPE);
      itsVisitedClasses.add(Long.TYPE);
      itsVisitedClasses.add(Short.TYPE);
      itsVisitedClasses.add(Void.class);

      try
      {
         while ((line = lnr.readLine()) != null)
         {
            System.out.println("Searching for " + line + "...");
            // Each line must be a fully qualified class name. A name that cannot be loaded aborts
            // with an APIException carrying CLASS_NOT_FOUND_EX, and a loadable class that is not a
            // BaseData is skipped.
            Class aClass = Class.forName(line);
            if (BaseData.class.isAssignableFrom(aClass))
               addClass(aClass);
         }
      }
      catch (java.io.IOException io)
      {
          throw(new com.ixderio.APIIOException(io));
      }
      catch (ClassNotFoundException cnfe)
      {
          throw(new com.ixderio.APIException(cnfe,
             com.ixderio.catalog.ApplicationMessages.CLASS_NOT_FOUND_EX));
      }


      // Writing starts only after every root and its reachable classes are collected. The flush
      // pushes the buffered text to fos without closing it.
      itsWriter.println("<schema>");
      Iterator it = itsClasses.iterator();
      while (it.hasNext())
         ((DataType) it.next()).write(itsWriter);
      itsWriter.println("</schema>");
      itsWriter.flush();
   }


   /**
    * The order of checks matters: a TypedVector is replaced by its element type before the general
    * Vector rule, which would otherwise skip it. Vectors, Calendars and Dates are skipped without
    * being recorded. Arrays recurse into their component type, so int[][] reaches Integer.TYPE,
    * which is already seeded.
    */
   void addClass(Class aClass)
      throws com.ixderio.APIException
   {
      if (aClass == null)
         return;

      if (itsVisitedClasses.contains(aClass))
         return;

      if (TypedVector.class.isAssignableFrom (aClass))
      {
         addClass(TypedVector.getEntityClass(aClass));
         return;
      }

      if (Vector.class.isAssignableFrom(aClass))
         return;

      if (Calendar.class.isAssignableFrom(aClass))
         return;

      if (Date.class.isAssignableFrom(aClass))
         return;

      if (aClass.isArray())
      {
         addClass(aClass.getComponentType());
         return;
      }

      // The class is recorded before its properties and superclass are followed, so classes that
      // refer to each other end the recursion instead of looping.
      itsVisitedClasses.add(aClass);
      if (Util.isEnumClass(aClass))
      {
         itsClasses.add(new EnumType(aClass));
      }
      else
      {
         PropertyDescriptor propArray[] = getProperties(aClass);
         itsClasses.add(new DataClass(aClass, propArray));
         addClass(aClass.getSuperclass());
         Class dependencies[] = Util.getDependencies(aClass);
         int len = BaseUtil.length(dependencies);
         for (int i = 0; i < len; i++)
            addClass(dependencies[i]);
      }
   }

   /**
    * Keeps bean properties whose getter is declared by this class itself, dropping inherited ones
    * and any Class-typed property such as getClass, then adds eligible public fields. The TreeSet
    * orders by name and holds one entry per name. Properties are added first, so a public field
    * sharing a name with a kept getter property is dropped. Each kept type is then passed to
    * addClass.
    */
   PropertyDescriptor[] getProperties(Class aClass)
      throws APIException
   {
      PropertyDescriptor pdArray[];
      BeanInfo  bi;

      try
      {
         bi = Introspector.getBeanInfo(aClass);
      }
      catch (java.beans.IntrospectionException ie)
      {
         throw new APIException(ie, ApplicationMessages.INTROSPECTION__EX);
      }

      pdArray = bi.getPropertyDescriptors();

      if (pdArray == null)
         return new PropertyDescriptor[0];

      PropertyDescriptor aProp;
      TreeSet    properties = new TreeSet<PropertyDescriptor>(thePropertyDescriptorComparator);

      for (int i = 0; i < pdArray.length; i++)
      {
         aProp = pdArray[i];
         Class  getterType = aProp.getPropertyType();
         Method getterMethod = aProp.getReadMethod();

         if (! Class.class.equals (getterType) &&
             getterMethod != null &&
             getterMethod.getDeclaringClass().equals(aClass))
            properties.add(aProp);
      }

      addPublicFields(properties, aClass);

      Iterator it = properties.iterator();
      while (it.hasNext())
         addClass(((PropertyDescriptor) it.next()).getPropertyType());

      PropertyDescriptor out[] = new PropertyDescriptor[properties.size()];
      properties.toArray(out);
      return out;
   }

   /**
    * Only public instance fields that are neither final nor transient and are declared by aClass
    * itself become FieldPropertyDescriptors. Adding one whose name is already in set leaves the
    * set unchanged.
    */
   public static void addPublicFields(TreeSet set, Class aClass)
      throws APIException
   {
      Field fields[] = aClass.getFields();

      try
      {
         for (int i = 0, size = BaseUtil.length(fields); i < size; i++)
         {
            Field f = fields[i];

            if (! Modifier.isStatic(f.getModifiers()) &&
                ! Modifier.isFinal (f.getModifiers()) &&
                ! Modifier.isTransient (f.getModifiers()) &&
                f.getDeclaringClass().equals(aClass))
               set.add(new FieldPropertyDescriptor(f));
         }
      }
      catch (java.beans.IntrospectionException ie)
      {
         throw new APIException(ie, ApplicationMessages.INTROSPECTION__EX);
      }
   }


   /**
    * Base schema entry, written as an empty class element named after the class and ordered by its
    * fully qualified name.
    */
   static class DataType implements Comparable
   {
      Class itsClass;

      DataType(Class aClass)
      {
         itsClass = aClass;
      }

      public int compareTo(Object obj)
      {
         DataType type = (DataType) obj;
         return itsClass.getName().compareTo(type.itsClass.getName());
      }

      void write(PrintWriter pw)
         throws APIException
      {
         writeHeader(pw);
         writeFooter(pw);
      }

      void writeHeader(PrintWriter pw)
      {
         pw.print("\t<class name='");
         pw.print(itsClass.getName());
         pw.println("'>");
      }

      void writeFooter(PrintWriter pw)
      {
         pw.println("\t</class>");
      }

   }

   /**
    * Presents a public field as a property with no read or write method, reporting the field's
    * declared type.
    */
   static class FieldPropertyDescriptor extends PropertyDescriptor
   {
      Field itsField;

      FieldPropertyDescriptor(Field aField)
         throws java.beans.IntrospectionException
      {
         super(aField.getName(), (Method) null, (Method) null);

         itsField = aField;
      }

      public Class getPropertyType()
      {
         return itsField.getType();
      }
   }

   /**
    * Schema entry for a data class: a base element when a superclass exists, then a properties
    * element only when there is at least one property, then the class footer.
    */
   static class DataClass extends DataType
   {
      PropertyDescriptor itsProps[];

      DataClass(Class aClass, PropertyDescriptor[] aProps)
      {
         super(aClass);
         itsProps = aProps;
      }

      void write(PrintWriter pw)
         throws APIException
      {
         writeHeader(pw);

         if (itsClass.getSuperclass() != null)
         {
            pw.print("\t\t<base name='");
            pw.print(itsClass.getSuperclass().getName());
            pw.println("'/>");
         }

         if (itsProps.length > 0)
         {
            pw.println("\t\t<properties>");
            for (int i = 0; i < itsProps.length; i++)
            {
               PropertyDescriptor props = itsProps[i];

               pw.print("\t\t\t<property name='");
               pw.print(props.getName());
               pw.print("' type='");
               pw.print(props.getPropertyType().getName());
               pw.println("'/>");
            }
            pw.println("\t\t</properties>");
         }

         writeFooter(pw);

         {
            // After the XML, a console summary lists only the fields declared by this class, each
            // with its type and FieldInfo flags. Graph and access codes print in hex, so an access
            // code of 255 appears as access(ff).
            System.out.println(itsClass.getName() + (itsClass.getSuperclass() != null
               ? " extends " + itsClass.getSuperclass().getName() : ""));
            System.out.println("{");
            Util.FieldInfoEx fieldinfos = Util.getAllFieldInfo(itsClass);

            int size = BaseUtil.length(fieldinfos.itsFields);
            for (int i = 0; i < size; i++)
            {
               Field      aField;
               FieldInfo  info;
               Class fieldType;
               // only the fields declared by this class
               aField = fieldinfos.itsFields[i];
               if (!aField.getDeclaringClass().equals(itsClass))
                  continue;
               info = fieldinfos.itsFieldInfos[i];
               fieldType = aField.getType();

               System.out.print('\t');
               System.out.print(aField.getName());
               System.out.print(' ');
               System.out.print(fieldType.getName());

               if (info._getIsIndexed())
               {
                  System.out.print(" indexed");
                  // Indexed fields whose type is a Collection are additionally tagged
                  // (collection).
                  if (Collection.class.isAssignableFrom(fieldType))
                     System.out.print("(collection)");
               }

               if (info._getIsUnique())
               {
                  System.out.print(" unique");
               }

               if (info.getDeleteFlag()!= null)
               {
                  System.out.print(" delete(");
                  System.out.print(info.getDeleteFlag());
                  System.out.print(')');
               }

               if (info.getDeleteSelfFlag()!= null)
               {
                  System.out.print(" deleteself(");
                  System.out.print(info.getDeleteSelfFlag());
                  System.out.print(')');
               }

               if (info.getMirrorName()!= null)
               {
                  System.out.print(" mirror(");
                  System.out.print(info.getMirrorName());
                  System.out.print(')');
               }

               if (info.getRDBTable()!= null)
               {
                  System.out.print(" rdb(");
                  System.out.print(info.getRDBTable());
                  System.out.print(')');
               }

               System.out.print(" graph(");
               System.out.print(Integer.toHexString(info.getGraphCode()));
               System.out.print(')');

               System.out.print(" access(");
               System.out.print(Integer.toHexString(info.getAccessCode()));
               System.out.print(')');


               System.out.println();
            }

            System.out.println("}");
         }
      }
   }

   static class EnumType extends DataType
   {
      EnumType(Class aClass)
      {
         super(aClass);
      }

      /**
       * Requires a public no-argument getValue method, otherwise writing fails with an
       * APIException. The constants listed are the public static fields typed as the enum class
       * itself, sorted by name. The enumerations element is written whenever the class declares
       * any field, even if none qualifies.
       */
      void write(PrintWriter pw)
         throws APIException
      {
         writeHeader(pw);

         try
         {
            Method getValue = itsClass.getMethod("getValue", (Class[]) null);
            Class  type = getValue.getReturnType();
         }
         catch (SecurityException se)
         {
            throw new APIException(se, ApplicationMessages.SECURITY_EX);
         }
         catch (java.lang.NoSuchMethodException nsme)
         {
            throw new APIException(nsme, ApplicationMessages.NO_SUCH_METHOD_EX);
         }

         Field fields[] = itsClass.getDeclaredFields();
         if (fields != null && fields.length > 0)
         {
            Arrays.sort(fields, theFieldComparator);
            pw.println("\t\t<enumerations>");
            for (int i = 0; i < fields.length; i++)
            {
               Field f = fields[i];

               if (!f.getType().equals(itsClass))
                  continue;

               int modifiers = f.getModifiers();
               if (!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers))
                  continue;

               pw.print("\t\t\t<enumeration name='");
               pw.print(f.getName());
               pw.println("'/>");
            }
            pw.println("\t\t</enumerations>");
         }
         writeFooter(pw);
      }
   }

   /**
    * Orders fields alphabetically by name for the enumeration listing.
    */
   static class FieldComparator implements Comparator
   {
      public int compare(Object obj1, Object obj2)
      {
         Field f1 = (Field) obj1;
         Field f2 = (Field) obj2;

         return f1.getName().compareTo(f2.getName());
      }
   }

   /**
    * Orders properties by name; two descriptors with the same name compare equal, which is what
    * makes the property TreeSet keep only one of them.
    */
   static class PropertyDescriptorComparator implements Comparator
   {
      public int compare(Object obj1, Object obj2)
      {
         PropertyDescriptor p1 = (PropertyDescriptor) obj1;
         PropertyDescriptor p2 = (PropertyDescriptor) obj2;

         return p1.getName().compareTo(p2.getName());
      }
   }

   static PropertyDescriptorComparator thePropertyDescriptorComparator =
         new PropertyDescriptorComparator();

   static FieldComparator theFieldComparator =
         new FieldComparator();


   /**
    *  Main method.
    *  Reads class names from the file named by the first argument and
    *  writes the XML schema to the file named by the second argument.
    */
   public static void main(String[] args)
   {
      // The first argument names the input file of class names and the second the output file,
      // which is created before the input is opened. The process exits with 0 on success, or
      // prints the stack trace and exits with -1 on failure.
      try
      {
         OutputStream os = new FileOutputStream(args[1]);
         BaseDataSchema generator = new BaseDataSchema();
         generator.generate(new FileInputStream(args[0]), os);
         os.close();
         System.exit(0);
      }
      catch (java.io.FileNotFoundException fnf)
      {
          (new com.ixderio.APIException(fnf, ApplicationMessages.FILE_NOT_FOUND_EX)).printStackTrace();
          System.exit(-1);
      }
      catch (java.io.IOException io)
      {
          (new com.ixderio.APIIOException(io)).printStackTrace();
          System.exit(-1);
      }
      catch (com.ixderio.APIException bde)
      {
          bde.printStackTrace();
          System.exit(-1);
      }
   }
}
