package net.dalmedex.i3d;

import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableBookmarksNode;
import net.dalmedex.i3d.model.I3dExportableCamera;
import net.dalmedex.i3d.model.I3dExportableColor;
import net.dalmedex.i3d.model.I3dExportableMaterial;
import net.dalmedex.i3d.model.I3dExportableReference;
import net.dalmedex.i3d.model.I3dExportableShape;
import net.dalmedex.i3d.model.I3dExportableShapeReference;
import net.dalmedex.i3d.model.I3dExportableTexture;
import net.dalmedex.i3d.model.I3dExportableTransform;

/**
 * Implementations are used by I3dReader, which calls setOptionsHeader once, right after the file
 * header is read and before any create method, so create methods can consult the header. A null
 * from createCamera makes the reader skip that camera. Results of the other create methods are
 * used without null checks, so they must not return null. createShape receives the negation of the
 * betterReferences option: true when shapes carry a material id.
 */
public interface I3dFactory {

    /**
     * Get the OptionsHeader used.
     *
     * @return Header used.
     */
    public I3dOptionsHeader getOptionsHeader();

    /**
     * Creates an I3dExportableNode for use in the library
     *
     * @return An I3dExportableNode created by the factory
     */
    public I3dExportable createNode();

    /**
     * Creates an I3dExportableReference for use in the library
     * @return An I3dExportableReference created by the factory
     */
    public I3dExportableReference createReference();

    /**
     * Creates an I3dExportableShape for use in the library
     *
     * @param readMaterial
     *          If true then the material should be read from the
     *          i3d file when a factory class is using the IO half
     * 			of the library.
     *
     * 			If however the i3dFormat is specified not to include
     *            the material externally (eg better references capability)
     *            then this
     *            flag will be be 'false' - as it is just taken from
     *            the I3dOptionsHeader
     */
    public I3dExportableShape createShape(boolean readMaterial);

	/**
	 * Creates an I3dExportableTransform for use in the library.
	 * @return An I3dExportableTransform created by the factory.
	 */
	public I3dExportableTransform createTransform();
	
	/**
	 * Creates an I3dExportableMaterial for use in the library
	 * @return An I3dExportableMaterial created by the factory.
	 */
	public I3dExportableMaterial createMaterial();

	/**
	 * Creates an I3dExportableColor for use in the library
	 * @return An I3dExportableColor created by the factory.
	 */
	public I3dExportableColor createColor();
	
	/**
	 * Creates an I3dExportableTexture for use in the library
	 * @return An I3dExportableTexture created by the factory.
	 */
	public I3dExportableTexture createTexture();

	/**
	 * Creates an I3dExportableCamera for use in the library
	 * @return An I3dExportableCamera created by the factory.
	 */
	public I3dExportableCamera createCamera();

	/**
	 * Creates an I3dExportableBookmarksNode for use in the library
	 * @return An I3dExportableBookmarksNode created by the factory.
	 */
	public I3dExportableBookmarksNode createBookmarksNode();

    /**
     * Sets the OptionsHeader
     *
     * @param header
     *            The I3dOptionsHeader to use.
     */
    public void setOptionsHeader(I3dOptionsHeader header);

	/**
	 * Creates an I3dExportableShapeReference for use in the library. 
	 * @return An I3dExportableShapeReference created by the factory
	 */
	public I3dExportableShapeReference createShapeReference();

}
