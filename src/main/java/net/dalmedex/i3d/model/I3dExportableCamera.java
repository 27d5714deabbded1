/*
 * A named node holding a camera view: position, target, up vector, horizontal field of view.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableCamera extends I3dExportable {
	
	
	public void setupCamera(float[] pos, float[] look, float[] up, float fovHorz);
	
	public float[] getPosition();
	
	public float[] getTarget();
	
	public float[] getUpVector();

	public float getFieldOfViewHorz();

}
