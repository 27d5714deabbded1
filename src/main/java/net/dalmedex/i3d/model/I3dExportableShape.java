package net.dalmedex.i3d.model;

import java.util.Iterator;

public interface I3dExportableShape extends I3dExportable {

	@Deprecated
	public Object getMaterial();

	public int getVertexValuesCount();

	public Iterator<Float> getVertexIterator();

	public Iterator<Integer> getShadingIterator();

	public int getIndexValuesCount();

	public Iterator<Integer> getIndicesIterator();

	public int[] getUVLevels();

	public int getUVValuesCount(int uvLevel);

	public Iterator<Float> getUVCoordinates(int uvLevel);

	public void setUVCoordinates(float[] coordinate, int index, int count);

	@Deprecated
	public void setMaterial(I3dExportableMaterial material);

	public void setVertices(float[] vertices);

	public void setVertexShades(int[] vertexShades);
	
	public void setIndices(int[] indices);

	/**
	 * @deprecated
	 * @return number of geometry textures
	 */
	@Deprecated
	public int getNumGeometryTextures();

	/**
	 * @deprecated
	 * @param idx index of geometry texture
	 * @return geometry texture
	 */
	@Deprecated
	public I3dExportableTexture getGeometryTexture(int idx);

	/**
	 * @deprecated
	 * @param idx index to set geometry texture at
	 * @param texture new geometry texture
	 */
	@Deprecated
	public void setGeometryTexture(int idx, I3dExportableTexture texture);
	
	public byte[] getVertexByteArray();
	
	public byte[] getShadingByteArray();
	
	public byte[] getIndicesByteArray();
	
	public byte[] getUVCoordinatesByteArray(int uvLevel);
	
	public long exportGetGeometryId();
	
	public void importSetGeometryId(long geometryId);
	
	public boolean exportHasVertexShading();

}
