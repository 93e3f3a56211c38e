/*
 * Stand-in for the OpenCard Framework: reads the card's files, which are the files of the card
 * stand-in folder named by file id.
 */
package opencard.opt.iso.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import opencard.core.OpenCardException;

public class FileAccessCardService {

	private final File cardDir;

	public FileAccessCardService(File cardDir) {
		this.cardDir = cardDir;
	}

	File getFile(CardFilePath path) throws FileNotFoundException {
		File file = new File(cardDir, path.getFileId());
		if (!file.isFile()) {
			throw new FileNotFoundException("No card file " + path);
		}
		return file;
	}

	public byte[] read(CardFilePath path, int offset, int length) throws OpenCardException, FileNotFoundException {
		try {
			RandomAccessFile file = new RandomAccessFile(getFile(path), "r");
			try {
				byte[] data = new byte[length];
				file.seek(offset);
				file.readFully(data);
				return data;
			} finally {
				file.close();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new OpenCardException(e.getMessage());
		}
	}
}
