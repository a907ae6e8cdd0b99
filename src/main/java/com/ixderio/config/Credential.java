/*
 * Holds a user name and a password kept as an EncryptedString, and turns them into an
 * APICredential with the password decrypted. The string-password constructor and _setPassword
 * encrypt clear text on the way in. _getPassword returns the stored encrypted text, while
 * _getAPICredential yields the clear text. equals and hashCode go by the user name and the
 * encrypted password value, so two credentials match only if their encrypted texts are equal.
 */
package com.ixderio.config;

import com.ixderio.APICredential;
import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.io.Serializable;

public class Credential implements Serializable, Cloneable
{
    /** The value that builds without hashCode computed, so members of such a build still read it. */
    private static final long serialVersionUID = 8262723073207061692L;
    protected String itsUsername;               
    protected EncryptedString itsPassword;

    public Credential()
    {
    }
    
    public Credential(String username, String value)
        throws APIException
    {
        this(username, new EncryptedString(value));
    }

    public Credential(String username, EncryptedString password)
    {
        itsUsername = username;
        itsPassword = password;
    }

    public void setUsername(String value)
    {
        itsUsername = value;
    }
    
    public String getUsername()
    {
        return itsUsername;
    }
    
    public void setPassword(EncryptedString value)
    {
        itsPassword = value;
    }
    
    public EncryptedString getPassword()
    {
        return itsPassword;
    }
    
    /**
     * Returns the encrypted text, not the clear password, or null when no password is set.
     */
    public String _getPassword() 
    {
        if (itsPassword != null)
        {
            return itsPassword.getValue();
        }
        else
        {
            return null;
        }
    }

    public void _setPassword(String passwordToBeEncrypted)
        throws APIException
    {
        itsPassword = new EncryptedString(passwordToBeEncrypted);
    }

    
    /**
     * A null user name yields null even when a password is set. A null password gives an
     * APICredential whose password is null. Decryption errors surface as APIException from
     * _getClearValue.
     */
    public APICredential _getAPICredential() 
        throws APIException
    {
        String usr = this.getUsername();
        if ( usr == null )
        {
            return null;
        }
        EncryptedString encPasswd = getPassword();
        String password;
        if ( encPasswd == null )
        {
            password = null;
        }
        else
        {
            password = encPasswd._getClearValue();
        }
        return new APICredential(usr, password);
    }

    /**
     * Null-tolerant static form: a null credential gives null, otherwise the instance method
     * decides.
     */
    public static APICredential _getAPICredential(Credential credential) 
        throws APIException
    {
        if ( credential == null )
        {
            return null;
        }
        
        return credential._getAPICredential();
    }

    public boolean equals(Object o)
    {
        if ( o == null )
        {
            return false;
        }
        else if ( ! (o instanceof Credential))
        {
            return false;
        }
        else
        {
            Credential that = (Credential) o;
            String thatUsr = that.getUsername();                 
            String thisUsr = this.getUsername();                
            
            EncryptedString thatPwd = that.getPassword(); 
            EncryptedString thisPwd = this.getPassword();        
 
            return (BaseUtil.equals(thatUsr, thisUsr) 
                    && BaseUtil.equals(thatPwd,thisPwd));
        }
    }

    public int hashCode()
    {
        String usr = getUsername();
        EncryptedString pwd = getPassword();
        // Combines the two field hashes as 31 times the user hash plus the password hash, using 0
        // for null, so it agrees with equals. For example, a credential with neither field set
        // hashes to 0.
        return 31 * (usr == null ? 0 : usr.hashCode()) + (pwd == null ? 0 : pwd.hashCode());
    }

    public String toString()
    {
        // The password is appended through EncryptedString.toString, which gives the encrypted
        // text. A missing field appears as the word null.
        StringBuffer buff = new StringBuffer(128);
        synchronized (buff)
        {
            buff.append(this.itsUsername);
            buff.append(" - "); 
            buff.append(this.itsPassword);        
            return buff.toString();
        }
    }
}
