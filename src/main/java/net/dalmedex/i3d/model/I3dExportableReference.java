/*
 * A transform node that points at another node.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableReference extends I3dExportableTransform {
	
	public Object getReference();
	
	public void setReference(I3dExportable node);

}
