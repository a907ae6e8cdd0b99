package com.ixderio.mail;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.alert.plugin.IEmailMessage;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.MailMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.Credential;
import com.ixderio.config.EncryptedString;
import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.util.Shared;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Utility class that provides SMTP functionality
 */
public class MailService 
{
    /**
     * Authenticator supplying fixed SMTP credentials
     */
    private static class SMTPAuthenticator
        extends Authenticator
    {
        String itsUser;
        String itsPassword;
        
        public SMTPAuthenticator(String user, String password)
        {
            itsUser = user;
            itsPassword = password;
        }
        
        public PasswordAuthentication getPasswordAuthentication ()
        {
            // The same fixed credentials are returned for every authentication request in the
            // session.
            return (new PasswordAuthentication(itsUser, itsPassword));
        } 
    }

    /**
     * Parse the specified recipients into an array of internet addresses
     * 
     * @param recipients list of email address, use [;, ] as delimiters. May be null
     * @return array of internet addresses or null
     */
    private static InternetAddress[] parseAddressList(String recipients)
        throws APIException
    {
        // Null input returns null, not an empty array, while a string holding only delimiters
        // returns an empty array.
        if (recipients == null)
            return null;
        ArrayList addresses = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(recipients, " ;,", false);
        try
        {
            while (tokenizer.hasMoreTokens())
            {
                InternetAddress address = new InternetAddress(tokenizer.nextToken());
                // Repeated addresses are dropped by InternetAddress equality, and the first
                // occurrence keeps its position.
                if (!addresses.contains(address))
                    addresses.add(address);
            }
        }
        catch (AddressException e)
        {
            // One malformed token fails the whole list, so no partial list is ever returned.
            throw (new APIException(e, ApplicationMessages.ADDRESS_EXCEPTION));
        }
        return ((InternetAddress[])addresses.toArray(new InternetAddress[addresses.size()]));
    }
    
    /**
     * Internal method that creates a mail session
     * 
     * @param smtpServer SMTP server
     * @return Mail session
     */
    private static Session createMailSession(SmtpServer smtpServer)
        throws APIException
    {
        // Setup mail properties
        SMTPAuthenticator authenticator = null;
        Properties properties = new Properties(); 

        // attempt creation of the mail session
        String smtpHost = smtpServer.getHostName();
        Integer smtpPort = smtpServer.getPort();
        String emailAddress = smtpServer.getSenderEmail();
        // Host and sender are required even without authentication, because the sender becomes the
        // From address and may also supply the user name.
        if (smtpHost == null || smtpHost.trim().length() == 0)
            throw new APIException(MailMessages.NO_SMTP_SERVER);
        if (emailAddress == null || emailAddress.trim().length() == 0)
            throw new APIException(MailMessages.NO_SMTP_USER);

        // Try to get credentials. Password may not be provided if SSO is used for SMTP
        Credential smtpCredential = smtpServer.getCredential();
        String smtpUser = null;
        String smtpPassword = null;
        if (smtpCredential != null)
        {
            EncryptedString password = smtpCredential.getPassword();
            // An empty password leaves smtpPassword null, so no authenticator is installed and
            // "mail.smtp.auth" stays unset.
            if (password != null && password.toString().length() > 0)
            {
                try
                {
                    smtpPassword = password._getClearValue();
                }
                catch (APIException x)
                {
                    // this can happen if structured impl won't allow decryption of password
                    Log.debug(MailMessages.CATALOG, x);
                    smtpPassword = password.toString();
                }
            }

            // it's legal to have a credentials entry, but no username
            smtpUser = smtpCredential.getUsername();
        }
        // Authentication is enabled only by a non-blank password; a user name alone does not
        // enable it.
        if (smtpPassword != null && smtpPassword.trim().length() > 0)
        {
            // well, apparently some credential exists - look for username
            if (smtpUser == null || smtpUser.trim().length() == 0)
            {
                // there's no user specified, look for sender e-mail address
                int atsignPos = emailAddress.indexOf("@");
                if (atsignPos > 0)
                    smtpUser = emailAddress.substring(0, atsignPos);
                if (smtpUser == null || smtpUser.trim().length() == 0)
                    throw new APIException(MailMessages.NO_SMTP_USER);
            }
            authenticator = new SMTPAuthenticator(smtpUser, smtpPassword);
            properties.put("mail.smtp.auth", "true");
        }

        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");
        // The single requiresSSL flag drives both implicit SSL and STARTTLS.
        properties.put("mail.smtp.ssl", Boolean.toString(BaseData.booleanValue(smtpServer.getRequiresSSL())));
        properties.put("mail.smtp.starttls.enable", Boolean.toString(BaseData.booleanValue(smtpServer.getRequiresSSL())));
        // With no port set, the mail provider's default port applies.
        if (smtpPort != null)
            properties.put("mail.smtp.port", smtpPort.toString());
        if (BaseData.booleanValue(smtpServer.getRequiresSSL()))
        {
            if (smtpPort != null)
                properties.put("mail.smtp.socketFactory.port", smtpPort.toString());
            properties.put("mail.smtp.socketFactory.class", "com.ixderio.net.ssl.SSLSocketFactory"); 
            // With fallback off, a failed SSL socket is not retried as a plain connection.
            properties.put("mail.smtp.socketFactory.fallback", "false");
        }
        // Session.getInstance builds a new session on every call rather than reusing the shared
        // default session.
        Session mailSession = Session.getInstance(properties, authenticator);
        mailSession.setDebug(false);
        return (mailSession);
    }
    
