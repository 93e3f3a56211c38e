/*
 * Stand-in for the OpenCard Framework: a file of the card (the root, or a file below it).
 */
package opencard.opt.iso.fs;

import java.io.FileNotFoundException;

import opencard.core.OpenCardException;

public class CardFile {

	private final FileAccessCardService service;
	private final CardFilePath path;
	private final int length;

	public CardFile(FileAccessCardService service) {
		this.service = service;
		this.path = new CardFilePath(":3f00");
		this.length = 0;
	}

	public CardFile(CardFile parent, String path) throws FileNotFoundException, OpenCardException {
		this.service = parent.service;
		this.path = new CardFilePath(path);
		this.length = (int) service.getFile(this.path).length();
	}

	public CardFilePath getPath() {
		return path;
	}

	public int getLength() {
		return length;
	}
}
