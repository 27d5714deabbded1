package net.dalmedex.i3d.io;

public final class I3dFileExtension {
	
	/**
	 * The file extension characters
	 */
	public static final String FILE_EXTENSION_CHARS = "i3Dx";

	/**
	 * The file extension
	 */
	public static final String FILE_EXTENSION = "." + FILE_EXTENSION_CHARS;
	
	/**
	 * The file extension description
	 */
	public static final String FILE_EXTENSION_DESC = "ICEvision Models (" + FILE_EXTENSION + ")";

}
