/*
 * Holds one e-mail's recipient, subject and body, all set once by the constructor and read back
 * through package-private getters; nothing here sends mail.
 */
package com.ixderio.mail;

/**
 * An e-mail
 */
public class MailMessage
{
    String itsSubject;
    String itsRecipient;
    String itsMessage;

    public MailMessage(String recipient, String subject, String message)
    {
        itsSubject = subject;
        itsRecipient = recipient;
        itsMessage = message;
    }
    
    String getSubject()
    {
        return itsSubject;
    }
    
    String getRecipient()
    {
        return itsRecipient;
    }
    
    String getMessage()
    {
        return itsMessage;
    }    
}
