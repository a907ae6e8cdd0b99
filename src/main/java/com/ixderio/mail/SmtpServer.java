/*
 * Holds the singleton SMTP settings stored under the fixed key Config.SmtpServer: a disabled flag,
 * host, port, sender address, credential and SSL flag. Every getter calls the inherited get()
 * before returning its field, and every setter wraps its assignment in preSet() and postSet().
 * MailService reads these values to build a mail session, and SmtpServerTask fills in a default
 * port before storing the object. Full validation checks sender, host and port, while light
 * validation checks only the sender address and skips it for a disabled server.
 */
package com.ixderio.mail;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.Credential;
import com.ixderio.config.Util;

import java.util.List;
import java.util.Map;

/**
 * SMTP Server connection information for sending e-mails:
 * <ul>
 * <li>Hostname: Mail server hostname or IP address</li>
 * <li>Port: The SMTP port number for the mail server</li>
 * <li>Sender Email: "from" e-mail address. This information is <b>required</b>.</li>
 * <li>Sender User: Authentication sender userid.</li>
 * <li>Sender Password: Authentication sender password.</li>
 * </ul>
 */
public class SmtpServer extends BaseData
{
	/**
	 * The fixed KeyID of the singleton SmtpServer object
	 */
    public static final String KEY_ID = "Config.SmtpServer";
    /**
     * Port used when none is set; finishConversion applies it whatever the SSL flag, while
     * SmtpServerTask picks 465 when SSL is required.
     */
    public static final int DEFAULT_SMTP_PORT = 25;
    public static final int DEFAULT_SMTP_SSL_PORT = 465;

    protected Boolean itIsDisabled;
    private String itsHostName;
    private Integer itsPort;
    private String itsSenderEmail;
    private Credential itsCredential;
    private Boolean itRequiresSSL;
    
    /**
     * Default Constructor
     */
    public SmtpServer()
    {
        // when the SmtpServer object is put in the tree, it must become published
        _setIsPublished(true);
    }
    
    /**
     * Each getter calls get() first, so the field is read only after that inherited step runs.
     */
    public Boolean getIsDisabled()
    throws APIException
    {
        get();
        return itIsDisabled;
    }
    
    /**
     * Each setter brackets its assignment with preSet() and postSet(); keep that order when adding
     * properties.
     */
    public void setIsDisabled(Boolean isDisabled)
    throws APIException
    {
        preSet();
        itIsDisabled = isDisabled;
        postSet();
    }

    public String getHostName()
    throws APIException
    {
        get();
        return itsHostName;
    }
    
    public void setHostName(String hostname)
    throws APIException
    {
        preSet();
        itsHostName = hostname;
        postSet();
    }
    
    public Integer getPort()
    throws APIException
    {
        get();
        return itsPort;
    }
    
    public void setPort(Integer port)
    throws APIException
    {
        preSet();
        itsPort = port;
        postSet();
    }
    
    public String getSenderEmail()
    throws APIException
    {
        get();
        return itsSenderEmail;
    }
    
    public void setSenderEmail(String senderEmail)
    throws APIException
    {
        preSet();
        itsSenderEmail = senderEmail;
        postSet();
    }
	                             
    public Credential getCredential()
    throws APIException
    {
    	get();
        return itsCredential;
    }
                                   
    public void setCredential(Credential credentials)
    throws APIException
    {
        preSet();
        itsCredential = credentials;
        postSet();
    }                                   

    public Boolean getRequiresSSL() 
	throws APIException
	{
    	get();
		return itRequiresSSL;
	}
	
	public void setRequiresSSL(Boolean requiresSSL)
	throws APIException
	{
		preSet();
		itRequiresSSL = requiresSSL;
		postSet();
	}
    
    /**
     * The same disabled flag is passed as the last argument to the sender, host and port checks,
     * while the credential check always receives true, so a disabled server still goes through
     * every check, only with a different last argument.
     */
    protected void subValidate(List<APIException> issues)
        throws APIException
    {
        super.subValidate(issues);
        boolean isDisabled = booleanValue(itIsDisabled);
        Util.validateEMail(issues, this, "senderEmail", itsSenderEmail, isDisabled);
        Util.validateContainsText(issues, this, "hostName", itsHostName, isDisabled);
        Util.validateNotIsBlank(issues, this, "port", itsPort, isDisabled);
        Util.validateNotIsBlank(issues, this, "credential", itsCredential, true);
    }

    /**
     * A null disabled flag counts as enabled here, so the sender address is validated unless the
     * flag is set and true.
     */
    protected void lightValidate(List<APIException> issues)
        throws APIException
    {
        super.lightValidate(issues);
        
        //only validate senderEmail address if smtp is enabled
        if (itIsDisabled != null)
        {
        	if (booleanValue(itIsDisabled))
        	{
        		return;
        	}
        }
        Util.validateEMail(issues, this, "senderEmail", itsSenderEmail, true);
    }
    
	/**
	 * After reading from configuration, a missing port becomes 25 unless the server is disabled,
	 * for example port null and disabled false gives 25; an existing port, even with SSL, is left
	 * unchanged.
	 */
	@Override
	public void finishConversion(ConfigReader reader, Map<String,Object> fileInfo) 
	throws APIException
	{
		if (itsPort == null && !booleanValue(itIsDisabled))
			itsPort = new Integer(DEFAULT_SMTP_PORT);
	}    
}
