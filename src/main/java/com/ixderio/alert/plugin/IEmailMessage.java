package com.ixderio.alert.plugin;

/**
 * An e-mail to be sent: set its recipients, subject and text, then send it.
 */
public interface IEmailMessage
{
    /**
     * @param to list of e-mail addresses, delimited by ';', ',' or ' '
     */
    public void setTo(String to)
    throws Exception;

    public void setSubject(String subject)
    throws Exception;

    public void setPlainTextMessage(String message)
    throws Exception;

    public void send()
    throws Exception;
}
