/*
 * Sends mail over SMTP using settings from AppConfig.allConfiguration. The constructor builds one
 * mail Session from the host, port, TLS and SSL flags and optional credentials. Each send method
 * sets the configured sender address and display name and hands the message to Transport.send.
 * Callers can send an HTML body, HTML plus one server-side file, a message they built themselves,
 * or a message assembled from multipart form upload items. The first two methods throw on failure;
 * the last two return "success" or the exception's message.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.fileupload.FileItem;

public class MailSender {

    /**
     * Built once in the constructor and reused by every send; getSession exposes it.
     */
    Session session = null;
    /**
     * Replaced at the start of sendMail, sendMailWithAttachment and sendFormMail, so it holds only
     * the most recently built message.
     */
    Message message = null;

    public MailSender() {
        Properties props = new Properties();
        props.put("mail.smtp.host", AppConfig.allConfiguration.get("email-smtp_host").toString());                // Mail Smtp host server
        props.put("mail.smtp.port", AppConfig.allConfiguration.get("email-smtp_port").toString());                // Mail Port
        // Boolean.valueOf yields true only for the text "true" in any case, so any other value
        // leaves STARTTLS off.
        if (Boolean.valueOf(AppConfig.allConfiguration.get("email-tls").toString())) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        // SSL mode wraps the socket on the same port as SMTP and turns off fallback to a plain
        // socket.
        if (Boolean.valueOf(AppConfig.allConfiguration.get("email-ssl").toString())) {
            props.put("mail.smtp.socketFactory.port", AppConfig.allConfiguration.get("email-smtp_port").toString());
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }

        // create authenticator message if set in configuration file
        if (!AppConfig.allConfiguration.get("email-username").toString().isEmpty() && !AppConfig.allConfiguration.get("email-password").toString().isEmpty() && AppConfig.allConfiguration.get("email-username").toString() != null && AppConfig.allConfiguration.get("email-password").toString() != null) {
            // Reached only when both username and password are non-empty. Whether the session
            // actually authenticates comes from email-auth_req, trimmed. The authenticator rereads
            // the credentials from configuration whenever the session asks for them.
            props.put("mail.smtp.auth", AppConfig.allConfiguration.get("email-auth_req").toString().trim());
            session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(AppConfig.allConfiguration.get("email-username").toString(), AppConfig.allConfiguration.get("email-password").toString());
                }
            });
        } else {
            // Without both credentials the session has no authenticator.
            session = Session.getInstance(props);
        }

    }

    /**
     * @param messageBody
     * @param messageSubject
     * @param toAddress
     * @param ccAddresses
     * @param bccAddresses
     * @throws AddressException
     * @throws MessagingException
     * @throws UnsupportedEncodingException
     */
    public void sendMail(String messageSubject, String messageBody, List<String> toAddress, List<String> ccAddresses, List<String> bccAddresses) throws AddressException, MessagingException, UnsupportedEncodingException {
        // Null or empty recipient lists are skipped. Each address string becomes an
        // InternetAddress, whose constructor throws AddressException if the string cannot be
        // parsed.
        message = new MimeMessage(session);
        if (toAddress != null && toAddress.size() > 0) {
            for (String to : toAddress) {
                message.addRecipient(Message.RecipientType.TO,
                        new InternetAddress(to));
            }
        }
        if (ccAddresses != null && ccAddresses.size() > 0) {
            for (String cc : ccAddresses) {
                message.addRecipient(Message.RecipientType.CC,
                        new InternetAddress(cc));
            }
        }
        if (bccAddresses != null && bccAddresses.size() > 0) {
            for (String bcc : bccAddresses) {
                message.addRecipient(Message.RecipientType.BCC,
                        new InternetAddress(bcc));
            }
        }
        message.setSubject(messageSubject);
        message.setFrom(new InternetAddress(AppConfig.allConfiguration.get("email-sender_email").toString(), AppConfig.allConfiguration.get("email-sender_name").toString()));

        // The body goes out as a single UTF-8 HTML part. Transport.send connects, sends and
        // closes, throwing MessagingException on failure.
        message.setContent(messageBody, "text/html; charset=utf-8");

        Transport.send(message);
    }

    /**
     * @param messageBody
     * @param messageSubject
     * @param toAddress
     * @param attName
     * @param attPath
     * @param ccAddresses
     * @param bccAddresses
     * @throws AddressException
     * @throws MessagingException
     * @throws IOException
     */
    public void sendMailWithAttachment(String messageSubject, String messageBody, String attPath, String attName, List<String> toAddress, List<String> ccAddresses, List<String> bccAddresses) throws AddressException, MessagingException, IOException {
        message = new MimeMessage(session);
        message.setFrom(new InternetAddress(AppConfig.allConfiguration.get("email-sender_email").toString(), AppConfig.allConfiguration.get("email-sender_name").toString()));
        if (toAddress != null && toAddress.size() > 0) {
            for (String to : toAddress) {
                message.addRecipient(Message.RecipientType.TO,
                        new InternetAddress(to));
            }
        }

        if (ccAddresses != null && ccAddresses.size() > 0) {
            for (String cc : ccAddresses) {
                message.addRecipient(Message.RecipientType.CC,
                        new InternetAddress(cc));
            }
        }
        if (bccAddresses != null && bccAddresses.size() > 0) {
            for (String bcc : bccAddresses) {
                message.addRecipient(Message.RecipientType.BCC,
                        new InternetAddress(bcc));
            }
        }
        message.setSubject(messageSubject);
        // BODY Part
        BodyPart messageBodyPart = new MimeBodyPart();
        // The message becomes multipart: the HTML body part first, then one attachment part.
        messageBodyPart.setContent(messageBody, "text/html; charset=utf-8");

        // Multi part
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        // ATTACHMENT SOURCE
        messageBodyPart = new MimeBodyPart();

        // attPath names a file on this server, read when the message is written out. attName is
        // only the file name the recipient sees, so the two may differ.
        FileDataSource source = new FileDataSource(attPath);
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(attName);

        // CREATE MULTIPART MIXTURE & CONTENT
        multipart.addBodyPart(messageBodyPart);
        // Passing a Multipart gives a multipart/mixed message, the default subtype of
        // MimeMultipart.
        message.setContent(multipart, "text/html; charset=utf-8");
        Transport.send(message);

    }

    public Session getSession() {
        return session;
    }

    /**
     * Sends the caller's message; the parameter hides the message field, which stays unchanged.
     * Its From address is overwritten with the configured sender, and a failure returns the
     * exception's message instead of throwing.
     */
    public String sendMessage(Message message) {

        try {
            message.setFrom(new InternetAddress(AppConfig.allConfiguration.get("email-sender_email").toString(), AppConfig.allConfiguration.get("email-sender_name").toString()));

            Transport.send(message);
            return "success";
        } catch (UnsupportedEncodingException e) {
            return e.getMessage();
        } catch (MessagingException e) {
            return e.getMessage();
        }

    }

    /**
     * Builds one message from parsed form items in list order. File items become attachments; the
     * fields body, subject, to, cc and bcc fill in the rest, and any other field name is ignored.
     * Returns "success" or the exception's message.
     */
    public String sendFormMail(Boolean update, List<FileItem> itemList){
        message=new MimeMessage(session);
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        try{
            message.setFrom(new InternetAddress(AppConfig.allConfiguration.get("email-sender_email").toString(), AppConfig.allConfiguration.get("email-sender_name").toString()));
            for (FileItem item : itemList) {
                // An uploaded file is attached from its bytes via item.get(), typed as
                // application/octet-stream when no content type was sent.
                if (!item.isFormField()) {
                    // Process form file field (input type="file").
                    messageBodyPart = new MimeBodyPart();
                    String fieldname = item.getFieldName();
                    String filename = item.getName();
                    String contenttype = item.getContentType();
                    boolean isInMemory = item.isInMemory();
                    long sizeInBytes = item.getSize();

                    // Only the last path segment of the client-given name is kept, so "dir/q1.pdf"
                    // is attached as "q1.pdf".
                    File file = new File(filename);
                    // attach the uploaded content, not a server file named by the client
                    ByteArrayDataSource source = new ByteArrayDataSource(item.get(), contenttype != null ? contenttype : "application/octet-stream");
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(file.getName());                    
                    multipart.addBodyPart(messageBodyPart);
                } else {

                    if (item.getFieldName().equals("body")) {
                       messageBodyPart = new MimeBodyPart();
                       // The body becomes a plain-text part, not HTML. If body follows file items
                       // in the list, it lands after those attachments.
                       messageBodyPart.setText(item.getString());
                       multipart.addBodyPart(messageBodyPart);
                    } else if (item.getFieldName().equals("subject")) {
                       message.setSubject(item.getString());
                    } else if (item.getFieldName().equals("to")) {
                       // To is parsed as a comma-separated list in non-strict mode and replaces
                       // any earlier To recipients. Unlike cc and bcc, it is parsed even when
                       // empty.
                       InternetAddress[] toRecipients = InternetAddress.parse(item.getString(), false);
                       message.setRecipients(Message.RecipientType.TO, toRecipients);
                    } else if (item.getFieldName().equals("bcc")) {
                       if(!item.getString().isEmpty()){
                       InternetAddress[] toRecipients = InternetAddress.parse(item.getString(), false);
                       message.setRecipients(Message.RecipientType.BCC, toRecipients);
                       }
                    } else if (item.getFieldName().equals("cc")) {
                       if(!item.getString().isEmpty()){
                            InternetAddress[] toRecipients = InternetAddress.parse(item.getString(), false);
                       message.setRecipients(Message.RecipientType.CC, toRecipients);
                       }
                    }
                }
            }
            // The multipart is set only after every item is processed, so recipients and subject
            // from any position in the list are in place before sending.
            message.setContent(multipart, "text/html; charset=utf-8");
            Transport.send(message);
            return "success";
        }catch(UnsupportedEncodingException e){
            // This exception can arise from encoding the sender display name. Its stack trace is
            // printed and its message returned.
            e.printStackTrace();
            return e.getMessage();
        } catch (MessagingException e) {
            return e.getMessage();
        }
    }
  
}
