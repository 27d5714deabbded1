/*
 * Describes a tree of exportable scene nodes with names and children, and maps each node's kind to
 * a fixed numeric id and back.
 */
package net.dalmedex.i3d.model;

import java.util.Iterator;

public interface I3dExportable {
	public String getName();

	public Iterator<?> getChildrenIterator();

	public void addChild(I3dExportable node);

	public void setName(String name);

	public enum Type {
		root(1), node(2), shape(3), reference(4), transform(5), shapeReference(6);

		private int id;

		private Type(final int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Subtypes are tested before supertypes: a reference is also a transform, so testing
		 * transform first would misclassify it. Anything else is node; root is never returned
		 * here.
		 */
		public static Type getType(final I3dExportable n) {
			if (n instanceof I3dExportableShape) {
				return shape;
			} else if (n instanceof I3dExportableReference) {
				return reference;
			} else if (n instanceof I3dExportableTransform) {
				return transform;
			} else if (n instanceof I3dExportableShapeReference) {
				return shapeReference;
			} else {
				return node;
			}
		}

		public static Type getType(final int id) {
			for (Type t : Type.values()) {
				if (t.getId() == id) {
					return t;
				}
			}
			throw new IllegalArgumentException("Invalid Type id " + id);
		}

	};
}
