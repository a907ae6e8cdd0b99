package com.ixderio.catalog;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message catalog: a name (the log subsystem of its messages), a short id that qualifies the
 * message ids, and the base name of the properties bundle that holds the message texts.
 */
public final class Catalog implements Serializable
{
   private final String itsName, itsId, itsBaseName;

   public Catalog(String name, String id, String baseName)
   {
      itsName = name;
      itsId = id;
      itsBaseName = baseName;
   }

   public String getName()
   {
      return itsName;
   }

   public String getId()
   {
      return itsId;
   }

   public String getBaseName()
   {
      return itsBaseName;
   }

   /**
    * @return the text of the message, or null when the bundle or the key is missing.
    */
   String getText(String msgId)
   {
      try
      {
         return ResourceBundle.getBundle(itsBaseName).getString(msgId);
      }
      catch (MissingResourceException e)
      {
         return null;
      }
   }

   @Override
   public boolean equals(Object o)
   {
      return (o instanceof Catalog) && itsId.equals(((Catalog) o).itsId);
   }

   @Override
   public int hashCode()
   {
      return itsId.hashCode();
   }

   @Override
   public String toString()
   {
      return itsName;
   }
}