    /**
     * Internal method to send the specified message to the SMTP server
     */
    private static void sendMessage(EmailMessage emailMessage) 
        throws APIException
    {
        // load configured SMTP server, and create mail session only if
        // it is configured.
        SmtpServer smtpServer = (SmtpServer)Shared.runtimeConfigMgr(Shared.kRuntimeDesign).findByKey(SmtpServer.KEY_ID);
        Session mailSession = null;
        String emailAddress = null;
        // A blank or missing configuration leaves mailSession and the sender null, which is
        // reported as NO_SMTP_SERVER, while a disabled server returns here with nothing sent or
        // logged.
        if (!BaseUtil.isBlank(smtpServer))
        {
            if (BaseData.booleanValue(smtpServer.getIsDisabled()))
                return;
            mailSession = createMailSession(smtpServer);
            emailAddress = smtpServer.getSenderEmail();
        }
        // The runtime configuration is looked up at send time, so later configuration changes
        // apply to messages created earlier.
        sendMessage(mailSession, emailAddress, emailMessage);         
    } 

    /**
     * Send the message using the specified mail session
     */
    private static void sendMessage(Session mailSession, String emailAddress, EmailMessage emailMessage)
        throws APIException
    {
        // write the message
        String recipients = emailMessage.itsTo;
        // Only a blank string is rejected here; a value holding only delimiters passes and parses
        // to an empty recipient array.
        if (BaseUtil.isBlank(recipients)) 
        {
            throw new APIException(MailMessages.NO_SMTP_RECIPIENT);
        }
        String subject = emailMessage.itsSubject;
        // A null subject or body is sent as an empty string.
        if (subject == null)
            subject = "";
        String messageText = emailMessage.itsPlainTextMessage;
        if (messageText == null)
            messageText = "";

        InternetAddress[] rec = parseAddressList(recipients);
        MimeMessage msg = new MimeMessage(mailSession);
        try
        {
            // Without a configured SMTP server there is no sender address.
            if (emailAddress == null)
                throw new APIException(MailMessages.NO_SMTP_SERVER);
            msg.setFrom(new InternetAddress(emailAddress));
            msg.setRecipients(Message.RecipientType.TO, rec);
            msg.setSubject(subject);
            msg.setText(messageText);
            // Headers are finalized before the no-session branch, so the logged copy carries the
            // same headers that a sent message would have.
            msg.saveChanges();

            // If no mail session is available log high level message details and source message. All set and forget!
            if (mailSession == null)
            {
                ChunkByteArrayOutputStream outputStream = new ChunkByteArrayOutputStream();
                msg.writeTo(outputStream);
                Log.log(MailMessages.FAILED_TO_SEND_EMAIL,outputStream);
            }
            else
            {
                Transport.send(msg); 
            }
        }
        catch (AddressException e)
        {
            throw (new APIException(e, ApplicationMessages.ADDRESS_EXCEPTION));
        }
        catch (MessagingException e)
        {
            throw (new APIException(e, ApplicationMessages.MESSAGING_EX));
        }
        catch (IOException e)
        {
            throw (new APIIOException(e));
        }
    }    
    
    /**
     * @return true if email is globally enabled
     */
    public static boolean isEmailEnabled()
    throws APIException
    {
        SmtpServer smtpServer = (SmtpServer)Shared.runtimeConfigMgr(Shared.kRuntimeDesign).findByKey(SmtpServer.KEY_ID);
        // This mirrors the checks in sendMessage(EmailMessage): a blank configuration or a
        // disabled one means mail is not sent.
        return !BaseUtil.isBlank(smtpServer) && !BaseData.booleanValue(smtpServer.getIsDisabled());
    }

    /** 
     * Create new email message for sending using global SMTP publisher, if any.
     */
    public static IEmailMessage newEmailMessage()
    {
        return new EmailMessage();
    }
    
    /** 
     * Create new email message for testing using smtp server that is not part of the model
     */
    public static IEmailMessage newTestEmailMessage(final SmtpServer smtpServer)
    {
        // The test message sends through the supplied server directly, bypassing the stored
        // configuration and its disabled check, and its session is never null, so it is sent
        // rather than logged.
        return new EmailMessage() 
        {
            public void send()
            throws Exception
            {
                sendMessage(createMailSession(smtpServer), smtpServer.getSenderEmail(), this);
            }
        };
    }
        
    /**
     * IEmailMessage implementation
     */
    private static class EmailMessage
        implements IEmailMessage
    {
        private String itsTo;
        
        private String itsSubject;

        private String itsPlainTextMessage;
        
        public void setTo(String to)
        throws Exception
        {
            itsTo = to;
        }
        
        public void setSubject(String subject)
        throws Exception
        {
            itsSubject = subject;
        }
        
        public void setPlainTextMessage(String message)
        throws Exception
        {
            itsPlainTextMessage = message;
        }
        
        public void send()
        throws Exception
        {
            MailService.sendMessage(this);
        }
    }
}
