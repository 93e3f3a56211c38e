/*
 * Packs a signed file and its time-stamp reply into one MIME message and writes it to a stream.
 * Each byte array becomes a base64 body part named after its file, always with the signed file
 * first and the reply second.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Writes an M7M container: a MIME multipart with the signed file (application/pkcs7-mime) and its
 * time-stamp reply (application/timestamp-reply), each with its file name; M7mReader reads it back.
 */
public final class M7mSaver {

    private M7mSaver() {
    }

    public static void saveM7m(OutputStream out, String p7mName, byte[] p7m, String tsrName, byte[] tsr)
            throws IOException {
        try {
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(part(p7mName, p7m, "application/pkcs7-mime"));
            multipart.addBodyPart(part(tsrName, tsr, "application/timestamp-reply"));
            // The session only gives the message a context. Nothing is sent, so empty properties
            // are enough.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setContent(multipart);
            // saveChanges fills in the MIME headers, boundary included, before the message is
            // written.
            message.saveChanges();
            message.writeTo(out);
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static MimeBodyPart part(String fileName, byte[] content, String contentType) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, contentType)));
        // Puts the name parameter on Content-Type as well, besides the filename that setFileName
        // puts in Content-Disposition.
        part.setHeader("Content-Type", contentType + "; name=\"" + fileName + "\"");
        part.setHeader("Content-Transfer-Encoding", "base64");
        part.setFileName(fileName);
        return part;
    }
}
