/*
 * Maps a texture image file to one of two texture types by the suffix of its file name, each type
 * holding the extension it matches.
 */
package net.dalmedex.i3d.io;

import java.io.File;

public enum I3dTextureType {
	TEXTURE_TYPE_LOSSY("jpg"),
	TEXTURE_TYPE_LOSSLESS("png");
	
	private final String extension;
	
	private I3dTextureType(final String ext) {
		extension = ext;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public static I3dTextureType getTextureType(final File file) {
		for (I3dTextureType t: I3dTextureType.values())
		{
			// The name is lowercased first, so "Photo.JPG" matches ".jpg" and gives
			// TEXTURE_TYPE_LOSSY; any other suffix makes the method throw.
			if (file.getName().toLowerCase().endsWith("." + t.getExtension()))
			{
				return t;
			}
		}
		throw new IllegalArgumentException("File has invalid texture type");
	}
}
