/*
 * Keeps a string only in encrypted form. Values are encrypted on set through one Cryptor built
 * when the class loads and decrypted on demand by _getClearValue. Instances compare and hash by
 * their encrypted text. The static equals also compares against plain strings: text starting with
 * {Enc} is matched against the stored encrypted text, text starting with {Dig} against a digest of
 * the clear value kept in a transient field, and any other text against the decrypted value.
 */
package com.ixderio.config;

import com.ixderio.APICredential;
import com.ixderio.APIException;
import com.ixderio.Cryptor;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.io.Serializable;

public class EncryptedString implements Serializable, Cloneable
{
    /** The value that builds without hashCode computed, so members of such a build still read it. */
    private static final long serialVersionUID = -7692226508015947636L;
    /**
     * If the Cryptor cannot be built, the error is logged and this stays null. Any later
     * encryption or decryption of a non-null value then throws NullPointerException.
     */
    static final Cryptor itsCryptor;
    private String itsValue;
    /**
     * Holds the digest for {Dig} comparisons. Because it is transient, it is rebuilt on first use
     * after deserialization.
     */
    private transient String itsDigestedPassword;
    
    static
    {
        Cryptor val;
        try
        {
            val = new Cryptor("java.io.PrintWriter");
        }
        catch (APIException ex)
        {
            Log.log(ApplicationMessages.EXCEPTION, ex);
            val = null;
        }
        itsCryptor = val;
    }
     
    public EncryptedString()
    {
    }
    
    public EncryptedString(String aValue)
        throws APIException
    {
        setValue(aValue);
    }
    
    /**
     * Returns the encrypted text, never the clear value.
     */
    public String getValue()
    {
        return itsValue;
    }
    
    public void setValue(String aValue)
        throws APIException
    {
        // Null is stored as null without encryption, so _getClearValue returns null for it.
        if (aValue == null)
        {
            itsValue = null;
        }
        else
        {
            itsValue = itsCryptor.encrypt(aValue);
        }
    }
    public String _getClearValue()
        throws APIException
    {
        if (itsValue == null)
        {
            return null;
        }
        return itsCryptor.decrypt(itsValue);
    }
    
    public String toString()
    {
        if (itsValue == null)
        {
            return null;
        }
        else
        {
            // Only the encrypted form is exposed, never the clear value.
            return itsValue;
        }
    }

    /**
     * A null argument counts as equal when this instance holds no value, so an empty
     * EncryptedString equals null. Otherwise two instances are equal only when their encrypted
     * texts are equal.
     */
    public boolean equals(Object another)
    {
        if (another == null)
        {
            return itsValue == null;
        }
        if (another instanceof EncryptedString)
        {
            EncryptedString anotherValue = (EncryptedString)another;
            if (itsValue == null)
            {
                return anotherValue.itsValue == null;
            }
            else if (anotherValue.itsValue == null)
            {
                return false;
            }
            else
            {
                return itsValue.equals(anotherValue.itsValue);
            }
        }
        return false;
    }

    /**
     * Consistent with equals: based on the encrypted text only.
     */
    public int hashCode()
    {
        return itsValue == null ? 0 : itsValue.hashCode();
    }
    
    /**
     * Static comparison that also accepts strings. A null thisValue equals null, any argument that
     * is not an EncryptedString (a String included), and any instance holding no value.
     */
    public static boolean equals(EncryptedString thisValue, Object another)
    {
        EncryptedString anotherValue;
        if (another instanceof EncryptedString)
        {
            anotherValue = (EncryptedString)another;
        }
        else
        {
            anotherValue = null;
        }
        if (thisValue == null)
        {
            if (anotherValue == null)
            {
                return true;
            }
            return anotherValue.itsValue == null;
        }
        
        if (anotherValue == null)
        {
            if (another instanceof String)
            {
                String that = (String)another;
                // The string may be already encrypted ({Enc}), digested ({Dig})
                // or a clear value to compare against the decrypted password.
                if (thisValue.itsValue == null)
                {
                    return false;
                }
                
                // Text marked {Enc} is compared as is with the stored encrypted text, with no
                // decryption.
                if (that.startsWith("{Enc}"))
                {                    
                    return that.equals(thisValue.itsValue);
                }
                else if (that.startsWith("{Dig}"))
                {
                    // The digest is computed from the clear value on first use and reused
                    // afterwards. A decryption or hashing error is logged and the comparison
                    // returns false.
                    if (thisValue.itsDigestedPassword == null)
                    {
                        String thisClear;
                        try
                        {
                            thisClear = thisValue._getClearValue();
                        }
                        catch (APIException e)
                        {
                            Log.log(ApplicationMessages.EXCEPTION, e);
                            return false;
                        }
                        if (thisClear == null)
                        {
                            return that == null;
                        }
                        
                        try
                        {
                            thisValue.itsDigestedPassword = APICredential.hashPassword(thisClear);
                        }
                        catch (APIException e)
                        {
                            Log.log(ApplicationMessages.EXCEPTION, e);
                            return false;
                        }
                    }
                    return thisValue.itsDigestedPassword.equals(that);
                }
                else
                {
                    // Plain text is compared with the decrypted value. A decryption error is
                    // logged and treated as unequal.
                    String thisClear;
                    try
                    {
                        thisClear = thisValue._getClearValue();
                    }
                    catch (APIException e)
                    {
                        Log.log(ApplicationMessages.EXCEPTION, e);
                        return false;
                    }
                    if (thisClear == null)
                    {
                        return that == null;
                    }
                    return thisClear.equals(that);
                }
            }
            // Any argument that is neither a String nor an EncryptedString is unequal.
            return false;
        }
        return thisValue.equals(anotherValue);
    }
    
    /**
     * Shallow copy: the clone shares the same immutable String fields, including any cached
     * digest.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

}
