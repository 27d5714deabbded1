/*
 * A node whose placement is a float transform array.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableTransform extends I3dExportable {

	public float[] getTransformArray();

	public void setTransformArray(float[] transformArray);

}
