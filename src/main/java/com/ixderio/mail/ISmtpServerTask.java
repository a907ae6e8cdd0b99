package com.ixderio.mail;

import com.ixderio.APIException;
import com.ixderio.ITask;

/**
 * Task to handle global SMTP server settings
 */
public interface ISmtpServerTask extends ITask
{
    /**
     * Retrieve current SMTP server settings.
     * 
     * @return Current SMTP server settings. If no smtp server settings have been
     * set, an SmtpServer object is returned, whose key properties are the correct
     * keyID, no parent, and no other property values (null).
     * @throws APIException
     */
    public SmtpServer getSmtpConfiguration()
        throws APIException;
    
    /**
     * Establishes or replaces the current SMTP settings.
     * 
     * @param smtpServer SMTP server settings to replace existing settings
     */
    public void updateSmtpConfiguration(SmtpServer smtpServer)
        throws APIException;

    /**
     * Test the supplied configuration by sending a message to the specified recipient
     * 
     * @param smtpServer SMTP server settings to use for sending the message
     * @param plainTextMessage Message to be sent.
     */
    public void testSmtpConfiguration(SmtpServer smtpServer, String recipientEmailAddress, String subject, String plainTextMessage)
    throws APIException;
}
