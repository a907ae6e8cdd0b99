package com.ixderio.catalog;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A message of a {@link Catalog}: its id, its severity (Log's levels, 0..3) and its text, read
 * from the catalog's bundle and formatted with {@link MessageFormat} ({0}, {1}...).
 */
public final class Message implements Serializable
{
   private final Catalog itsCatalog;
   private final String itsId;
   private final int itsSeverity;

   public Message(Catalog catalog, String id, int severity)
   {
      itsCatalog = catalog;
      itsId = id;
      itsSeverity = severity;
   }

   public Catalog getCatalog()
   {
      return itsCatalog;
   }

   public String getMessageId()
   {
      return itsId;
   }

   public int getSeverity()
   {
      return itsSeverity;
   }

   /** The id qualified by its catalog's id, e.g. CFG-NOT_FOUND. */
   public String getQualifiedId()
   {
      return itsCatalog.getId() + "-" + itsId;
   }

   /** The text as the bundle holds it, or the id when the bundle has no text for it. */
   public String text()
   {
      String text = itsCatalog.getText(itsId);
      return (text == null) ? itsId : text;
   }

   public String textWithId()
   {
      return "[" + getQualifiedId() + "] " + text();
   }

   /** The text with its {n} placeholders replaced by the arguments. */
   public String formatText(Object[] args)
   {
      if (args == null || args.length == 0) return text();
      return MessageFormat.format(text().replace("'", "''"), args);
   }

   public String formatTextWithId(Object[] args)
   {
      return "[" + getQualifiedId() + "] " + formatText(args);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof Message)) return false;
      Message other = (Message) o;
      return itsId.equals(other.itsId) && itsCatalog.equals(other.itsCatalog);
   }

   @Override
   public int hashCode()
   {
      return itsId.hashCode();
   }

   @Override
   public String toString()
   {
      return textWithId();
   }
}
