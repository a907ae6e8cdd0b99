package com.ixderio.catalog;

import com.ixderio.BaseUtil;
import com.ixderio.TypedVector;

import java.io.Serializable;
import java.util.Collection;

/**
 * @exclude
 * <P/>
   MessageTO is a transfer object for messages, allowing a method to provide a Message
   thru process boundaries.  Normally a Message knows its Catalog and Catalog manager
   but that is not true when sent over the wire; MessageTO is unit of transfer.
   MessageTO also allows you to avoid pre-formatting messages.
   
   Besides the msgID and catalogID, the catalog name, catalog base and severity
   are carried so the Message can be rebuilt on the receiving side.
*/
public final class MessageTO implements Serializable, Cloneable
{
   private String itsCatalogName, itsCatalogID, itsCatalogBase;
   private String itsMsgID;
   private int itsMsgSeverity;
   private Object[] itsArgs;
   
   /**
    * Not serialized, so a received copy starts with null here and fetchMessage rebuilds it from
    * the fields sent; volatile so a Message built by one thread is seen by others.
    */
   private transient volatile Message itsMsg;
      
         
   /**
    * Used when fields are filled by setters; fetchMessage then builds from whatever values they
    * hold, nulls included.
    */
   public MessageTO() {}
   
   /**
    * The constructor the sending JVM should call (takes a Message).
    * @param msg
    * @param args 
    */
   public MessageTO(Message msg, Object[] args)
   {
      // msg and its catalog must be non-null, or this throws before the fields are filled.
      setArgs(args);
      itsMsg = msg;
      itsMsgID = msg.getMessageId();
      itsMsgSeverity = msg.getSeverity();
      Catalog cat = msg.getCatalog();
      itsCatalogName = cat.getName();
      itsCatalogID = cat.getId();
      itsCatalogBase = cat.getBaseName();
   }
   
   
   /**
    * @return Returns the itsCatalogName.
    */
   public String getCatalogName()
   {
      return itsCatalogName;
   }
   
   
   /**
    * @param catalogName The itsCatalogName to set.
    */
   public void setCatalogName(String catalogName)
   {
      itsCatalogName = catalogName;
   }
   
   
   /**
    * @return Returns the itsCatalogID.
    */
   public String getCatalogID()
   {
      return itsCatalogID;
   }
   
   
   /**
    * @param catalogID The itsCatalogID to set.
    */
   public void setCatalogID(String catalogID)
   {
      itsCatalogID = catalogID;
   }
   
   
   /**
    * @return Returns the itsCatalogBase.
    */
   public String getCatalogBase()
   {
      return itsCatalogBase;
   }
   
   
   /**
    * @param catalogBase The catalogBase to set.
    */
   public void setCatalogBase(String catalogBase)
   {
      itsCatalogBase = catalogBase;
   }
   
   
   /**
    * @return Returns the msgID.
    */
   public String getMsgID()
   {
      return itsMsgID;
   }
   
   
   /**
    * @param msgID The msgID to set.
    */
   public void setMsgID(String msgID)
   {
      itsMsgID = msgID;
   }
   
   
   /**
    * @return Returns the msgSeverity.
    */
   public int getMsgSeverity()
   {
      return itsMsgSeverity;
   }
   
   
   /**
    * @param msgSeverity The msgSeverity to set.
    */
   public void setMsgSeverity(int msgSeverity)
   {
      itsMsgSeverity = msgSeverity;
   }
   
   
   /**
    * @return Returns the args.
    */
   public Object[] getArgs()
   {
      return itsArgs;
   }
   
   
   /**
    * Asserts that the arguments are all Serializable.
    * @param args The args to set.
    */
   public void setArgs(Object[] args)
   {
       // Checked only when assertions are enabled; otherwise any array, including null, is stored
       // as given.
       assert everythingIsSerializable(args) : "Only primitive types are accepted as message arguments.";
       
       itsArgs = args;
   }


    /**
     * @return Message in the JVM of the receiver or
     *  some new Message we create for the catalog of the sender.
     *  @return non-null message, always.
     */
   public Message fetchMessage()
   {
      // Once cached, the Message stays; setters called after the first fetch do not change what is
      // returned here.
      if (itsMsg != null) return itsMsg;
      
      // If two threads reach this together, each may build its own Message and the last write is
      // kept.
      Catalog cat = new Catalog(itsCatalogName, itsCatalogID, itsCatalogBase);
      itsMsg = new Message(cat, itsMsgID, itsMsgSeverity);
      return itsMsg;
   }
   
   
   private static boolean everythingIsSerializable(Object[] args)
   {
      // A Serializable[] runtime type (a String[], for example) passes without checking its
      // elements; any other array needs every element null or primitive.
      if (args instanceof Serializable[]) return true;
      final int argsLen = BaseUtil.length(args);
      for (int i = 0; i < argsLen; i++)
      {
         final Object arg = args[i];
         if ((arg != null) && !BaseUtil.isPrimitive(arg.getClass())) return false;
      }
      return true;
   }


    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MessageTO))
            return false;
        MessageTO other = (MessageTO) o;

        return BaseUtil.equals(itsCatalogID, other.getCatalogID())
                && BaseUtil.equals(itsMsgID, other.getMsgID())
                && BaseUtil.equals(itsArgs, other.getArgs())
                //   tho unsent, deserialized objects have no msg so we compare info that is sent:
                && BaseUtil.equals(itsCatalogBase, other.getCatalogBase())
                && BaseUtil.equals(itsCatalogName, other.getCatalogName())
                && BaseUtil.equals(itsMsgSeverity, other.getMsgSeverity());
    }


    @Override
    public int hashCode()
    {
        // Hashes only catalog ID, message ID and args, all compared in equals, so equal objects
        // hash alike; null parts add 0, and the sum ignores argument order.
        int result = 0;
        if (itsCatalogID != null)
            result += itsCatalogID.hashCode();
        if (itsMsgID != null)
            result += itsMsgID.hashCode();
        final int argsLen = BaseUtil.size(itsArgs);
        for (int i = 0; i < argsLen; i++)
        {
            Object arg = itsArgs[i];
            if (arg != null)
                result += arg.hashCode();
        }
        return result;
    }


    public static final class VectorOf extends TypedVector<MessageTO>
    {
        /** Default constructor. */
        public VectorOf() { super(); }

        /** Constructor that specifies capacity. */
        public VectorOf(int capacity) { super(capacity); }

        /** Constructor that specifies initial contents. */
        public VectorOf(Collection<? extends MessageTO> c) { super(c); }

        public MessageTO typedGet(int index) { return get(index); }
    }

}
