/*
 * Stand-in for the OpenCard Framework: the path of a card file (":c009" is file id c009).
 */
package opencard.opt.iso.fs;

public class CardFilePath {

	private final String path;

	public CardFilePath(String path) {
		this.path = path;
	}

	/**
	 * The file id, without the leading colons and slashes.
	 */
	String getFileId() {
		return path.replaceAll("^[:/]+", "").toLowerCase();
	}

	@Override
	public String toString() {
		return path;
	}
}
