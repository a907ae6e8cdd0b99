package com.ixderio.mail;

import com.ixderio.APIException;
import com.ixderio.APIInvalidParamException;
import com.ixderio.APIValidateException;
import com.ixderio.BaseUtil;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.alert.plugin.IEmailMessage;
import com.ixderio.catalog.MailMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.Util;
import com.ixderio.util.Shared;

import java.util.Vector;

/**
 * Task to handle global SMTP server settings.
 */
public class SmtpServerTask extends RMIUnicastRemoteObject
    implements ISmtpServerTask
{
    public SmtpServerTask()
    {
    }
    
    /**
     * Retrieve current SMTP server settings.
     * 
     * @return Current SMTP server settings. If no smtp server settings have been
     * set, an SmtpServer object is returned, whose key properties are the correct
     * keyID, no parent, and no other property values (null).
     */
    public SmtpServer getSmtpConfiguration()
        throws APIException 
    {
        // This reads the design configuration, whereas MailService reads the runtime configuration
        // when sending.
        return (SmtpServer)Shared.designConfigMgr().findByKey(SmtpServer.KEY_ID);
    }

    /**
     * Establishes or replaces the current SMTP settings.
     * 
     * @param smtpServer SMTP server settings to replace existing settings
     */
    public void updateSmtpConfiguration(SmtpServer smtpServer)
    	throws APIException
    {
        if (BaseUtil.isBlank(smtpServer))
        {
            throw new APIInvalidParamException("cfg", "<<blank>>");
        }
        // Only the singleton key is accepted, so the put below always replaces the one SmtpServer
        // entry.
        if (!SmtpServer.KEY_ID.equals(smtpServer.getKeyID()))
        {
            throw new APIInvalidParamException("cfg.getKeyID()", "<<blank>>");
        }
        
        // Set default port, based on SSL config.
        Integer serverPort = smtpServer.getPort();
        // A port of 0 counts as unset, giving 465 with SSL and 25 without, and the caller's object
        // is changed in place.
        if (serverPort == null || serverPort.intValue() == 0)
        {
        	if (BaseData.booleanValue(smtpServer.getRequiresSSL()))
        	{
        		smtpServer.setPort(new Integer(SmtpServer.DEFAULT_SMTP_SSL_PORT));
        	}
        	else
        	{
        		smtpServer.setPort(new Integer(SmtpServer.DEFAULT_SMTP_PORT));
        	}
        }
        
        // confirm that the cfg is actually published before putting it in the tree
        smtpServer._setIsPublished(true);
        Shared.designConfigMgr().put(smtpServer);
    }

    /**
     * Test the supplied configuration by sending a message to the specified recipient
     * 
     * @param smtpServer SMTP server settings to use for sending the message
     */
    public void testSmtpConfiguration(SmtpServer smtpServer, String recipientEmailAddress, String subject, String plainTextMessage)
    throws APIException
    {
        if (Util.isBlank(smtpServer))
        {
            throw new APIInvalidParamException("smtpServer", "<<blank>>");
        }
        // The disabled check runs before validation, so a disabled server gets the specific
        // SMTP_SERVER_DISABLED error instead of validation issues.
        if (BaseData.booleanValue(smtpServer.getIsDisabled()))
        {
            throw new APIException(MailMessages.SMTP_SERVER_DISABLED);
        }

        // Validate the supplied settings before use
        Vector<APIException> issues = smtpServer.validate(BaseData.kValidateFull);
        // Any validation issue aborts the test before a mail session is created.
        if (!issues.isEmpty())
        	throw new APIValidateException(issues);
        
        IEmailMessage emailMessage = MailService.newTestEmailMessage(smtpServer);
        try
        {
        	emailMessage.setTo(recipientEmailAddress);
        	emailMessage.setSubject(subject);
        	emailMessage.setPlainTextMessage(plainTextMessage);
        	emailMessage.send();
        }
        catch (APIException x)
        {
        	// APIException is rethrown unchanged to keep its message, and only other exceptions
        	// are wrapped with FAILED_TO_SEND_EMAIL.
        	throw x;
        }
        catch (Exception x)
        {
        	throw new APIException(x, MailMessages.FAILED_TO_SEND_EMAIL);
        }
    }
}
