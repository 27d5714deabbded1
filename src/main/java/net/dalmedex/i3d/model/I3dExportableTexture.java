/*
 * A texture backed by a file and giving its image.
 */
package net.dalmedex.i3d.model;

import java.awt.image.BufferedImage;
import java.io.File;

public interface I3dExportableTexture {

	public File getFile();

	public void setFile(File f);
	
	public BufferedImage getTextureImage();

}
