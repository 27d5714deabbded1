/*
 * A material with a color array and a separate transparency value.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableColor extends I3dExportableMaterial {

	public float[] getColor();

	public float getTransparency();
	
	public void setColor(float[] color);
	
	public void setTransparency(float transparency);

}
