package it.lanvilia.pa.digitalsignature.civilia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Splits an M7M MIME container into its PKCS#7 signed file and its timestamp reply, keeping each
 * part's bytes and file name.
 */
public class M7mReader {
    /**
     * These stay null until read finds a matching part; a later read overwrites only the parts it
     * finds.
     */
    byte[] p7m = null;
    byte[] tsr = null;
    String p7mFileName = null;
    String tsrFileName = null;

    /**
     * Reads the data of M7m from the specified File source. Throws MessagingException if the M7M cannot be
     * parsed.
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public final void read(File file) throws MessagingException, FileNotFoundException, IOException {
        // The whole file goes into one array sized from its length, cast to int.
        int sizecontent = (int) file.length();
        byte[] contentbytes = new byte[sizecontent];
        FileInputStream freader = new FileInputStream(file);
        int count = freader.read(contentbytes, 0, sizecontent);
        System.out.println("\nContent Bytes: " + count);
        freader.close();
        read(contentbytes);
    }

    /**
     * Reads the data of M7m from the specified byte[] source. Throws MessagingException if the M7M cannot be
     * parsed.
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public final void read(byte[] contentbytes) throws MessagingException, FileNotFoundException, IOException {
        InputStream inputStream = new ByteArrayInputStream(contentbytes);
        read(inputStream);
    }

    /**
     * Reads the data of M7m from the specified InputStream source. Throws MessagingException if the M7M cannot
     * be parsed.
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public final void read(InputStream inputStream) throws MessagingException, FileNotFoundException, IOException {

        MimeMessage mm = new MimeMessage(null, inputStream);

        // The cast requires a multipart top-level body; any other content throws
        // ClassCastException.
        MimeMultipart mmp = (MimeMultipart) mm.getContent();

        int count = mmp.getCount();
        for (int i = 0; i < count; i++) {
            MimeBodyPart mbp = (MimeBodyPart) mmp.getBodyPart(i);

            String filename = mbp.getFileName();
            String cType = mbp.getContentType();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[512];
            InputStream bis = (InputStream) mbp.getContent();

            int read = 0;

            // The loop stops at end of stream, when read returns -1.
            while ((read = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
            }

            // Parts are matched by content-type prefix, so parameters after the type still match;
            // parts of any other type are skipped.
            if (cType.startsWith("application/timestamp-reply")) {
                // If several parts share a type, the last one read wins.
                tsr = bos.toByteArray();

                this.tsrFileName = filename;

            } else if (cType.startsWith("application/pkcs7-mime")) {
                p7m = bos.toByteArray();

                this.p7mFileName = filename;
            }

            bos.close();
        }
    }

    public final byte[] getP7m() {
        return p7m;
    }

    /**
     * @return Returns the tsr.
     */
    public final byte[] getTsr() {
        return tsr;
    }

    public String getP7mFileName() {
        return p7mFileName;
    }

    public String getTsrFileName() {
        return tsrFileName;
    }

}
