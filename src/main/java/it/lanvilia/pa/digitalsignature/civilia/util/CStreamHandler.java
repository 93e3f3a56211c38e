package it.lanvilia.pa.digitalsignature.civilia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * La classe CStreamHandler permette la lettura/scrittura di files cachando parte del contenuto da
 * leggere/scrivere
 */
public class CStreamHandler {

    public CStreamHandler() {
        super();

    }

    /**
     * Legge il file specificato
     * 
     * @param file File da leggere
     * @return file letto
     */
    public BufferedInputStream getBufferedInputStream(File file) throws IOException {
        // The caller owns the returned stream; closing the buffered stream also closes the file.
        return new BufferedInputStream(new FileInputStream(file));

    }

    public OutputStream getBufferedOutputStream(File fP7MFile) throws FileNotFoundException {
        // Opening truncates an existing file at once, so any reading of it must be finished first.
        return new BufferedOutputStream(new FileOutputStream(fP7MFile));
    }

    public void closeAll() {

    }
}
