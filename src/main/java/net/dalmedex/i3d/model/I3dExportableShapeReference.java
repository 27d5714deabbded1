/*
 * A node that places shared geometry, chosen by geometry id, with its own geometry transform, face
 * culling mode, material and textures, each texture with its own transform array; export getters
 * read these values and import setters fill them.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableShapeReference extends I3dExportable {

	public enum CullingType {
		CullingNone, CullingBack, CullingFront
	}

	public int exportGetNumTextures();

	public I3dExportableTexture exportGetTexture(int idx);

	public float[] exportGetTextureTransform(int idx);

	public Object exportGetMaterial();

	public long exportGetGeometryId();

	public float[] exportGetGeometryTransform();

	public CullingType exportGetCulling();

	public void importSetGeometryId(long geometryId);

	public void importSetGeometryTransform(float[] floatArray);

	public void importSetCullingType(CullingType culling);

	public void importSetMaterial(I3dExportableMaterial material);

	public void importAddTexture(I3dExportableTexture texture, float[] textureTransform);
}
