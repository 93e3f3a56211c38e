package it.lanvilia.pa.digitalsignature.civilia.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class IOFileUtil {

    String className = IOFileUtil.class.getName();

    /**
     * Legge gli InputStream in un byte array.
     * 
     * @param is InputStream da leggere
     * @return byte array copia dell'inputstream letto
     * @throws IOException
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        // Reads until end of stream without closing the input; an empty stream yields an empty
        // array.
        byte[] buff = new byte[512];
        int read = -1;
        // Setup the streams to do the copy.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((read = is.read(buff)) >= 0) {
            bos.write(buff, 0, read);
        }
        // Closing a ByteArrayOutputStream has no effect, and the bytes stay available to
        // toByteArray.
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Scrive il byte array in un OutputStream e lo chiude.
     * 
     * @param bytes byte array da scrivere
     * @param to destinazione del byte array
     * @throws IOException
     */
    public static void byteArrayToStream(byte[] bytes, OutputStream to) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        int byteToSave;
        // Copies in 4 KB chunks; for example, 10000 bytes go out as 4096, 4096 and 1808.
        byte[] buffer = new byte[4 * 1024];
        while ((byteToSave = bais.read(buffer)) != -1) {
            to.write(buffer, 0, byteToSave);
        }
        // The destination is closed after a successful write, so callers must not write to it
        // again.
        to.close();
    }

    /**
     * Copia il file in memoria e lo salva in output passato.
     * 
     * @param inputFile
     * @param outputfile
     * @throws IOException
     */
    public static void copyInMemory(File inputFile, File outputfile) throws IOException {

        // The whole input file is held in memory before being written out.
        InputStream inputStream = new FileInputStream(inputFile);
        OutputStream outputStream = new FileOutputStream(outputfile);

        try {
            byte[] bytearray = streamToByteArray(inputStream);
            byteArrayToStream(bytearray, outputStream);
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * A FileNotFoundException for either path is logged and rethrown as IOException with a
     * directory note; other IO errors are rethrown carrying only their message.
     */
    public static void copy(String fpathSource, String fpathDestination) throws IOException {
        try {
            File fSource = new File(fpathSource);
            File fDestination = new File(fpathDestination);
            InputStream in = new FileInputStream(fSource);
            OutputStream out = new FileOutputStream(fDestination);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        } catch (FileNotFoundException ex) {
            Utils.logMessage("FileNotFoundException: " + ex.getMessage() + " in the specified directory.",
                    IOFileUtil.class.getName());
            throw new IOException(ex.getMessage() + " in the specified directory.");
        } catch (IOException e) {
            Utils.logMessage("IOException: " + e.getMessage(), IOFileUtil.class.getName());
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Copia l'InputStream "in" nell'OutputStream "out".
     * 
     * @param in InputStream sorgente
     * @param out OutputStream destinazione
     */

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream and leaves both streams open.
        IOUtils.copy(in, out);
    }

    public static void rename(String fpathSource, String fpathDestination) throws IOException {
        File oldFile = new File(fpathSource);
        if (!oldFile.renameTo(new File(fpathDestination))) {
            throw new IOException("Impossibile rinominare " + fpathSource + " in " + fpathDestination);
        }

    }

    /**
     * Crea un file m7m dal p7m e dalla marca temporale passati.
     * 
     * @param p7mContent
     * @param p7mName
     * @param timeStampFileInputStream
     * @param tsrName
     * @param fileContainerOutputStream
     * @throws Exception
     */
    public static void createFilem7m(byte[] p7mContent, String p7mName, FileInputStream timeStampFileInputStream,
            String tsrName, OutputStream fileContainerOutputStream) throws Exception {
        try {
            // The whole timestamp reply is read into memory before the container is written.
            byte[] tsrContent = streamToByteArray(timeStampFileInputStream);

            M7mSaver.saveM7m(fileContainerOutputStream, p7mName, p7mContent, tsrName, tsrContent);
            Utils.logMessage("creato file m7m", IOFileUtil.class.getName());
        } catch (IOException e) {
            // Any IOException from reading or saving becomes a generic Exception with this fixed
            // message.
            throw new Exception("impossibile salvare il file m7m");
        }
    }

    public static void readFilem7m(FileInputStream m7mInputStream, String outputPathDir) throws Exception {
        try {

            File filepath = new File(outputPathDir);
            // Creates the output directory along with any missing parent directories.
            if (!filepath.exists()) {
                filepath.mkdirs();
            }

            M7mReader m7mReader = new M7mReader();
            m7mReader.read(m7mInputStream);

            // P7M
            String p7mFileName = m7mReader.getP7mFileName();
            // tolgo solo i path relativi, qualora presenti nel nome del file
            // getName keeps only the last path element, e.g. "../x/doc.p7m" becomes "doc.p7m", so
            // the file lands directly in outputPathDir.
            p7mFileName = new File(p7mFileName).getName();
            OutputStream p7mOutputStream = new FileOutputStream(filepath.getAbsolutePath() + File.separator
                    + p7mFileName);
            byteArrayToStream(m7mReader.getP7m(), p7mOutputStream);
            p7mOutputStream.close();

            // TSR
            String tsrFileName = m7mReader.getTsrFileName();
            // tolgo solo i path relativi, qualora presenti nel nome del file
            // As with the p7m, "dir/stamp.tsr" becomes "stamp.tsr".
            tsrFileName = new File(tsrFileName).getName();
            OutputStream tsrOutputStream = new FileOutputStream(filepath.getAbsolutePath() + File.separator
                    + tsrFileName);
            byteArrayToStream(m7mReader.getTsr(), tsrOutputStream);
            tsrOutputStream.close();

            Utils.logMessage("lettura  file m7m", IOFileUtil.class.getName());
        } catch (IOException e) {
            // Any IOException becomes a generic Exception with this fixed message.
            throw new Exception("impossibile salvare il file m7m");
        }
    }

}
